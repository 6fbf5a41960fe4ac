/*
 * Builds the option lists for effects and noise suppression by pairing each entry of a localized
 * string array with a fixed value by position. The list index is what SrConfig stores as effect or
 * ns, and RecordHelper.createConfig reads the value back with get(index). The order here must
 * therefore stay in step with the resource arrays. Each call builds a new list.
 */
package com.sr.uisdk.utils;

import android.content.Context;

import com.sr.uisdk.ResourceIds;
import com.sr.uisdk.model.EffectItem;
import com.sr.uisdk.model.NoiseOption;
import com.alvaza.models.MusicFilterType;

import java.util.ArrayList;
import java.util.List;

public class OptionLists {
    /**
     * The sr_effect array needs at least twelve entries or indexing throws; any extra entries are
     * ignored.
     */
    public static List<EffectItem> getEffectItems(Context context) {
        List<EffectItem> autores = new ArrayList<>();
        String[] strings = context.getResources().getStringArray(ResourceIds.array.sr_effect);
        autores.add(new EffectItem(strings[0], MusicFilterType.MUSIC_FILTER_NORMAL));
        autores.add(new EffectItem(strings[1], MusicFilterType.MUSIC_FILTER_BOY));
        autores.add(new EffectItem(strings[2], MusicFilterType.MUSIC_FILTER_GIRL));
        autores.add(new EffectItem(strings[3], MusicFilterType.MUSIC_FILTER_MONSTER));
        autores.add(new EffectItem(strings[4], MusicFilterType.MUSIC_FILTER_CARTOON));
        autores.add(new EffectItem(strings[5], MusicFilterType.MUSIC_FILTER_REVERB));
        autores.add(new EffectItem(strings[6], MusicFilterType.MUSIC_FILTER_ECHO));
        autores.add(new EffectItem(strings[7], MusicFilterType.MUSIC_FILTER_ROOM));
        autores.add(new EffectItem(strings[8], MusicFilterType.MUSIC_FILTER_DANCE));
        autores.add(new EffectItem(strings[9], MusicFilterType.MUSIC_FILTER_KTV));
        autores.add(new EffectItem(strings[10], MusicFilterType.MUSIC_FILTER_FACTORY));
        autores.add(new EffectItem(strings[11], MusicFilterType.MUSIC_FILTER_ARENA));
        return autores;
    }

    /**
     * The sr_ns_level array needs at least five entries. Index 0 maps to level -1, and indexes 1
     * to 4 map to levels 0 to 3.
     */
    public static List<NoiseOption> getNsItems(Context context) {
        List<NoiseOption> bitrates = new ArrayList<>();
        String[] strings = context.getResources().getStringArray(ResourceIds.array.sr_ns_level);
        bitrates.add(new NoiseOption(strings[0], -1));
        bitrates.add(new NoiseOption(strings[1], 0));
        bitrates.add(new NoiseOption(strings[2], 1));
        bitrates.add(new NoiseOption(strings[3], 2));
        bitrates.add(new NoiseOption(strings[4], 3));
        return bitrates;
    }


}
