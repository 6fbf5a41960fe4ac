/*
 * Turns one parsed theme effect into an editor timeline object, choosing the kind of object from
 * the filter and filterType strings. A "png" filter or an "image" type becomes an SEO frame
 * sequence built from numbered PNG files under path. "screen" or "chroma" becomes a BlendVisualM
 * over a video or over a single PNG, and "acv" becomes a BlendVisualM over path with no size.
 * toMediaObjectWithMask does the same with five-digit, zero-padded frame names and adds a "mask"
 * branch that pairs a video with maskPath. The setters fill the fields first; both conversions
 * read the owning ThemeInfo's start and end offsets and may write fields back while converting.
 */
package com.alvaza.models.theme;

import android.graphics.BitmapFactory;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.BlendVisualM;
import com.alvaza.internal.editor.modal.SEO;
import com.alvaza.internal.editor.modal.TimelineM;
import com.alvaza.internal.editor.modal.VideoConfiguration;

import java.io.File;
import java.util.Locale;

class ThemeEffectInfo {

    private final String tag = "ThemeEffectInfo";
    private String path;
    private String maskPath;
    private int beginTime;
    private int duration;
    private String filterType;
    private boolean anchorToEnd;
    private int frameCount;
    private String filePattern;
    /**
     * seoMode starts at -1 from the constructor, so no SEO mode is applied unless setSeoMode gives
     * 0 or more; chromaColor is the key color handed to chroma blends unless setChromaColor
     * replaces it.
     */
    private int seoMode, chromaColor = 0xff00ff00;
    /**
     * A trim is applied to video and mask blends only when trimEnd is greater than trimStart, so
     * the default 0, 0 applies none.
     */
    private int trimStart, trimEnd;
    private String filter;
    private boolean repeat;
    /**
     * -1 means no alpha; alpha reaches only SEO segments in the seoMode branch, and only when it
     * is 0 or more.
     */
    private int alpha = -1;

