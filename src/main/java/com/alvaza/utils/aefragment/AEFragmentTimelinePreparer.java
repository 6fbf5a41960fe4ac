/*
 * Builds each fragment timeline's playable state from the current theme's layers and the scenes'
 * media. prepareTimeline splits a timeline's layers into editable and non-editable lists. It pairs
 * editable layers with scene media and turns media that needs its own rendering into MGroups,
 * adding linked audio for videos. It then installs an image loader and records layer segments,
 * which that loader searches when assets are requested. The fields theme, scenes, mediaObjects,
 * refIds, cancelled, useTrimRange and aeImageSizeLimit carry state between these steps,
 * initTimelines runs the preparation for a list of timelines, and finishTimelines releases them
 * and clears cancelled.
 */
package com.alvaza.utils.aefragment;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.anim.core.ImageAssetLoader;
import com.anim.core.PermissionChecker;
import com.anim.core.asset.ImageAssetManager;
import com.alvaza.AlvaZa;
import com.alvaza.VirtualVideo;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.graphics.BitmapExFactory;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.TimelineM;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.Scene;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.internal.FragTimeLineInfo;
import com.alvaza.models.internal.FragmentInfoImpl;
import com.alvaza.models.internal.LayerInfoImpl;
import com.alvaza.models.theme.ThemeInfo;
import com.alvaza.recorder.modal.CameraMedia;
import com.alvaza.utils.AEFragmentUtils;
import com.alvaza.utils.MiscUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Prepares fragment timelines. Layers that need their own rendering become media groups, an asset
 * loader is installed, and layer segments are collected. prepare() must run first, because it sets
 * the theme and scenes that preparation reads.
 */
public class AEFragmentTimelinePreparer {
    /**
     * Set by prepare; findFolderMedia reads its resource paths and getFrameRate its frame rate,
     * and when it is null there are no resource paths and the frame rate is 30.
     */
    private ThemeInfo theme;
    private String TAG = "ApplyLottieHandler";
    /**
     * Rebuilt by every prepareTimeline call as all scenes' media flattened in scene order;
     * position i pairs with refIds position i in findMediaObject, and with editable layer i in the
     * use-all-scene branch.
     */
    private List<MediaObject> mediaObjects;
    private List<Scene> scenes;
    /**
     * When true, load returns null for every asset and the use-all-scene branch resets media
     * ranges and keeps the full trim range; finishTimelines sets it back to false.
     */
    private boolean cancelled = false;

    /**
     * Set through setZishuo and returned by useSourceDuration; in buildMediaGroup it makes the
     * group range run from zero to the media trim end instead of following the layer's timing.
     */
    private boolean useTrimRange = false;

    /**
     * Passed to every AssetBitmapDecoder.decode call made by the loader; initTimelines replaces it
     * before preparing timelines.
     */
    private int aeImageSizeLimit = AlvaZa.getAEImageSizeLimit();

    /**
     * Distinct non-empty ref ids of the editable layers in first-seen order, rebuilt by each
     * prepareTimeline call.
     */
    private List<String> refIds = new ArrayList<>();

    /**
     * Returns a rect with the size fixClipRect picks for the ratio, centred on src's centre
     * whatever offset fixClipRect gives it; for 90 or 270 degrees the ratio is inverted because
     * the shown width and height swap. Example: src left 100, right 1100 (centre 600) and a local
     * rect 500 wide give left 350 and right 850.
     */
    private android.graphics.Rect computeRect(int angle, float ratio,
                                              android.graphics.Rect src) {
        android.graphics.Rect local = new android.graphics.Rect();
        if (angle == 90 || angle == 270) {
            MiscUtils.fixClipRect(1.0f / ratio, src.width(), src.height(), local);
        } else {
            MiscUtils.fixClipRect(ratio, src.width(), src.height(), local);
        }
        android.graphics.Rect result = new android.graphics.Rect();
        result.left = (int) Math.floor(src.centerX() - (local.centerX() - local.left));
        result.top = (int) Math.floor(src.centerY() - (local.centerY() - local.top));
        result.right = result.left + local.width();
        result.bottom = result.top + local.height();
        return result;
    }

