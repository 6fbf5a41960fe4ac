// Stand-in for com.anim.core.model.property.effect.value.LayerSource of the renamed animation
// renderer (not served by any registry): the values of one After Effects layer effect (Keylight,
// Mosaic). Written from its callers (KeylightEffect, MosaicEffect).
package com.anim.core.model.property.effect.value;

import java.util.ArrayList;
import java.util.List;

public class LayerSource {
    private final List<LayerEntry> entries = new ArrayList<>();

    public LayerSource(List<LayerEntry> entries) {
        if (entries != null) {
            this.entries.addAll(entries);
        }
    }

    public List<LayerEntry> getEntries() {
        return entries;
    }

    /**
     * The first entry with that name, or null.
     */
    public LayerEntry findEntry(String name) {
        for (LayerEntry entry : entries) {
            if (name != null && name.equals(entry.getName())) {
                return entry;
            }
        }
        return null;
    }
}
