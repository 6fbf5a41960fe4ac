// Stand-in for com.anim.core.model.property.effect.value.LayerEntry of the renamed animation
// renderer (not served by any registry): one named value of an After Effects layer effect.
// Written from its callers (KeylightEffect, MosaicEffect).
package com.anim.core.model.property.effect.value;

public class LayerEntry {
    private final String name;

    public LayerEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
