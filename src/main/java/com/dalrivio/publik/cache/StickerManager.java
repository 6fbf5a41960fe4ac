package com.dalrivio.publik.cache;

import android.content.Context;

import com.dalrivio.publik.model.StickerStyle;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The sticker styles of the catalogue as last loaded, with their download state, kept in a JSON
 * file of the app's files folder (stickers.json).
 */
public class StickerManager {

    private static StickerManager instance;

    public static synchronized StickerManager getInstance() {
        if (instance == null) {
            instance = new StickerManager();
        }
        return instance;
    }

    private File mFile;
    private ArrayList<StickerStyle> mStyles;

    private StickerManager() {
    }

    public synchronized void init(Context context) {
        mFile = new File(context.getApplicationContext().getFilesDir(), "stickers.json");
    }

    /**
     * The saved styles (only the downloaded ones when downloadedOnly), as a new list.
     */
    public synchronized ArrayList<StickerStyle> loadStyles(boolean downloadedOnly) {
        if (mStyles == null) {
            mStyles = StyleFiles.read(mFile);
        }
        ArrayList<StickerStyle> list = new ArrayList<>();
        for (StickerStyle style : mStyles) {
            if (!downloadedOnly || style.downloaded) {
                list.add(style);
            }
        }
        return list;
    }

    /**
     * Replaces the saved styles.
     */
    public synchronized void saveStyles(ArrayList<StickerStyle> styles) {
        mStyles = new ArrayList<>(styles);
        StyleFiles.write(mFile, mStyles);
    }

    /**
     * A style was downloaded: it replaces the saved one with its id, or is added.
     */
    public synchronized void addStyle(StickerStyle style) {
        loadStyles(false);
        for (int i = 0; i < mStyles.size(); i++) {
            if (mStyles.get(i).id == style.id) {
                mStyles.set(i, style);
                StyleFiles.write(mFile, mStyles);
                return;
            }
        }
        mStyles.add(style);
        StyleFiles.write(mFile, mStyles);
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

    /**
     * Reads and writes a list of styles as JSON; a missing or unreadable file is an empty list.
     */
    static class StyleFiles {

        static ArrayList<StickerStyle> read(File file) {
            if (file == null || !file.exists()) {
                return new ArrayList<>();
            }
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                ArrayList<StickerStyle> list = new Gson().fromJson(reader,
                        new TypeToken<ArrayList<StickerStyle>>() {
                        }.getType());
                return list != null ? list : new ArrayList<StickerStyle>();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }

        static void write(File file, ArrayList<StickerStyle> list) {
            if (file == null) {
                return;
            }
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                new Gson().toJson(list, writer);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
