// Stand-in for com.anim.core.model.property.effect.value.AnimatedColorEntry of the renamed
// animation renderer (not served by any registry). Its value is an AnimatableColorValue.
package com.anim.core.model.property.effect.value;

public class AnimatedColorEntry extends LayerEntry {
    private final Object value;

    public AnimatedColorEntry(String name, Object value) {
        super(name);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