    /**
     * Finds refId's position in refIds and returns the media at the same position, or null.
     * Example: refIds [a, b, c] with two media returns the second media for b and null for c,
     * because only min(3, 2) = 2 ids are scanned.
     */
    private MediaObject findMediaObject(String refId, List<LayerInfoImpl> layerInfos) {
        MediaObject mediaObject = null;
        int index = -1;
        int mediaCount = mediaObjects.size();
        int refIdCount = refIds.size();
        int total = Math.min(refIdCount, mediaCount);
        for (int i = 0; i < total; i++) {
            if (refId.equals(refIds.get(i))) {
                index = i;
                break;
            }
        }
        if (index != -1 && mediaCount > index) {
            mediaObject = mediaObjects.get(index);
        }
        return mediaObject;
    }

    /**
     * Moves rect from unrotated source coordinates into the frame turned by angle, using the
     * source width and height. Example: width 1000 and rect (100, 50, 400, 250) at 90 degrees give
     * (50, 600, 250, 900). Any angle other than 90, 180 or 270 keeps rect unchanged, and both clip
     * rects receive the result as separate Rect objects.
     */
    private void applyRotation(android.graphics.Rect rect, ImageObject imageObject, int angle, int width, int height) {
        android.graphics.Rect temp = new android.graphics.Rect(rect);

        if (angle == 90) {
            temp.left = rect.top;
            temp.top = width - rect.right;
            temp.right = temp.left + rect.height();
            temp.bottom = temp.top + rect.width();
        } else if (angle == 180) {
            temp.left = width - rect.right;
            temp.top = height - rect.bottom;
            temp.right = temp.left + rect.width();
            temp.bottom = temp.top + rect.height();
        } else if (angle == 270) {
            temp.left = height - rect.bottom;
            temp.top = rect.left;
            temp.right = temp.left + rect.height();
            temp.bottom = temp.top + rect.width();
        } else {
            temp = new android.graphics.Rect(rect);
        }

        imageObject.setClipRects(temp, new android.graphics.Rect(temp));
    }


    /**
     * Keeps the media's clip rect when its aspect already matches the target within 0.01, and
     * otherwise re-centres a crop of the target ratio inside it; either way the result is then
     * rotated by the show angle. Example: ratio 16/9 and a 1920x1080 clip (1.778) keep the clip as
     * it is.
     */
    private void fitCrop(MediaObject mediaObject, float ratio, ImageObject imageObject) {
        final RectF mediaObjectRectF = mediaObject.getClipRectF();
        float mediaObjectRatio = mediaObjectRectF.width() / mediaObjectRectF.height();
        android.graphics.Rect local;

        boolean mediaLand = mediaObject.checkIsLandRotate();

        if (mediaLand) {

            // When checkIsLandRotate is true the clip's aspect is compared against the inverse of
            // the target ratio, so a 9:16 clip counts as matching a 16:9 target.
            if (Math.abs(mediaObjectRatio - 1.0f / ratio) < 0.01f) {
                local = mediaObject.getClipRect();
            } else {
                local = mediaObject.getClipRect();
                local = computeRect(mediaObject.getShowAngle(), ratio, local);
            }
        } else {

            if (Math.abs(mediaObjectRatio - ratio) < 0.01f) {
                local = mediaObject.getClipRect();
            } else {
                local = mediaObject.getClipRect();
                local = computeRect(mediaObject.getShowAngle(), ratio, local);
            }
        }

        applyRotation(local, imageObject, mediaObject.getShowAngle(), mediaObject.getWidth(), mediaObject.getHeight());
    }

    /**
     * Used when the media has no clip rect: the whole media is fitted to the ratio, with width and
     * height swapped for a 90 or 270 rotation. The rotation is reduced modulo 360 first, so 450
     * counts as 90.
     */
    private void applyFit(MediaObject mediaObject, ImageObject imageObject, float ratio) {
        android.graphics.Rect local = new android.graphics.Rect();

        int angle = imageObject.getRotation();
        angle = angle % 360;
        if (angle == 90 || angle == 270) {
            MiscUtils.fixClipRect(ratio, mediaObject.getHeight(), mediaObject.getWidth(), local);
        } else {
            MiscUtils.fixClipRect(ratio, mediaObject.getWidth(), mediaObject.getHeight(), local);
        }

        imageObject.setClipRects(local, local);
    }

