/*
 * Keeps recording preferences in static fields backed by the sr_config SharedPreferences file.
 * init loads every value and stores the context. It must run before any setter, because the
 * setters use that context to write; until then the getters return the field defaults. Setters
 * update the cached field and persist it with apply(), which writes asynchronously. Orientation,
 * quality, audio source and osd are clamped; effect and ns are stored as given and must stay valid
 * indexes into the OptionLists lists.
 */
package com.sr.uisdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.synerel.AppConfig;

public class SrConfig {
    private static int orientation;
    private static int quality;
    /**
     * The default -1 maps to codec value 0 through MediaUtils.toCodecLevel.
     */
    private static int audioSource = -1;
    private static int osd;
    private static int effect;
    private static int ns;
    private static Context appContext;
    private static boolean muted;

    public static int getOrientation() {
        return orientation;
    }

    public static void init(Context context) {
        appContext = context;
        SharedPreferences sr_config = context.getSharedPreferences("sr_config", Context.MODE_PRIVATE);
        orientation = sr_config.getInt("orientation", 0);
        quality = sr_config.getInt("quality", 0);
        // Keys must match the ones the setters write, including the audio_Source and mMuted
        // spellings.
        audioSource = sr_config.getInt("audio_Source", -1);
        // The stored osd is read only when AppConfig.isVip() is true. Otherwise it loads as 0, the
        // value for which RecordHelper adds the watermark.
        osd = AppConfig.isVip() ? sr_config.getInt("osd", 0) : 0;
        effect = sr_config.getInt("effect", 0);
        ns = sr_config.getInt("ns", 0);
        muted = sr_config.getBoolean("mMuted", false);
    }

    public static void setMuted(boolean muted) {
        SharedPreferences sr_config = appContext.getSharedPreferences("sr_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sr_config.edit();
        SrConfig.muted = muted;
        edit.putBoolean("mMuted", muted);
        edit.apply();
    }

    public static int getQuality() {
        return quality;
    }

    public static int getAudioSource() {
        return audioSource;
    }

    public static int getOsd() {
        return osd;
    }

    public static int getEffect() {
        return effect;
    }

    public static int getNs() {
        return ns;
    }



    public static boolean isMuted() {
        return muted;
    }

    public static void setOrientation(int orientation) {
        // Clamped to 0..2. With 0, RecordHelper follows the display or the crop; 1 forces
        // landscape; any other value gives portrait.
        orientation = Math.min(2, Math.max(0, orientation));
        SrConfig.orientation = orientation;
        SharedPreferences sr_config = appContext.getSharedPreferences("sr_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sr_config.edit();
        edit.putInt("orientation", orientation);
        edit.apply();

    }

    public static void setQuality(int quality) {
        // Clamped to 0..2, which matches the three presets in RecordHelper.createConfig.
        quality = Math.min(2, Math.max(0, quality));
        SrConfig.quality = quality;
        SharedPreferences sr_config = appContext.getSharedPreferences("sr_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sr_config.edit();
        edit.putInt("quality", quality);
        edit.apply();
    }

    public static void setAudioSource(int audioSource) {
        // Clamped to -1..2, the range of inputs that toCodecLevel tells apart.
        audioSource = Math.min(2, Math.max(-1, audioSource));
        SrConfig.audioSource = audioSource;
        SharedPreferences sr_config = appContext.getSharedPreferences("sr_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sr_config.edit();
        edit.putInt("audio_Source", audioSource);
        edit.apply();

    }

    public static void setOsd(int osd) {
        // Clamped to 0..1; 0 is the value that makes RecordHelper add the watermark.
        osd = Math.min(1, Math.max(0, osd));
        SrConfig.osd = osd;
        SharedPreferences sr_config = appContext.getSharedPreferences("sr_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sr_config.edit();
        edit.putInt("osd", osd);
        edit.apply();
    }

    /**
     * Stored without clamping; it must be a valid index into OptionLists.getEffectItems.
     */
    public static void setEffect(int effect) {
        SharedPreferences sr_config = appContext.getSharedPreferences("sr_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sr_config.edit();
        SrConfig.effect = effect;
        edit.putInt("effect", effect);
        edit.apply();
    }

    /**
     * Stored without clamping; it must be a valid index into OptionLists.getNsItems.
     */
    public static void setNs(int ns) {
        SharedPreferences sr_config = appContext.getSharedPreferences("sr_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sr_config.edit();
        SrConfig.ns = ns;
        edit.putInt("ns", ns);
        edit.apply();
    }




}
