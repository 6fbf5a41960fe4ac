/*
 * Runs a screen for placing one media item over a replaceable background, with a timeline,
 * background music and volume controls. onCreate reads the media paths from the Intent, builds a
 * single scene with a green background, then loads background choices and wires the volume panel.
 * Picking a background, music or volume changes the shared scene or music object and refreshes or
 * rebuilds the preview. A draggable overlay (DragMediaView) edits the position, angle and flip of
 * a collage item; for animated media the drag is spread over every keyframe. Pixel conversions
 * rely on viewWidth and viewHeight, which showMedia takes from the preview container.
 */
package com.dalrivio.lite;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.Music;
import com.alvaza.PlayerControl;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.ExtTextView;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.Scene;
import com.alvaza.utils.Log;
import com.alvaza.utils.MiscUtils;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.lite.segmentation.FaceEffectManager;
import com.dalrivio.lite.adapter.MattingBgAdapter;
import com.dalrivio.lite.api.SdkEntry;
import com.dalrivio.lite.base.LiteBaseActivity;
import com.dalrivio.publik.MoreMusicActivity;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.filtersort.SortListModel;
import com.dalrivio.publik.cache.MoreMusicPicker;
import com.dalrivio.publik.model.AudioMusicInfo;
import com.dalrivio.publik.model.CollageInfo;
import com.dalrivio.publik.model.ExtSceneParam;
import com.dalrivio.publik.model.ISortApi;
import com.dalrivio.publik.model.MediaAnimParam;
import com.dalrivio.publik.model.VideoOb;
import com.dalrivio.publik.model.BackgroundStyleItem;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.ui.DragBorderLineView;
import com.dalrivio.publik.ui.DragMediaView;
import com.dalrivio.publik.ui.HighLightSeekBar;
import com.dalrivio.publik.ui.SubInfo;
import com.dalrivio.publik.utils.AnimationUtils2;
import com.dalrivio.publik.utils.StoragePaths;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.LocaleUtils;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.BitmapLoader;
import com.dalrivio.publik.utils.CollageUtils;
import com.sr.core.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the scene, the collage list and the background music as shared state. The preview editor,
 * the export builder and the face-effect manager all read this state, so each change must be
 * followed by a refresh, updateScene or rebuild before it shows up.
 */
public class VideoMattingActivity extends LiteBaseActivity {

    /**
     * Extra scene settings stored as the scene's tag; initScene reuses an existing tag or creates
     * and attaches a new one, and the background setters write colour, blur and path into it.
     */
    private ExtSceneParam sceneParam;
    private DragBorderLineView borderLineView;
    /**
     * Preview container size in pixels, captured in showMedia; every relative-to-pixel conversion
     * multiplies by these, so they must be set before any layout or drag code runs.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Negated DragMediaView angle, which is the angle stored on static media by the touch
     * listener.
     */
    private float rotation;
    /**
     * Playback position in whole seconds, truncated by updateTime. onResume uses 0 as "seek to
     * start", a positive value as "resume here" and -1 as "already handled".
     */
    private int currentPosition;
    private RectF showRect; // relative position of the dragged view.
    private MediaObject imageObject; // main media of the scene.
    /**
     * Set by addBgMedia just before it posts msgPreview; restoreCollage does nothing while it is
     * null.
     */
    private MediaObject pendingMedia;

    //======volume panel=========
    private ImageView soundButton;
    private TextView titleView;
    private ImageView cancelButton;
    private ImageView sureButton;
    private LinearLayout audioFactorLayout;
    private LinearLayout bgFactorLayout;

    protected FrameLayout previewContainer;

    private SeekBar videoVolumeBar;
    private SeekBar audioVolumeBar;
    private SeekBar bgVolumeBar;
    private TextView videoVolumeText;
    private TextView audioVolumeText;
    private TextView bgVolumeText;

    /**
     * Paths from the launching Intent; only the first is used, as the scene media and as the
     * source for copies.
     */
    private List<String> mediaPaths;

    private VirtualVideoView previewView;
    private VirtualVideo videoEditor;

    private ExtTextView backgroundButton;
    private ExtTextView musicButton;
    private ImageView playButton;
    private TextView curTimeView;
    private TextView totalTimeView;
    private HighLightSeekBar progressBar;
    private TextView musicNameView;
    private TextView musicTypeView;
    private RecyclerView bgRecyclerView;
    private TextView defaultTab;
    private TextView networkTab;
    private TextView localTab;
    private TextView videoTab;
    /**
     * Ordered default, network, local, video; selectTab highlights the one passed in and greys out
     * the rest.
     */
    private TextView[] tabs; // music source tabs
    private List<Scene> sceneList = new ArrayList<>();
    private SortListModel dataLoader;
    private ArrayList<BackgroundStyleItem> bgItems = new ArrayList<>();
    private String dataUrl = LocaleUtils.AE_URL;
    /**
     * Timeline length in seconds from the built editor; used for the progress range and to cap
     * collage time ranges.
     */
    private float totalDuration = 0;
    /**
     * Set only by layoutAnimatedMedia to the pixel width of the current keyframe's unrotated box;
     * applyAnimationFrame divides the dragged width by it to get the scale.
     */
    private float displayScale = 0; // Reference width for scaling
    private TextView selectedTab;
    /**
     * Chosen in layoutAnimatedMedia and read by applyAnimationFrame, so a drag always edits the
     * keyframe that was active when the overlay was created.
     */
    private int frameIndex = 0; // Current animation frame index
    private Scene scene;
    private String appKey;
    /**
     * True while an export-style rebuild is in progress, so onResume does not seek or restart the
     * preview under it.
     */
    private boolean suspended = false;
    private String musicSourceName;
    protected CollageInfo collageInfo;
    private DragMediaView mediaView;
    /**
     * Background, music and video mix factors captured when the volume panel opens; Cancel writes
     * these back to undo live seek bar changes.
     */
    private int bgMixFactor;
    /**
     * Path of the saved snapshot PNG, handed to the background adapter when message 122 arrives.
     */
    private String mattingPath = null;
    private MattingBgAdapter bgAdapter;

    private int musicMixFactor;

