/*
 * A lazily created singleton that keeps the effect list in memory and writes it to a JSON file.
 * The list is read from the file the first time any method needs it; each add rewrites the whole
 * file. init must come first: without it there is no file, so the list starts empty and is never
 * written.
 */
package com.dalrivio.publik.cache;

import android.content.Context;

import com.dalrivio.publik.model.EffectData;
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
import java.util.List;

/**
 * The special effects downloaded so far (with their local folders), kept in a JSON file of the
 * app's files folder (effects.json), by url.
 */
public class EffectRepository {

    private static EffectRepository instance;

    public static synchronized EffectRepository getInstance() {
        if (instance == null) {
            instance = new EffectRepository();
        }
        return instance;
    }

    private File mFile;
    private ArrayList<EffectData> mList;

    private EffectRepository() {
    }

    public synchronized void init(Context context) {
        mFile = new File(context.getApplicationContext().getFilesDir(), "effects.json");
        // Dropping the list makes the next call read the file again.
        mList = null;
    }

    /**
     * Copy of the downloaded effects.
     */
    public synchronized List<EffectData> getCachedList() {
        // A new list with the same EffectData objects, so changes to the list's entries show in
        // the cache.
        return new ArrayList<>(load());
    }

    public synchronized EffectData findByUrl(String url) {
        for (EffectData data : load()) {
            // A null url matches no entry.
            if (url != null && url.equals(data.getUrl())) {
                return data;
            }
        }
        return null;
    }

    /**
     * Keeps a downloaded effect, in place of one with the same url.
     */
    public synchronized void add(EffectData data) {
        ArrayList<EffectData> list = load();
        for (int i = 0; i < list.size(); i++) {
            // A match is replaced in place, keeping its position in the list; an entry with a null
            // url is never replaced.
            if (list.get(i).getUrl() != null && list.get(i).getUrl().equals(data.getUrl())) {
                list.set(i, data);
                save();
                return;
            }
        }
        list.add(data);
        save();
    }

    private ArrayList<EffectData> load() {
        // The file is read at most once per init; a missing or unreadable file leaves the list
        // empty.
        if (mList == null) {
            mList = new ArrayList<>();
            if (mFile != null && mFile.exists()) {
                try (Reader reader = new InputStreamReader(new FileInputStream(mFile), StandardCharsets.UTF_8)) {
                    ArrayList<EffectData> list = new Gson().fromJson(reader,
                            new TypeToken<ArrayList<EffectData>>() {
                            }.getType());
                    if (list != null) {
                        mList.addAll(list);
                    }
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        return mList;
    }

    private void save() {
        if (mFile == null) {
            return;
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(mFile), StandardCharsets.UTF_8)) {
            // When the write fails, the error is only printed, and the list in memory stays ahead
            // of the file.
            new Gson().toJson(mList, writer);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
