package com.dalrivio.publik.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.gallery.IImage;
import com.alvaza.base.gallery.IVideo;
import com.alvaza.base.lib.utils.InsertToGalleryUtils;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.utils.MiscUtils;
import com.dalrivio.publik.listener.ActionListener;
import com.dalrivio.publik.model.CollageInfo;
import com.dalrivio.publik.model.EditItem;
import com.dalrivio.publik.model.MediaAnimParam;
import com.dalrivio.publik.model.SoundInfo;
import com.dalrivio.publik.model.StickerInfo;
import com.sr.core.TimeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers shared by the UI SDK screens: time conversions, timeline lookups, media checks,
 * thumbnails, flips and paths.
 */
public class TimeUtils {

    private static final AtomicInteger sNextId = new AtomicInteger(1);
    private static boolean sHwEncoderEnabled = true;

    // The engine counts in seconds (float), the views in milliseconds (int).

    public static int s2ms(double seconds) {
        return (int) Math.round(seconds * 1000);
    }

    public static int sToMs(double seconds) {
        return s2ms(seconds);
    }

    public static int toMillis(double seconds) {
        return s2ms(seconds);
    }

    public static int toMs(double seconds) {
        return s2ms(seconds);
    }

    public static int secondsToMs(double seconds) {
        return s2ms(seconds);
    }

    public static int secondsToMillis(double seconds) {
        return s2ms(seconds);
    }

    public static int toMilliseconds(double seconds) {
        return s2ms(seconds);
    }

    public static int toTimeMs(double seconds) {
        return s2ms(seconds);
    }

    /**
     * A length in seconds as the milliseconds of a progress bar.
     */
    public static int toProgress(double seconds) {
        return s2ms(seconds);
    }

    public static int toSoundDuration(double seconds) {
        return s2ms(seconds);
    }

    public static int convertTime(double seconds) {
        return s2ms(seconds);
    }

    public static float ms2s(long ms) {
        return ms / 1000f;
    }

    public static float msToS(long ms) {
        return ms2s(ms);
    }

    public static float toSeconds(long ms) {
        return ms2s(ms);
    }

    public static float msToSeconds(long ms) {
        return ms2s(ms);
    }

    public static float millisToSeconds(long ms) {
        return ms2s(ms);
    }

    /**
     * A progress bar position (ms) as a seek time in seconds.
     */
    public static float toSeekTime(long ms) {
        return ms2s(ms);
    }

    public static float convertTime(long ms) {
        return ms2s(ms);
    }

    /**
     * See TimeFormatter.formatDuration.
     */
    public static String formatDuration(long ms, boolean showTenths, boolean hoursIfNeeded) {
        return TimeFormatter.formatDuration(ms, showTenths, hoursIfNeeded);
    }

    /**
     * Ids for items made during an editing session (effects, captions, sounds); unique while the
     * process lives.
     */
    public static int createId() {
        return sNextId.getAndIncrement();
    }

    public static int generateId() {
        return createId();
    }

    public static int newId() {
        return createId();
    }

    public static int nextId() {
        return createId();
    }

    public static int newSoundId() {
        return createId();
    }

    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    public static boolean removeFile(String path) {
        return deleteFile(path);
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View parent, int id) {
        return (T) parent.findViewById(id);
    }

    public static <T extends View> T getChildView(View parent, int id) {
        return findView(parent, id);
    }

