package com.dalrivio.publik.utils;

import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;

import com.dalrivio.publik.model.MOInfo;
import com.dalrivio.publik.model.StickerFrame;
import com.dalrivio.publik.model.StickerStyle;
import com.dalrivio.publik.model.WordInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the styles of stickers and subtitles from their downloaded folders (config.json), and
 * keeps the size of the preview they are placed on.
 */
public class CommonStyleUtils {

    /**
     * Kind of a style.
     */
    public enum STYPE {
        special
    }

    private static int sPreviewWidth;
    private static int sPreviewHeight;

    /**
     * Size (px) of the preview the styles are placed on.
     */
    public static void setPreviewSize(int width, int height) {
        sPreviewWidth = width;
        sPreviewHeight = height;
    }

    /**
     * A style's folder was downloaded before: the style takes the settings of its config.json.
     */
    public static void resolveLocalPath(File dir, StickerStyle style) {
        if (dir == null || style == null) {
            return;
        }
        File config = new File(dir, "config.json");
        if (config.exists()) {
            parseConfig(config, style);
        }
    }

    /**
     * Fills the style from its config.json: text, colour, placement and the picture frames (each
     * frame a picture file of the folder at a time in ms). Keys not in the file leave the style's
     * values as they are. False when the file can't be read.
     */
    public static boolean parseConfig(File configFile, StickerStyle style) {
        String text = readText(configFile);
        if (TextUtils.isEmpty(text) || style == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(text);
            style.type = json.optInt("type", style.type);
            style.code = json.optString("code", style.code);
            style.fontCode = json.optString("fontCode", style.fontCode);
            style.text = json.optString("text", style.text);
            style.vertical = json.optBoolean("vertical", style.vertical);
            style.singleLine = json.optBoolean("singleLine", style.singleLine);
            style.stretch = json.optBoolean("stretch", style.stretch);
            style.disf = (float) json.optDouble("disf", style.disf);
            style.rotateAngle = (float) json.optDouble("rotateAngle", style.rotateAngle);
            String color = json.optString("textColor", null);
            if (!TextUtils.isEmpty(color)) {
                try {
                    style.textColor = Color.parseColor(color);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            RectF rect = toRect(json.optJSONArray("textRect"));
            if (rect != null) {
                style.textRect = rect;
            }
            rect = toRect(json.optJSONArray("textArea"));
            if (rect != null) {
                style.textArea = rect;
            }
            rect = toRect(json.optJSONArray("ninePitch"));
            if (rect != null) {
                style.ninePitch = rect;
            }
            JSONArray frames = json.optJSONArray("frames");
            if (frames != null) {
                style.frames.clear();
                String dir = configFile.getParent();
                for (int i = 0; i < frames.length(); i++) {
                    JSONObject frame = frames.getJSONObject(i);
                    int time = frame.optInt("time");
                    style.frames.put(time, new StickerFrame(time, new File(dir, frame.optString("pic")).getPath()));
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Whether the two mosaic/watermark lists hold the same items (ids, times, areas and values).
     */
    public static boolean isSame(ArrayList<MOInfo> a, ArrayList<MOInfo> b) {
        int sizeA = a == null ? 0 : a.size();
        int sizeB = b == null ? 0 : b.size();
        if (sizeA != sizeB) {
            return false;
        }
        for (int i = 0; i < sizeA; i++) {
            MOInfo x = a.get(i);
            MOInfo y = b.get(i);
            if (x.getId() != y.getId() || x.getStart() != y.getStart() || x.getEnd() != y.getEnd()
                    || x.getStyleId() != y.getStyleId() || x.getValue() != y.getValue()
                    || (x.getShowRectF() == null ? y.getShowRectF() != null : !x.getShowRectF().equals(y.getShowRectF()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the two subtitle lists hold the same words (ids, times, texts and styles).
     */
    public static boolean isSameList(List a, List<WordInfo> b) {
        int sizeA = a == null ? 0 : a.size();
        int sizeB = b == null ? 0 : b.size();
        if (sizeA != sizeB) {
            return false;
        }
        for (int i = 0; i < sizeA; i++) {
            if (!(a.get(i) instanceof WordInfo)) {
                return false;
            }
            WordInfo x = (WordInfo) a.get(i);
            WordInfo y = b.get(i);
            if (x.getId() != y.getId() || x.getStart() != y.getStart() || x.getEnd() != y.getEnd()
                    || x.getStyleId() != y.getStyleId() || !TextUtils.equals(x.getText(), y.getText())) {
                return false;
            }
        }
        return true;
    }

    private static RectF toRect(JSONArray array) {
        if (array == null || array.length() < 4) {
            return null;
        }
        return new RectF((float) array.optDouble(0), (float) array.optDouble(1),
                (float) array.optDouble(2), (float) array.optDouble(3));
    }

    private static String readText(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int read;
            while (off < data.length && (read = in.read(data, off, data.length - off)) > 0) {
                off += read;
            }
            return new String(data, 0, off, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
