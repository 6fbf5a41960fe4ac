// Stand-in for com.anim.core.model.property.effect.value.StaticColorEntry of the renamed
// animation renderer (not served by any registry). The colour is r, g, b, a in 0..1.
package com.anim.core.model.property.effect.value;

public class StaticColorEntry extends LayerEntry {
    private final float[] color;

    public StaticColorEntry(String name, float[] color) {
        super(name);
        this.color = color;
    }

    public float[] getColor() {
        return color;
    }
}
