/*
 * Keys out a color from a layer: the key color comes from a static or animated color entry and the
 * amount from an animated slider (default 50). render turns them into a TypedMaskFilter set as the
 * layer paint of a RenderNode that holds the drawn layer. setProgress must run before render so
 * the animations report the current frame's values, and the filter is rebuilt only when color or
 * amount changes.
 */
package com.anim.core.effect;

import android.graphics.Color;

import com.anim.core.util.ColorUtils;
import com.alvaza.graphics.Canvas;
import com.alvaza.graphics.Paint;
import com.alvaza.graphics.RenderNode;
import com.alvaza.graphics.TypedMaskFilter;
import com.alvaza.models.VisualFilterConfig;

class KeylightEffect extends Effects.BaseEffect {

  private com.anim.core.animation.keyframe.AnimatedValue<float[], float[]> colorAnimation;
  private com.anim.core.animation.keyframe.AnimatedValue<Float, Float> amountAnimation;
  private Paint paint = new Paint();
  private RenderNode renderNode = RenderNode.create("Keylight");
  /**
   * Static key color, used only when no animated color entry exists, since computeColor checks
   * colorAnimation first.
   */
  private float[] keyColor;
  private int lastColor = Color.WHITE;
  /**
   * NaN never equals a float, so the first render always builds the filter.
   */
  private float lastAmount = Float.NaN;
  private TypedMaskFilter maskFilter;

  KeylightEffect(com.anim.core.model.property.effect.value.LayerSource layerSource) {
    super(layerSource, 1);
    // Entries are looked up by name; with one entry or fewer neither color source is set and
    // render returns null.
    if (layerSource.getEntries().size() > 1) {
      com.anim.core.model.property.effect.value.LayerEntry keyLayerColor =
          layerSource.findEntry("Keylight 906-0004");
      if (keyLayerColor instanceof com.anim.core.model.property.effect.value.StaticColorEntry) {
        keyColor =
            ((com.anim.core.model.property.effect.value.StaticColorEntry) keyLayerColor)
                .getColor();
      } else if (keyLayerColor
          instanceof com.anim.core.model.property.effect.value.AnimatedColorEntry) {
        colorAnimation =
            ((com.anim.core.model.property.AnimatableColorValue)
                    ((com.anim.core.model.property.effect.value.AnimatedColorEntry) keyLayerColor)
                        .getValue())
                .createAnimation();
      }
      com.anim.core.model.property.effect.value.LayerEntry amountLayerVal =
          layerSource.findEntry("Keylight 906-0005");
      if (amountLayerVal instanceof com.anim.core.model.property.effect.value.SliderEntry) {
        amountAnimation =
            ((com.anim.core.model.property.AnimatableFloatValue)
                    ((com.anim.core.model.property.effect.value.SliderEntry) amountLayerVal)
                        .getValue())
                .createAnimation();
      }
    }
  }

  private int computeColor() {
    if (colorAnimation != null) {
      float[] colorArray = colorAnimation.getValue();
      // The color array needs four elements; element 3 is passed first, then 0, 1 and 2.
      return ColorUtils.toColor(colorArray[3], colorArray[0], colorArray[1], colorArray[2]);
    }
    if (keyColor != null) {
      return ColorUtils.toColor(keyColor[3], keyColor[0], keyColor[1], keyColor[2]);
    }
    // Not reached from render, which returns null when neither color source exists.
    return Color.GREEN;
  }

  private float computeAmount() {
    if (amountAnimation != null) {
      return amountAnimation.getValue();
    }
    return 50;
  }

  @Override
  public RenderNode render(com.anim.core.model.layer.LayerRenderer layer, boolean split) {
    if (colorAnimation == null && keyColor == null) {
      return null;
    }
    int keyColor = computeColor();
    float amount = computeAmount();
    if (computeColor() != lastColor || amount != lastAmount) {
      // A black key uses a filter with no chroma config; any other color sets a ChromaKey whose
      // two limits are amount/100, so the default 50 gives 0.5 for both.
      if (keyColor == Color.BLACK) {
        maskFilter = new TypedMaskFilter(65561);
      } else {
        float limit = amount / 100f;
        maskFilter =
            new TypedMaskFilter(
                65560,
                new VisualFilterConfig.ChromaKey(keyColor).setMode(2, limit, limit).build());
      }
      lastColor = keyColor;
      lastAmount = amount;
    }
    paint.setMaskFilter(maskFilter);
    layer.prepare(split);
    Canvas canvas = renderNode.start(layer.getWidth(), layer.getHeight());
    try {
      // The layer is drawn without a paint; the filter applies through the layer paint set below.
      if (!layer.draw(canvas, null)) {
        return null;
      }
      return renderNode;
    } finally {
      // end must pair with start even when draw fails and null is returned.
      renderNode.end(canvas);
      renderNode.setLayerPaint(paint);
    }
  }

  @Override
  public void setProgress(float progress) {
    if (colorAnimation != null) {
      colorAnimation.setProgress(progress);
    }
    if (amountAnimation != null) {
      amountAnimation.setProgress(progress);
    }
  }
}
