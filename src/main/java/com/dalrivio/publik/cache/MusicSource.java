package com.dalrivio.publik.cache;

import android.content.Context;

import com.dalrivio.publik.model.StickerStyle;

import java.io.File;
import java.util.ArrayList;

/**
 * The subtitle (text) styles of the catalogue as last loaded, with their download state, kept in
 * a JSON file of the app's files folder (subtitles.json).
 */
public class MusicSource {

    private static MusicSource instance;

    public static synchronized MusicSource getInstance() {
        if (instance == null) {
            instance = new MusicSource();
        }
        return instance;
    }

    private File mFile;
    private ArrayList<StickerStyle> mStyles;

    private MusicSource() {
    }

    public synchronized void init(Context context) {
        mFile = new File(context.getApplicationContext().getFilesDir(), "subtitles.json");
    }

    /**
     * The saved styles (only the downloaded ones when downloadedOnly), as a new list.
     */
    public synchronized ArrayList<StickerStyle> loadStyles(boolean downloadedOnly) {
        if (mStyles == null) {
            mStyles = StickerManager.StyleFiles.read(mFile);
        }
        ArrayList<StickerStyle> list = new ArrayList<>();
        for (StickerStyle style : mStyles) {
            if (!downloadedOnly || style.downloaded) {
                list.add(style);
            }
        }
        return list;
    }

    public synchronized void saveStyles(ArrayList<StickerStyle> styles) {
        mStyles = new ArrayList<>(styles);
        StickerManager.StyleFiles.write(mFile, mStyles);
    }

    /**
     * Whether the catalogue's entry is newer than the local one, so it must be downloaded again.
     */
    public boolean updateStyle(StickerStyle fresh, StickerStyle local) {
        return fresh.updateTime > local.updateTime;
    }

    /**
     * Drops the styles held in memory; the file stays.
     */
    public synchronized void clear() {
        mStyles = null;
    }

    public synchronized void recycle() {
        mStyles = null;
    }

    public synchronized void release() {
        mStyles = null;
    }
}
