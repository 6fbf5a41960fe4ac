/*
 * Lets the user edit a scene's canvas background as a palette color, an image style or a blurred
 * copy of the scene's own media, and move, scale or rotate that media with a DragMediaView placed
 * over a host-supplied container. The host must call initScene (or resetScene), setContainer,
 * setPreviewView and setListener before the view is created, because onCreateView reads the scene
 * and the container size. Each edit changes the live Scene and pushes it to the host's virtual
 * video, while an ExtSceneParam kept as the scene's tag holds the committed values. Confirming
 * reports through BackgroundChangeListener and host.onSure; cancelling compares against the
 * committed state, may ask to revert from the saved copy of the scene, then calls host.onBack.
 */
package com.dalrivio.publik.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.ui.ExtTextView;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.utils.MiscUtils;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.R;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.adapter.ImageAdapter;
import com.dalrivio.publik.filtersort.BackgroundStyleProvider;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.ExtSceneParam;
import com.dalrivio.publik.model.MediaAnimParam;
import com.dalrivio.publik.model.VideoOb;
import com.dalrivio.publik.model.BackgroundStyleItem;
import com.sr.uisdk.ui.ColorDragScrollView;
import com.dalrivio.publik.ui.ColorPicker;
import com.dalrivio.publik.ui.DragBorderLineView;
import com.dalrivio.publik.ui.DragMediaView;
import com.dalrivio.publik.ui.ExtSeekBar2;
import com.dalrivio.publik.utils.AnimationUtils2;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs are numbered 1 color, 2 style and 3 blur; a currentTab of 0 means no tab has been chosen
 * yet, and onCreateView turns it into 1.
 */
public class BackgroundNewFragment extends BaseFragment {
    private EditorHost host;
    protected FrameLayout container;
    /**
     * Pixel size of the container, captured in createDragView and used to convert the normalized
     * 0..1 rects of the media and its keyframes into view coordinates.
     */
    private int viewWidth, viewHeight;
    private TextView titleView;
    private DragBorderLineView borderLineView;
    /**
     * originalScene is a copy taken in initScene or resetScene; cancelling restores the background
     * from it, and tryClose compares against it.
     */
    private Scene scene, originalScene;
    /**
     * The first media of the scene, the one the drag overlay moves and transforms.
     */
    private MediaObject sceneMedia;
    private DragMediaView dragMediaView;
    private BackgroundChangeListener listener;
    //region view
    private LinearLayout colorLayout, styleLayout, blurLayout;
    private CheckBox selectAllCheckBox;
    private ExtTextView colorTab, styleTab, blurTab;
    private ColorDragScrollView colorScrollView;
    private int bgColor;
    /**
     * Negated rotation of the drag overlay, stored into sceneParam as the angle on confirm.
     */
    private float bgAngle;
    /**
     * Normalized rect from the last drag; it stays null until the user moves the overlay, and
     * tryClose treats null as unchanged.
     */
    private RectF mediaShowRect;
    private RecyclerView styleRecyclerView;
    private ImageAdapter styleAdapter;
    /**
     * lastStylePath is the style path kept by the last confirm; pendingStylePath is written to
     * sceneParam when the style tab is cancelled.
     */
    private String lastStylePath, pendingStylePath;
    //endregion
    private ExtSeekBar2 blurSeekBar;
    /**
     * blurValue is the slider progress divided by 100; initialBlur is the value restored when the
     * blur tab is cancelled.
     */
    private float blurValue, initialBlur;
    private BackgroundStyleProvider styleProvider;
    private int selectedColorIndex = -1;
    /**
     * -2 means no color has been picked, so switchTab applies nothing.
     */
    private int selectedColor = -2;
    private boolean bgChanged = false;
    private int selectedStyleIndex = -1;
    /**
     * Blurred copy of the scene media, built lazily by applyBlurFilter and reused while the slider
     * moves.
     */
    private MediaObject backgroundMedia;
    private int currentTab = 0;
    /**
     * Last tab the user actually changed (1, 2 or 3), or -1 when nothing has changed;
     * commitChanges uses it to reset the other tabs' state.
     */
    private int lastAction = -1;
    /**
     * Pixel width of the unrotated current keyframe rect, set in setupAnimatedMedia and used as
     * the divisor for the scale in applyAnimationRect.
     */
    private float mediaScale = 0f;
    private int frameIndex = 0;
    private ExtSceneParam sceneParam;
    private ImageView previewView;
    private ArrayList<BackgroundStyleItem> styleItems = new ArrayList<>();
    /**
     * Subtracted from the player position so keyframe times are compared in the scene's own
     * timeline.
     */
    private int timeOffset = 0;
    /**
     * Echoed back unchanged in every listener callback, so the host can tell which request a
     * result belongs to.
     */
    private int callbackId = 0;

