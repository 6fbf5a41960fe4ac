// Stand-in for com.anim.core.model.property.effect.value.SliderEntry of the renamed animation
// renderer (not served by any registry). Its value is an AnimatableFloatValue.
package com.anim.core.model.property.effect.value;

public class SliderEntry extends LayerEntry {
    private final Object value;

    public SliderEntry(String name, Object value) {
        super(name);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