    ThemeEffectInfo() {
        seoMode = -1;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    /**
     * Returns 1 only for a "buildin" type whose filter is "gray", both compared ignoring case, and
     * 0 otherwise; ThemeTrackInfo reads it from the first built-in effect and puts it on its move
     * animations.
     */
    public int getBuildinGrayFlag() {
        if ("buildin".equalsIgnoreCase(filterType)
                && "gray".equalsIgnoreCase(filter)) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns an SEO or a BlendVisualM to match the filter, or null when no branch matches or a
     * needed frame file, image size or media duration is missing.
     */
    public TimelineM toMediaObject(ThemeInfo info) {

        BlendVisualM mBlend = null;
        if ("png".equalsIgnoreCase(getFilter())
                || "image".equalsIgnoreCase(filterType)) {

            // Frame files are named pattern plus an unpadded index, e.g. pattern "fx" gives
            // fx0.png, fx1.png; the first frame is probed to learn the size used for the whole
            // sequence.
            File file = new File(path, String.format(Locale.getDefault(), "%s%d.png",
                    filePattern, 0));
            if (file.exists() && frameCount > 0) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes only the image bounds, not the pixels, so outWidth and outHeight are
                // filled cheaply; the check below skips the effect when no positive size could be
                // read.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (options.outWidth > 0 && options.outHeight > 0) {

                    // A zero duration defaults to 100 per frame and is stored back in the field,
                    // e.g. 5 frames give 500; later calls see the stored value.
                    if (duration == 0)
                        duration = frameCount * 100;
                    // Integer division spreads the frames evenly: 500 over 5 frames gives offsets
                    // 0, 100, 200, 300 and 400, and a remainder is dropped, so 502 over 5 still
                    // steps by 100.
                    long ptstime_increment = duration / frameCount;

                    SEO segment = new SEO(
                            options.outWidth, options.outHeight);
                    // The effect never starts before the theme's start offset: offset 1000 with
                    // beginTime 0 gives begin 1000.
                    int begin = Math.max(info.getStartOffset(), beginTime);
                    segment.setTimelineRange(begin, begin + duration);
                    for (int i = 0; i < frameCount; i++) {
                        segment.addFrame(i * ptstime_increment, new File(
                                path, String.format(Locale.getDefault(), "%s%d.png", filePattern, i))
                                .getAbsolutePath());
                    }
                    segment.setDuration(duration);

                    // Anchored effects and effects with a seoMode replace the end set above with
                    // the negated theme end offset; anchoring takes precedence and forces mode 0,
                    // and alpha is applied only in the seoMode case.
                    if (anchorToEnd) {
                        segment.setTimelineRange(begin, -info.getEndOffset());
                        segment.setMode(0);
                    } else if (seoMode >= 0) {
                        segment.setMode(seoMode);
                        segment.setTimelineRange(begin, -info.getEndOffset());
                        if (alpha >= 0)
                            segment.setAlpha(alpha);
                    }

                    return segment;
                }
            }


        } else if ("screen".equalsIgnoreCase(getFilter())
                || "chroma".equalsIgnoreCase(getFilter())) {

            // Video sources take their length and size from the media probe; a non-positive length
            // leaves mBlend null.
            if ("video".equalsIgnoreCase(filterType)) {

                VideoConfiguration config = new VideoConfiguration();
                int videoDuration = EnhanceVideoEditor.getMediaInfo(path, config, null);
                if (videoDuration > 0) {

                    // Chroma blends use the five-argument constructor plus the key color; screen
                    // blends use the four-argument one.
                    if ("chroma".equalsIgnoreCase(getFilter())) {
                        mBlend = new BlendVisualM(path, videoDuration, config.getWidth(), config.getHeight(),
                                8);
                        mBlend.setChromaColor(chromaColor);
                    } else {
                        mBlend = new BlendVisualM(path, videoDuration, config.getWidth(), config.getHeight());
                    }

                    mBlend.setRepeat(repeat);
                    // The blend lasts at least as long as the video: duration 0 with a 4000 video
                    // gives 4000, and duration 6000 gives 6000.
                    mBlend.setDuration(Math.max(duration, videoDuration));
                    if (trimEnd > trimStart)
                        mBlend.setTrimRange(trimStart, trimEnd);
                    // With a positive duration the blend spans beginTime to beginTime plus
                    // duration; otherwise it ends at the negated theme end offset when anchored,
                    // or at beginTime plus the non-positive duration when not.
                    if (duration > 0) {
                        mBlend.setTimelineRange(beginTime, beginTime + duration);
                    } else {
                        mBlend.setTimelineRange(beginTime, anchorToEnd ? -info.getEndOffset() : beginTime + duration);
                    }
                }
            } else if ("image".equalsIgnoreCase(filterType)) {

                File file = new File(path, String.format(Locale.getDefault(), "%s%d.png",
                        filePattern, 0));
                // Only a single-frame image is used here; any other frameCount builds nothing and
                // leads to a null result.
                if (file.exists() && frameCount == 1) {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    if (options.outWidth > 0 && options.outHeight > 0) {

                        String imagePath = new File(path, String.format(Locale.getDefault(), "%s%d.png",
                                filePattern, 0)).getAbsolutePath();
                        if ("chroma".equalsIgnoreCase(getFilter())) {
                            // The blend length is clamped to at least 1, so a zero or negative
                            // duration is passed as 1, while the timeline range below uses the raw
                            // value.
                            mBlend = new BlendVisualM(imagePath, Math.max(duration, 1),
                                    options.outWidth, options.outHeight, 8);
                            mBlend.setChromaColor(chromaColor);
                        } else {
                            mBlend = new BlendVisualM(imagePath, Math.max(duration, 1),
                                    options.outWidth, options.outHeight);
                        }
                        if (duration > 0) {
                            mBlend.setTimelineRange(beginTime, beginTime + duration);
                        } else {
                            mBlend.setTimelineRange(beginTime, anchorToEnd ? -info.getEndOffset() : beginTime + duration);
                        }
                        return mBlend;
                    }
                }
            }
        } else if ("acv".equalsIgnoreCase(getFilter())) {

            // acv effects need a positive duration; the blend is built over path with zero width
            // and height and a null last argument, spanning beginTime to beginTime plus duration.
            if (getDuration() > 0) {

                mBlend = new BlendVisualM(path, getDuration(), 0, 0, 65536, null);
                mBlend.setTimelineRange(beginTime, beginTime + getDuration());
            }
        }
        // Returns the video or acv blend, or null; the SEO and single-image branches return
        // earlier when they succeed.
        return mBlend;
    }

