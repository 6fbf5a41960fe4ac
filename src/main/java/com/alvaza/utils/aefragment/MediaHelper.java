/*
 * Static helpers that connect the editor's model objects (scenes, media objects, masks, effect
 * lists) to the editor layer. getOutSize picks a frame size from the project ratio, or else from
 * the first media it can measure, and shouldDisableHWEncoder then checks that size against the AVC
 * encoder's supported range. applyFilters turns each media object's chroma key, filters, timed
 * effects and masks into filters on its ImageObjects, and the alpha helpers set opacity and
 * blending. init must run first: it stores the preferences read by recordTime and isRecent and
 * sets up SettingKeys, whose directory receives the unpacked library zip.
 */
package com.alvaza.utils.aefragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaCodecInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Range;
import android.view.View;

import com.alvaza.AlvaZa;
import com.alvaza.VirtualVideo;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioConfiguration;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VideoConfiguration;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.utils.EditorUtils;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.KeyFrame;
import com.alvaza.models.MaskObject;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.VideoConfig;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.utils.Log;
import com.alvaza.utils.MiscUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Helpers for editor setup, output sizing and filter assembly.
 */
public class MediaHelper {
    /**
     * Assigned only in init; until then recordTime does nothing and isRecent returns false.
     */
    private static SharedPreferences preferences;
    /**
     * Reads SettingKeys.getPath() on every call rather than once, so the provider follows any
     * later change to the configured path.
     */
    private static EditorUtils.PathProvider editorUtils = new EditorUtils.PathProvider() {
        @Override
        public String getPath() {
            return SettingKeys.getPath();
        }
    };

    public static void clearTemporary() {
        SettingKeys.clear("watermark_");
        SettingKeys.clear("sub_");
    }

    /**
     * Rounds down to the given number of decimals; NaN is returned unchanged.
     */
    public static float round(float f, int num) {
        // Flooring, not rounding to nearest: 1.779 becomes 1.77, and a negative value moves away
        // from zero, so -1.234 becomes -1.24.
        float rounded = f;
        if (!Float.isNaN(rounded)) {
            try {
                BigDecimal b = new BigDecimal((double) rounded);
                rounded = b.setScale(num, BigDecimal.ROUND_FLOOR).floatValue();
            } catch (Exception e) {
                e.printStackTrace();
                rounded = 0.01f;
            }
        }
        return rounded;
    }

    /**
     * Asks the editor to probe mediaDescription, filling the video configuration and, when
     * withAudio is set, an audio configuration created on demand if the config has none.
     */
    public static float getMediaInfo(String mediaDescription, VideoConfig videoConfig, boolean withAudio) {
        int re;
        VideoConfiguration configuration = null;
        AudioConfiguration audioConfiguration = null;

        // One-element array used as an out-parameter: the editor writes the video description into
        // slot 0, which is then copied back to videoConfig.
        String[] outWidthAndHeight = new String[1];
        if (videoConfig != null) {
            configuration = videoConfig.getVideoConfiguration();
            if (withAudio) {
                if (null == (audioConfiguration = videoConfig.getAudioConfiguration()))
                    audioConfiguration = new AudioConfiguration();
            }
        }
        re = EnhanceVideoEditor.getMediaInfo(mediaDescription, configuration, audioConfiguration, outWidthAndHeight, withAudio);
        if (null != videoConfig)
            videoConfig.setVideoDescription(outWidthAndHeight[0]);
        // audioConfiguration can only be non-null here when videoConfig was non-null, so the call
        // below always has a config to update.
        if (withAudio && null != audioConfiguration)
            videoConfig.setAudioEncodingParameters(audioConfiguration.getChannels(),
                    audioConfiguration.getSampleRate(), audioConfiguration.getBitrate());

        // Positive results are divided by 1000, so 5000 returns 5.0; zero and negative error codes
        // are returned unchanged.
        return re > 0 ? re / 1000f : re;

    }

