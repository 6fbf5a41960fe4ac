package com.alvaza;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alvaza.base.auth.AlvaZaAuth;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.models.MVInfo;
import com.alvaza.models.VideoConfig;
import com.alvaza.models.theme.ThemeInfo;
import com.alvaza.recorder.RecorderManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Entry of the editing core: initialisation, global settings, registered MV templates and
 * loaded font faces.
 */
public final class AlvaZa {
    private static final String TAG = "AlvaZa";

    private static boolean sForceSWDecoder;
    private static String sRootPath;
    private static String sMediaPlaceHolderPath;
    private static int sAEImageSizeLimit = 1280;
    private static float sGlobalFilterFeatherX = Float.NaN;
    private static int sNextMVId = 1;
    private static final SparseArray<ThemeInfo> sMVs = new SparseArray<>();
    private static final Map<String, Typeface> sFaces = new HashMap<>();

    private AlvaZa() {
    }

    /**
     * Starts the engine and hands the keys to the licence check. The licence verdict is the
     * check's own; this only reports whether the engine runs.
     *
     * @param rootPath      folder for the core's files
     * @param enableLog     engine debug output
     * @param forceSWDecoder decode video in software only
     */
    public static synchronized void initialize(Context context, String rootPath, String appKey,
                                               String appSecret, String licenseKey, boolean enableLog,
                                               boolean forceSWDecoder) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        sForceSWDecoder = forceSWDecoder;
        sRootPath = TextUtils.isEmpty(rootPath)
                ? new File(context.getFilesDir(), "alvaza").getAbsolutePath() : rootPath;
        new File(sRootPath).mkdirs();
        AlvaZaAuth.init(context, appKey, appSecret, licenseKey);
        EnhanceVideoEditor.initialize(context.getApplicationContext(), sRootPath, enableLog);
        // The camera recorder shares the root folder and the licence
        RecorderManager.getInstance().init(context, appKey, appSecret, sRootPath, licenseKey, false);
        // Every VideoConfig picks its H.264 profile from the encoder's list read here.
        VideoConfig.checkEncoderProfile();
    }

    /**
     * Whether the engine was started by {@link #initialize}.
     */
    public static boolean isInitialized() {
        return EnhanceVideoEditor.isInitialized();
    }

    public static boolean isForceSWDecoder() {
        return sForceSWDecoder;
    }

    public static String getRootPath() {
        return sRootPath;
    }

    /**
     * Picture shown in place of a media whose file is gone.
     */
    public static void setMediaPlaceHolderPath(String path) {
        sMediaPlaceHolderPath = path;
    }

    public static String getMediaPlaceHolderPath() {
        return sMediaPlaceHolderPath;
    }

    /**
     * Longest side, in pixels, an AE template picture is loaded at.
     */
    public static int getAEImageSizeLimit() {
        return sAEImageSizeLimit;
    }

    /**
     * Edge feather applied to media that do not fill the frame; NaN when none is set.
     */
    public static float getGlobalFilterFeatherX() {
        return sGlobalFilterFeatherX;
    }

    /**
     * Unpacks an MV template package next to it and registers it.
     *
     * @return the template's id and facts
     * @throws IOException when the package cannot be read
     */
    public static synchronized MVInfo registerMV(String path) throws IOException, JSONException {
        final File file = new File(path);
        if (!file.isFile()) {
            throw new IOException("MV not found: " + path);
        }
        final File dir = new File(file.getParentFile(), file.getName() + ".dir");
        unzip(file, dir);
        final int id = sNextMVId++;
        final ThemeInfo theme = new ThemeInfo();
        // The theme's name is the folder that holds its animation: the unpacked one, or its only sub-folder.
        final File[] children = dir.listFiles();
        if (children == null) {
            throw new IOException("MV has no contents: " + path);
        }
        theme.setName((children.length == 1 && children[0].isDirectory() ? children[0] : dir).getAbsolutePath());
        theme.setDirectory(dir.getAbsolutePath());
        sMVs.put(id, theme);
        return new MVInfo(id, 0f, theme.getStartOffset() / 1000f, theme.getEndOffset() / 1000f);
    }

    /**
     * @return the registered template, or null for an unknown id
     */
    public static synchronized ThemeInfo getCurrentMV(int id) {
        return sMVs.get(id);
    }

    /**
     * Loads a font file once and keeps the face; null when the file cannot be loaded.
     */
    public static synchronized Typeface getTTFace(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Typeface face = sFaces.get(path);
        if (face == null && new File(path).isFile()) {
            try {
                face = Typeface.createFromFile(path);
                sFaces.put(path, face);
            } catch (RuntimeException e) {
                android.util.Log.e(TAG, "getTTFace: " + path, e);
            }
        }
        return face;
    }

    private static void unzip(File zip, File dir) throws IOException {
        final String root = dir.getCanonicalPath() + File.separator;
        try (ZipFile zipFile = new ZipFile(zip)) {
            final java.util.Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                final File out = new File(dir, entry.getName());
                // Entries that would land outside the folder are skipped.
                if (!out.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry);
                     OutputStream os = new FileOutputStream(out)) {
                    final byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
