/*
 * Keeps the app's storage layout in static fields and builds timestamped file names inside it.
 * initStorage must run first: until initDirectories creates every subfolder under the chosen root,
 * the getters return null. Path builders either hide a folder from media scanning with a .nomedia
 * file or remove that file so outputs show in galleries. From Android Q, video and GIF paths go to
 * the app's own videos folder instead of the caller's folder. clearTempFiles and
 * deleteFilesWithPrefix clean the temp folder by name prefix.
 */
package com.dalrivio.publik.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;

public class StoragePaths {
    private static String rootDir;
    private static String videosDir;
    private static String shotImagesDir;
    private static String tempDir;
    private static String saveDir;
    private static String assetDir;// 素材路径
    private static String downloadDir;
    private static String specialDir;//特效
    private static String ttfDir;//字体
    private static String themeDir;//主题
    private static String subsDir;//字幕
    private static String faceuDir;//贴纸
    private static String mvDir;//MV滤镜mv
    private static String aeDir;//AE特效
    private static String filterDir;//滤镜
    private static String musicDir;
    private static String transitionDir;// 转场
    private static String draftDir;// 草稿
    private static String thumbnailDir;// 缩略图
    private static String compressDir;// 压缩
    private static String specialCacheDir;// 特效缓存

    public static void clearTempFiles() {
        // Does nothing before initStorage has set tempDir.
        if (TextUtils.isEmpty(tempDir)) return;
        File dir = new File(tempDir);
        if (dir.exists()) {
            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // The last test is case-insensitive, so any name starting with temp, Temp or
                    // TEMP is removed as well.
                    return name.startsWith("Temp_thumbnail_") ||
                            name.startsWith("word_") || name.startsWith("record_") ||
                            name.startsWith("recording_") ||
                            name.startsWith("cache_media_") ||
                            name.startsWith("cover".toLowerCase()) ||
                            name.toLowerCase().startsWith("temp".toLowerCase());
                }
            });
            if (null != files) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }

    public static String getSaveDir() {
        return saveDir;
    }

    private static String defaultVideoPath() {
        // true removes .nomedia, so a video in the public DCIM/ve folder stays visible to media
        // apps.
        return createFilePath(getDefaultDir(), "VIDEO", "mp4", true);
    }

    public static final String getRootDir() {
        return rootDir;
    }

    /**
     * The name becomes cache_media_<index>_<timestamp>.<ext>, which clearTempFiles matches by its
     * cache_media_ prefix.
     */
    public static String cacheMediaPath(int index, boolean isImage) {
        return newTempFilePath("cache_media_" + index, isImage ? "png"
                : "jpg");
    }

    public static String newTempFilePath(String prefix, String ext) {
        return newFilePath(tempDir, prefix, ext);
    }

    /**
     * Where a recording is written before it is saved; clearTempFiles removes it ("recording_").
     */
    public static String getTempVideoPath() {
        return newTempFilePath("recording", "mp4");
    }

    public static String newFilePath(String dir, String prefix, String ext) {
        return createFilePath(dir, prefix, ext, false);
    }

    public static String createFilePath(String dir, String prefix, String ext,
                                        boolean isDelete) {
        // isDelete sets visibility: true deletes the folder's .nomedia, false creates one. The
        // folder is created first if it is missing.
        File parent = new File(dir);
        ensureNoMedia(parent, isDelete);
        return new File(parent, buildTimestampName(prefix, ext)).toString();
    }

    public static String newImagePath(boolean isOriginal) {
        // Originals go to the public DCIM/ve folder; other images go to the app-specific
        // shotImages folder.
        if (isOriginal) {
            return newImageFileInDir();
        } else {
            return newFilePath(getShotImagesDir(), "IMG", "jpg");
        }
    }

    @SuppressLint("NewApi")
    public static void initStorage(Context context, File videoDirectory) {
        // On M and above, a custom directory outside the parent of the app's external files dir
        // needs write permission. Without it, the layout is still set up under the app's own ve
        // folder before the error is thrown, so callers that catch it keep working paths. Example:
        // with external files at .../Android/data/<pkg>/files, any directory under
        // .../Android/data/<pkg> skips the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && videoDirectory != null) {
            File file = context.getExternalFilesDir(null);
            if ((file == null || !videoDirectory.getAbsolutePath().startsWith(file.getParent())) &&
                    context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                initDirectories(context, context.getExternalFilesDir("ve"));
                throw new IllegalAccessError("Can`t get WRITE_EXTERNAL_STORAGE permission. " + videoDirectory.getAbsolutePath());
            }
        }
        // A null directory falls back to the app-specific ve folder.
        initDirectories(context, videoDirectory == null ? context.getExternalFilesDir("ve") : videoDirectory);
    }

    public static void ensureDir(File dir) {
        ensureNoMedia(dir, false);
    }

    public static void ensureNoMedia(File dir, boolean isDelete) {
        if (!dir.exists()) {
            // Failures of mkdirs and createNewFile are ignored, so callers get a path even if the
            // folder could not be made.
            dir.mkdirs();
        }
        File file = new File(dir, ".nomedia");
        if (isDelete) {
            if (file.exists()) {
                file.delete();
            }
        } else {
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        // Only existing regular files are deleted; directories are left alone.
        if (file.isFile() && file.exists()) {
            file.delete();
        }
    }

    public static String getThumbnailDir() {
        return thumbnailDir;
    }

    /**
     * Returns null for a null file or when the path cannot be resolved.
     */
    public static String canonicalPath(File file) {
        if (file == null) {
            return null;
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
    }

    public static String newAudioPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            return createFilePath(path, "AUDIO", "mp3", true);
        } else {
            return createFilePath(getDefaultDir(), "AUDIO", "mp3", true);
        }
    }

    public static String buildTimestampName(String prefix, String ext) {
        // Names follow prefix_yyyyMMdd_kkmmss.ext, with kk as hour 01-24. They change only once a
        // second, so two calls with the same prefix in the same second give the same name.
        return String.format("%s_%s.%s", prefix,
                DateFormat.format("yyyyMMdd_kkmmss", new Date()), ext);
    }

    private static void initDirectories(Context context, File videoDirectory) {
        if (context != null && videoDirectory != null) {
            // The root is created first because every other folder except shotImages sits under
            // it; shotImages is under the app-specific DCIM dir instead.
            ensureDir(videoDirectory);
            rootDir = videoDirectory.toString();
            File videoDir = new File(rootDir, "videos/");
            ensureDir(videoDir);
            videosDir = videoDir.toString();
            File shotVideoDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM), "shotImages/");
            ensureDir(shotVideoDir);
            shotImagesDir = shotVideoDir.toString();
            File tempDir0 = new File(rootDir, "temp/");
            ensureDir(tempDir0);
            tempDir = tempDir0.toString();
            File ass = new File(rootDir, "asset/");
            ensureDir(ass);
            assetDir = ass.toString();
            File downloadDir0 = new File(rootDir, "download/");
            ensureDir(downloadDir0);
            downloadDir = downloadDir0.toString();
            // Saved exports share the download folder.
            saveDir = downloadDir0.toString();
            //特效
            File specialDir0 = new File(rootDir, "specail/");
            ensureDir(specialDir0);
            specialDir = specialDir0.toString();
            File subDir = new File(rootDir, "subs/");
            ensureDir(subDir);
            subsDir = subDir.toString();
            // This is the same specail/ folder as specialDir, so both getters return one path.
            File specialCacheDir0 = new File(rootDir, "specail/");
            ensureDir(specialCacheDir0);
            specialCacheDir = specialCacheDir0.toString();
            File ttfDir0 = new File(rootDir, "ttf/");
            ensureDir(ttfDir0);
            ttfDir = ttfDir0.toString();
            File themedir0 = new File(rootDir, "theme/");
            ensureDir(themedir0);
            themeDir = themedir0.toString();
            File faceuDir0 = new File(rootDir, "faceu/");
            ensureDir(faceuDir0);
            faceuDir = faceuDir0.toString();//人像
            File mvDir0 = new File(rootDir, "mv/");
            ensureDir(mvDir0);
            mvDir = mvDir0.toString();//MV滤镜
            File aeDir0 = new File(rootDir, "ae/");
            ensureDir(aeDir0);
            aeDir = aeDir0.toString();//AE特效
            File filterDir0 = new File(rootDir, "filter/");
            ensureDir(filterDir0);
            filterDir = filterDir0.toString();//滤镜
            File transitionDir0 = new File(rootDir, "transition/");
            ensureDir(transitionDir0);
            transitionDir = transitionDir0.toString();//转场
            File musicdir0 = new File(rootDir, "music/");
            ensureDir(musicdir0);
            musicDir = musicdir0.toString();
            //草稿箱
            File draftDir0 = new File(rootDir, "draft/");
            ensureDir(draftDir0);
            draftDir = draftDir0.toString();
            File thumbnailDir0 = new File(rootDir, "thumbnail/");
            ensureDir(thumbnailDir0);
            thumbnailDir = thumbnailDir0.toString();
            File compressDir0 = new File(rootDir, "compress/");
            ensureDir(compressDir0);
            compressDir = compressDir0.toString();
        }
    }

    public static final String getTempDir() {
        return tempDir;
    }

    public static String newGifPath(String rootPath) {
        // From Q on, rootPath is ignored and the GIF goes to the app's videos folder, which keeps
        // its .nomedia.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return newFilePath(videosDir, "GIF", "gif");
        }
        if (!TextUtils.isEmpty(rootPath)) {
            return createFilePath(rootPath, "GIF", "gif", true);
        } else {
            return createFilePath(getDefaultDir(), "GIF", "gif", true);
        }
    }

    public static String newAssetFilePath(String prefix, String path) {
        File parent = new File(getAssetDir());
        ensureDir(parent);
        // With a prefix, the name becomes prefix_path, so a and b.zip give a_b.zip.
        if (TextUtils.isEmpty(prefix)) {
            return new File(parent, path).toString();
        } else {
            return new File(parent, String.format("%s_%s", prefix, path)).toString();
        }
    }

    public static final String getVideosDir() {
        return videosDir;
    }

    public static String newVideoPath(String path) {
        // From Q on, the path argument is ignored in favour of the app's videos folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return newVideoFilePath();
        }
        if (!TextUtils.isEmpty(path)) {
            return createFilePath(path, "VIDEO", "mp4", true);
        } else {
            return defaultVideoPath();
        }
    }

    public static String newDownloadFilePath(String path, String type) {
        File parent = new File(getDownloadDir());
        ensureDir(parent);
        // Names become path_.type, so abc and ttf give abc_.ttf. There is no timestamp, so the
        // same input always maps to the same file.
        return new File(parent, String.format("%s_.%s", path, type)).toString();
    }

    public static final String getCompressDir() {
        return compressDir;
    }

    public static String getDraftPath(String name) {
        // An empty name returns the draft root itself; otherwise a per-name subfolder is created,
        // with a .nomedia file.
        if (TextUtils.isEmpty(name)) {
            return draftDir;
        }
        File file = new File(draftDir, name);
        ensureDir(file);
        return file.getAbsolutePath();
    }

    public static final String getShotImagesDir() {
        return shotImagesDir;
    }

    public static void deleteFilesWithPrefix(final String switchId) {//删除temp目录下以指定前缀开头的文件
        // Matches names in the temp folder by prefix only, so an empty prefix matches every file.
        File dire = new File(StoragePaths.getTempDir());
        File[] files = dire.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(switchId);
            }
        });
        if (null != files && files.length > 0) {
            for (File file : files) {
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    public static final String getTtfDir() {
        return ttfDir;
    }

    public static String newTtfPath(String mUrl) {
        return newDownloadFilePath(mUrl, "ttf");
    }

    public static String getAssetDir() {
        return assetDir;
    }

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static String getTransitionDir() {
        return transitionDir;
    }

    public static String newExportPath(String name) {
        File parent = new File(getSaveDir());
        // Exports remove .nomedia from the save folder so they stay visible, and they get an
        // upper-case .MP4 extension; the same name maps to the same path.
        ensureNoMedia(parent, true);
        return new File(parent, name + ".MP4").toString();
    }

    public static String getSpecialDir() {
        return specialDir;
    }

    public static String getSubsDir() {
        return subsDir;
    }

    public static String getSpecialCacheDir() {
        return specialCacheDir;
    }

    public static String getFaceuDir() {
        return faceuDir;
    }

    public static String getMvDir() {
        return mvDir;
    }

    public static String getAeDir() {
        return aeDir;
    }

    public static String getFilterDir() {
        return filterDir;
    }

    public static String getMusicDir() {
        return musicDir;
    }

    public static String getRelativeDir() {
        // The relative path DCIM/ve names the same folder that getDefaultDir builds under public
        // storage.
        return Environment.DIRECTORY_DCIM + "/ve";
    }

    public static String newVideoFilePath() {
        return newFilePath(getVideosDir(), "VIDEO", "mp4");
    }

    public static String newImageFileInDefault() {
        return createFilePath(StoragePaths.getDefaultDir(), "IMG", "jpg", true);
    }

    public static String getDefaultDir() {
        // This is the public DCIM/ve folder on shared storage, not the app-specific root set by
        // initStorage.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ve");
        return dir.getAbsolutePath();
    }

    public static String newImageFileInDir() {
        return createFilePath(getDefaultDir(), "IMG", "jpg", true);
    }

    public static String newTimestampVideoName() {
        return buildTimestampName("VIDEO", "mp4");
    }

    public static String newTimestampAudioName() {
        return buildTimestampName("AUDIO", "mp3");
    }

    public static String newTimestampGifName() {
        return buildTimestampName("GIF", "gif");
    }

    public static String getDownloadDir() {
        return downloadDir;
    }
}