    /**
     * Writes the chosen frame size into outputSize and returns the aspect ratio it used, which is
     * projectAspectRatio unless that was not positive.
     */
    public static float getOutSize(List<Scene> scenes,
                                          float projectAspectRatio, VirtualVideo.Size outputSize, boolean isHighBitrate,boolean landScape) {
        float ratio = projectAspectRatio;
        float resultRatio = projectAspectRatio;
        // The short side of the frame comes from outputSize itself, falling back to 540 when it
        // has no positive minimum.
        int bounds = outputSize.min() > 0 ? outputSize.min() : 540;
        // Written as a negation so that NaN, zero and negative project ratios all trigger
        // measuring the media.
        if (!(ratio > 0)) {
            boolean found = false;
            // Only the first media of the first scene that has any is measured; the loop breaks
            // right after it.
            for (Scene scene : scenes) {
                List<MediaObject> medias = scene.getAllMedia();
                if (medias.size() == 0)
                    continue;
                MediaObject mediaObject = medias.get(0);
                // A non-zero show angle uses width/height, inverted for land rotation; otherwise a
                // rotation of 90 or 270 swaps width and height.
                if (mediaObject.getShowAngle() != 0) {
                    ratio = (float) mediaObject.getWidth() / mediaObject.getHeight();
                    if (mediaObject.checkIsLandRotate()) {
                        ratio = 1f / ratio;
                    }
                } else if (mediaObject.getAngle() == 90
                        || mediaObject.getAngle() == 270) {
                    ratio = (float) mediaObject.getHeight()
                            / mediaObject.getWidth();
                } else {
                    ratio = (float) mediaObject.getWidth()
                            / mediaObject.getHeight();
                }
                resultRatio = ratio;
                found = true;
                break;
            }
            // no media to measure: lay out as a square
            if (!found)
                ratio = 1f;
        }
        // Short side of the frame; size2 is the long-side cap at 16:9, e.g. a short side of 540
        // gives (int)(540 * 16 / 9) = 960.
        final int size = align(bounds, isHighBitrate ? 8 : 2);
        final int size2 = (int) (size * (16 / 9f));

        // Portrait ratios are inverted so one branch serves both orientations, and the orientation
        // flag swaps width and height at the end.
        boolean isPortrait = ratio < 1f;
        if (isPortrait)
            ratio = 1 / ratio;

        // Ratios under 16:9 keep the short side and scale the long one: 4:3 with size 540 gives n
        // = min(720, 960) = 720, so a landscape frame is 720x540.
        if (ratio < 16 / 9f) {
            int n = Math.min((int) (size * ratio), size2);
            if (isPortrait)
                outputSize.set(size, n);
            else
                outputSize.set(n, size);
        } else {
            // Wider ratios fix the long side at size2 and shrink the short one: a 1:2 portrait
            // with size2 960 gives n = 480, so the frame is 480x960.
            int n = (int) (size2 / ratio);
            if (isPortrait)
                outputSize.set(n, size2);
            else
                outputSize.set(size2, n);
        }
        // Width gets 8-alignment for high bitrate and height only ever 2-alignment, matching the
        // alignment used in shouldDisableHWEncoder.
        outputSize.width = align(outputSize.width, isHighBitrate ? 8 : 2);
        outputSize.height = align(outputSize.height, 2);
        return resultRatio;
    }

    public static int toPercent(float value) {
        // Turns opacity into transparency percent, e.g. 0.25 gives 75; values above 1 clamp to 0,
        // while negative values can exceed 100.
        return Math.max(0, (int) (100f - (value * 100f)));
    }

    /**
     * Opacity 0..1 as the 0..100 alpha of keyframes, e.g. 0.5 gives 50.
     */
    public static int toAlpha(float alpha) {
        // Unlike toPercent, this clamps both ends, so 1.3 gives 100 and -0.2 gives 0.
        return Math.max(0, Math.min(100, Math.round(alpha * 100f)));
    }

    /**
     * The reverse of mapRectF: rf, in pixels, is overwritten with fractions of r.
     */
    public static void normalizeRect(RectF rf, Rect r) {
        // A zero-sized reference rectangle would divide by zero, so rf is left untouched then.
        if (rf == null || r == null || r.width() == 0 || r.height() == 0) {
            return;
        }
        // Float division per edge: with r = (100, 0, 300, 200), a left edge of 150 becomes (150 -
        // 100) / 200 = 0.25.
        rf.set((rf.left - r.left) / r.width(), (rf.top - r.top) / r.height(),
                (rf.right - r.left) / r.width(), (rf.bottom - r.top) / r.height());
    }

