/*
 * Turns an AE template zip or folder into an AETemplateInfo. A zip is unpacked into a sibling
 * folder only when that folder has no config yet, and the config is then looked for at the top of
 * the folder or in its one sub-folder. parse reads the size, timing, media counts and data path,
 * and readPlayed fills the music, background, blend and pre-processing lists from the same JSON;
 * readPlayed can also be called on its own to rebuild those lists from the template folder. All
 * file names in the config resolve against the folder holding config.json.
 */
package com.dalrivio.lite.ae;

import android.text.TextUtils;
import android.util.Log;

import com.alvaza.VirtualVideo;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.MediaObject;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.lite.ae.model.BackgroundMedia;
import com.dalrivio.lite.ae.model.PreProcessInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads an AE template from its zip (unzipped beside it, into the zip's name without ".zip")
 * or from its folder. The template is described by config.json, at the top of the folder or in
 * its only sub-folder:
 * <pre>
 * {"name": "...", "version": "1", "width": 720, "height": 1280,
 *  "duration": 5.0, "head": 0, "tail": 0, "frameRate": 30,   (seconds)
 *  "picture": 3, "text": 0, "video": 0, "repeat": true, "forceSWDecoder": false,
 *  "data": "data.json",                                   (the animation; default data.json)
 *  "music": "music.mp3",
 *  "backgrounds": [{"file": "bg.mp4"}],
 *  "blends": [{"file": "light.mp4", "type": "screen|chroma|mask", "clip": "lr|tb"}],
 *  "preprocess": [{"type": "segment"}]}
 * </pre>
 * File names are relative to the config's folder.
 */
public class AETemplateParser {
    /**
     * Log tag used when readPlayed cannot read the config or a background cannot be opened.
     */
    private static final String TAG = "AETemplateParser";
    private static final String CONFIG = "config.json";

    /**
     * @param path the template's zip or folder
     * @return null when the template has no config.json
     * @throws IOException when the zip or the config can't be read
     */
    public static AETemplateInfo parse(String path) throws JSONException, IOException {
        File file = new File(path);
        File dir = file;
        // For a zip the template folder sits next to it, named without a ".zip" ending in any
        // case; example "/t/Party.ZIP" unpacks to "/t/Party".
        if (file.isFile()) {
            String name = file.getName();
            if (name.toLowerCase().endsWith(".zip"))
                name = name.substring(0, name.length() - 4);
            dir = new File(file.getParentFile(), name);
            // Unpacking is skipped when the folder already holds a config, so a template unzipped
            // once is read from its folder afterwards.
            if (findConfig(dir) == null)
                unzip(file, dir);
        }
        File config = findConfig(dir);
        // Null also when two or more sub-folders each hold a config, since findConfig then picks
        // none.
        if (config == null)
            return null;
        JSONObject json = new JSONObject(readText(config));
        AETemplateInfo info = new AETemplateInfo();
        // The local path is the zip or folder as given, while the template dir is the config's
        // folder, which may be one level deeper.
        info.setLocalPath(path);
        info.setTemplateDir(config.getParent());
        // Without a name the folder name is used.
        info.setName(json.optString("name", dir.getName()));
        info.setVersion(json.optString("version", null));
        int width = json.optInt("width", 0);
        int height = json.optInt("height", 0);
        // The ratio is width over height; example 720 by 1280 gives 0.5625, and a height of 0
        // gives a ratio of 0.
        info.setSize(height > 0 ? width / (float) height : 0, width, height);
        // Seconds to whole milliseconds, truncated: 5.0 gives 5000 and 2.3456 gives 2345.
        info.setDuration((int) (json.optDouble("duration", 0) * 1000));
        info.setHeadTail((float) json.optDouble("head", 0), (float) json.optDouble("tail", 0));
        info.setFrameRate(json.optInt("frameRate", 30));
        info.setMediaNum(json.optInt("picture", 0), json.optInt("text", 0), json.optInt("video", 0));
        info.setRepeat(json.optBoolean("repeat", false));
        info.setForceSWDecoder(json.optBoolean("forceSWDecoder", false));
        File data = new File(config.getParentFile(), json.optString("data", "data.json"));
        // When the data file is missing the config's folder path is stored instead.
        info.setDataPath(data.exists() ? data.getAbsolutePath() : config.getParent());
        // Uses the JSON already parsed, so the config is read only once here.
        readPlayed(info, json);
        return info;
    }

    /**
     * Reads again what the template plays (music, backgrounds, blends, pre-processing) from its
     * folder, as after a parcel. A template whose config is gone keeps empty lists.
     */
    public static void readPlayed(AETemplateInfo info) {
        // Looks directly in the template dir, which parse set to the config's own folder, so the
        // sub-folder layout works too.
        File config = new File(info.getTemplateDir(), CONFIG);
        try {
            readPlayed(info, new JSONObject(readText(config)));
        } catch (JSONException | IOException e) {
            Log.e(TAG, "readPlayed: " + e.getMessage());
        }
    }

    private static void readPlayed(AETemplateInfo info, JSONObject json) {
        File dir = new File(info.getTemplateDir());
        String music = json.optString("music", null);
        // Music is set only when the file is named and exists; otherwise setMusic is not called
        // and info keeps the music it already had.
        if (!TextUtils.isEmpty(music) && new File(dir, music).exists()) {
            info.setMusic(VirtualVideo.createMusic(new File(dir, music).getAbsolutePath()));
        }
        // Each list is cleared before it is filled so that reading again does not add duplicates.
        info.getBackgroundMedias().clear();
        JSONArray backgrounds = json.optJSONArray("backgrounds");
        for (int i = 0; backgrounds != null && i < backgrounds.length(); i++) {
            JSONObject item = backgrounds.optJSONObject(i);
            if (item == null)
                continue;
            // A background the MediaObject constructor rejects is logged and skipped; the rest are
            // still added.
            try {
                info.getBackgroundMedias().add(new BackgroundMedia(
                        new MediaObject(new File(dir, item.optString("file")).getAbsolutePath())));
            } catch (InvalidArgumentException e) {
                Log.e(TAG, "background " + item.optString("file") + ": " + e.getMessage());
            }
        }
        info.getBlendEffects().clear();
        JSONArray blends = json.optJSONArray("blends");
        for (int i = 0; blends != null && i < blends.length(); i++) {
            JSONObject item = blends.optJSONObject(i);
            if (item == null)
                continue;
            BlendEffectObject.EffectObjectType type;
            // A missing type or any name other than "chroma" or "mask" becomes SCREEN.
            String typeName = item.optString("type", "screen");
            if ("chroma".equals(typeName)) {
                type = BlendEffectObject.EffectObjectType.CHROMA;
            } else if ("mask".equals(typeName)) {
                type = BlendEffectObject.EffectObjectType.MASK;
            } else {
                type = BlendEffectObject.EffectObjectType.SCREEN;
            }
            // Only masks get a clip type: "tb" gives top-bottom, and any other value, absent
            // included, gives left-right.
            BlendEffectObject.EffectMaskClipType clip = type != BlendEffectObject.EffectObjectType.MASK ? null
                    : ("tb".equals(item.optString("clip")) ? BlendEffectObject.EffectMaskClipType.MASK_CLIP_TB
                    : BlendEffectObject.EffectMaskClipType.MASK_CLIP_LR);
            // The blend file is not checked for existence here.
            info.getBlendEffects().add(new BlendEffectObject(
                    new File(dir, item.optString("file")).getAbsolutePath(), type, clip));
        }
        info.getPreProcessInfos().clear();
        JSONArray preprocess = json.optJSONArray("preprocess");
        for (int i = 0; preprocess != null && i < preprocess.length(); i++) {
            JSONObject item = preprocess.optJSONObject(i);
            // Null entries are skipped; a missing type is passed on as an empty string.
            if (item != null)
                info.getPreProcessInfos().add(new PreProcessInfo(item.optString("type")));
        }
    }

    /**
     * config.json in dir, or in its only sub-folder (a zip of the folder itself).
     */
    private static File findConfig(File dir) {
        // A config at the top wins. Otherwise exactly one sub-folder may hold a config, as when a
        // zip contains the folder itself: Party/Party/config.json is found, while two such
        // sub-folders give null. A dir that does not exist lists as null and gives null.
        File config = new File(dir, CONFIG);
        if (config.isFile())
            return config;
        File[] children = dir.listFiles();
        if (children != null) {
            File found = null;
            for (File child : children) {
                if (child.isDirectory() && new File(child, CONFIG).isFile()) {
                    if (found != null)
                        return null;
                    found = new File(child, CONFIG);
                }
            }
            return found;
        }
        return null;
    }

    private static void unzip(File zip, File dir) throws IOException {
        // The trailing separator keeps a sibling such as "/t/Party2" from matching the prefix
        // "/t/Party".
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                // The canonical path resolves "..", so an entry "../x" lands outside root and the
                // whole unzip fails with an IOException.
                File out = new File(dir, entry.getName());
                // entries may not leave the folder
                if (!out.getCanonicalPath().startsWith(root))
                    throw new IOException("Bad zip entry: " + entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created because a zip may list files without separate
                // directory entries.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    // read returns -1 at the end of the current entry, which ends the copy for
                    // that file.
                    while ((n = in.read(buffer)) > 0)
                        os.write(buffer, 0, n);
                }
            }
        }
    }

    private static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            // The bytes are decoded as UTF-8 only after the whole file is read, so a multi-byte
            // character split across buffers is kept intact.
            return out.toString("UTF-8");
        }
    }
}
