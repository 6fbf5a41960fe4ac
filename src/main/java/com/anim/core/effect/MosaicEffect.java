/*
 * Blurs a layer by separate X and Y amounts taken from the first two entries when both are
 * animated sliders; otherwise render returns null. setProgress advances both animations and render
 * reads them, so it must run first.
 */
package com.anim.core.effect;

import com.alvaza.graphics.BlurMaskFilter;
import com.alvaza.graphics.Canvas;
import com.alvaza.graphics.Paint;
import com.alvaza.graphics.RenderNode;

class MosaicEffect extends Effects.BaseEffect {

  private com.anim.core.animation.keyframe.AnimatedValue<Float, Float>[] blurAnimations;
  private Paint paint = new Paint();
  private RenderNode renderNode = RenderNode.create("Mosaic");

  MosaicEffect(com.anim.core.model.property.effect.value.LayerSource layerSource) {
    super(layerSource, 1);
    if (layerSource.getEntries().size() > 1) {
      blurAnimations = new com.anim.core.animation.keyframe.AnimatedValue[2];
      // Entries are taken by position, not by name: index 0 drives X and index 1 drives Y, and a
      // non-slider entry leaves its slot null.
      for (int i = 0; i < 2; i++) {
        com.anim.core.model.property.effect.value.LayerEntry sliderLayer =
            layerSource.getEntries().get(i);
        if (sliderLayer instanceof com.anim.core.model.property.effect.value.SliderEntry) {
          blurAnimations[i] =
              ((com.anim.core.model.property.AnimatableFloatValue)
                      ((com.anim.core.model.property.effect.value.SliderEntry) sliderLayer)
                          .getValue())
                  .createAnimation();
        }
      }
    }
  }

  @Override
  public RenderNode render(com.anim.core.model.layer.LayerRenderer layer, boolean split) {
    if (blurAnimations == null || blurAnimations.length < 2
        || blurAnimations[0] == null
        || blurAnimations[1] == null) {
      return null;
    }
    // Values are truncated before use, so 3.7 becomes 3.0.
    float blurXValue = blurAnimations[0].getValue().intValue();
    float blurYValue = blurAnimations[1].getValue().intValue();
    // A new filter is built on every render, since nothing tracks the previous values.
    paint.setMaskFilter(new BlurMaskFilter(false, blurXValue, blurYValue));
    layer.prepare(split);
    Canvas canvas = renderNode.start(layer.getWidth(), layer.getHeight());
    try {
      // Unlike KeylightEffect, the paint is used both while drawing and as the layer paint.
      if (!layer.draw(canvas, paint)) {
        return null;
      }
      return renderNode;
    } finally {
      renderNode.end(canvas);
      renderNode.setLayerPaint(paint);
    }
  }

  @Override
  public void setProgress(float progress) {
    if (blurAnimations == null) {
      return;
    }
    for (com.anim.core.animation.keyframe.AnimatedValue<Float, Float> blurAnimation :
        blurAnimations) {
      if (blurAnimation != null) {
        blurAnimation.setProgress(progress);
      }
    }
  }
}