    /**
     * The installed loader reads the timeline's segments and groups each time an asset is
     * requested, not when it is installed, so segments that collectLayers adds later are still
     * found.
     */
    private void setupLoader(final FragTimeLineInfo timeline) {
        timeline.getAssetManager().setLoader(new ImageAssetLoader() {
            // File names whose bitmap decoded to null; load skips them until reset clears the
            // list.
            private ArrayList<String> failedRefs = new ArrayList<String>();

            // Returns the fragment key, used as a file path, of the first segment whose key equals
            // refId, or null when no segment matches.
            private String findPath(List<LottieThumb> objects, String refId) {
                String value = null;
                for (int n = 0, cnt = objects.size(); n < cnt; n++) {
                    LottieThumb group = objects.get(n);
                    if (group.getKey().equals(refId)) {
                        value = group.getFragmentKey();
                        break;
                    }
                }

                return value;
            }

            // Same search as findPath but returns the segment's media object, which is null for
            // segments built from a path.
            private MediaObject findThemeMedia(List<LottieThumb> objects, String refId) {
                MediaObject value = null;
                for (int n = 0, cnt = objects.size(); n < cnt; n++) {
                    LottieThumb group = objects.get(n);
                    if (group.getKey().equals(refId)) {
                        value = group.getMediaObject();
                        break;
                    }
                }

                return value;
            }

            // Only absolute folder paths (starting with "/") are tried. The file name is the
            // asset's dir name and file name joined with no separator, and null is returned when
            // the file is missing or decoding throws.
            private ImageAssetManager.BitmapResult loadFromFolder(PermissionChecker asset) {
                String folderPath = timeline.fragmentInfo.getImagesFolder();
                if (!TextUtils.isEmpty(folderPath) && folderPath.startsWith("/")) {
                    try {
                        final File imageFile = new File(folderPath, asset.getDirName() + asset.getFileName());
                        if (FileUtils.isExist(imageFile.getAbsolutePath())) {
                            return ImageAssetManager.BitmapResult.obtain(AssetBitmapDecoder.decode(imageFile.getAbsolutePath(), asset, getAeImageSizeLimit()), layerInfoFor(asset));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            private AEFragmentInfo.LayerInfo layerInfoFor(PermissionChecker asset) {
                return timeline.fragmentInfo.getLayer(asset.getId());
            }

            // Tries the sources in order: a group with the asset's ref id, else a decode of the
            // segment's media; a group, else a decode of the segment's path; and finally the
            // images folder. A decoded bitmap that comes back null marks the file name as failed.
            @Override
            public ImageAssetLoader.Result<?> load(PermissionChecker asset) {
                if (cancelled) {
                    return null;
                }

                final String fileName = asset.getFileName();
                boolean blocked = failedRefs.contains(fileName);
                if (blocked) {
                    return null;
                }
                final List<LottieThumb> objects = timeline.getSegments();
                ImageAssetLoader.Result<?> result;
                MediaObject mediaObject = findThemeMedia(objects, asset.getId());
                if (mediaObject != null) {
                    result = null;

                    // The first group whose ref id matches is used, because the loop breaks on it.
                    for (MGroup group : timeline.getGroups()) {
                        Object itemKey = group.getRefId();
                        if (itemKey == null) {
                            continue;
                        }

                        if (itemKey.equals(asset.getId())) {
                            result = ImageAssetManager.GroupResult.obtain(group, layerInfoFor(asset));
                            break;
                        }
                    }

                    if (result == null) {
                        result = ImageAssetManager.BitmapResult.obtain(AssetBitmapDecoder.decode(mediaObject, asset, getAeImageSizeLimit()), layerInfoFor(asset));
                    }
                } else {
                    String resourcePath = findPath(objects, asset.getId());
                    if (!TextUtils.isEmpty(resourcePath)) {
                        result = null;

                        // This loop has no break, so when several groups share the ref id the last
                        // one is used.
                        for (MGroup group : timeline.getGroups()) {
                            final Object itemKey = group.getRefId();
                            if (itemKey == null) {
                                continue;
                            }

                            if (itemKey.equals(asset.getId())) {
                                result = ImageAssetManager.GroupResult.obtain(group, timeline.fragmentInfo.getLayer(asset.getId()));
                            }
                        }

                        if (result == null) {
                            result = ImageAssetManager.BitmapResult.obtain(AssetBitmapDecoder.decode(resourcePath, asset, getAeImageSizeLimit()), layerInfoFor(asset));
                        }
                    } else {
                        result = loadFromFolder(asset);
                    }
                }

                // remember assets whose bitmap could not be decoded so they are not retried
                if (result instanceof ImageAssetManager.BitmapResult) {
                    // Only bitmap results are checked; a group result is returned even if its
                    // content is null.
                    boolean failed = result.getContent() == null;
                    if (failed) {
                        failedRefs.add(fileName);
                        return null;
                    }
                }

                return result;
            }

            // Looks in the extra segments, then the images folder; this decode uses
            // BitmapExFactory without the size limit, and failures here are not added to
            // failedRefs.
            @Override
            public ImageAssetLoader.Result<?> loadFallback(PermissionChecker asset) {
                String imgPath = findPath(timeline.getExtraSegments(), asset.getId());
                if (!TextUtils.isEmpty(imgPath)) {
                    return ImageAssetManager.BitmapResult.obtain(BitmapExFactory.decodeFile(imgPath), layerInfoFor(asset));
                }

                return loadFromFolder(asset);
            }

            // Clears the failure memory so assets that failed to decode are tried again.
            @Override
            public void reset() {
                failedRefs.clear();
            }
        });
    }

    /**
     * CameraMedia applies itself to the timeline and nothing else runs for it. Otherwise the group
     * range for the layer is worked out in seconds, in timeline time. Example: layer start 2, trim
     * start 1 and timeline start 5 give a start of 6; layer end 8 capped at trim end progress 7
     * gives 7 - 1 + 5 = 11.
     */
    private void buildMediaGroup(FragTimeLineInfo timeline, final LayerInfoImpl layerInfo,
                                 final MediaObject mediaObject, final VirtualVideo.Size size) {
        // Unbinds image objects from an earlier preparation so they do not stay attached to this
        // media.
        mediaObject.cleanBindedImageObjectInternal();
        if (mediaObject instanceof CameraMedia) {
            timeline.fragmentInfo.setRenderType(0);
            ((CameraMedia) mediaObject).applyToTimeline(timeline, layerInfo);

            return;
        }

        // A layer that starts after the trim end progress produces no group, and the render type
        // is left unchanged.
        if (layerInfo.getStartTime() > timeline.getTrimEndProgressValue()) {
            return;
        }

        timeline.fragmentInfo.setRenderType(0);

        float aspectRatio = layerInfo.getAspectRatio();

        MGroup group = new MGroup();
        List<AEFragmentInfo.TimeLine> timeLines = layerInfo.getSortedTimeLines();
        float layerStart = layerInfo.getStartTime();
        group.setRefId(layerInfo.getRefId());
        // A layer with several time lines becomes a looping multi-layer group; a single time line
        // gives an enabled group that does not loop.
        if (timeLines.size() > 1) {
            group.setMultiLayer(true);
            group.setLoopEnabled(true);
        } else {
            group.setLoopEnabled(false);
            group.setEnabled(true);
        }
        if (useTrimRange) {
            group.setTimelineRange(MiscUtils.s2ms(0f), MiscUtils.s2ms(Math.min(mediaObject.getTrimEnd(), timeline.getSourceDuration())));
        } else {
            float startTime = layerInfo.getStartTime() - timeline.getTrimStartValue();
            startTime += timeline.getStartTime();
            int groupStartTime = MiscUtils.s2ms(startTime);

            float endTime = layerInfo.getEndTime();
            endTime = Math.min(endTime, timeline.getTrimEndProgressValue()) - timeline.getTrimStartValue();
            endTime += timeline.getStartTime();
            int groupEndTime = MiscUtils.s2ms(endTime);
            group.setTimelineRange(groupStartTime, groupEndTime);
        }

        // A zero or negative range adds nothing: no image objects are created and the group is
        // never added to the timeline.
        int groupDuration = group.getTimelineEnd() - group.getTimelineStart();
        if (groupDuration <= 0) {
            return;
        }
        // One image object is built for each of the layer's time lines, all from the same media.
        for (AEFragmentInfo.TimeLine timeLine : timeLines) {
            ImageObject imageObj;
            if (mediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                imageObj = new VideoObject(mediaObject.getMediaPath(), MiscUtils.s2ms(mediaObject.getIntrinsicDuration()), mediaObject.getWidthInternal(), mediaObject.getHeightInternal(), false);
                ((VideoObject) imageObj).setForceSoftwareDecoder(AlvaZa.isForceSWDecoder());
                imageObj.setEnabled(true);
            } else {
                imageObj = new ImageObject(mediaObject.getMediaPath(), MiscUtils.s2ms(mediaObject.getIntrinsicDuration()), mediaObject.getWidthInternal(), mediaObject.getHeightInternal());
            }
            // Plays the trimmed part of the source, capped by the group duration. Example:
            // imageStart 1000, group duration 3000 and trim end 10000 give a range of 1000 to
            // 4000.
            if (mediaObject.getTrimStart() < mediaObject.getTrimEnd()) {
                int imageStart = MiscUtils.s2ms(mediaObject.getTrimStart());
                int length = Math.min(imageStart + groupDuration, MiscUtils.s2ms(mediaObject.getTrimEnd()));
                imageObj.setRange(imageStart, length);
            } else {

                // Without a valid trim the range starts at zero and stops at the group duration or
                // the media's intrinsic length, whichever is shorter.
                imageObj.setRange(0, Math.min(groupDuration, MiscUtils.s2ms(mediaObject.getIntrinsicDuration())));
            }


            // Internal angle plus 360 minus show angle, for example 0 and 90 give 270; applyFit
            // reduces the value modulo 360.
            imageObj.setRotation(mediaObject.getAngleInternal() + (360 - mediaObject.getShowAngle()));

            MediaPlacer.place(imageObj, mediaObject);
            imageObj.setScaleType(0);
            final Rect clipRect = mediaObject.getClipRect();
            // A non-empty clip rect is honoured through fitCrop; without one the whole frame is
            // fitted to the layer's aspect ratio.
            if (clipRect != null && !clipRect.isEmpty()) {
                fitCrop(mediaObject, aspectRatio, imageObj);
            } else {
                applyFit(mediaObject, imageObj, aspectRatio);
            }
            // Times are relative to the layer's start and the end is capped by the group duration.
            // Example: layer start 2 and a time line from 3 to 6 give 1 to 4 seconds, converted
            // with s2ms.
            imageObj.setTimelineRange(MiscUtils.s2ms(timeLine.getStartTime() - layerStart), Math.min(groupDuration, MiscUtils.s2ms(timeLine.getEndTime() - layerStart)));
            MediaHelper.applyFilters(mediaObject, aspectRatio, Collections.singletonList(imageObj));
            imageObj.setEnabled(true);

            if (imageObj instanceof VideoObject) {
                ((VideoObject) imageObj).setLoopEnabled(true);

                // Audio is added only when neither the timeline nor the media is muted, and only
                // if createMedia returns an AudioObject for the video path.
                if (!timeline.isMuted() && !mediaObject.isAudioMute()) {
                    TimelineM media = EnhanceVideoEditor.createMedia(null, imageObj.getPath(), true);
                    if (media instanceof AudioObject) {
                        AudioObject audioObject = (AudioObject) media;
                        audioObject.setLinked(true);

                        audioObject.setRange(imageObj.getRangeStart(), imageObj.getRangeEnd());

                        // The audio needs absolute timeline times, so the group start is added to
                        // the image object's group-relative range.
                        audioObject.setTimelineRange(group.getTimelineStart() + imageObj.getTimelineStart(), group.getTimelineStart() + imageObj.getTimelineEnd());
                        audioObject.setRepeatMode(2);
                        audioObject.setMixFactor(mediaObject.getMixFactor());

                        mediaObject.addBindedAudioObjectInternal(audioObject);
                        timeline.addAudioObject(audioObject);
                    }
                }
            }
            group.addObject(imageObj);
        }

        // Adding the group to the timeline makes it findable by the loader's ref id match; binding
        // it to the media's internal object and refreshing follows.
        timeline.addGroup(group);

        mediaObject.getInternalObj().bindGroup(group);

        mediaObject.getInternalObj().refresh();
    }

    /**
     * Editable layers become segments from their media, else from their path, else (in
     * use-all-scene mode) from the media found by ref id, which may be null. Non-editable layers
     * span 0 to the source duration; media and folder matches go to the extra segments and path
     * layers to the main segments.
     */
    private void collectLayers(boolean useAllScene, FragTimeLineInfo fragmentInfo, List<LayerInfoImpl> segments, List<LayerInfoImpl> layers) {
        int mediaCount = layers.size();
        LottieThumb item;
        float segmentStart;
        float segmentEnd;
        LayerInfoImpl layerInfo;
        float totalDuration = fragmentInfo.getSourceDuration();

        for (int n = 0; n < mediaCount; n++) {
            layerInfo = layers.get(n);
            segmentStart = layerInfo.getStartTime();
            segmentEnd = layerInfo.getEndTime();

            if (layerInfo.getMediaObject() != null) {
                item = new LottieThumb(segmentStart, segmentEnd, layerInfo.getRefId(), layerInfo.getMediaObject(), layerInfo);
                fragmentInfo.getSegments().add(item);
            } else if (!TextUtils.isEmpty(layerInfo.getPath())) {
                item = new LottieThumb(segmentStart, segmentEnd, layerInfo.getRefId(), layerInfo.getPath(), layerInfo);
                fragmentInfo.getSegments().add(item);
            } else {
                if (useAllScene) {
                    MediaObject mediaObject = findMediaObject(layerInfo.getRefId(), layers);
                    item = new LottieThumb(segmentStart, segmentEnd, layerInfo.getRefId(), mediaObject, layerInfo);
                    fragmentInfo.getSegments().add(item);
                }
            }
        }

        // Collections.sort is stable, so segments with equal start times keep their insertion
        // order.
        Collections.sort(fragmentInfo.getSegments(), new Comparator<LottieThumb>() {
            public int compareStart(LottieThumb lhs, LottieThumb rhs) {
                return Float.compare(lhs.getStartTime(), rhs.getStartTime());
            }

            @Override
            public int compare(LottieThumb lhs, LottieThumb rhs) {
                return compareStart(lhs, rhs);
            }
        });

        // These are added after the sort, so path entries appended to the main segments stay after
        // the sorted ones.
        if (segments != null && segments.size() > 0) {
            for (int n = 0; n < segments.size(); n++) {

                layerInfo = segments.get(n);

                if (layerInfo.getMediaObject() != null) {
                    item = new LottieThumb(0, totalDuration, layerInfo.getRefId(), layerInfo.getMediaObject(), layerInfo);
                    fragmentInfo.getExtraSegments().add(item);
                } else if (!TextUtils.isEmpty(layerInfo.getPath())) {
                    item = new LottieThumb(0, totalDuration, layerInfo.getRefId(), layerInfo.getPath(), layerInfo);
                    fragmentInfo.getSegments().add(item);
                } else {
                    String imagePath = findFolderMedia(layerInfo.getRefId(), segments);
                    if (!TextUtils.isEmpty(imagePath)) {
                        item = new LottieThumb(0, totalDuration, layerInfo.getRefId(), imagePath, layerInfo);
                        fragmentInfo.getExtraSegments().add(item);
                    }
                }
            }
        }

        // Called after both lists are filled so the timeline sees the complete segment lists.
        fragmentInfo.applySegments();
    }


    /**
     * True for video, for any filter besides a lone id-0 filter, for a modified internal object,
     * for a non-zero show or stored angle, and for a motion image of image type.
     */
    private boolean needsAeRender(MediaObject mediaObject) {
        return mediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE ||
                !hasNoFilter(mediaObject) ||
                mediaObject.getInternalObj().isModified() ||
                mediaObject.getShowAngle() != 0 || mediaObject.getAngle() != 0 ||
                (mediaObject.isMotionImage() && mediaObject.getMediaType() == MediaType.MEDIA_IMAGE_TYPE);
    }

    private int getAeImageSizeLimit() {
        return aeImageSizeLimit;
    }

    /**
     * Takes the first layer with the ref id, strips the name from its first dot ("bg.png" gives
     * "bg"), and returns the first non-empty theme resource path containing that stem; substring
     * matching means "/x/bg2.png" also matches.
     */
    private String findFolderMedia(String refId, List<LayerInfoImpl> layers) {
        for (LayerInfoImpl layer : layers) {
            if (!layer.getRefId().equals(refId)) {
                continue;
            }
            if (theme == null || theme.getResourcePaths() == null) {
                continue;
            }

            String name = layer.getName();
            int dot = name.indexOf(".");
            if (dot >= 0) {
                name = name.substring(0, dot);
            }
            for (String resPath : theme.getResourcePaths()) {
                if (TextUtils.isEmpty(resPath) || !resPath.contains(name)) {
                    continue;
                }

                return resPath;
            }
        }

        return null;
    }

    /**
     * True when the filter list is null or empty, or holds exactly one filter with id 0.
     */
    private boolean hasNoFilter(MediaObject mediaObject) {

        boolean hasNoFilter = true;
        List<VisualFilterConfig> list = mediaObject.getFilterList();
        if (list != null && mediaObject.getFilterList().size() > 0) {
            if (mediaObject.getFilterList().size() != 1 || mediaObject.getFilterList().get(0).getId() != 0) {
                hasNoFilter = false;
            }
        }
        return hasNoFilter;
    }

    public int getFrameRate() {
        return theme != null ? theme.getFrameRate() : 30;
    }

    /**
     * Order matters: the player is initialised and the layers partitioned before the lists are
     * read; the segment lists are cleared before groups are built; the loader and segments come
     * last.
     */
    public void prepareTimeline(Context context, final FragTimeLineInfo timeline, boolean isApi, VirtualVideo.Size scale) {
        timeline.initPlayer(context, isApi);
        timeline.fragmentInfo.partitionLayers();
        final List<LayerInfoImpl> layerInfos = timeline.fragmentInfo.getEditableLayers();
        final List<LayerInfoImpl> segmentInfos = timeline.fragmentInfo.getNonEditableLayers();

        mediaObjects = new ArrayList<>();

        // Null scenes and scenes without media are skipped, so positions in mediaObjects count
        // only real media.
        if (scenes != null) {
            for (int n = 0, count = scenes.size(); n < count; n++) {
                Scene scene = scenes.get(n);
                if (scene != null && scene.getAllMedia() != null) {
                    for (int m = 0, size = scene.getAllMedia().size(); m < size; m++) {
                        mediaObjects.add(scene.getAllMedia().get(m));
                    }
                }
            }
        }

        refIds.clear();
        for (int n = 0; n < layerInfos.size(); n++) {
            LayerInfoImpl layerInfo = layerInfos.get(n);

            if (layerInfo != null) {
                String refId = layerInfo.getRefId();
                if (!TextUtils.isEmpty(refId)) {

                    if (!refIds.contains(refId)) {
                        refIds.add(refId);
                    }
                }
            }
        }
        // Both lists are cleared here because collectLayers only appends, so a repeated
        // preparation would otherwise duplicate segments.
        timeline.getSegments().clear();
        timeline.getExtraSegments().clear();

        boolean useAllScene = timeline.fragmentInfo.isUseAllScene();

        // Per-layer mode: audio is enabled as soon as one layer whose media, or media made from
        // its existing path, needs rendering also reports an overlap.
        if (!useAllScene) {
            boolean enableAudio = false;
            for (LayerInfoImpl item : layerInfos) {
                MediaObject mediaObject = item.getMediaObject();
                boolean enable = false;
                if (mediaObject != null && needsAeRender(mediaObject)) {
                    enable = true;
                } else if (FileUtils.isExist(item.getPath())) {
                    try {
                        // A media object built only from the path is used for the check and then
                        // discarded; a path that cannot be opened is logged and the layer is
                        // skipped.
                        mediaObject = new MediaObject(item.getPath());
                        if (needsAeRender(mediaObject)) {
                            enable = true;
                        }
                    } catch (InvalidArgumentException e) {
                        Log.w(TAG, "prepareAEFragTimeLineInfo: a: " + item.getPath());
                    }
                }
                if (enable && item.hasOverlap()) {
                    enableAudio = true;
                    break;
                }
            }

            if (enableAudio) {
                timeline.setAudioEnabled(true);
            }

            final int layerCount = layerInfos.size();
            for (int i = 0; i < layerCount; i++) {
                LayerInfoImpl layerInfo = layerInfos.get(i);
                if (layerInfo == null) {
                    continue;
                }
                MediaObject mediaObject = layerInfo.getMediaObject();
                if (mediaObject == null && !TextUtils.isEmpty(layerInfo.getPath())) {
                    try {
                        mediaObject = new MediaObject(layerInfo.getPath());
                    } catch (InvalidArgumentException e) {
                        Log.w(TAG, "prepareAEFragTimeLineInfo: b: " + layerInfo.getPath());
                    }
                } else {
                    LogUtil.i(TAG, "prepareAEFragTimeLineInfo:  isUseAllScene:" + useAllScene + " , no data , refId:" + layerInfo.getRefId());
                }

                // Layers whose media needs no special rendering get no group and are served later
                // by the loader from their segment.
                if (mediaObject != null && needsAeRender(mediaObject)) {
                    buildMediaGroup(timeline, layerInfo, mediaObject, scale);
                }
            }
        } else {
            // Use-all-scene mode pairs flattened scene media with editable layers by position.
            boolean enable = false;

            int size = mediaObjects.size();

            //reset  mediaobject  
            if (cancelled) {
                // Layer n's start and end are copied back onto the first scene's media n.
                for (int n = 0; n < scenes.get(0).getAllMedia().size(); n++) {
                    LayerInfoImpl layerInfo = layerInfos.get(n);
                    scenes.get(0).getAllMedia().get(n).setTimelineRange(layerInfo.getStartTime(), layerInfo.getEndTime());
                }
            }

            // The visible range ends at the end progress of the first layer that has no media. For
            // 3 media and 5 layers with layer 3 at 0.6, the range is 0–0.6. Values outside (0, 1),
            // a cancelled run, or a placement that does not loop all give the full range.
            float aspect = 1f;
            // The trim range ends at the first layer without paired media. Example: 3 media and 5
            // layers with layer 3's max end at 0.6 give a range of 0 to 0.6.
            if (size < layerInfos.size()) {
                aspect = layerInfos.get(size).getMaxEnd();
            }


            if (aspect <= 0.0f || aspect >= 1.0f) {
                aspect = 1.0f;
            }

            if (cancelled) {
                aspect = 1.0f;
            }

            if (!timeline.loop) {
                aspect = 1.0f;
            }

            // Pairs up only as many items as the shorter of the two lists holds, so extra layers
            // or media are ignored here.
            int layerCount = Math.min(mediaObjects.size(), layerInfos.size());
            for (int i = 0; i < layerCount; i++) {
                final MediaObject object = mediaObjects.get(i);
                if (needsAeRender(object)) {
                    LayerInfoImpl layer = layerInfos.get(i);
                    if (layer.hasOverlap()) {
                        enable = true;
                        break;
                    }
                }
            }

            if (enable) {
                timeline.setAudioEnabled(true);
            }


            for (int i = 0; i < layerCount; i++) {
                final MediaObject mediaObject = mediaObjects.get(i);
                if (needsAeRender(mediaObject)) {
                    buildMediaGroup(timeline, layerInfos.get(i), mediaObject, scale);
                }
            }

            // Applied after the groups are built, trimming the timeline from 0 to the computed end
            // progress.
            timeline.setTrimProgress(0, aspect);

        }

        setupLoader(timeline);

        collectLayers(useAllScene, timeline, segmentInfos, layerInfos);
    }

    /**
     * Sets the image size limit from the arguments, then prepares each timeline and assigns
     * saveCustomFrameRate as its frame rate after preparation.
     */
    public void initTimelines(Context context, final List<FragTimeLineInfo> timelines, int saveCustomFrameRate, boolean saveToGallery, VirtualVideo.Size scale) {
        aeImageSizeLimit = saveToGallery ? saveCustomFrameRate : AlvaZa.getAEImageSizeLimit();
        for (FragTimeLineInfo timeline : timelines) {
            prepareTimeline(context, timeline, saveToGallery, scale);

            timeline.fragmentInfo.frameRate = saveCustomFrameRate;
        }
    }

    /**
     * Marks each timeline whose start time is exactly 0; null entries are skipped.
     */
    public void markStarts(List<FragTimeLineInfo> timelines) {
        for (FragTimeLineInfo timeline : timelines) {
            if (timeline != null) {
                timeline.setStartsAtZero(timeline.getStartTime() == 0);
            }
        }
    }

    public void setZishuo(boolean enable) {
        useTrimRange = enable;
    }

    /**
     * Scenes are stored even on an early return. Returns true at once when there is no theme name,
     * no callback or no file at that path; otherwise it loads the fragment, and the callback gets
     * the info, or null on failure. It returns true only when loading throws
     * InvalidArgumentException.
     */
    public boolean prepare(Context context, int source, List<Scene> scenes, final AEFragmentCallback callback) {
        theme = AlvaZa.getCurrentMV(source);
        this.scenes = scenes;

        String themePath = theme != null ? theme.getName() : null;
        if (TextUtils.isEmpty(themePath) || callback == null || !FileUtils.isExist(themePath)) {
            return true;
        }

        boolean defer = false;
        try {
            AEFragmentUtils.load(themePath, new AEFragmentUtils.AEFragmentListener() {
                @Override
                public void onLoadComplete(AEFragmentInfo info) {
                    callback.onPrepared((FragmentInfoImpl) info);
                }

                @Override
                public void onLoadFailed(int i, String s) {
                    callback.onPrepared(null);
                }
            });

        } catch (InvalidArgumentException e) {
            defer = true;

            e.printStackTrace();
        }

        return defer;
    }

    /**
     * Releases every non-null timeline and then clears cancelled, so later loads are served again.
     */
    public void finishTimelines(List<FragTimeLineInfo> timelines) {
        for (FragTimeLineInfo timeline : timelines) {
            if (timeline != null) {
                timeline.release();
            }
        }

        cancelled = false;
    }

    /**
     * Only stops the timelines; it does not release them or change cancelled.
     */
    public void stopAll(List<FragTimeLineInfo> timelines) {

        for (FragTimeLineInfo timeline : timelines) {
            if (timeline != null) {
                timeline.stop();
            }
        }
    }

    public boolean useSourceDuration() {
        return useTrimRange;
    }

    /**
     * Receives the loaded fragment info from prepare, or null when loading fails.
     */
    public interface AEFragmentCallback {
        void onPrepared(FragmentInfoImpl info);
    }
}