    public static View getRootView(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * An angle in 0..359.
     */
    public static int normalizeAngle(int angle) {
        return ((angle % 360) + 360) % 360;
    }

    /**
     * The device orientation (degrees, from the orientation sensor) snapped to 0, 90, 180 or 270.
     * The last angle is kept until the device turns more than 30 degrees past the halfway mark,
     * so the value does not flicker near 45 degrees. A negative orientation (flat device) keeps it.
     */
    public static int smoothAngle(int orientation, int lastAngle) {
        if (orientation < 0) {
            return lastAngle;
        }
        int diff = Math.abs(orientation - lastAngle);
        diff = Math.min(diff, 360 - diff);
        if (diff < 45 + 30) {
            return lastAngle;
        }
        return normalizeAngle(((orientation + 45) / 90) * 90);
    }

    /**
     * How far the screen is turned from its natural orientation, in degrees.
     */
    public static int getScreenRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static boolean isImage(MediaObject media) {
        return media != null && media.getMediaType() == MediaType.MEDIA_IMAGE_TYPE;
    }

    /**
     * A picture whose file Android can decode itself (not a video, not an animated source).
     */
    public static boolean isDecodableImage(MediaObject media) {
        if (!isImage(media)) {
            return false;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(media.getMediaPath(), opts);
        return opts.outWidth > 0 && opts.outHeight > 0;
    }

    /**
     * Mirrors left-right on top of the current flip.
     */
    public static FlipType getHorizontalFlipType(MediaObject media) {
        FlipType type = media.getFlipType();
        if (type == FlipType.FLIP_TYPE_HORIZONTAL) {
            return FlipType.FLIP_TYPE_NONE;
        } else if (type == FlipType.FLIP_TYPE_VERTICAL) {
            return FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL;
        } else if (type == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL) {
            return FlipType.FLIP_TYPE_VERTICAL;
        }
        return FlipType.FLIP_TYPE_HORIZONTAL;
    }

    public static FlipType getLeftRightFlipType(MediaObject media) {
        return getHorizontalFlipType(media);
    }

    /**
     * Mirrors upside down on top of the current flip.
     */
    public static FlipType getVerticalFlipType(MediaObject media) {
        FlipType type = media.getFlipType();
        if (type == FlipType.FLIP_TYPE_VERTICAL) {
            return FlipType.FLIP_TYPE_NONE;
        } else if (type == FlipType.FLIP_TYPE_HORIZONTAL) {
            return FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL;
        } else if (type == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL) {
            return FlipType.FLIP_TYPE_HORIZONTAL;
        }
        return FlipType.FLIP_TYPE_VERTICAL;
    }

    public static FlipType getUpDownFlipType(MediaObject media) {
        return getVerticalFlipType(media);
    }

    /**
     * Whether exports may use the hardware encoder; on by default.
     */
    public static boolean isHwEncoderEnabled() {
        return sHwEncoderEnabled;
    }

    public static void setHwEncoderEnabled(boolean enabled) {
        sHwEncoderEnabled = enabled;
    }

    /**
     * Two lists holding the same items in the same order (null counts as empty).
     */
    public static boolean isSameList(List<?> a, List<?> b) {
        int sizeA = a == null ? 0 : a.size();
        int sizeB = b == null ? 0 : b.size();
        if (sizeA != sizeB) {
            return false;
        }
        for (int i = 0; i < sizeA; i++) {
            Object x = a.get(i);
            Object y = b.get(i);
            if (x == null ? y != null : !x.equals(y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the clip plays at another speed than its own.
     */
    public static boolean isSpeedChanged(MediaObject media) {
        return media.getSpeed() != 1f;
    }

    /**
     * Copies the finished file into the shared gallery.
     *
     * @return the gallery copy's path, or path itself when the copy fails
     */
    public static String insertToGallery(Context context, String path) {
        String result = InsertToGalleryUtils.insert2Gallery(context, path,
                context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(), StoragePaths.getRelativeDir());
        return result != null ? result : path;
    }

    public static String resolveMediaPath(Context context, String path) {
        return resolvePath(context, path);
    }

    public static void performDragFeedback(Context context) {
        vibrate(context);
    }

    // Timeline lookups. Items are found by the time (ms) they cover; where several cover it, the
    // one at the preferred index wins when it covers the time too (-1: no preference).

    private static boolean covers(int start, int end, int time) {
        return time >= start && time <= end;
    }

    @SuppressWarnings("unchecked")
    private static <T extends EditItem> T itemAt(List<T> list, int time, int preferred) {
        if (list == null) {
            return null;
        }
        if (preferred >= 0 && preferred < list.size()) {
            T item = list.get(preferred);
            if (item != null && covers(item.getStart(), item.getEnd(), time)) {
                return item;
            }
        }
        for (T item : list) {
            if (item != null && covers(item.getStart(), item.getEnd(), time)) {
                return item;
            }
        }
        return null;
    }

    public static <T extends EditItem> T getItemAt(List<T> list, int time, int preferred) {
        return itemAt(list, time, preferred);
    }

    public static <T extends EditItem> T findByTime(List<T> list, int time, int preferred) {
        return itemAt(list, time, preferred);
    }

    public static <T extends EditItem> T findCollageAt(List<T> list, int time, int preferred) {
        return itemAt(list, time, preferred);
    }

    public static <T extends EditItem> T findWord(List<T> list, int time, int preferred) {
        return itemAt(list, time, preferred);
    }

    public static SoundInfo findSoundAt(List<SoundInfo> list, int time, int preferred) {
        if (list == null) {
            return null;
        }
        if (preferred >= 0 && preferred < list.size()) {
            SoundInfo sound = list.get(preferred);
            if (sound != null && covers(sound.getStart(), sound.getEnd(), time)) {
                return sound;
            }
        }
        for (SoundInfo sound : list) {
            if (sound != null && covers(sound.getStart(), sound.getEnd(), time)) {
                return sound;
            }
        }
        return null;
    }

    /**
     * Effects count their range in seconds.
     */
    public static EffectInfo findEffect(List<EffectInfo> list, int time, int preferred) {
        if (list == null) {
            return null;
        }
        if (preferred >= 0 && preferred < list.size()) {
            EffectInfo effect = list.get(preferred);
            if (effect != null && covers(s2ms(effect.getStartTime()), s2ms(effect.getEndTime()), time)) {
                return effect;
            }
        }
        for (EffectInfo effect : list) {
            if (effect != null && covers(s2ms(effect.getStartTime()), s2ms(effect.getEndTime()), time)) {
                return effect;
            }
        }
        return null;
    }

    public static EffectInfo getEffect(List<EffectInfo> list, int time, int preferred) {
        return findEffect(list, time, preferred);
    }

    /**
     * @return the index of the item with the id, or -1
     */
    public static int indexOfId(List<? extends EditItem> list, int id) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                EditItem item = list.get(i);
                if (item != null && item.getId() == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static int findIndexAt(List<? extends EditItem> list, int id) {
        return indexOfId(list, id);
    }

    public static int indexOfSound(List<SoundInfo> list, int id) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                SoundInfo sound = list.get(i);
                if (sound != null && sound.getId() == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The filters of a clip's editing state, for MediaObject.changeFilterList: its lookup (colour
     * filter), its toning (brightness, contrast, saturation, sharpness and white balance on one
     * config of no built-in filter, id 0), its vignette (under the id the toning panel gives it)
     * and its skin beauty, those that are set.
     */
    public static List<VisualFilterConfig> buildFilterList(IMediaParamImp param) {
        List<VisualFilterConfig> list = new ArrayList<>();
        if (param == null) {
            return list;
        }
        if (param.getLookupConfig() != null) {
            list.add(param.getLookupConfig());
        }
        if (!Float.isNaN(param.getBrightness()) || !Float.isNaN(param.getContrast())
                || !Float.isNaN(param.getSaturation()) || !Float.isNaN(param.getSharpen())
                || !Float.isNaN(param.getWhite())) {
            list.add(new VisualFilterConfig(0).setBrightness(param.getBrightness())
                    .setContrast(param.getContrast()).setSaturation(param.getSaturation())
                    .setSharpen(param.getSharpen()).setWhiteBalance(param.getWhite()));
        }
        if (param.getVignetteId() != -1 && param.getVignette() > 0) {
            list.add(new VisualFilterConfig(param.getVignetteId()).setDefaultValue(param.getVignette()));
        }
        if (param.getBeauty() != null) {
            list.add(param.getBeauty());
        }
        return list;
    }

    public static List<VisualFilterConfig> getFilterList(IMediaParamImp param) {
        return buildFilterList(param);
    }

    private static final int THUMBNAIL_WIDTH = 200;

    /**
     * Where the list thumbnail of a clip is kept: one file per source, angle and crop, so a
     * rotated or cropped clip gets a new one.
     */
    public static String getThumbnailPath(MediaObject media) {
        String key = media.getMediaPath() + "_" + media.getShowAngle() + "_" + media.getClipRect();
        return new File(StoragePaths.getThumbnailDir(), "thumb_" + Integer.toHexString(key.hashCode()) + ".jpg")
                .getAbsolutePath();
    }

    /**
     * Writes the list thumbnail (a JPEG 200 px wide) of the clip to path: a picture scaled down,
     * or a video's frame at its trim start. Nothing is written when the file cannot be read.
     */
    public static void saveThumbnail(MediaObject media, String path) {
        Bitmap bitmap = frameOf(media, THUMBNAIL_WIDTH);
        if (bitmap != null) {
            BitmapLoader.saveBitmap(bitmap, path, false);
            bitmap.recycle();
        }
    }

    /**
     * A PNG of the clip at most width px wide in the temp folder (keeps a picture's transparency).
     *
     * @return its path, or null when the file cannot be read
     */
    public static String createThumbnail(Context context, MediaObject media, int width) {
        Bitmap bitmap = frameOf(media, width);
        if (bitmap == null) {
            return null;
        }
        String path = StoragePaths.newTempFilePath("thumb", "png");
        boolean saved = BitmapLoader.saveBitmap(bitmap, path, true);
        bitmap.recycle();
        return saved ? path : null;
    }

    private static Bitmap frameOf(MediaObject media, int width) {
        Bitmap bitmap;
        if (isImage(media)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(media.getMediaPath(), opts);
            int sample = 1;
            while (width > 0 && opts.outWidth / (sample * 2) >= width) {
                sample *= 2;
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
            bitmap = BitmapFactory.decodeFile(media.getMediaPath(), opts);
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(media.getMediaPath());
                bitmap = retriever.getFrameAtTime((long) (media.getTrimStart() * 1000000),
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } catch (RuntimeException e) {
                bitmap = null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        if (bitmap == null || width <= 0 || bitmap.getWidth() <= width) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width,
                Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Places the clip's crop whole and centred in a frame of the given aspect (width / height):
     * the show rect (0..1 of the frame) spans the frame's width or its height.
     */
    public static void applyClipRect(MediaObject media, float aspect) {
        RectF clip = media.getClipRectF();
        if (clip == null || clip.isEmpty() || aspect <= 0) {
            return;
        }
        showInside(media, clip.width() / clip.height(), aspect);
    }

    /**
     * As applyClipRect, for the whole media when it has no crop.
     */
    public static void fixMediaRatio(MediaObject media, float aspect) {
        RectF clip = media.getClipRectF();
        if (clip != null && !clip.isEmpty()) {
            applyClipRect(media, aspect);
        } else if (media.getWidth() > 0 && media.getHeight() > 0 && aspect > 0) {
            showInside(media, media.getWidth() / (float) media.getHeight(), aspect);
        }
    }

    /**
     * A blurred background fills the whole frame (dstWidth x dstHeight): it shows the centre of
     * the clip's crop (or of the whole media) cut to the frame's aspect.
     */
    public static void fitBlurBackground(MediaObject media, MediaObject background, float blur,
                                         int dstWidth, int dstHeight) {
        if (dstWidth <= 0 || dstHeight <= 0) {
            return;
        }
        RectF clip = media.getClipRectF();
        Rect area = clip != null && !clip.isEmpty()
                ? new Rect((int) clip.left, (int) clip.top, (int) clip.right, (int) clip.bottom)
                : new Rect(0, 0, background.getWidth(), background.getHeight());
        background.setClipRect(MiscUtils.buildSize(dstWidth / (float) dstHeight, area));
        background.setShowRectF(new RectF(0, 0, 1, 1));
    }

    /**
     * Writes a JPEG of the video's frame at 0.2 s, sized dstWidth x dstHeight scaled down so its
     * shorter side is at most minSide (0: not scaled).
     */
    public static void saveCover(Context context, VirtualVideo video, int dstWidth, int dstHeight,
                                 int minSide, String path) {
        if (dstWidth <= 0 || dstHeight <= 0) {
            return;
        }
        float scale = minSide > 0 ? Math.min(1f, minSide / (float) Math.min(dstWidth, dstHeight)) : 1f;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(2, Math.round(dstWidth * scale)),
                Math.max(2, Math.round(dstHeight * scale)), Bitmap.Config.ARGB_8888);
        if (video.getSnapshot(context, 0.2f, bitmap)) {
            BitmapLoader.saveBitmap(bitmap, path, false);
        }
        bitmap.recycle();
    }

    private static void showInside(MediaObject media, float clipAspect, float aspect) {
        RectF show;
        if (clipAspect > aspect) {
            float h = aspect / clipAspect;
            show = new RectF(0, (1 - h) / 2, 1, (1 + h) / 2);
        } else {
            float w = clipAspect / aspect;
            show = new RectF((1 - w) / 2, 0, (1 + w) / 2, 1);
        }
        media.setShowRectF(show);
    }

    /**
     * A video the editor can take: a file with a length (at least one frame's worth, 100 ms).
     * Pictures pass.
     */
    public static boolean isValidVideo(IImage image) {
        if (image == null || !image.isValid()) {
            return false;
        }
        if (image instanceof IVideo) {
            return ((IVideo) image).getDuration() >= 100;
        }
        return true;
    }

    /**
     * The file path behind a content:// URI; any other path is returned as it is.
     */
    public static String resolvePath(Context context, String path) {
        if (path == null || !path.startsWith("content://")) {
            return path;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse(path),
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String data = cursor.getString(0);
                if (!TextUtils.isEmpty(data)) {
                    return data;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * A short buzz as feedback when a drag starts. Without the permission nothing happens.
     */
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        try {
            vibrator.vibrate(30);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether (x, y) lies inside the polygon of the points (a caption's corners), in the same
     * coordinates. Fewer than three points hold nothing.
     */
    public static boolean isInside(List<PointF> points, float x, float y) {
        if (points == null || points.size() < 3) {
            return false;
        }
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            PointF a = points.get(i);
            PointF b = points.get(j);
            // Counts the edges a ray from the point to the right crosses.
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Puts the keyframe animation back on the media after its crop changed (the crop screen
     * clears it for the preview). Each keyframe keeps its time, angle, centre and height in the
     * frame of the given aspect (width / height); its width follows the media's new crop, and it
     * shows the new crop.
     */
    public static void applyAnimParam(Context context, MediaObject media, MediaAnimParam param, float aspect) {
        RectF clip = media.getClipRectF();
        float mediaAspect = 0;
        if (clip != null && !clip.isEmpty()) {
            mediaAspect = clip.width() / clip.height();
        } else if (media.getWidth() > 0 && media.getHeight() > 0) {
            mediaAspect = media.getWidth() / (float) media.getHeight();
        }
        List<AnimationObject> list = new ArrayList<>();
        for (MediaAnimParam.IFrame frame : param.getList()) {
            AnimationObject object = frame.getAnimationObject().copy();
            if (clip != null && !clip.isEmpty()) {
                object.setClipRect(new Rect((int) clip.left, (int) clip.top, (int) clip.right, (int) clip.bottom));
            }
            if (mediaAspect > 0 && aspect > 0) {
                fitFrameWidth(object, mediaAspect, aspect);
            }
            list.add(object);
        }
        media.setAnimationList(list);
    }

    public static void applyAnimation(Context context, MediaObject media, MediaAnimParam param, float aspect) {
        applyAnimParam(context, media, param, aspect);
    }

    /**
     * Gives a keyframe the width that shows a media of mediaAspect unstretched in a frame of
     * aspect, keeping its centre, its height and its turn.
     */
    private static void fitFrameWidth(AnimationObject object, float mediaAspect, float aspect) {
        if (object.isShowByRectF()) {
            RectF rect = object.getRectPosition();
            if (rect != null && !rect.isEmpty()) {
                float half = rect.height() * mediaAspect / aspect / 2;
                object.setRectPosition(new RectF(rect.centerX() - half, rect.top, rect.centerX() + half, rect.bottom));
            }
            return;
        }
        PointF lt = object.getLt();
        PointF rt = object.getRt();
        PointF lb = object.getLb();
        PointF rb = object.getRb();
        if (lt == null || rt == null || lb == null || rb == null) {
            return;
        }
        // The corners are in 0..1 of the frame; x times aspect measures both axes in frame heights.
        float cx = (lt.x + rt.x + lb.x + rb.x) / 4 * aspect;
        float cy = (lt.y + rt.y + lb.y + rb.y) / 4;
        float wx = (rt.x - lt.x) * aspect;
        float wy = rt.y - lt.y;
        float hx = (lb.x - lt.x) * aspect;
        float hy = lb.y - lt.y;
        float width = (float) Math.hypot(wx, wy);
        float height = (float) Math.hypot(hx, hy);
        if (width <= 0 || height <= 0) {
            return;
        }
        float k = height * mediaAspect / width / 2;
        wx *= k;
        wy *= k;
        hx /= 2;
        hy /= 2;
        object.setQuad(new PointF((cx - wx - hx) / aspect, cy - wy - hy),
                new PointF((cx + wx - hx) / aspect, cy + wy - hy),
                new PointF((cx - wx + hx) / aspect, cy - wy + hy),
                new PointF((cx + wx + hx) / aspect, cy + wy + hy));
    }

    /**
     * Adds the stickers' pictures to the video, placed for a frame of width x height px (the
     * preview at the video's aspect): each keeps its centre and width (0..1 of the frame) and
     * gets the height that shows its picture unstretched.
     */
    public static void addStickers(VirtualVideo video, VirtualVideoView view, int width, int height,
                                   List<StickerInfo> stickers) {
        if (stickers == null) {
            return;
        }
        for (StickerInfo sticker : stickers) {
            if (sticker == null || sticker.getList() == null) {
                continue;
            }
            for (CaptionLiteObject object : sticker.getList()) {
                RectF rect = object.getShowRectF();
                if (rect != null && !rect.isEmpty() && width > 0 && height > 0
                        && object.getWidth() > 0 && object.getHeight() > 0) {
                    float half = rect.width() * width * object.getHeight() / object.getWidth() / height / 2;
                    object.setShowRectF(new RectF(rect.left, rect.centerY() - half, rect.right, rect.centerY() + half));
                }
                video.addSubtitle(object);
            }
        }
    }

    /**
     * The output changed from oldAspect to videoWidth x videoHeight: every collage (and the
     * watermark, when given) keeps its centre, width and shape in the new frame, the preview view
     * takes the new aspect (previewWidth x previewHeight px in its parent), and listener is called
     * once the view has been laid out again, for the caller to rebuild the video.
     */
    public static void fixCollageRatio(float oldAspect, int videoWidth, int videoHeight, List<CollageInfo> collages,
                                       final ActionListener listener, int previewWidth, int previewHeight,
                                       VirtualVideo video, VirtualVideoView view, CollageInfo watermark) {
        float aspect = videoHeight > 0 ? videoWidth / (float) videoHeight : 0;
        if (aspect > 0 && oldAspect > 0) {
            if (collages != null) {
                for (CollageInfo info : collages) {
                    fitCollage(info, aspect / oldAspect);
                }
            }
            fitCollage(watermark, aspect / oldAspect);
        }
        if (view == null) {
            if (listener != null) {
                listener.onAction();
            }
            return;
        }
        if (aspect > 0) {
            view.setPreviewAspectRatio(aspect);
        }
        if (listener != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAction();
                }
            });
        }
    }

    /**
     * As fixCollageRatio, without a watermark.
     */
    public static void fixPreviewSize(float oldAspect, int videoWidth, int videoHeight, List<CollageInfo> collages,
                                      ActionListener listener, int previewWidth, int previewHeight,
                                      VirtualVideo video, VirtualVideoView view) {
        fixCollageRatio(oldAspect, videoWidth, videoHeight, collages, listener, previewWidth, previewHeight,
                video, view, null);
    }

    /**
     * A rect of the frame keeps its shape when the frame's aspect is multiplied by scale: its
     * height (a share of the frame's height) is multiplied by scale.
     */
    private static void fitCollage(CollageInfo info, float scale) {
        MediaObject media = info == null ? null : info.getMediaObject();
        RectF rect = media == null ? null : media.getShowRectF();
        if (rect == null || rect.isEmpty()) {
            return;
        }
        float half = rect.height() * scale / 2;
        media.setShowRectF(new RectF(rect.left, rect.centerY() - half, rect.right, rect.centerY() + half));
    }
}