    private static int align(int value, int base) {
        return MiscUtils.alignValue(value, base);
    }

    /**
     * Uses the view's current size, so the caller must lay it out first; Bitmap.createBitmap
     * rejects a zero width or height.
     */
    private static Bitmap captureView(View view) {
        int w = view.getWidth();
        int h = view.getHeight();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        view.layout(0, 0, w, h);
        view.draw(c);
        return bmp;
    }

    /**
     * Maps fractions of r to pixels: (0.5, 0.25) in r = (0, 0, 200, 100) gives (100, 25); either
     * argument null returns null.
     */
    public static PointF mapPoint(PointF in, Rect r) {
        if (in == null || r == null)
            return null;
        return new PointF(r.left + in.x * r.width(), r.top + in.y * r.height());
    }

    public static Rect buildSize(float aspectRatio, Rect r) {
        return MiscUtils.buildSize(aspectRatio, r);
    }

    public static EditorUtils.PathProvider getEditorUtils() {
        return editorUtils;
    }

    /**
     * Unchecked cast; a wrong type surfaces as ClassCastException where the caller assigns the
     * result, not here.
     */
    public static <T> T cast(final Object o) {
        return (T) o;
    }

    /**
     * Returns the DATA column of the first matching row, or null when the query yields no cursor
     * or no rows; the cursor is closed in every case.
     */
    public static String getPathFromUri(Context context, Uri uri,
                                       String selection,
                                       String[] selectionArgs) {
        Cursor cursor = null;
        final String column = MediaStore.Video.Media.DATA;
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                // Throws IllegalArgumentException if the provider's result lacks the DATA column.
                final int dataIdx = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(dataIdx);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public static void fitRect(int srcWidth, int srcHeight, Rect r,
                               int dstSize) {
        if (r != null) {
            // The target long side is clamped to 176..3840 before any comparison.
            dstSize = Math.max(176, Math.min(3840, dstSize));
            // A source already within the limit keeps its exact size without alignment.
            if (srcWidth <= dstSize && srcHeight <= dstSize) {
                r.set(0, 0, srcWidth, srcHeight);
            } else {
                // Scales by the longest side: 1920x1080 with dstSize 720 gives ratio 0.375, so
                // 720x405 before both sides are aligned to 2.
                final float ratio = dstSize / (0f + Math.max(srcWidth, srcHeight));
                int w, h;
                if (srcWidth >= srcHeight) {
                    w = dstSize;
                    h = (int) (srcHeight * ratio);
                } else {
                    w = (int) (srcWidth * ratio);
                    h = dstSize;
                }

                r.set(0, 0, MiscUtils.alignValue(w, 2),
                        MiscUtils.alignValue(h, 2));
            }
        }
    }

    /**
     * Fills r with a rectangle of the dstW:dstH ratio; the source's own ratio only decides which
     * destination side the other one is derived from.
     */
    public static void fitRectWithRatio(int srcWidth, int srcHeight, Rect r,
                                        int dstW, int dstH) {
        if (r != null) {
            final float ratio = dstW / (0f + dstH);
            if ((srcWidth / (0f + srcHeight)) > ratio) {
                r.set(0, 0, (int) (dstH * ratio), dstH);
            } else {
                r.set(0, 0, dstW, (int) (dstW / ratio));
            }
        }
    }

    public static void init(Context context, String path, File libraryZip, boolean is64) throws IllegalAccessException {
        final File extPath = path != null ? new File(path) : null;
        // Preferences and SettingKeys are set up before anything else because the unzip branch
        // below needs SettingKeys.getDirectory().
        preferences = context.getSharedPreferences("coreData",
                Context.MODE_PRIVATE);
        SettingKeys.init(context, extPath);

        // On non-64-bit setups the library zip is unpacked into the settings directory and storage
        // is initialized there; without a zip or after an IOException, storage is initialized with
        // null instead.
        if (!is64) {
            if (libraryZip != null && libraryZip.exists()) {
                try {
                    unzip(libraryZip, SettingKeys.getDirectory());
                    StorageInitializer.init(context, SettingKeys.getDirectory());
                    return;
                } catch (IOException fne) {
                    // fall back to the default location below
                }
            }
            StorageInitializer.init(context, null);
        } else {
            // 64-bit setups skip both unpacking and StorageInitializer.init and only mark storage
            // as initialized.
            StorageInitializer.initialized = true;
        }


    }

    /**
     * Inverse of normalizeRect: rf holds fractions of r and is overwritten with pixels, e.g. left
     * 0.25 in r = (100, 0, 300, 200) becomes 150.
     */
    public static void mapRectF(RectF rf, Rect r) {
        if (rf != null && r != null) {
            final int w = r.width(), h = r.height();
            rf.set(r.left + w * rf.left, r.top + h * rf.top, r.left + w
                    * rf.right, r.top + h * rf.bottom);
        }
    }

    public static void saveViewBitmap(View view, String path) {
        // Measures with UNSPECIFIED so the view takes its natural size, then lays it out at that
        // size before captureView draws it.
        view.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = captureView(view);
        try {
            // Without mounted external storage an exception is thrown and caught below, so no file
            // is written and the caller is not told.
            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                throw new Exception(
                        "水印文件创建失败!");
            }
            File file = new File(path);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        view.destroyDrawingCache();
    }


    /**
     * Passes transparency, not opacity: alpha 0.8 becomes 20 through toPercent.
     */
    public static void applyOpacity(VisualM visualM, float alpha) {
        visualM.setTransparency(-1, -1, toPercent(alpha));
    }

    /**
     * For each ImageObject this adds, in order, the chroma key or base filters, the timed effects
     * and the mask, then commits it. Exactly one filter per ImageObject is added with the third
     * addFilter argument true: the chroma key when present, otherwise the first base filter.
     */
    public static void applyFilters(MediaObject mediaObject, float renderHackAspectRatio, List<ImageObject> io) {
        if (io == null || mediaObject == null)
            return;



        for (ImageObject imageObject : io) {
            if (imageObject == null)
                continue;

            // Floors the render ratio to two decimals so it matches the rounded media ratio
            // compared with it below.
            renderHackAspectRatio = round(renderHackAspectRatio, 2);

            if (mediaObject.isBlendEnabled()) {
                imageObject.setBlendEnabled(mediaObject.isBlendEnabled());
                imageObject.setAlphaBlend(true);
            }

            boolean needAddDefaultBg = false;
            VisualFilterConfig vfe = mediaObject.getChromaKey();
            List<VisualFilterConfig> effects = mediaObject.getFilterList();

            // Global feather is applied only when all hold: background visible, KEEP_ASPECTRATIO
            // fit, render ratio at least 0.7, media ratio plus 0.05 below the render ratio, no
            // feather of its own, and a non-NaN global value. A 1.33 media in a 1.77 render
            // qualifies, since 1.38 < 1.77.
            if (vfe != null) {
                VisualM.EffectParams itemInfo = vfe.build();
                if (mediaObject.isBackgroundVisiable()) {
                    if (mediaObject.getAspectRatioFitMode() != null
                            && mediaObject.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                        if (renderHackAspectRatio >= 0.7) {
                            float feather = AlvaZa.getGlobalFilterFeatherX();
                            float mobject = round(
                                    mediaObject.getDisAspectRatio(0), 2);
                            if (mobject + 0.05f < renderHackAspectRatio
                                    && Float.isNaN(vfe.getFeatherX())
                                    && !Float.isNaN(feather)) {
                                itemInfo.setValue("feather", feather);
                                mediaObject.setBlendEnabled(true);
                                imageObject.setBlendEnabled(true);
                            }
                        }
                    }
                }

                // With a chroma key, the filter list below is still added, but every entry gets
                // the flag false.
                imageObject.addFilter(vfe.getId(), itemInfo, true);
            } else {
                needAddDefaultBg = true;
                // Without a chroma key there is always at least one base filter: an empty or
                // missing list is replaced by a single VisualFilterConfig(0).
                if (effects == null || effects.size() == 0) {
                    effects = new ArrayList<VisualFilterConfig>();
                    effects.add(new VisualFilterConfig(0));
                }
            }
            if (effects != null) {
                for (int i = 0; i < effects.size(); i++) {
                    VisualFilterConfig mediaid = effects.get(i);
                    VisualM.EffectParams itemInfo = mediaid
                            .build();
                    // Feather handling mirrors the chroma-key branch but only runs for the first
                    // entry, since the flag is cleared after each add.
                    if (needAddDefaultBg) {
                        if (mediaObject.isBackgroundVisiable()) {
                            if (mediaObject.getAspectRatioFitMode() != null
                                    && mediaObject.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                                if (renderHackAspectRatio >= 0.7) {
                                    float feather = AlvaZa
                                            .getGlobalFilterFeatherX();
                                    float mobject = round(
                                            mediaObject.getDisAspectRatio(0), 2);
                                    if (mobject + 0.05f < renderHackAspectRatio
                                            && Float.isNaN(mediaid.getFeatherX())
                                            && !Float.isNaN(feather)) {
                                        itemInfo.setValue("feather", feather);
                                        mediaObject.setBlendEnabled(true);
                                        imageObject.setBlendEnabled(true);
                                    }
                                }
                            }
                        }
                    }
                    imageObject.addFilter(mediaid.getId(), itemInfo,
                            needAddDefaultBg);
                    needAddDefaultBg = false;
                }
            }
            ArrayList<EffectInfo> filterClips = mediaObject.getEffectInfos();
            if (filterClips != null) {
                for (int i = 0; i < filterClips.size(); i++) {
                    EffectInfo filterClip = filterClips.get(i);
                    // Effects with id -1 are skipped; the rest get a millisecond time range from
                    // s2ms only when start < end and end > 0, e.g. 1.5 s to 3 s, otherwise they
                    // have no range.
                    if (filterClip.getFilterId() == -1)
                        continue;
                    if (filterClip.getStartTime() < filterClip.getEndTime()
                            && filterClip.getEndTime() > 0) {
                        imageObject.addFilter(
                                filterClip.getFilterId(),
                                new VisualM.EffectParams().setTimeRange(MiscUtils.s2ms(filterClip.getStartTime()), MiscUtils.s2ms(filterClip.getEndTime())),
                                needAddDefaultBg);
                    } else {
                        imageObject.addFilter(filterClip.getFilterId(),
                                new VisualM.EffectParams(),
                                needAddDefaultBg);
                    }
                    needAddDefaultBg = false;
                }
            }
            MaskObject maskObject = mediaObject.getMaskObject();
            // Masks with id 0 or below are ignored; a valid mask always turns on blending for the
            // media and, after its filters, for the ImageObject with alpha blending off.
            if (maskObject != null && maskObject.getMaskId() > 0) {
                int duration = MiscUtils.s2ms(mediaObject.getDuration());
                List<KeyFrame> keyFrames = maskObject.getFrameList();
                mediaObject.setBlendEnabled(true);
                // Each key frame yields one filter that interpolates toward the next key frame
                // over [its time, next time], the last one ending at the media duration.
                if (keyFrames != null && keyFrames.size() > 0) {
                    float totalDuration = mediaObject.getDuration();
                    for (int i = 0; i < keyFrames.size(); i++) {
                        KeyFrame keyFrame = keyFrames.get(i);
                        int start = MiscUtils.s2ms(keyFrame.getAtTime());
                        // Key frames at or past the duration in milliseconds are dropped, so they
                        // add no zero or negative range.
                        if (start >= duration)
                            continue;
                        // the last key frame runs to the end with the mask's own settings
                        KeyFrame nextKeyFrame = (i < keyFrames.size() - 1) ? (keyFrames.get(i + 1))
                                : (new KeyFrame(totalDuration).setAngle(
                                maskObject.getAngle())
                                .setCenter(maskObject.getCenter())
                                .setCornerRadius(
                                        maskObject.getCornerRadius())
                                .setDisf(maskObject.getDisf())
                                .setFeather(maskObject.getFeather())
                                .setInvert(maskObject.isInvert())
                                .setSize(maskObject.getSize()));

                        VisualM.EffectParams maskInfo = keyFrame
                                .build(nextKeyFrame);

                        maskInfo.setTimeRange(start, i == keyFrames.size() - 1 ? duration
                                : MiscUtils.s2ms(nextKeyFrame.getAtTime()));
                        // The mask is given the source frame's width/height ratio, e.g. 1920x1080
                        // gives about 1.78.
                        maskInfo.setValue("aspectRatio", (float) mediaObject.getWidth()
                                / ((float) mediaObject.getHeight()));

                        imageObject
                                .addFilter(maskObject.getMaskId(), maskInfo,
                                        needAddDefaultBg);
                        // Stops once the pair reaches the synthesized end frame, so no frame after
                        // it is processed.
                        if (nextKeyFrame.getAtTime() == totalDuration) {
                            break;
                        }
                        needAddDefaultBg = false;
                    }
                } else {
                    // Without key frames the mask is one static filter built from its own
                    // settings, with no time range.
                    VisualM.EffectParams maskInfo = maskObject.build();
                    maskInfo.setValue("aspectRatio", (float) mediaObject.getWidth()
                            / ((float) mediaObject.getHeight()));
                    imageObject.addFilter(maskObject.getMaskId(), maskInfo,
                            needAddDefaultBg);
                }
                imageObject.setBlendEnabled(true);
                imageObject.setAlphaBlend(false);
            }
            // Called once per ImageObject after all of its filters have been added.
            imageObject.commit();
        }
    }

    public static void applyAlphaToImage(MediaObject object, ImageObject imageObject) {
        // Any opacity below 1 forces blending on; fully opaque media keeps its own blend setting.
        if (object.getAlpha() < 1f) {
            imageObject.setBlendEnabled(true);
        } else {
            imageObject.setBlendEnabled(object.isBlendEnabled());
        }

        applyOpacity(imageObject, object.getAlpha());
        // Alpha counts as premultiplied only when the source blend factor is GL_ONE.
        imageObject.setPremultipliedAlpha(object.getBlendSrcFactor() == MediaObject.BlendFactorType.BLEND_GL_ONE);
    }

    /**
     * Same rules as applyAlphaToImage, applied to a group.
     */
    public static void applyAlphaToGroup(MediaObject object, MGroup group) {
        if (object.getAlpha() < 1f) {
            group.setBlendEnabled(true);
        } else {
            group.setBlendEnabled(object.isBlendEnabled());
        }

        applyOpacity(group, object.getAlpha());
        group.setPremultipliedAlpha(object.getBlendSrcFactor() == MediaObject.BlendFactorType.BLEND_GL_ONE);
    }

    private static void unzip(File src, File dstDir) throws IOException {
        ZipFile zf = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // Without a target directory, the archive is unpacked next to itself into a folder
            // named after it without its extension.
            if (dstDir == null) {
                final String path = src.getAbsolutePath();
                dstDir = new File(path.substring(0, path.lastIndexOf(".")));
            }
            zf = new ZipFile(src);
            Enumeration<?> e = zf.entries();
            if (e != null) {
                final String dstDirCanonicalPath = dstDir.getCanonicalPath();
                while (e.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) e.nextElement();
                    String name = entry.getName();
                    // Entries whose names hold "../", or whose canonical path falls outside the
                    // target directory, are logged and skipped instead of written.
                    if (name.contains("../")) {
                        Log.e("AlvaZaUtils",
                                "unzip:  SecurityException  zipName: " + name);
                        continue;
                    }
                    File of = new File(dstDir, name);
                    String canonicalPath = of.getCanonicalPath();
                    if (!canonicalPath.startsWith(dstDirCanonicalPath)) {
                        Log.e("AlvaZaUtils",
                                "unzip:  SecurityException : "
                                        + of.getAbsolutePath()
                                        + " canonicalPath:" + canonicalPath
                                        + " dstDirCanonicalPath:"
                                        + dstDirCanonicalPath);
                        continue;
                    }
                    // Parent directories are created through FileUtils.buildFile; a file whose
                    // length matches the entry's available() count is left as it is.
                    if (!entry.isDirectory()) {
                        File outFile = FileUtils.buildFile(of, false);
                        in = zf.getInputStream(entry);
                        // size equal, ignore.
                        if (in.available() != outFile.length()) {
                            out = new BufferedOutputStream(
                                    new FileOutputStream(outFile));
                            int read;
                            byte[] buffer = new byte[8196];
                            while ((read = in.read(buffer, 0, buffer.length)) >= 0) {
                                out.write(buffer, 0, read);
                            }
                            out.flush();
                            out.close();
                            out = null;
                            in.close();
                            in = null;
                        } else {
                            in.close();
                            in = null;
                        }
                    } else {
                        FileUtils.buildFile(of, true);
                    }
                }
            }
        } finally {
            // Only reached with open streams when an exception stopped a copy midway; normal
            // iterations close and null them.
            if (null != in)
                in.close();
            if (null != out)
                out.close();
            if (null != zf) {
                zf.close();
            }
        }
    }

    /**
     * Stores the current wall-clock millis under key; commit writes synchronously, and nothing
     * happens before init.
     */
    public static void recordTime(String key) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong(key, System.currentTimeMillis());
                editor.commit();
            }
        }
    }

    /**
     * True for any result at or above RESULT_SUCCESS and for a fixed set of error codes, including
     * -401.
     */
    public static boolean isPublicResult(int re) {
        return re >= VirtualVideo.RESULT_SUCCESS
                || re == VirtualVideo.WHAT_INVALID_OPERATION
                || re == -401
                || re == VirtualVideo.WHAT_INVALID_PARAM
                || re == VirtualVideo.WHAT_EDITOR_NO_MEDIA
                || re == VirtualVideo.WHAT_CORE_API_CALL_FAILED
                || re == VirtualVideo.WHAT_EDITOR_NO_INITIALIZED
                || re == VirtualVideo.WHAT_CODE_BUILD_FAILED
                || re == VirtualVideo.WHAT_EXPORT_CANCEL;
    }

    /**
     * Returns true when outputSize falls outside the encoder range; in both cases outputSize is
     * aligned in place.
     */
    public static boolean shouldDisableHWEncoder(VirtualVideo.Size outputSize, boolean isHighBitrate) {
        boolean splitMerge = false;
        // Defaults of 176x176 to 1280x720 apply before Lollipop or when no AVC encoder
        // capabilities are available.
        int minWidth = 176, minHeight = 176;
        int maxWidth = 1280, maxHeight = 720;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final MediaCodecInfo.VideoCapabilities vc = VideoConfig.getEncoderVideoCapabilities("video/avc");
            if (vc != null) {
                final Range<Integer> xr = vc.getSupportedWidths();
                final Range<Integer> yr = vc.getSupportedHeights();
                LogUtil.i("AlvaZaUtils",
                        "fixOutputSize: " + isHighBitrate
                                + " getSupported:" + xr + "*" + yr
                                + " src:" + outputSize);
                try {
                    minWidth = xr.getLower();
                    minHeight = yr.getLower();

                    // Reported maximums are capped at 3840 on each axis.
                    maxWidth = Math.min(3840, xr.getUpper());
                    maxHeight = Math.min(3840, yr.getUpper());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Compares the longest side with the larger maximum, so orientation does not matter:
        // 1920x1080 against the defaults fails because 1920 > 1280.
        if (outputSize.width < minWidth || outputSize.height < minHeight
                || Math.max(outputSize.width, outputSize.height) > Math.max(maxWidth, maxHeight)) {
            splitMerge = true;
            outputSize.width = align(outputSize.width, 2);
            outputSize.height = align(outputSize.height, 2);
            LogUtil.i("AlvaZaUtils", "fixOutputSize, sw :"
                    + outputSize
                    + " >"
                    + (outputSize.width / (0f + outputSize.height)));
        } else {
            outputSize.width = align(
                    outputSize.width,
                    isHighBitrate ? 8 : 2);
            outputSize.height = align(outputSize.height, 2);

            LogUtil.i("AlvaZaUtils", "fixOutputSize, hw:" + outputSize
                    + " >"
                    + (outputSize.width / (0f + outputSize.height)));
        }
        return splitMerge;
    }

    public static String primaryTag() {
        return SettingKeys.getPrimaryTag();
    }

    public static String secondaryTag() {
        return SettingKeys.getSecondaryTag();
    }

    public static String tertiaryTag() {
        return SettingKeys.getTertiaryTag();
    }

    /**
     * True only when currentLoad is at or before the time stored under key; a missing key reads as
     * 0, so only non-positive loads pass, and it is false before init.
     */
    public static boolean isRecent(String key, long currentLoad) {
        return preferences != null
                && currentLoad <= preferences.getLong(key, 0);
    }

}