    /**
     * Scales a normalized rect to pixels, truncating each edge; for example (0.1, 0.2, 0.9, 0.8)
     * in a 1000x500 view gives (100, 100, 900, 400).
     */
    private Rect toViewRect(RectF rectF, int w, int h) {
        return new Rect((int) (rectF.left * w),
                (int) (rectF.top * h),
                (int) (rectF.right * w),
                (int) (rectF.bottom * h));
    }

    public static BackgroundNewFragment newInstance() {
        Bundle args = new Bundle();
        BackgroundNewFragment fragment = new BackgroundNewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The first call builds a new MediaObject from the scene media's path, copies its trim, clip
     * and angles, applies filter 65548 with the given value, sets it as the scene background and
     * pushes the scene. Later calls only change the filter value on that object and do not call
     * updateScene. An InvalidArgumentException is printed, and the background stays as it was.
     */
    private void applyBlurFilter(float value) {
        try {
            if (backgroundMedia == null) {
                backgroundMedia = new MediaObject(getContext(), sceneMedia.getMediaPath());
                //裁剪
                backgroundMedia.setTimeRange(sceneMedia.getTrimStart(), sceneMedia.getTrimEnd());
                backgroundMedia.setClipRectF(sceneMedia.getClipRectF());
                backgroundMedia.setAngle(sceneMedia.getAngle());
                backgroundMedia.setShowAngle(TimeUtils.normalizeAngle(sceneMedia.getShowAngle()));
                //滤镜
                backgroundMedia.changeFilter(65548, value);
                backgroundMedia.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING);
                //禁音
                backgroundMedia.setAudioMute(true);
                scene.setBackground(backgroundMedia);
                host.getVirtualVideo().updateScene(scene);
            } else {
                backgroundMedia.changeFilter(65548, value);
            }
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides changing the live background, it rewrites sceneParam into color mode, so blur is set
     * to -1 and the image path to null, and it sets bgChanged so that tryClose sees an edit.
     */
    private void applyColorBackground(int newColor) {
        bgChanged = true;
        bgColor = newColor;
        sceneParam.setColor(bgColor);
        sceneParam.setBgBlur(-1);
        sceneParam.setBgPath(null);
        scene.setBackground(newColor);
        host.getVirtualVideo().updateScene(scene);
    }

    /**
     * Carries a new drag rect over to every keyframe. The current keyframe's corners are turned
     * into pixels and unrotated about their center to get its upright rect. The rotation delta,
     * the scale against mediaScale and the center offset then feed AnimationUtils2.transformFrame
     * for each frame. The angle it returns becomes the frame's dst angle, and the transformed
     * copies replace the media's animation list.
     */
    private void applyAnimationRect(int angle, RectF newRect) {
        MediaAnimParam mediaAnimParam = ((VideoOb) sceneMedia.getTag()).getAnimParam();
        List<MediaAnimParam.IFrame> iFrameList = mediaAnimParam.getList();
        int size = iFrameList.size();
        MediaAnimParam.IFrame iFrame = iFrameList.get(frameIndex);
        AnimationObject iAo = iFrame.getAnimationObject().copy();
        Point iLt = new Point((int) (iAo.getLt().x * viewWidth), (int) (iAo.getLt().y * viewHeight));
        Point iRt = new Point((int) (iAo.getRt().x * viewWidth), (int) (iAo.getRt().y * viewHeight));
        Point iRb = new Point((int) (iAo.getRb().x * viewWidth), (int) (iAo.getRb().y * viewHeight));
        Point iLb = new Point((int) (iAo.getLb().x * viewWidth), (int) (iAo.getLb().y * viewHeight));
        float iAngle = iFrame.getAngle();
        // The center is the midpoint of the lt–rb diagonal; the rt and lb corners are not used in
        // the math below.
        PointF oldCenter = new PointF((iLt.x + iRb.x) * 0.5f, (iLt.y + iRb.y) * 0.5f);
        Matrix oAm = new Matrix();
        oAm.setRotate(-iAngle, oldCenter.x, oldCenter.y);
        float[] oCLt = new float[2];
        float[] oCRb = new float[2];
        oAm.mapPoints(oCLt, new float[]{iLt.x, iLt.y});
        oAm.mapPoints(oCRb, new float[]{iRb.x, iRb.y});
        Rect oShowRect = new Rect((int) (oCLt[0]), (int) (oCLt[1]), (int) (oCRb[0]), (int) (oCRb[1]));
        // Only the change in angle is applied, since each frame keeps its own base angle, which
        // transformFrame receives as well.
        float rotate = angle - iAngle;
        // For example, with newRect width 0.5, viewWidth 1000 and mediaScale 400, scale = 500 /
        // 400 = 1.25.
        float scale = ((newRect.width() * viewWidth) / mediaScale);
        //动画中心相对于view中心的偏移量 dx dy
        int dx = (int) (newRect.centerX() * viewWidth - oShowRect.centerX());
        int dy = (int) (newRect.centerY() * viewHeight - oShowRect.centerY());
        // 更新下每一帧动画
        List<AnimationObject> newList = new ArrayList<>();
        // Every keyframe gets the same dx, dy, rotate and scale, so the whole animation path moves
        // with the dragged rect.
        for (int j = 0; j < size; j++) {
            MediaAnimParam.IFrame jFrame = mediaAnimParam.getList().get(j);
            AnimationObject ao2 = jFrame.getAnimationObject().copy();
            jFrame.setDstAngle(AnimationUtils2.transformFrame(j, ao2, dx, dy, viewWidth, viewHeight, rotate,
                    jFrame.getAngle(), scale)); // angle纠正时候角度的修正
            newList.add(ao2);
        }
        sceneMedia.setAnimationList(newList);
        sceneMedia.refresh();
    }

    /**
     * Picks the keyframe in effect at the playhead. The loop stops at the first frame whose atTime
     * is later than curTime, then steps back one and clamps to 0..size-1. With times 0, 1, 2 and
     * curTime 1.5 it breaks at 2 and gives frame 1; before the first frame it gives 0, and after
     * the last it gives size-1. The overlay is placed from the live, already transformed frame,
     * and mediaScale comes from the original keyframe.
     */
    private void setupAnimatedMedia(MediaObject mediaObject, int[] ViewSize) {
        float curTime = MiscUtils.ms2s(host.getCurrentPosition() - timeOffset);
        MediaAnimParam mediaAnimParam = ((VideoOb) mediaObject.getTag()).getAnimParam();
        int size = mediaAnimParam.getList().size();
        for (frameIndex = 0; frameIndex < size; frameIndex++) {
            MediaAnimParam.IFrame iFrame = mediaAnimParam.getList().get(frameIndex);
            AnimationObject aao = iFrame.getAnimationObject();
            if (aao.getAtTime() > curTime) {
                break;
            }
        }
        // frameIndex - 1 is the last frame that has already started; the min covers a loop that
        // ran to size without breaking.
        frameIndex = Math.min(size - 1, frameIndex - 1);
        frameIndex = Math.max(0, frameIndex);
        MediaAnimParam.IFrame iFrame = mediaAnimParam.getList().get(frameIndex);
        float angle = iFrame.getDstAngle();
        // This is the live animation list on the media, which applyAnimationRect has transformed,
        // unlike iFrame's stored original object.
        AnimationObject iAo = mediaObject.getAnimGroupList().get(0).getAnimationObjectList().get(frameIndex);
        PointF iLt = new PointF(iAo.getLt().x * viewWidth, iAo.getLt().y * viewHeight);
        PointF iRb = new PointF(iAo.getRb().x * viewWidth, iAo.getRb().y * viewHeight);
        PointF iCsrc1 = new PointF((iLt.x + iRb.x) * 0.5f, (iLt.y + iRb.y) * 0.5f);
        Matrix iAm = new Matrix();
        iAm.setRotate(-angle, iCsrc1.x, iCsrc1.y);
        float[] iCLt = new float[2];
        float[] iCRb = new float[2];
        iAm.mapPoints(iCLt, new float[]{iLt.x, iLt.y});
        iAm.mapPoints(iCRb, new float[]{iRb.x, iRb.y});
        // Unrotating the corners by the dst angle gives the upright rect; the DragMediaView then
        // draws it rotated by the same angle.
        Rect showRect1 = new Rect((int) (iCLt[0]), (int) (iCLt[1]), (int) (iCRb[0]), (int) (iCRb[1]));
        //原始
        AnimationObject oAo = iFrame.getAnimationObject();
        PointF oLt = new PointF(oAo.getLt().x * viewWidth, oAo.getLt().y * viewHeight);
        PointF oRb = new PointF(oAo.getRb().x * viewWidth, oAo.getRb().y * viewHeight);
        PointF centerSrc2 = new PointF((oLt.x + oRb.x) * 0.5f, (oLt.y + oRb.y) * 0.5f);
        Matrix oAm = new Matrix();
        oAm.setRotate(-iFrame.getAngle(), centerSrc2.x, centerSrc2.y);
        float[] oCLt = new float[2];
        float[] oCRb = new float[2];
        oAm.mapPoints(oCLt, new float[]{oLt.x, oLt.y});
        oAm.mapPoints(oCRb, new float[]{oRb.x, oRb.y});
        Rect showRect2 = new Rect((int) (oCLt[0]), (int) (oCLt[1]), (int) (oCRb[0]), (int) (oCRb[1]));
        // The upright pixel width of the original keyframe is the baseline that applyAnimationRect
        // divides new widths by.
        mediaScale = showRect2.width();
        dragMediaView = new DragMediaView(container.getContext(), angle, ViewSize, showRect1, FlipType.FLIP_TYPE_NONE);
    }

    /**
     * Sets sceneParam to white and clears its blur. An empty path removes the background and
     * clears bgPath. Otherwise the image becomes the background, but bgPath is not written here;
     * only commitChanges or applyPendingImage record it. The scene is pushed even when creating
     * the media fails.
     */
    private void applyImageBackground(String path) {
        sceneParam.setColor(0xFFFFFFFF);
        sceneParam.setBgBlur(-1);
        if (TextUtils.isEmpty(path)) {
            scene.setBackground(null);
            sceneParam.setBgPath(null);
        } else {
            try {
                MediaObject mo = new MediaObject(getContext(), path);
                mo.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING);
                scene.setBackground(mo);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }
        host.getVirtualVideo().updateScene(scene);
    }

    /**
     * Hides all three panels, resets the tab text colors, then shows the chosen panel and
     * reapplies that tab's stored background so the preview matches the tab. The player is paused
     * on every switch. The local selectedColor holds the highlight color, so the field is read
     * through this.
     */
    private void switchTab(int index) {
        currentTab = index;
        colorLayout.setVisibility(View.GONE);
        styleLayout.setVisibility(View.GONE);
        blurLayout.setVisibility(View.GONE);
        int normalColor = ContextCompat.getColor(getContext(), R.color.transparent_white);
        colorTab.setTextColor(normalColor);
        styleTab.setTextColor(normalColor);
        blurTab.setTextColor(normalColor);
        int selectedColor = ContextCompat.getColor(getContext(), R.color.vepub_main_orange);
        if (currentTab == 1) {
            colorLayout.setVisibility(View.VISIBLE);
            // With no color picked yet, palette entry 1 is shown as checked, but no background is
            // applied unless a color was chosen.
            if (selectedColorIndex < 0) {
                selectedColorIndex = 1;
            }
            colorScrollView.setCheckIndex(selectedColorIndex);
            if (this.selectedColor != -2) {
                applyColorBackground(this.selectedColor);
            }
            colorTab.setTextColor(selectedColor);
        } else if (currentTab == 2) {
            // Style item 1 opens the album picker, so a checked index of 1 moves to 2, the slot
            // onActivityResult fills with the picked image.
            if (selectedStyleIndex == 1) {
                selectedStyleIndex = 2;
            }
            styleAdapter.setChecked(selectedStyleIndex);
            styleLayout.setVisibility(View.VISIBLE);
            // lastStylePath is null until a style is confirmed, so the first visit clears the
            // background.
            applyImageBackground(lastStylePath);
            styleTab.setTextColor(selectedColor);
            // Remembered so that cancelling from this tab writes the same path back into
            // sceneParam.
            pendingStylePath = lastStylePath;
        } else if (currentTab == 3) {
            blurLayout.setVisibility(View.VISIBLE);
            applyBlurFilter(blurValue);
            blurTab.setTextColor(selectedColor);
            // Clearing the reference right after applying means the next slider move from the user
            // builds a fresh blurred background instead of only changing the filter value.
            backgroundMedia = null;
        }
        host.getPlayer().pause();
    }

    /**
     * Gets the media's normalized rect from AnimationUtils2. If it is empty or exactly the full
     * 1x1 frame, a rect zoomed by 0.8 from the full frame is written to the media so the overlay
     * has visible handles. Otherwise a non-empty stored show rect wins. The overlay angle is the
     * negated show angle, matching bgAngle = -angle in the touch listener.
     */
    private void setupStaticMedia(MediaObject mediaObject, int[] viewSize) {
        RectF realRectF = AnimationUtils2.getRealRectF(mediaObject, viewWidth, viewHeight);
        if (realRectF.isEmpty()
                || (realRectF.width() == realRectF.height()
                && realRectF.width() == 1)) {
            realRectF = MiscUtils.zoomRectF(new RectF(0, 0, 1, 1), 0.8f, 0.8f);
            mediaObject.setShowRectF(realRectF);
            mediaObject.refresh();
        } else {
            RectF temRect = mediaObject.getShowRectF();
            if (temRect != null && !temRect.isEmpty()) {
                realRectF = temRect;
            }
        }
        Rect showRect = toViewRect(realRectF, viewWidth, viewHeight);
        dragMediaView = new DragMediaView(container.getContext(), -mediaObject.getShowAngle(), viewSize, showRect,
                FlipType.FLIP_TYPE_NONE);
    }

    /**
     * Safe to call repeatedly; every exit path and resetScene call it so that at most one overlay
     * stays in the container.
     */
    private void removeDragView() {
        if (container == null || dragMediaView == null) {
            return;
        }
        container.removeView(dragMediaView);
        dragMediaView = null;
    }

    /**
     * The container must already be laid out, since its current width and height define the pixel
     * space of all rect conversions. Media with a non-empty animation group list is placed from
     * its keyframes, and other media from its show rect.
     */
    private void createDragView() {
        viewWidth = container.getWidth();
        viewHeight = container.getHeight();
        int[] viewSize = new int[]{viewWidth, viewHeight};
        if (sceneMedia.getAnimGroupList() != null && sceneMedia.getAnimGroupList().size() > 0) {
            setupAnimatedMedia(sceneMedia, viewSize);
        } else {
            setupStaticMedia(sceneMedia, viewSize);
        }
        dragMediaView.setControl(true);
        // Deleting only removes the overlay; the scene and sceneParam are left unchanged.
        dragMediaView.setDelListener(new DragMediaView.DeleteListener() {
            @Override
            public void onDelete(DragMediaView dragView) {
                removeDragView();
            }

            @Override
            public void onCopy() {
            }
        });
        // While dragging, shows a center guide line when the overlay center is within 20dp of the
        // container's middle, and writes the new rect and angle back into the media.
        dragMediaView.setTouchListener(new DragMediaView.TouchListener() {
            private long lastTime = 0L;
            private int lastX = 0, lastY;
            private final int touchSlop = CoreUtils.dpToPixel(20);

            @Override
            public void onTransformChanged() {
                RectF dstImageRect = dragMediaView.getSrcRectF();
                if (borderLineView != null) {
                    int dw = container.getWidth();
                    Point centerPoint = dragMediaView.getCenter();
                    boolean isVer = Math.abs(centerPoint.x - dw / 2) < touchSlop;
                    int x = centerPoint.x;
                    borderLineView.setVerticalVisible(isVer);
                    int dh = container.getHeight();
                    boolean isHor = Math.abs(centerPoint.y - dh / 2) < touchSlop;
                    int y = centerPoint.y;
                    borderLineView.setHorizontalVisible(isHor);
                    if (isVer || isHor) {
                        long newTime = System.currentTimeMillis();
                        // Vibrates at most once a second, and only after the center has moved more
                        // than the slop from where it last vibrated, so hovering on the guide does
                        // not buzz repeatedly.
                        if (newTime - lastTime > 1000
                                && (Math.abs(lastX - x) > touchSlop
                                || Math.abs(lastY - y) > touchSlop)) {
                            lastTime = newTime;
                            lastX = x;
                            lastY = y;
                            TimeUtils.vibrate(getActivity());
                        }
                    }
                }
                //记录缩放后的位置和角度
                mediaShowRect = dstImageRect;
                // The overlay reports the angle with the opposite sign to the media's show angle,
                // hence the negation.
                int angle = dragMediaView.getRotateAngle();
                bgAngle = -angle;
                //渲染场景
                if (sceneMedia.getAnimGroupList() != null && sceneMedia.getAnimGroupList().size() > 0) {
                    // Animated media gets the new rect spread over its keyframes; static media
                    // takes the rect and angle directly.
                    applyAnimationRect(angle, dstImageRect);
                } else {
                    sceneMedia.setShowAngle((int) bgAngle);
                    sceneMedia.setShowRectF(dstImageRect);
                    sceneMedia.refresh();
                }
                // Resets the preview button to its play icon after each drag change.
                previewView.setImageResource(R.drawable.vepub_btn_edit_play);
            }

            @Override
            public void onTransformEnd() {
                if (borderLineView != null) {
                    borderLineView.setVerticalVisible(false);
                    borderLineView.setHorizontalVisible(false);
                }
            }
        });
        // Uses the scene's hash code as the overlay's view id.
        dragMediaView.setId(scene.hashCode());
        container.addView(dragMediaView);
    }

    /**
     * Binds the bottom bar and the tab panels. Cancel goes to tryClose and confirm to
     * commitChanges. The style and blur tabs clear bgChanged, which only applyColorBackground
     * sets, so a color applied before leaving the color tab is no longer seen by tryClose.
     */
    private void initViews() {
        bgChanged = false;
        titleView = $(R.id.tvBottomTitle);
        titleView.setText(getString(R.string.canvas));
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tryClose();
            }
        });
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                commitChanges();
            }
        });
        colorTab = $(R.id.btn_color);
        styleTab = $(R.id.btn_style);
        blurTab = $(R.id.btn_blur);
        $(R.id.btn_color).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchTab(1);
            }
        });
        $(R.id.btn_style).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchTab(2);
                bgChanged = false;
            }
        });
        $(R.id.btn_blur).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bgChanged = false;
                switchTab(3);
            }
        });
        colorLayout = $(R.id.ll_color);
        styleLayout = $(R.id.ll_style);
        blurLayout = $(R.id.ll_blur);
        selectAllCheckBox = $(R.id.cb_All);
        colorScrollView = $(R.id.cds_color);
        styleRecyclerView = $(R.id.rv_style);
        blurSeekBar = $(R.id.sb_blur);
    }

    /**
     * Reuses the scene's ExtSceneParam tag, or attaches a new one. It preselects the scene's
     * current color when the palette contains it; Integer.MIN_VALUE from getBackgroundColor means
     * the scene has no color background. It then wires the palette, style list and blur slider,
     * and each control records its tab in lastAction.
     */
    private void initControls() {
        Object tag = scene.getTag();
        if (tag instanceof ExtSceneParam) {
            sceneParam = (ExtSceneParam) tag;
        } else {
            sceneParam = new ExtSceneParam();
            scene.setTag(sceneParam);
        }
        initialBlur = blurValue = sceneParam.getBgBlur();
        int currentColor = scene.getBackgroundColor();
        if (currentColor != Integer.MIN_VALUE) {
            selectedColorIndex = colorScrollView.getColorIndex(currentColor);
            if (selectedColorIndex >= 0) {
                selectedColor = currentColor;
                colorScrollView.setCheckIndex(selectedColorIndex);
            }
        }
        colorScrollView.setColorChangedListener(new ColorPicker.ColorChangeListener() {
            @Override
            public void onColorChanged(int color, int index) {
                lastAction = 1;
                selectedColorIndex = index;
                selectedColor = color;
                applyColorBackground(color);
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        styleRecyclerView.setLayoutManager(linearLayoutManager);
        styleAdapter = new ImageAdapter(getContext());
        styleAdapter.setOnItemClickListener(new ValueListener<BackgroundStyleItem>() {
            @Override
            public void onValueChanged(int index, BackgroundStyleItem item) {
                lastAction = 2;
                // Item 0 clears the background, and item 1 launches SelectMediaActivity to pick an
                // image; the image itself is handled in onActivityResult.
                if (index == 0) {
                    applyImageBackground((String) null);
                } else if (index == 1) {
                    SelectMediaActivity.startSelect(getContext(), true, 2, 1, 878);
                } else {
                    applyImageBackground(item.getPath());
                }
            }
        });
        styleRecyclerView.setAdapter(styleAdapter);
        loadStyles();
        blurSeekBar.setIsAlwayPrompt(false);
        blurSeekBar.setProgressColor(0xFFFFFFFF);
        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0..100 maps to 0..1; for example 35 gives 0.35. Only changes from the
                // user are rendered, so the setProgress call below does not build a blurred
                // background.
                blurValue = progress / 100f;
                if (fromUser)
                    applyBlurFilter(blurValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The blur is written to sceneParam only when the drag ends, together with a white
                // color.
                lastAction = 3;
                blurValue = seekBar.getProgress() / 100f;
                sceneParam.setColor(0xFFFFFFFF);
                sceneParam.setBgBlur(blurValue);
            }
        });
        blurSeekBar.setProgress((int) (blurValue * 100));
    }

    /**
     * Replaces styleItems with the provider's list and checks item 0, the no-image entry.
     */
    private void loadStyles() {
        styleItems = styleProvider.getStyles();
        styleAdapter.setData(styleItems, 0);
    }

    /**
     * Used when the style tab is cancelled. It writes the pending path into sceneParam, restores
     * the scene from the saved copy, and reports without apply-to-all.
     */
    private void applyPendingImage() {
        sceneParam.setBgPath(pendingStylePath);
        syncSceneFromParam();
        if (listener != null) {
            listener.onImageChanged(callbackId, scene, pendingStylePath, false);
        }
    }

    /**
     * Used when the color tab is cancelled. It restores the scene and reports Integer.MIN_VALUE as
     * the color, without apply-to-all.
     */
    private void applyColorSelection() {
        syncSceneFromParam();
        if (listener != null) {
            listener.onColorChanged(callbackId, scene, Integer.MIN_VALUE, false);
        }
    }

    /**
     * Puts the media back to the angle and rect in sceneParam and restores the background from
     * originalScene. That is the media background unless the color tab is active or there is none,
     * in which case it is the original color. It then reloads bgColor, blurValue and bgAngle from
     * sceneParam so later comparisons start from the committed values.
     */
    private void syncSceneFromParam() {
        RectF tempRect = sceneParam.getMediaShowRectF();
        //原来位置
        sceneMedia.setShowAngle(sceneParam.getAngle());
        sceneMedia.setShowRectF(tempRect);
        sceneMedia.refresh();
        MediaObject currentBackground = originalScene.getBackground();
        if (currentBackground != null && currentTab != 1) {
            scene.setBackground(currentBackground);
        } else {
            scene.setBackground(originalScene.getBackgroundColor());
        }
        host.getVirtualVideo().updateScene(scene);
        // 刷新
        this.bgColor = sceneParam.getColor();
        this.blurValue = sceneParam.getBgBlur();
        this.bgAngle = sceneParam.getAngle();
    }

    /**
     * Writes initialBlur back into sceneParam, restores the scene, and moves the slider to match;
     * for example 0.35 sets progress 35.
     */
    private void restoreBlur() {
        sceneParam.setBgBlur(initialBlur);
        syncSceneFromParam();
        blurSeekBar.setProgress((int) (initialBlur * 100));
        if (listener != null) {
            // The restore is reported with the original blur and applyAll false.
            listener.onBlurChanged(callbackId, scene, initialBlur, false);
        }
    }

    /**
     * Stores the dragged angle and rect in sceneParam, then reports the current tab's value with
     * the select-all checkbox state. After that it resets the state of the tabs not used last, so
     * reopening starts clean, and makes the last changed tab current before removing the overlay
     * and calling host.onSure.
     */
    private void commitChanges() {
        if (listener != null) {
            sceneParam.setAngle((int) bgAngle);
            sceneParam.setMediaShowRectF(mediaShowRect);
            if (currentTab == 1) {
                listener.onColorChanged(callbackId, scene, bgColor, selectAllCheckBox.isChecked());
            } else if (currentTab == 2) {
                int pos = styleAdapter.getChecked();
                String path = null;
                // Positions 0 and 1 are the no-image and album-picker entries, so only 2 and above
                // carry an image path.
                if (pos >= 2) {
                    path = styleItems.get(styleAdapter.getChecked()).getPath();
                }
                selectedStyleIndex = pos;
                lastStylePath = path;
                sceneParam.setBgPath(path);
                listener.onImageChanged(callbackId, scene, path, selectAllCheckBox.isChecked());
            } else if (currentTab == 3) {
                listener.onBlurChanged(callbackId, scene, blurValue, selectAllCheckBox.isChecked());
            }
        }
        // 重置最后1个的ui数据
        if (lastAction == 1) {
            selectedStyleIndex = 0;
            lastStylePath = null;
            initialBlur = 0.0f;
        } else if (lastAction == 2) {
            initialBlur = 0.0f;
            selectedColor = -2;
            selectedColorIndex = -1;
        } else if (lastAction == 3) {
            selectedStyleIndex = 0;
            selectedColor = -2;
            selectedColorIndex = -1;
            lastStylePath = null;
        }
        if (lastAction != -1) {
            // The next time the view is created, switchTab opens on the tab the user last changed.
            currentTab = lastAction;
        }
        removeDragView();
        host.onSure();
    }

    /**
     * The first button does nothing. The confirming button reverts the current tab through its
     * restore helper, then removes the overlay and leaves through host.onBack.
     */
    private void showCancelDialog() {
        DialogUtils.createAlertDialog(getActivity(), mContext.getString(com.dalrivio.publik.R.string.dialog_tips),
                mContext.getString(com.dalrivio.publik.R.string.cancel_all_changed), mContext.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, mContext.getString(com.dalrivio.publik.R.string.sure),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //确定退出时执行
                        if (currentTab == 1) {
                            applyColorSelection();
                        } else if (currentTab == 2) {
                            applyPendingImage();
                        } else if (currentTab == 3) {
                            restoreBlur();
                        }
                        removeDragView();
                        host.onBack();
                    }
                }, false, null).show();
    }

    /**
     * callbackId is the value given to initScene or resetScene, and applyAll is the select-all
     * checkbox state on confirm, or false on cancel.
     */
    public interface BackgroundChangeListener {
        void onImageChanged(int callbackId, Scene targetScene, String imagePath, boolean applyAll);

        void onColorChanged(int callbackId, Scene targetScene, int color, boolean applyAll);

        void onBlurChanged(int callbackId, Scene targetScene, float blurValue, boolean applyAll);
    }

    /**
     * Must be called before the view is created. The copy is taken before any edit, so cancelling
     * can restore the background from it.
     */
    public void initScene(int callbackId, Scene scene, int timeOffset) {
        this.callbackId = callbackId;
        this.scene = scene;
        this.timeOffset = timeOffset;
        this.originalScene = this.scene.copy();//前一个scene
        sceneMedia = (MediaObject) this.scene.getAllMedia().get(0);
        sceneMedia.setClearImageDefaultAnimation(true);
    }

    /**
     * This container's size defines the pixel space of the drag overlay, and the overlay is added
     * to it.
     */
    public void setContainer(FrameLayout container) {
        this.container = container;
    }

    public void setPreviewView(ImageView imgView) {
        previewView = imgView;
    }

    public void setListener(BackgroundChangeListener l) {
        listener = l;
    }

    public void setBorderLineView(DragBorderLineView bl) {
        this.borderLineView = bl;
    }

    /**
     * Has no effect while no overlay exists.
     */
    public void setDragControl(boolean flag) {
        if (dragMediaView != null) {
            dragMediaView.setControl(flag);
        }
    }

    /**
     * Leaves directly when nothing differs from what sceneParam and originalScene hold: no color
     * change, the same background path as the original, and unchanged angle, color and rect. Any
     * difference shows the cancel dialog instead. bgPathEqual is true when there is no media
     * background, or when sceneParam already records the same path.
     */
    public void tryClose() {
        MediaObject bg = scene.getBackground();
        String bgPath = bg != null ? bg.getMediaPath() : null;
        MediaObject originalBg = originalScene.getBackground();
        boolean bgPathEqual = TextUtils.isEmpty(bgPath) || TextUtils.equals(sceneParam.getBgPath(), bgPath);
        boolean bgEqual = !bgChanged && bgPathEqual
                && TextUtils.equals(bgPath, originalBg != null ? originalBg.getMediaPath() : null)
                && sceneParam.getAngle() == bgAngle
                && sceneParam.getColor() == bgColor
                && (mediaShowRect == null || mediaShowRect.equals(sceneParam.getMediaShowRectF()));
        if (!bgEqual) {
            showCancelDialog();
            return;
        }
        // A null rect means the overlay was never dragged, and the scene is still restored from
        // sceneParam before leaving.
        if (mediaShowRect == null) {
            syncSceneFromParam();
        }
        removeDragView();
        host.onBack();
    }

    /**
     * A null scene is ignored. Otherwise it does the same setup as initScene, then rebuilds the
     * overlay for the new media, so the container must already be set and laid out.
     */
    public void resetScene(int callbackId, Scene scene, int timeOffset) {
        if (scene == null) {
            return;
        }
        this.callbackId = callbackId;
        this.scene = scene;
        this.timeOffset = timeOffset;
        this.originalScene = this.scene.copy();
        sceneMedia = (MediaObject) this.scene.getAllMedia().get(0);
        sceneMedia.setClearImageDefaultAnimation(true);
        removeDragView();
        createDragView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> list = data.getStringArrayListExtra("album_result");
            if (list != null && list.size() > 0) {
                String path = list.get(0);
                //设置自定义路径
                BackgroundStyleItem style = styleItems.get(2);
                if (style.getPath().startsWith("/")) {
                    styleItems.set(2, new BackgroundStyleItem(path, path));
                } else {
                    styleItems.add(2, new BackgroundStyleItem(path, path));
                }
                styleAdapter.setData(styleItems, 2);
                applyImageBackground(list.get(0));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement EditorHost, or this cast throws ClassCastException.
        host = (EditorHost) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The provider is created here, before onCreateView calls loadStyles.
        styleProvider = new BackgroundStyleProvider();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: initViews binds the widgets, initControls needs both them and the scene,
        // switchTab applies the chosen tab, and createDragView reads the container size.
        mRoot = inflater.inflate(R.layout.vepub_fragment_background_new, container, false);
        initViews();
        initControls();
        if (currentTab == 0) {
            currentTab = 1;
        }
        switchTab(currentTab);
        createDragView();
        return mRoot;
    }
}