    private int videoMixFactor;
    /**
     * Renders a still of the main video over the green background with face effects applied, at
     * min(2 s, duration/10). A 8 s clip gives 0.8 s and a 60 s clip gives 2 s. The frame is saved
     * as a PNG, and the adapter is then notified through the handler so the adapter call runs on
     * the handler's thread.
     */
    private Runnable snapshotTask = new Runnable() {
        @Override
        public void run() {
            // A copy keeps the snapshot scene from changing the media that the preview is using.
            MediaObject mediaCopy = imageObject.copy();
            if (mediaCopy.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                Rect rect = new Rect();
                // fixZoomTarget fills rect with the bitmap size derived from the media size and
                // 300; the bitmap is allocated to exactly that size.
                MiscUtils.fixZoomTarget(mediaCopy.getWidth(), mediaCopy.getHeight(), rect, 300);
                Bitmap bmp = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
                VirtualVideo video = new VirtualVideo();
                Scene scene = VirtualVideo.createScene();
                scene.addMedia(mediaCopy);
                scene.setBackground(ContextCompat.getColor(VideoMattingActivity.this, R.color.vepub_veliteuisdk_matting_green));
                video.addScene(scene);
                FaceEffectManager.getInstance().attachScene(scene, false);
                if (video.getSnapshot(VideoMattingActivity.this, Math.min(2.0F, mediaCopy.getIntrinsicDuration() / 10.0F), bmp, true)) {
                    mattingPath = StoragePaths.newTempFilePath("Temp", "matting.png");
                    BitmapLoader.save(bmp, mattingPath, true);
                    // 122 equals msgSnapshot, so handleMessage passes mattingPath to the adapter.
                    handler.sendEmptyMessage(122);
                }
                if (bmp != null) {
                    bmp.recycle();
                }
                // The temporary editor is released whether or not the snapshot succeeded; the
                // bitmap is recycled after saving.
                video.release();
            }
        }
    };
    private MediaObject bgMedia = null;
    private ArrayList<CollageInfo> collageList = new ArrayList<>();
    private Music bgMusic;
    /**
     * Handler message codes: 120 shows the pending collage, 121 seeks to currentPosition, and 122
     * pushes the snapshot path to the background adapter.
     */
    private final int msgPreview = 120;
    private final int msgSeek = 121;
    private final int msgSnapshot = 122;

    /**
     * Work is routed through this handler so collage display and seeks run after the current
     * callback returns; onDestroy removes all pending messages.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case msgPreview:
                    applyCollage();
                    break;
                case msgSeek:
                    seekTo(currentPosition);
                    break;
                case msgSnapshot:
                    bgAdapter.setMattingPath(mattingPath);
                    break;
            }
            // Returning false leaves the message unconsumed by this callback.
            return false;
        }
    });

    /**
     * initialisation Scene
     */
    private void initScene() {
        // Clears any mask callback left on the shared face-effect manager before a new scene is
        // attached to it.
        FaceEffectManager.getInstance().setMaskCallback(null);
        videoEditor = new VirtualVideo();
        scene = new Scene();
        try {
            // Only the first path is used; if it cannot be added, the screen closes and nothing
            // below runs.
            scene.addMedia(mediaPaths.get(0));
            sceneList.add(scene);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            finish();
            return;
        }
        Object tag = scene.getTag();
        if (tag instanceof ExtSceneParam) {
            sceneParam = (ExtSceneParam) tag;
        } else {
            sceneParam = new ExtSceneParam();
            scene.setTag(sceneParam);
        }
        // 设置背景颜色 ;
        scene.setBackground(ContextCompat.getColor(this, R.color.vepub_veliteuisdk_matting_green));
        sceneParam.setColor(ContextCompat.getColor(this, R.color.vepub_veliteuisdk_matting_green));
        // The scene is registered, given face effects and built into the preview view in that
        // order; a build failure is only logged, so the duration read after it may come from an
        // unbuilt editor.
        videoEditor.updateScene(scene, true);
        try {
            videoEditor.addScene(scene);
            FaceEffectManager.getInstance().attachScene(scene,false);
            videoEditor.build(previewView);
        } catch (InvalidStateException e) {
            e.printStackTrace();
        }

        totalDuration = videoEditor.getDuration();
        totalTimeView.setText(TimeFormatter.format((long) (totalDuration * 1000), true, true));
        // Progress runs in milliseconds, e.g. 12.5 s gives a max of 12500, matching
        // onGetCurrentPosition and the seek bar listener.
        progressBar.setMax(TimeUtils.s2ms(totalDuration));
        // The main media object is taken from the scene after adding, because addMedia was given
        // only a path.
        imageObject = scene.getAllMedia().get(0);
    }

    private void seekTo(int curTime) {
        previewView.seekTo(curTime);
    }

