package com.anim.core.effect;

import com.alvaza.graphics.RenderNode;

/**
 * The After Effects layer effects the renderer applies to a layer (Keylight, Mosaic).
 */
class Effects {

  private Effects() {}

  /**
   * One layer effect: reads its values from the layer's effect source, follows the animation
   * progress and renders the layer with the effect into a render node (null when it draws nothing).
   */
  abstract static class BaseEffect {

    protected final com.anim.core.model.property.effect.value.LayerSource layerSource;
    /** The number of layers the effect renders; both effects here render their own layer only. */
    protected final int layerCount;

    BaseEffect(com.anim.core.model.property.effect.value.LayerSource layerSource, int layerCount) {
      this.layerSource = layerSource;
      this.layerCount = layerCount;
    }

    public abstract RenderNode render(com.anim.core.model.layer.LayerRenderer layer, boolean split);

    public abstract void setProgress(float progress);
  }
}