    public void setChromaColor(int chromaColor) {
        this.chromaColor = chromaColor;
    }

    /**
     * Stored as given; the range is applied later only when end is greater than start.
     */
    public void setTrim(int start, int end) {
        this.trimStart = start;
        this.trimEnd = end;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setAnchorToEnd(boolean anchorToEnd) {
        this.anchorToEnd = anchorToEnd;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public int getDuration() {
        return duration;
    }

    public void setSeoMode(int seoMode) {
        this.seoMode = seoMode;
    }

    public void setFilePattern(String filePattern) {
        this.filePattern = filePattern;
    }

    public String getPath() {
        return path;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setMaskPath(String maskPath) {
        this.maskPath = maskPath;
    }

    /**
     * Same conversion as toMediaObject but with five-digit frame names, a different timeline rule
     * for video blends and an extra "mask" filter; ThemeInfo.toMediaObjects calls it when
     * filterWithMask is true.
     */
    public TimelineM toMediaObjectWithMask(ThemeInfo info) {

        BlendVisualM mBlend = null;
        if ("png".equalsIgnoreCase(getFilter())
                || "image".equalsIgnoreCase(filterType)) {

            // Frames here use five-digit indexes, e.g. pattern "fx" gives fx00000.png,
            // fx00001.png.
            File file = new File(path, String.format(Locale.getDefault(), "%s%05d.png",
                    filePattern, 0));
            if (file.exists() && frameCount > 0) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (options.outWidth > 0 && options.outHeight > 0) {

                    // As in toMediaObject, a zero duration becomes 100 per frame and is written
                    // back to the field.
                    if (duration == 0)
                        duration = frameCount * 100;
                    long frameTimeMs = duration / frameCount;

                    SEO segment = new SEO(
                            options.outWidth, options.outHeight);
                    int begin = Math.max(info.getStartOffset(), beginTime);
                    segment.setTimelineRange(begin, begin + duration);
                    for (int i = 0; i < frameCount; i++) {
                        segment.addFrame(i * frameTimeMs, new File(path,
                                        String.format(Locale.getDefault(), "%s%05d.png", filePattern, i))
                                        .getAbsolutePath());
                    }
                    segment.setDuration(duration);

                    if (anchorToEnd) {
                        segment.setTimelineRange(begin, -info.getEndOffset());
                        segment.setMode(0);
                    } else if (seoMode >= 0) {
                        segment.setMode(seoMode);
                        segment.setTimelineRange(begin, -info.getEndOffset());
                        if (alpha >= 0)
                            segment.setAlpha(alpha);
                    }

                    return segment;
                }
            }
        } else if ("screen".equalsIgnoreCase(getFilter())
                || "chroma".equalsIgnoreCase(getFilter())) {

            if ("video".equalsIgnoreCase(filterType)) {

                VideoConfiguration config = new VideoConfiguration();
                int videoDuration = EnhanceVideoEditor.getMediaInfo(path, config, null);
                if (videoDuration > 0) {

                    if ("chroma".equalsIgnoreCase(getFilter())) {
                        mBlend = new BlendVisualM(path, videoDuration, config.getWidth(), config.getHeight(),
                                8);
                        mBlend.setChromaColor(chromaColor);
                    } else {
                        mBlend = new BlendVisualM(path, videoDuration, config.getWidth(), config.getHeight());
                    }

                    // Unlike toMediaObject, the trim is set before repeat and duration, and the
                    // timeline end below does not depend on duration being positive.
                    if (trimEnd > trimStart)
                        mBlend.setTrimRange(trimStart, trimEnd);
                    mBlend.setRepeat(repeat);
                    mBlend.setDuration(Math.max(duration, videoDuration));
                    // A negative duration would put the end before the start, so beginTime is
                    // reset to 0 and stored in the field, e.g. beginTime 2000 with duration -500
                    // becomes 0 before the range is set.
                    if (beginTime > beginTime + duration) {
                        beginTime = 0;
                    }
                    // Anchored blends end at the negated theme end offset; others end at beginTime
                    // plus duration, even when duration is 0.
                    mBlend.setTimelineRange(beginTime, anchorToEnd ? -info.getEndOffset() : beginTime + duration);
                }
            } else if ("image".equalsIgnoreCase(filterType)) {

                File file = new File(path, String.format(Locale.getDefault(), "%s%05d.png",
                        filePattern, 0));
                if (file.exists() && frameCount == 1) {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    if (options.outWidth > 0 && options.outHeight > 0) {

                        String imagePath = new File(path, String.format(Locale.getDefault(), "%s%05d.png",
                                filePattern, 0)).getAbsolutePath();
                        if ("chroma".equalsIgnoreCase(getFilter())) {
                            mBlend = new BlendVisualM(imagePath, Math.max(duration, 1), options.outWidth,
                                    options.outHeight, 8);
                            mBlend.setChromaColor(chromaColor);
                        } else {
                            mBlend = new BlendVisualM(imagePath, Math.max(duration, 1), options.outWidth,
                                    options.outHeight);
                        }
                        // The range ignores whether duration is positive: an unanchored zero
                        // duration gives an end equal to beginTime.
                        mBlend.setTimelineRange(beginTime, anchorToEnd ? -info.getEndOffset() : beginTime + duration);
                        return mBlend;
                    }
                }
            }
        } else if ("acv".equalsIgnoreCase(getFilter())) {

            if (getDuration() > 0) {
                mBlend = new BlendVisualM(path, getDuration(), 0, 0, 65536, null);
                mBlend.setTimelineRange(beginTime, beginTime + getDuration());
            }
        } else if ("mask".equalsIgnoreCase(getFilter())) {

            // Mask effects probe the video at path and pair it with maskPath; this branch does not
            // test filterType.
            VideoConfiguration config = new VideoConfiguration();
            int videoDuration = EnhanceVideoEditor.getMediaInfo(path, config, null);
            if (videoDuration > 0) {
                mBlend = new BlendVisualM(path, videoDuration, config.getWidth(), config.getHeight(),
                        4, maskPath);

                mBlend.setRepeat(repeat);
                mBlend.setDuration(Math.max(duration, videoDuration));
                if (trimEnd > trimStart)
                    mBlend.setTrimRange(trimStart, trimEnd);
                mBlend.setTimelineRange(beginTime, anchorToEnd ? -info.getEndOffset() : beginTime + duration);
            }
        }
        return mBlend;
    }

    public String getFilter() {
        return filter;
    }

    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /**
     * Used in the failure log of ThemeInfo.toMediaObjects; frameCount, filePattern, seoMode,
     * repeat and alpha are not included.
     */
    @Override
    public String toString() {
        return "ThemeEffectInfo{" +

                ", Hash=" + hashCode() +
                ", mChromaColor=" + chromaColor +
                ", mTrimStart=" + trimStart +
                ", mTrimEnd=" + trimEnd +
                ", filter='" + filter + '\'' +
                ", path='" + path + '\'' +
                ", maskPath='" + maskPath + '\'' +
                ", begintime=" + beginTime +
                ", duration=" + duration +
                ", filterType='" + filterType + '\'' +
                '}';
    }
}