    /**
     * Applies the dragged transform to every animation frame.
     *
     * @param targetAngle //目标角度
     * @param rect        //目标区域
     */
    private void applyAnimationFrame(int targetAngle, RectF rect) {
        // Spreads a drag on animated media over all keyframes. First it finds the unrotated pixel
        // box of frameIndex's keyframe by rotating its top-left and bottom-right corners back by
        // the frame angle around their midpoint. Then it turns the drag into an angle delta, a
        // width ratio against displayScale and a centre offset in pixels. The media's tag must be
        // a VideoOb with animation parameters.
        MediaAnimParam mediaAnimParam = ((VideoOb) imageObject.getTag()).getAnimParam();
        List<MediaAnimParam.IFrame> list = mediaAnimParam.getList();
        int count = list.size();
        MediaAnimParam.IFrame iFrame = list.get(frameIndex);
        AnimationObject animationObject = iFrame.getAnimationObject().copy();

        // Unrotated bounds of the current frame in pixels.
        Point oLt = new Point((int) (animationObject.getLt().x * viewWidth), (int) (animationObject.getLt().y * viewHeight));
        Point oRt = new Point((int) (animationObject.getRt().x * viewWidth), (int) (animationObject.getRt().y * viewHeight));
        Point oRb = new Point((int) (animationObject.getRb().x * viewWidth), (int) (animationObject.getRb().y * viewHeight));
        Point oLb = new Point((int) (animationObject.getLb().x * viewWidth), (int) (animationObject.getLb().y * viewHeight));

        float startAngle = iFrame.getAngle();
        PointF oRotationV = new PointF(0.5f * (oLt.x + oRb.x), 0.5f * (oLt.y + oRb.y));
        Matrix matrix2 = new Matrix();
        matrix2.setRotate(-startAngle, oRotationV.x, oRotationV.y);
        float[] ptf2 = new float[2];
        float[] ptc2 = new float[2];
        float[] ptc = {oLt.x, oLt.y};
        float[] ptf = {oRb.x, oRb.y};
        matrix2.mapPoints(ptf2, ptc);
        matrix2.mapPoints(ptc2, ptf);
        // Corners rotated back by -startAngle; e.g. a frame at 30° is measured as if at 0°, so its
        // width is the true box width.
        Rect oRectBase = new Rect((int) ptf2[0], (int) ptf2[1], (int) ptc2[0], (int) ptc2[1]);
        float degree = targetAngle - startAngle;
        // Scale as pixel width over reference width. A 0.5 relative width on a 1080 px view over a
        // 400 px reference gives 540/400 = 1.35.
        float scaled = rect.width() * viewWidth / displayScale;
        // Centre shift in pixels between the dragged rect and the frame's unrotated box; the same
        // offset is applied to every keyframe.
        int offx = (int) (rect.centerX() * viewWidth - oRectBase.centerX());
        int offy = (int) (rect.centerY() * viewHeight - oRectBase.centerY());
        List<AnimationObject> objs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            MediaAnimParam.IFrame iFrame1 = mediaAnimParam.getList().get(i);
            // Each keyframe object is copied so the source animation list stays untouched; only
            // the copies become the media's new animation list.
            AnimationObject animationObject1 = iFrame1.getAnimationObject().copy();
            float angle = iFrame1.getAngle();
            float angle2 = AnimationUtils2.transformFrame(i, animationObject1, offx, offy, viewWidth, viewHeight, degree, angle, scaled);
            // The transformed angle is saved on the frame so layoutAnimatedMedia can rebuild the
            // overlay at that angle later.
            iFrame1.setDstAngle(angle2);
            objs.add(animationObject1);
        }
        imageObject.setAnimationList(objs);
    }

    private void selectTab(TextView textView) {
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i].equals(textView)) {
                textView.setTextColor(getResources().getColor(R.color.veliteuisdk_white));
            } else {
                tabs[i].setTextColor(getResources().getColor(R.color.veliteuisdk_ruler_text_color));
            }
        }
    }

    /**
     * Converts a relative rect to pixels.
     */
    private Rect toPixelRect(RectF rectF, int witchWidth, int witchHeight) {
        // Values are truncated by the int casts; e.g. left 0.333 on 1080 px becomes 359.
        return new Rect(
                (int) (rectF.left * witchWidth),
                (int) (rectF.top * witchHeight),
                (int) (rectF.right * witchWidth),
                (int) (rectF.bottom * witchHeight));
    }

    /**
     * Places the overlay for media without animation. An empty or full-frame (1×1) real rect is
     * replaced with the unit rect zoomed by 0.8 and stored back on the media; otherwise a
     * non-empty preview rect on the media takes priority over the computed one.
     */
    private void layoutStaticMedia(MediaObject mediaObject, int[] containBounds) {
        RectF rectF = AnimationUtils2.getRealRectF(mediaObject, viewWidth, viewHeight);
        if (rectF.isEmpty() || (rectF.width() == rectF.height() && rectF.width() == 1)) {
            rectF = MiscUtils.zoomRectF(new RectF(0, 0, 1, 1), 0.8f, 0.8f);
            mediaObject.setShowRectF(rectF);
            mediaObject.refresh();
        } else {
            RectF showRectF = mediaObject.getShowRectF();// get preview position
            if (showRectF != null && !showRectF.isEmpty()) {
                rectF = showRectF;
            }
        }
        Rect rect = toPixelRect(rectF, viewWidth, viewHeight);
        // The view angle is the negated media show angle, matching the negation the touch listener
        // applies when writing back.
        mediaView = new DragMediaView(previewContainer.getContext(), -mediaObject.getShowAngle(), containBounds,
                rect, FlipType.FLIP_TYPE_NONE);
    }

    private void layoutAnimatedMedia(MediaObject mediaObject, int[] containBounds) {
        // Finds the last keyframe whose time is at or before currentPosition (seconds). With times
        // 0, 1, 3 and position 2, the loop stops at index 2, minus one gives 1. A position before
        // the first frame gives -1, which is clamped to 0.
        float timeSeconds = currentPosition;
        MediaAnimParam mediaAnimParam = ((VideoOb) mediaObject.getTag()).getAnimParam();
        List<MediaAnimParam.IFrame> list = mediaAnimParam.getList();
        int count = list.size();

        // Find the frame at the current position.
        frameIndex = 0;
        while (frameIndex < count) {
            MediaAnimParam.IFrame iFrame = list.get(frameIndex);
            float iFrameTime = iFrame.getAnimationObject().getAtTime();
            if (iFrameTime <= timeSeconds) {
                frameIndex++;
            } else {
                break;
            }
        }
        frameIndex = Math.max(0, Math.min(count - 1, (frameIndex - 1)));

        MediaAnimParam.IFrame iFrame = list.get(frameIndex);
        float dstAngle = iFrame.getDstAngle();

        // Unrotated bounds of the animated object in pixels.
        AnimationObject animationObject = mediaObject.getAnimGroupList().get(0).getAnimationObjectList().get(frameIndex);
        PointF pt1 = new PointF(animationObject.getLt().x * viewWidth, animationObject.getLt().y * viewHeight);
        PointF pt2 = new PointF(animationObject.getRb().x * viewWidth, animationObject.getRb().y * viewHeight);
        PointF oRotationV = new PointF(0.5f * (pt1.x + pt2.x), 0.5f * (pt1.y + pt2.y));

        Matrix matrix2 = new Matrix();
        matrix2.setRotate(-dstAngle, oRotationV.x, oRotationV.y);
        float[] ptf2 = new float[2];
        float[] ptc2 = new float[2];
        float[] ptc = {pt1.x, pt1.y};
        float[] ptf = {pt2.x, pt2.y};
        matrix2.mapPoints(ptf2, ptc);
        matrix2.mapPoints(ptc2, ptf);
        Rect rect = new Rect((int) ptf2[0], (int) ptf2[1], (int) ptc2[0], (int) ptc2[1]);

        // Get display scale
        AnimationObject animationObject2 = iFrame.getAnimationObject();
        PointF pt21 = new PointF(animationObject2.getLt().x * viewWidth, animationObject2.getLt().y * viewHeight);
        PointF pt22 = new PointF(animationObject2.getRb().x * viewWidth, animationObject2.getRb().y * viewHeight);
        PointF oRotationV2 = new PointF(0.5f * (pt21.x + pt22.x), 0.5f * (pt21.y + pt22.y));
        float angle = iFrame.getAngle();
        Matrix matrix3 = new Matrix();
        matrix3.setRotate(-angle, oRotationV2.x, oRotationV2.y);
        float[] ptf3 = new float[2];
        float[] ptc3 = new float[2];
        float[] ptc2Arr = {pt21.x, pt21.y};
        float[] ptf2Arr = {pt22.x, pt22.y};
        matrix3.mapPoints(ptf3, ptc2Arr);
        matrix3.mapPoints(ptc3, ptf2Arr);
        Rect oRectBase = new Rect((int) ptf3[0], (int) ptf3[1], (int) ptc3[0], (int) ptc3[1]);
        displayScale = oRectBase.width();

        mediaView = new DragMediaView(previewContainer.getContext(), dstAngle, containBounds,
                rect, FlipType.FLIP_TYPE_NONE);
    }

    /**
     * Replaces any previous overlay with one for mediaObject, choosing animated or static layout
     * by whether animation groups exist. It then attaches delete, copy, transform and mirror
     * listeners and adds the view to the container.
     */
    private void showMedia(final MediaObject mediaObject) {
        if (mediaView != null) {
            // delete old view
            previewContainer.removeView(mediaView);
            mediaView.release();
            mediaView = null;
        }

        // Container size must be read before layout, because both layout helpers convert relative
        // rects with it.
        viewWidth = previewContainer.getWidth();
        viewHeight = previewContainer.getHeight();

        int[] containBounds = {viewWidth, viewHeight};

        if (mediaObject.getAnimGroupList() != null
                && mediaObject.getAnimGroupList().size() > 0) {

            layoutAnimatedMedia(mediaObject, containBounds);
        } else {
            layoutStaticMedia(mediaObject, containBounds);
        }

        mediaView.setCDeleBtn(true);
        mediaView.setControl(true);
        mediaView.setDelListener(new DragMediaView.DeleteListener() {

            @Override
            public void onDelete(DragMediaView dragMediaView) {
                onMediaDragged();
                removeMedia(mediaView);
            }

            @Override
            public void onCopy() {
                // Clearing collageInfo first makes addBgMedia create a new collage entry from the
                // first path instead of overwriting the current one.
                collageInfo = null;
                try {
                    addBgMedia(new MediaObject(mediaPaths.get(0)));
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
        mediaView.setTouchListener(new DragMediaView.TouchListener() {
            private long lastTime = 0;
            private int lastX = 0;
            private int lastY;
            // 20 dp snap tolerance for the centre guide lines and for the vibration spacing.
            private final int snapDistance = CoreUtils.dpToPixel(20);

            @Override
            public void onTransformChanged() {
                // Any drag pauses playback so the edited frame stays on screen.
                pausePlayback();
                if (mediaView == null) {
                    return;
                }
                RectF rectF = mediaView.getSrcRectF();
                if (borderLineView != null) {
                    int width = previewContainer.getWidth();
                    Point point = mediaView.getCenter();
                    boolean nearCenterX = Math.abs(point.x - width / 2) < snapDistance;
                    borderLineView.setVerticalVisible(nearCenterX);
                    int height = previewContainer.getHeight();
                    boolean nearCenterY = Math.abs(point.y - height / 2) < snapDistance;
                    borderLineView.setHorizontalVisible(nearCenterY);
                    if (nearCenterX || nearCenterY) {
                        // Vibrates at most once per second, and only after the centre has moved
                        // more than the snap distance from where it last vibrated. Holding the
                        // view on a guide line therefore does not buzz repeatedly.
                        if ((System.currentTimeMillis() - lastTime) > 1000 && (Math.abs(lastX - point.x) > snapDistance || Math.abs(lastY - point.y) > snapDistance)) {
                            lastTime = System.currentTimeMillis();
                            lastX = point.x;
                            lastY = point.y;
                            TimeUtils.vibrate(VideoMattingActivity.this);
                        }
                    }
                }

                showRect = rectF;
                int progress = mediaView.getRotateAngle();
                rotation = -progress;
                // Animated media gets the change on every keyframe; static media gets the angle
                // and rect directly, then both refresh the media and the preview.
                if (mediaObject.getAnimGroupList() != null
                        && mediaObject.getAnimGroupList().size() > 0) {
                    applyAnimationFrame(progress, rectF);
                } else {
                    mediaObject.setShowAngle((int) rotation);
                    mediaObject.setShowRectF(rectF);
                }
                mediaObject.refresh();
                previewView.refresh();
            }

            @Override
            public void onTransformEnd() {
                if (borderLineView != null) {
                    borderLineView.setVerticalVisible(false);
                    borderLineView.setHorizontalVisible(false);
                }
            }
        });
        mediaView.setMirrorListener(new DragMediaView.MirrorListener() {
            @Override
            public void onMirror(DragMediaView dragMediaView, FlipType type) {
                flipMedia();
            }
        });
        mediaView.setId(scene.hashCode());
        previewContainer.addView(mediaView);
    }

    /**
     * Shows the collage's media in the preview container.
     */
    private void restoreCollage(CollageInfo collageInfo) {
        // Runs only after addBgMedia has set pendingMedia; it shows the overlay, reapplies face
        // effects to the collages and registers the current collage.
        if (pendingMedia == null) {
            return;
        }

        showMedia(collageInfo.getMediaObject());
        FaceEffectManager.getInstance().attachCollage(collageList, false);

        CollageUtils.insertCollage(this.collageInfo);
    }

    /**
     * Sets the scene background media; an empty path clears it.
     *
     * @param path
     */
    private void setBackgroundPath(String path) {
        // Colour and blur are reset to -1 before any branch, so choosing an image or video
        // replaces a colour background. On an invalid path bgMedia stays null and the scene's
        // previous background object is kept.
        bgMedia = null; // Clear the background media.
        sceneParam.setColor(-1);// Clean Color
        sceneParam.setBgBlur(-1);// Reset blur
        if (TextUtils.isEmpty(path)) {
            scene.setBackground(null); // no background set
            sceneParam.setBgPath(null);
        } else {
            try {
                bgMedia = new MediaObject(this, path);
                // Expanding fit keeps the aspect ratio while covering the frame.
                bgMedia.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING);
                scene.setBackground(bgMedia);
                sceneParam.setBgPath(bgMedia.getMediaPath());// Support pictures, videos, null cleared.
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }
        // Applied to the preview editor in every case, including the cleared one.
        videoEditor.updateScene(scene, true);
    }

    /**
     * Set the time to display
     */
    private void updateTime(int ms) {
        // Stores whole seconds, truncated; 2999 ms gives 2 while the label still shows the full
        // millisecond time.
        currentPosition = (int) (ms * 1f / 1000);
        curTimeView.setText(TimeFormatter.format(ms, true, true));
    }

    /**
     * Adds a collage item only while the activity is running. It is sized to 30 % of the container
     * width with its height set from the media aspect ratio. It is centred on the current
     * collage's rect if there is one, otherwise placed at random fully inside the frame.
     */
    private void addBgMedia(MediaObject mediaObject) {
        if (isRunning) {
            // The default size ratio is 30%.
            RectF imgShowRect = new RectF(0, 0, 0.3f, 0.3f);
            // Relative height = container width × 0.3 ÷ (media w/h) ÷ container height. A
            // 1920×1080 item in a 1080×1920 container gives 324 ÷ 1.78 ÷ 1920 ≈ 0.095.
            imgShowRect.bottom = (previewContainer.getWidth() * imgShowRect.width() / (mediaObject.getWidth() / (mediaObject.getHeight() + 0f))) / previewContainer.getHeight();

            RectF bgRect = null;
            if (collageInfo != null && collageInfo.getMediaObject() != null) {
                bgRect = collageInfo.getMediaObject().getShowRectF();
            }
            if (bgRect != null && !bgRect.isEmpty()) {
                imgShowRect.offset(bgRect.centerX() - imgShowRect.centerX(), bgRect.centerY() - imgShowRect.centerY());
            } else {
                // Random offsets up to 1 − right and 1 − bottom keep the rect inside the unit
                // square, e.g. up to 0.7 horizontally.
                imgShowRect.offset((float) (Math.random() * (1 - imgShowRect.right)), (float) (Math.random() * (1 - imgShowRect.bottom)));
            }
            mediaObject.setShowRectF(imgShowRect);
            mediaObject.setBlendEnabled(true);
            float duration = totalDuration;
            // Source trim is capped at the timeline length, so a clip longer than the main video
            // is cut to fit.
            mediaObject.setTimeRange(0, Math.min(mediaObject.getIntrinsicDuration(), duration));// Limit Maximum
            if (mediaObject.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
                mediaObject.setClearImageDefaultAnimation(true); // clean up the default animation picture
            }
            mediaObject.setTimelineRange(0, duration);
            if (collageInfo == null) {
                // A new collage covers the full timeline in milliseconds and uses the media hash
                // as its id; an existing collageInfo only swaps its media.
                collageInfo = new CollageInfo(mediaObject, null, new SubInfo(TimeUtils.s2ms(mediaObject.getTimelineFrom()),
                        TimeUtils.s2ms(mediaObject.getTimelineTo()), mediaObject.hashCode()));
            } else {
                collageInfo.setMedia(mediaObject, null);
            }
            collageList.add(collageInfo);
            // The whole list is reattached to the preview editor each time an item is added.
            CollageUtils.attachCollages(videoEditor, collageList);

            if (isRunning) {
                pendingMedia = mediaObject;
                // Showing the overlay is posted so it runs after this call returns, via
                // applyCollage and restoreCollage.
                handler.sendEmptyMessage(msgPreview);
            } else {
                collageInfo = null;
            }
        } else {
            collageInfo = null;
        }
    }

    private void initViews() {
        setPageTitle(R.string.veliteuisdk_video_matting);
        // The screen needs at least one path; with none it finishes and onCreate stops before
        // building a scene.
        mediaPaths = getIntent().getStringArrayListExtra("extra_media_list");
        if (mediaPaths == null || mediaPaths.size() <= 0) {
            finish();
            return;
        }

        curTimeView = $(R.id.tvCurTime);
        totalTimeView = $(R.id.tvTotalTime);
        defaultTab = $(R.id.tv_default);
        networkTab = $(R.id.tv_network);
        localTab = $(R.id.tv_local);
        videoTab = $(R.id.tv_video);
        musicNameView = $(R.id.tv_music_name);
        musicTypeView = $(R.id.music_type);

        tabs = new TextView[]{defaultTab, networkTab, localTab, videoTab};

        previewView = $(R.id.epvPreview);// Play window

        backgroundButton = $(R.id.btnBackground);
        backgroundButton.setSelected(true);
        musicButton = $(R.id.btnMusic);

        playButton = $(R.id.btnPlay);
        progressBar = $(R.id.sbEditor);
        bgRecyclerView = $(R.id.recyclerView);
        borderLineView = $(R.id.dblView);
        previewContainer = $(R.id.linear_words);
        previewContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        previewView.setOnPlaybackListener(new PlayerControl.PlayerListener() {

            @Override
            public void onPlayerPrepared() { // Playback ready to start
                DialogUtils.dismissLoading();
                startPlayback();
                // fixWatermarkRect runs only after the player reports it is prepared.
                fixWatermarkRect();
            }

            @Override
            public boolean onPlayerError(int what, int extra) {
                DialogUtils.dismissLoading();
                DialogUtils.showAlertDialog(VideoMattingActivity.this, "", getString(R.string.veliteuisdk_preview_error),
                        getString(R.string.veliteuisdk_sure), null, null, null);
                return false;
            }

            @Override
            public void onPlayerCompletion() { // complete play
                // On completion the position is reset and a second seek to currentPosition (0) is
                // queued 500 ms later through msgSeek.
                currentPosition = 0;
                pausePlayback();
                updateTime(0);
                seekTo(0);
                progressBar.setProgress(0);
                handler.sendEmptyMessageDelayed(msgSeek, 500);
            }

            @Override
            public void onGetCurrentPosition(float elapsedTime) {
                // Converts the player's seconds to milliseconds for the label and the progress
                // bar.
                int currentPosition = (int) (elapsedTime * 1000);
                updateTime(currentPosition);
                progressBar.setProgress(currentPosition);
            }
        });

        backgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBgTab();
            }
        });
        musicButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMusicTab();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (previewView.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }
        });
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                pausePlayback();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress is milliseconds; the seek gets whole seconds, e.g. 1500 becomes 1,
                    // while the label shows 1500 ms.
                    seekTo((int) (progress * 1f / 1000));
                    updateTime(progress);
                }
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        bgRecyclerView.setLayoutManager(linearLayoutManager);
        bgAdapter = new MattingBgAdapter(this);
        bgAdapter.setListener(new ValueListener<BackgroundStyleItem>() {
            @Override
            public void onValueChanged(int position, BackgroundStyleItem styleItem) {
                if (previewView.isPlaying()) {
                    pausePlayback();
                }
                // Position 0 is the "local" item that opens the picker with request 878; position
                // 1 is the green item; later positions are downloaded styles used by path.
                if (position == 1) {
                    setBackgroundPath(null);
                    scene.setBackground(ContextCompat.getColor(VideoMattingActivity.this, R.color.vepub_veliteuisdk_matting_green));
                    sceneParam.setColor(ContextCompat.getColor(VideoMattingActivity.this, R.color.vepub_veliteuisdk_matting_green));
                    videoEditor.updateScene(scene, true);
                } else if (position == 0) {
                    SelectMediaActivity.startForResult(VideoMattingActivity.this, true, 0, 1, 878);
                } else {
                    String styleItemPath = styleItem.getPath();
                    if (!TextUtils.isEmpty(styleItemPath)) {
                        setBackgroundPath(styleItemPath);
                    }
                }
            }
        });
        bgRecyclerView.setAdapter(bgAdapter);

        $(R.id.music_default).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default tab drops the music, rebuilds the editor's music on the view and
                // replays from the start.
                bgMusic = null;
                musicNameView.setText(R.string.veliteuisdk_nothing);
                musicTypeView.setText("");
                pausePlayback();
                videoEditor.clearMusic();
                videoEditor.updateMusic(previewView);
                seekTo(0);
                startPlayback();
                selectTab(defaultTab);
            }
        });
        $(R.id.music_network).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIConfiguration conf = SdkEntry.getSdkService().getUIConfig();
                String typeUrl = conf.newCloudMusicTypeUrl;
                String musicUrl = conf.newCloudMusicUrl;
                // Picker tabs record their label and tab here; onActivityResult reads both when
                // request 1000 returns.
                MoreMusicActivity.startCloudMusic(VideoMattingActivity.this, true, typeUrl, musicUrl, conf.mCloudAuthorizationInfo);
                musicSourceName = getString(R.string.veliteuisdk_add_network_music);
                selectedTab = networkTab;
            }
        });
        $(R.id.music_local).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static mediaType is set before the picker starts: 0 for the local tab, 1 for
                // the video tab.
                MoreMusicActivity.mediaType = 0;
                MoreMusicPicker.getInstance().init(VideoMattingActivity.this);
                MoreMusicActivity.startForResult(VideoMattingActivity.this, true, 1000);
                musicSourceName = getString(R.string.veliteuisdk_local_music);
                selectedTab = localTab;
            }
        });
        $(R.id.music_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreMusicPicker.getInstance().init(VideoMattingActivity.this);
                MoreMusicActivity.mediaType = 1;
                MoreMusicActivity.startForResult(VideoMattingActivity.this, true, 1000);
                musicSourceName = getString(R.string.veliteuisdk_local_voice_music);
                selectedTab = videoTab;
            }
        });
    }

    /**
     * load data
     */
    private void loadBgItems() {
        // Fetches background styles and rebuilds the adapter list: the two fixed items first
        // (picker, then green), followed by the loaded items in reverse order.
        dataLoader = new SortListModel(new SortListModel.SortListCallback() {
            @Override
            public void onSuccess(List list) {
            }

            @Override
            public void onItemsLoaded(List list, String s) {
                if (bgItems == null) {
                    bgItems = new ArrayList<>();
                } else {
                    bgItems.clear();
                }
                BackgroundStyleItem holder = new BackgroundStyleItem();
                holder.setIconId(R.drawable.vepub_icon_48_music);
                holder.setName(getString(R.string.veliteuisdk_local));
                BackgroundStyleItem transparentHolder = new BackgroundStyleItem();
                transparentHolder.setIconId(R.drawable.vepub_green);
                transparentHolder.setName(getString(R.string.veliteuisdk_transparent));
                bgItems.add(holder);
                bgItems.add(transparentHolder);
                Collections.reverse(list);
                bgItems.addAll(list);
                bgAdapter.setData(bgItems, 1);
                // Two or fewer items means nothing was loaded; this calls onFailed, which does
                // nothing here.
                if (bgItems.size() <= 2) {
                    onFailed();
                }
            }

            @Override
            public void onSortsLoaded(ArrayList<ISortApi> list) {
            }

            @Override
            public void onFailed() {
            }
        }, null, dataUrl, appKey);
        // Loading starts immediately with "0" as the argument.
        dataLoader.loadScales("0");
    }

    /**
     * Show background
     */
    private void showBgTab() {
        setViewVisibility(R.id.ll_music, false);
        setViewVisibility(R.id.recyclerView, true);
        backgroundButton.setSelected(true);
        musicButton.setSelected(false);
    }

    /**
     * Show music options
     */
    private void showMusicTab() {
        setViewVisibility(R.id.ll_music, true);
        setViewVisibility(R.id.recyclerView, false);
        backgroundButton.setSelected(false);
        musicButton.setSelected(true);
    }

    /**
     * Show the volume panel
     */
    private void showVolumePanel() {
        // Opens the volume panel in place of the operation panel and snapshots the current mix
        // factors so Cancel can restore them.
        $(R.id.audioVolumeParent).setVisibility(View.VISIBLE);
        $(R.id.operationPanel).setVisibility(View.GONE);

        // Synchronously obtain the underlying video volume
        videoMixFactor = scene.getAllMedia().get(0).getMixFactor();
        videoVolumeBar.setProgress(videoMixFactor);
        videoVolumeText.setText(Integer.toString(videoMixFactor));

        // The background volume row appears only for a video background; image and colour
        // backgrounds have no audio.
        if (bgMedia != null) {
            if (bgMedia.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                bgMixFactor = bgMedia.getMixFactor();
                bgVolumeBar.setProgress(bgMixFactor);
                bgVolumeText.setText(Integer.toString(bgMixFactor));
                Log.e(TAG, "mTempBgFactor===>" + bgMixFactor);
                bgFactorLayout.setVisibility(View.VISIBLE);
            } else {
                bgFactorLayout.setVisibility(View.GONE);
            }
        } else {
            bgFactorLayout.setVisibility(View.GONE);
        }

        // The music row is shown only when music is set, and musicMixFactor is captured only in
        // that case.
        if (bgMusic == null) {
            audioFactorLayout.setVisibility(View.GONE);
        } else {
            musicMixFactor = bgMusic.getMixFactor();
            audioFactorLayout.setVisibility(View.VISIBLE);
            audioVolumeBar.setProgress(musicMixFactor);
            audioVolumeText.setText(Integer.toString(musicMixFactor));
        }

    }

    /**
     * Close the panel
     */
    private void hideVolumePanel() {
        $(R.id.audioVolumeParent).setVisibility(View.GONE);
        $(R.id.operationPanel).setVisibility(View.VISIBLE);
    }

    /**
     * Start playback
     */
    private void startPlayback() {
        previewView.start();
        playButton.setBackgroundResource(R.drawable.vepub_btn_edit_pause);
    }

    /**
     * Pause playback
     */
    private void pausePlayback() {
        previewView.pause();
        playButton.setBackgroundResource(R.drawable.vepub_btn_edit_play);
    }

    /**
     * Rebuilds the video through VideoBuilder.
     */
    private void rebuildWithDialog() {
        // Stops the preview and rebuilds through VideoBuilder, with collages and face effects
        // applied to time. onComplete clears suspended and rebuilds the live preview from the same
        // scene.
        if (previewView.isPlaying()) {
            pausePlayback();
        }
        previewView.stop();

        suspended = true;
        VideoBuilder builder = new VideoBuilder(this, new VideoBuilder.BuildCallback() {
            @Override
            public void prepare(VirtualVideo video) {
                attachScene(video, true);
            }

            @Override
            public void onComplete() {
                suspended = false;
                rebuildPreview();
            }
        });

        builder.build(previewView.getPreviewAspectRatio(), false);
    }

    /**
     * Rebuilds the preview.
     */
    private void rebuildPreview() {
        if (this.previewView == null) {
            return;
        }
        // reset must come first, or the scene, music and collages would be attached to the editor
        // a second time.
        videoEditor.reset();
        attachScene(videoEditor, false);
        try {
            videoEditor.build(previewView);
        } catch (InvalidStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds music (repeating to fill the timeline), the scene and the collages to the given editor,
     * then applies face effects to the scenes and collages. A music object that is rejected is
     * ignored and the rest is still attached.
     */
    private void attachScene(VirtualVideo video, boolean isApplyToTime) {
        if (bgMusic != null) {
            try {
                bgMusic.setEnableRepeat(true);
                video.addMusic(bgMusic);
            } catch (InvalidArgumentException e) {
            }
        }
        video.addScene(scene);

        CollageUtils.attachCollages(video, collageList);

        FaceEffectManager.getInstance().attachScenes(sceneList, isApplyToTime);
        FaceEffectManager.getInstance().attachCollage(collageList, isApplyToTime);
    }

    private void initVolumeViews() {
        soundButton = $(R.id.btnSound);
        titleView = $(R.id.tvBottomTitle);
        cancelButton = $(R.id.ivCancel);
        sureButton = $(R.id.ivSure);

        audioFactorLayout = $(R.id.llAudioFactor);
        bgFactorLayout = $(R.id.llBgFactor);
        videoVolumeBar = $(R.id.sbarVideo);
        audioVolumeBar = $(R.id.sbAudio);
        bgVolumeBar = $(R.id.sbBg);
        videoVolumeText = $(R.id.tvVideo);
        audioVolumeText = $(R.id.tvAudio);
        bgVolumeText = $(R.id.tvBg);

        titleView.setText(getString(R.string.volume));
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVolumePanel();
            }
        });
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideVolumePanel();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sure only hides the panel and keeps the live changes.
                hideVolumePanel();
                // Cancel restores the video, background and music factors captured when the
                // panel opened.
                scene.getAllMedia().get(0).setMixFactor(videoMixFactor);
                if (bgMedia != null && bgMedia.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                    scene.getBackground().setMixFactor(bgMixFactor);
                }
                if (bgMusic != null) {
                    bgMusic.setMixFactor(musicMixFactor);
                }
            }
        });

        videoVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Volume changes apply to the scene media as the bar moves; releasing the bar
                    // resumes playback so the new mix can be heard.
                    scene.getAllMedia().get(0).setMixFactor(progress);
                    videoVolumeText.setText(Integer.toString(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                startPlayback();
            }
        });
        audioVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && bgMusic != null) {
                    bgMusic.setMixFactor(progress);
                    audioVolumeText.setText(Integer.toString(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                startPlayback();
            }
        });
        bgVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    bgVolumeText.setText(Integer.toString(progress));
                    // Writes to the scene's background object; the row is visible only when that
                    // background is a video.
                    scene.getBackground().setMixFactor(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                startPlayback();
            }
        });
    }

    private void onMediaDragged() {

    }

    /**
     * Shows the current collage in the preview.
     */
    private void applyCollage() {
        // Handler target for msgPreview; does nothing once the collage has been removed.
        if (collageInfo != null) {
            restoreCollage(collageInfo);
        }
    }

    /**
     * Checks whether the media is turned by about 90 or 270 degrees.
     */
    private boolean isMediaUpright() {
        // Normalises the angle to 0–359, e.g. -100 becomes 260. It returns true for 45–135 and
        // 225–315 inclusive: 260 passes via 260 − 270 = -10, while 0 fails both checks.
        int angle = ((collageInfo.getMediaObject().getShowAngle() % 360) + 360) % 360;
        if (Math.abs(angle - 90) > 45) {
            angle -= 270;
            if (Math.abs(angle) > 45)
                return false;
        }
        return true;
    }

    @Override
    public ExportConfiguration getExportConfig() {
        return SdkEntry.getSdkService().getExportConfig();
    }

    @Override
    public void onRebuild() {// rebuild
        rebuildWithDialog();
    }

    /**
     * Delete DragMediaView.
     *
     * @param mediaView DragMediaView
     * @return true if a collage was removed.
     */
    boolean removeMedia(DragMediaView mediaView) {
        // Removes the overlay and, if a collage is current, its first entry with a matching id
        // from the list and from the collage registry. Afterwards the current collage and overlay
        // are both cleared.
        boolean hasCollage = false;
        pausePlayback();
        if (mediaView != null) {
            previewContainer.removeView(mediaView);
            mediaView.release();
        }
        if (this.collageInfo != null) {
            for (int i = 0; i < collageList.size(); i++) {
                if (collageList.get(i).getId() == collageInfo.getId()) {
                    collageList.remove(i);
                    break;
                }
            }
            CollageUtils.removeCollage(this.collageInfo);
            previewView.refresh();
            collageInfo = null;
            hasCollage = true;
        }
        this.mediaView = null;
        return hasCollage;
    }

    /**
     * Cycles the flip state of the collage media.
     */
    public void flipMedia() {
        if (mediaView == null || collageInfo == null) {
            return;
        }
        boolean isUpright = isMediaUpright();
        FlipType flipType = mediaView.getFlipType();
        // For media turned by about a quarter turn, the vertical component is toggled
        // (none↔vertical, horizontal↔both). Otherwise the horizontal component is toggled
        // (none↔horizontal, vertical↔both).
        if (isUpright) {
            if (flipType == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL) {
                mediaView.setFlipType(FlipType.FLIP_TYPE_HORIZONTAL);
            } else if (FlipType.FLIP_TYPE_HORIZONTAL == flipType) {
                mediaView.setFlipType(FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL);
            } else if (FlipType.FLIP_TYPE_VERTICAL == flipType) {
                mediaView.setFlipType(FlipType.FLIP_TYPE_NONE);
            } else {
                mediaView.setFlipType(FlipType.FLIP_TYPE_VERTICAL);
            }
        } else {
            if (flipType == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL) {
                mediaView.setFlipType(FlipType.FLIP_TYPE_VERTICAL);
            } else if (flipType == FlipType.FLIP_TYPE_VERTICAL) {
                mediaView.setFlipType(FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL);
            } else if (FlipType.FLIP_TYPE_HORIZONTAL == flipType) {
                mediaView.setFlipType(FlipType.FLIP_TYPE_NONE);
            } else {
                mediaView.setFlipType(FlipType.FLIP_TYPE_HORIZONTAL);
            }
        }
        // The new flip is copied from the view to the collage media and both are refreshed.
        collageInfo.getMediaObject().setFlipType(mediaView.getFlipType());
        collageInfo.getMediaObject().refresh();
        previewView.refresh();
    }

    @Override
    protected void onNextClick() {
        if (previewView.isPlaying()) {
            pausePlayback();
        }
        // Playback is paused before export so the preview does not run during the export.
        doExport();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while a rebuild is running, so its result is not disturbed.
        if (suspended) {
            return;
        }
        if(currentPosition==0){
            previewView.seekTo(0);
        }
        if (currentPosition > 0 && previewView != null) {
            previewView.seekTo(currentPosition);
            // After resuming at a saved position, -1 marks it as used, so a later resume neither
            // seeks nor autoplays.
            currentPosition = -1;
            startPlayback();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_matting);
        initViews();
        // No media to edit: initViews already closed the page.
        if (isFinishing()) {
            return;
        }
        // Scene setup needs the views found by initViews, and the volume listeners read the scene
        // created here, so this order must be kept.
        initScene();
        loadBgItems();
        initVolumeViews();
        previewContainer.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping pending messages stops collage display or seeks from running against released
        // views.
        handler.removeCallbacksAndMessages(null);
        if (previewView != null) {
            previewView.stop();
        }
        if (videoEditor != null) {
            videoEditor.release();
            videoEditor = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (previewView != null) {
            // Stops playback before finishing so audio ends immediately.
            previewView.stop();
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1000 is a music pick: the preview returns to the start, a music object is built
        // from the picked path trimmed by its start and end in ms, and the preview is rebuilt with
        // it.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {//选取音乐
                seekTo(0);// preview start replay
                currentPosition = 0;
                progressBar.setProgress(0);
                updateTime(0);
                AudioMusicInfo musicInfo = data.getParcelableExtra("musicinfo.....");
                Music musicObject = VirtualVideo.createMusic(musicInfo.getPath());
                musicObject.setTimeRange(TimeUtils.ms2s(musicInfo.getStart()), TimeUtils.ms2s(musicInfo.getEnd()));
                musicNameView.setText(musicInfo.getName());
                musicTypeView.setText(musicSourceName);
                bgMusic = musicObject;
                rebuildPreview();
                selectTab(selectedTab);
            }
        } else if (requestCode == 878) {
            // Request 878 is the background media picker; only the first returned path is used.
            if (RESULT_OK == resultCode && data != null) {
                ArrayList<String> pathArr = data.getStringArrayListExtra("album_result");
                if (pathArr != null && pathArr.size() > 0) {
                    setBackgroundPath(pathArr.get(0));
                }
            }
        }
    }

}
