/*
 * Draws stickers over a picture and lets the user select, drag, scale, rotate and delete them by
 * touch. Each sticker's own matrix, taken at the current viewScale, maps its bitmap onto the view.
 * onDraw recomputes viewScale from the view width, the bounds rect and the edit state's width. It
 * draws the selected sticker last, with a frame, a delete icon and a controller icon. onTouch
 * hit-tests a down against those icon rects and the sticker body, then drags on body moves, scales
 * and rotates on controller moves, and on a tap without movement deletes, selects or refocuses a
 * sticker. setData must run before the first draw or touch, because bounds and editData are read
 * without null checks.
 */
package com.dalrivio.lite.demo.editpicture.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.dalrivio.lite.R;
import com.dalrivio.lite.demo.editpicture.PictureEditState;
import com.dalrivio.lite.demo.editpicture.model.StickerItem;

import java.util.ArrayList;

public class StickerView extends View implements View.OnTouchListener {
    private Context context;
    /*贴纸列表*/
    private ArrayList<StickerItem> stickerList = new ArrayList<>();
    /*删除图标*/
    private Bitmap deleteBitmap = null;
    /*删除图标矩形框*/
    private RectF deleteRect = new RectF();
    /*控制图标*/
    private Bitmap controllerBitmap = null;
    /*控制图标矩形框*/
    private RectF controllerRect = new RectF();
    /*画笔*/
    private Paint paint;
    /*是否改动了*/
    private boolean modified = false;
    /*当前焦点贴纸*/
    private StickerItem focusSticker;
    /**
     * Supplies the picture width, height and bounds that convert sticker positions (in bounds
     * units) to view pixels.
     */
    private PictureEditState editData;
    /*当前坐标系统*/
    private float viewScale = 1;
    /*是否触摸到贴纸本体*/
    private boolean touchingBody = false;
    /*是否触摸到删除图标*/
    private boolean touchingDelete = false;
    /*是否触摸到控制图标*/
    private boolean touchingController = false;
    /*是否已长按或已移动*/
    private boolean longPressed = false;
    /*按下时的旋转基准*/
    private float startRotation = 0;
    /*按下时的坐标*/
    private float downX, downY;
    /*按下时的贴纸位置*/
    private float startX, startY;
    /*按下时的缩放基准*/
    private float startScale;
    /*坐标系，原尺寸坐标*/
    private RectF bounds;
    /*最近一次有效的缩放增量*/
    private float lastScaleDelta;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Decodes both icons once. It registers the view as its own touch listener, so every gesture
     * goes to onTouch.
     */
    private void init(Context context) {
        this.context = context;
        deleteBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.veliteuisdk_subtitle_effect_delete_new);
        controllerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.veliteuisdk_subtitle_effect_controller_new);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        setOnTouchListener(this);
    }

    /**
     * When the sticker is selected, this also refreshes deleteRect and controllerRect, which
     * handleTouchDown reads on the next down, so the hit areas always match the last frame drawn.
     */
    private void drawSticker(Canvas canvas, StickerItem stickerItem) {
        if (stickerItem == null) {
            return;
        }
        Bitmap bitmap = stickerItem.getBitmap();
        Matrix matrix = new Matrix(stickerItem.getMatrix(viewScale));
        canvas.drawBitmap(bitmap, matrix, paint);
        if (stickerItem.isSelected()) {
            // The first four point pairs are the bitmap's corners in clockwise order from
            // top-left; mapPoints turns them into view pixels.
            float[] pts = new float[]{0, 0, bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getHeight(), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
            float[] dst = pts.clone();
            matrix.mapPoints(dst, pts);
            // The frame is pushed 30 px outward along the screen x and y axes, not along the
            // sticker's rotated edges.
            canvas.drawLine(dst[0] - 30, dst[1] - 30, dst[2] + 30, dst[3] - 30, paint);
            canvas.drawLine(dst[2] + 30, dst[3] - 30, dst[4] + 30, dst[5] + 30, paint);
            canvas.drawLine(dst[4] + 30, dst[5] + 30, dst[6] - 30, dst[7] + 30, paint);
            canvas.drawLine(dst[6] - 30, dst[7] + 30, dst[0] - 30, dst[1] - 30, paint);
            // Centres the delete icon on the frame's top-left corner, 30 px up and left of the
            // mapped bitmap corner.
            deleteRect.set(dst[0] - deleteBitmap.getWidth() / 2f - 30, dst[1] - deleteBitmap.getHeight() / 2f - 30, dst[0] + deleteBitmap.getWidth() / 2f - 30, dst[1] + deleteBitmap.getHeight() / 2f - 30);
            canvas.drawBitmap(deleteBitmap, null, deleteRect, paint);

            // Centres the controller icon 30 px down and right of the mapped bottom-right corner.
            controllerRect.set(dst[4] - controllerBitmap.getWidth() / 2f + 30, dst[5] - controllerBitmap.getHeight() / 2f + 30, dst[4] + controllerBitmap.getWidth() / 2f + 30, dst[5] + controllerBitmap.getHeight() / 2f + 30);
            canvas.drawBitmap(controllerBitmap, null, controllerRect, paint);
        }
    }

    /**
     * 在这里重置所有手势状态！！！
     *
     * @param event 按下事件
     */
    private void handleTouchDown(MotionEvent event) {
        // Checks only the focused sticker. Delete wins over controller, and controller wins over
        // body. Touches on other stickers are resolved on up through findStickerAt.
        downX = event.getX();
        downY = event.getY();
        touchingBody = false;
        touchingDelete = false;
        touchingController = false;
        // Cleared here so a new controller gesture neither inherits rotation from an earlier one
        // nor reuses its frozen scale.
        accumulatedRotation = 0;
        lastScaleDelta = 0;

        if (focusSticker != null) {
            // The comparisons are strict, so an emptied rect (all zeros) can never be hit.
            if (event.getX() > deleteRect.left && event.getX() < deleteRect.right
                    && event.getY() > deleteRect.top && event.getY() < deleteRect.bottom) {
                touchingDelete = true;
                return;
            }
            if (event.getX() > controllerRect.left && event.getX() < controllerRect.right
                    && event.getY() > controllerRect.top && event.getY() < controllerRect.bottom) {
                touchingController = true;
                return;
            }

            float[] dst = new float[2];
            float[] src = new float[]{event.getX(), event.getY()};

            // Inverting the sticker matrix brings the touch into bitmap pixels, so the test works
            // for any rotation or scale.
            Matrix matrix = new Matrix(focusSticker.getMatrix(viewScale));
            Matrix inMatrix = new Matrix();
            matrix.invert(inMatrix);
            inMatrix.mapPoints(dst, src);
            Bitmap srcBitmap = focusSticker.getBitmap();
            // The 30-unit margin is in bitmap pixels, so its size on screen follows the sticker's
            // scale.
            if (dst[0] > -30 && dst[0] < srcBitmap.getWidth() + 30 && dst[1] > -30 && dst[1] < srcBitmap.getHeight() + 30) {
                touchingBody = true;
            }
        }
    }

    /**
     * Walks the list from the end, so later stickers win over earlier ones. Uses the strict bitmap
     * bounds with no margin, and returns null when no sticker contains the point.
     */
    public StickerItem findStickerAt(float x, float y) {
        float[] dst = new float[2];
        float[] src = new float[]{x, y};

        for (int i = stickerList.size() - 1; i >= 0; i--) {
            StickerItem stickerItem = stickerList.get(i);
            Matrix matrix = new Matrix(stickerItem.getMatrix(viewScale));
            Matrix inMatrix = new Matrix();
            matrix.invert(inMatrix);
            inMatrix.mapPoints(dst, src);
            Bitmap srcBitmap = stickerItem.getBitmap();
            if (dst[0] > 0 && dst[0] < srcBitmap.getWidth() && dst[1] > 0 && dst[1] < srcBitmap.getHeight()) {
                return stickerItem;
            }
        }
        return null;
    }

    /**
     * 清空所有贴纸
     */
    public void clearStickers() {
        for (int i = 0; i < stickerList.size(); i++) {
            Bitmap bitmap = stickerList.get(i).getOriginalBitmap();
            if (bitmap != null && bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        // Dropping focusSticker as well stops later touches from acting on a sticker that is no
        // longer listed.
        stickerList.clear();
        focusSticker = null;
        invalidate();
    }

    /**
     * 设置编辑数据
     */
    public void setData(PictureEditState editData, ArrayList<StickerItem> stickers) {
        // Replaces the whole state: the old stickers and focus are dropped and modified restarts
        // at false. The bounds rect is copied, so later changes to editData's rect do not move
        // these stickers.
        stickerList.clear();
        focusSticker = null;
        modified = false;
        this.editData = editData;
        if (stickers != null && stickers.size() > 0) {
            stickerList.addAll(stickers);
        }
        bounds = new RectF(editData.getBounds());
        invalidate();
    }

    /**
     * 添加贴纸数据
     */
    public void addSticker(StickerItem sticker) {
        // At most 9 stickers. At the limit, only a toast is shown and nothing is added.
        if (stickerList.size() < 9) {
            stickerList.add(sticker);
            modified = true;
            // The new sticker becomes the focus and the only selected sticker.
            focusSticker = sticker;
            setFocusSticker(sticker);
            invalidate();
        } else {
            Toast.makeText(context, "贴纸最大数量不能超过9个", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 清空焦点
     */
    public void clearSelection() {
        // Leaves focusSticker as it is, so callers reset it themselves when needed.
        for (int i = 0; i < stickerList.size(); i++) {
            stickerList.get(i).setSelected(false);
        }
        invalidate();
    }

    /**
     * 删除贴纸
     */
    public void removeSticker(StickerItem sticker) {
        // Does nothing unless the sticker is selected, so a delete tap only removes the sticker
        // whose icon is shown.
        if (sticker.isSelected()) {
            Bitmap bitmap = sticker.getOriginalBitmap();
            if (bitmap != null && bitmap.isRecycled()) {
                bitmap.recycle();
            }
            stickerList.remove(sticker);
            modified = true;
            if (focusSticker == sticker) {
                focusSticker = null;
            }
            // Emptying the icon rects keeps the next down from hitting the icons of the removed
            // sticker.
            deleteRect.setEmpty();
            controllerRect.setEmpty();
            invalidate();
        }
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Returns the live list, so any change a caller makes shows on the next draw.
     */
    public ArrayList<StickerItem> getStickerList() {
        return stickerList;
    }

    /**
     * viewScale converts positions to pixels. For example, width 1080, bounds width 1.0 and
     * picture width 1200 give 1080/1.0/1200 = 0.9. A sticker at x 0.5 is then drawn at
     * 0.5*1200*0.9 = 540 px. Selected stickers are drawn after the others, so the chosen one and
     * its icons sit on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewScale = (getWidth() / bounds.width()) / editData.getWidth();
        StickerItem selectFood = null;
        //先画未选中，再画选中
        for (int i = 0; i < stickerList.size(); i++) {
            StickerItem stickerItem = stickerList.get(i);
            if (stickerItem.isSelected()) {
                selectFood = stickerItem;
            } else {
                drawSticker(canvas, stickerItem);
            }
        }
        if (selectFood != null) {
            drawSticker(canvas, selectFood);
        }
    }

    // 震动相关状态
    private boolean vibrating = false;
    /**
     * The previous touch point. Each controller move rotates by the angle between it and the
     * current point around center.
     */
    private PointF lastTouch = new PointF(0, 0);
    /**
     * Rotation added since it was last applied or snapped. While snapped, it keeps growing so the
     * code can tell when to leave the snap.
     */
    private float accumulatedRotation = 0;
    /**
     * The sticker's centre in view pixels, fixed at down.
     */
    private PointF center = new PointF();

    /**
     * Fires 1 s after a down. Once longPressed is set, the up no longer counts as a tap.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                longPressed = false;
                vibrating = false;
                lastTouch.set(event.getX(), event.getY());
                handleTouchDown(event);
                // Removing the old callback first leaves at most one pending long-press timer.
                removeCallbacks(longPressRunnable);  // 必须先移除旧回调
                postDelayed(longPressRunnable, 1000);
                // Captures centre, scale and position at down, so moves are measured from these
                // values and not added up event by event.
                if (focusSticker != null) {
                    center.set(
                            focusSticker.getX() * editData.getWidth() * viewScale,
                            focusSticker.getY() * editData.getHeight() * viewScale
                    );
                    startScale = focusSticker.getScale();
                    startX = focusSticker.getX();
                    startY = focusSticker.getY();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Converts the finger's pixel offset from the down point into bounds units. With
                // view width 1080 and bounds width 1.0, a 108 px drag moves x by 0.1.
                if (touchingBody) {
                    float distX = event.getX() - downX;
                    float distY = event.getY() - downY;
                    float nX = startX + distX * bounds.width() / getWidth();
                    float nY = startY + distY * bounds.height() / getHeight();
                    focusSticker.setPosition(nX, nY);
                    modified = true;
                }
                else if (touchingController) {
                        //重置基准旋转角度
                        startRotation=focusSticker.getRotation();
                        modified = true;

                    // 计算初始距离
                    double firstDistance = Math.sqrt(
                            Math.pow(downX - center.x, 2) +
                                    Math.pow(downY - center.y, 2)
                    );
                    // 计算缩放值
                    double currentDistance = Math.sqrt(
                            Math.pow(event.getX() - center.x, 2) +
                                    Math.pow(event.getY() - center.y, 2)
                    );
                    // Scale is relative to the distance at down. A down 100 px from centre that is
                    // now 150 px away gives 0.5, so the scale becomes startScale*1.5.
                    float currentScaleDelta = (float)((currentDistance - firstDistance) / firstDistance);
                    // 缩放退出逻辑（离开临界区）
                    if (vibrating) {
                        // While snapped, the scale stays frozen at lastScaleDelta until the size
                        // changes by more than 30% from down.
                        if (Math.abs(currentScaleDelta) > 0.3) {
                            vibrateHandler.removeMessages(101);
                            vibrating = false;
                            // 继续使用最新缩放值
                        } else {
                            // 保持最后有效缩放值
                            currentScaleDelta = lastScaleDelta;
                        }
                    }

                    // 计算旋转角度增量（无论是否震动都记录）
                    float currentAngle = (float) (Math.atan2(
                            event.getY() - center.y,
                            event.getX() - center.x
                    ) - Math.atan2(
                            lastTouch.y - center.y,
                            lastTouch.x - center.x
                    ));
                    // The difference of two atan2 results, converted from radians to degrees.
                    float deltaRotation = (float) (currentAngle * 180 / Math.PI);

                    // 累加角度变化（用于退出检测）
                    accumulatedRotation += deltaRotation;
                    float targetRotation = startRotation + accumulatedRotation;

                    // 退出逻辑：基于累计角度变化量
                    if (vibrating && Math.abs(accumulatedRotation) > 10) {
                        vibrateHandler.removeMessages(101);
                        vibrating = false;
                    }

                    // 进入检测

                    boolean enterSnap = false;
                    // A snap is tried only when the current angle is between 5 and 85 degrees from
                    // a multiple of 90, so a sticker that is already snapped is not snapped again.
                    // For example, start 83 and a move of +4 give target 87, whose remainder of 87
                    // is above 85, so it snaps. Java's % keeps the dividend's sign, hence the abs
                    // calls.
                    if (!vibrating) {
                        // 起始角度不在临界区间时才检测吸附
                        if ((Math.abs(startRotation % 90) >= 5) &&
                                (Math.abs(startRotation % 90) <= 85)) {
                            // 计算当前角度与目标点的距离
                            float mod90 = targetRotation % 90;
                            if (Math.abs(mod90) < 5 || Math.abs(mod90) > 85) {
                                enterSnap = true;
                            }
                        }
                    }

                    // 应用拟合角度
                    if (enterSnap) {

                        // 吸附到最近的90度倍数
                        if (targetRotation > 0) { // 正向修正
                            // Rounds to the nearest multiple of 90. For example, 183 has remainder
                            // 3, and (int)(2.03)*90 = 180. A remainder of 88 on 358 gives 270+90 =
                            // 360.
                            float mod = targetRotation % 90;
                            if (mod < 5) {
                                targetRotation = (int) (targetRotation / 90) * 90;
                            } else if (mod > 85) {
                                targetRotation = (int) (targetRotation / 90) * 90 + 90;
                            }
                        } else { // 负向修正
                            // Negative angles give negative remainders, so the rounding is
                            // mirrored. For example, -87 has remainder -87, and (int)(-0.97) = 0,
                            // giving -90. A target of exactly 0 takes this branch and stays 0.
                            float mod = targetRotation % 90;
                            if (mod > -5) {
                                targetRotation = (int) (targetRotation / 90) * 90;
                            } else if (mod < -85) {
                                targetRotation = (int) (targetRotation / 90) * 90 - 90;
                            }
                        }


                        // 触发震动
                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        // A 40 ms pulse: through VibrationEffect from API 26 on, and through the
                        // plain duration call on older releases.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            vibrator.vibrate(40);
                        }

                        // The snap lasts at most 500 ms through message 101, or less if the
                        // rotation or scale exit rules fire first.
                        vibrating = true;
                        vibrateHandler.sendEmptyMessageDelayed(101, 500);
                        focusSticker.setRotation(targetRotation);
                        focusSticker.setScale(startScale * (1 + currentScaleDelta));
                        // 重置累积角度（关键！避免角度跳变）
                        accumulatedRotation = 0;
                        lastScaleDelta = currentScaleDelta;//记录最近一次的有效缩放值

                    }
                    // While snapped, rotation and scale are not updated, so the sticker holds the
                    // snapped angle until an exit rule clears vibrating.
                    if (!vibrating) {
                        focusSticker.setRotation(targetRotation);
                        focusSticker.setScale(startScale * (1 + currentScaleDelta));
                        accumulatedRotation = 0;
                    }
                }

                // Updated on body drags too, so a later controller move never measures from a
                // stale point.
                lastTouch.set(event.getX(), event.getY());

                // 移动检测
                if (!longPressed &&
                        (Math.abs(event.getX() - downX) > 10 ||
                                Math.abs(event.getY() - downY) > 10)) {
                    longPressed = true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Tap handling runs only without a long press or movement. The delete icon removes
                // the sticker, the body selects it, and any other spot except the controller
                // refocuses on the sticker under the finger, which may be null. ACTION_CANCEL is
                // handled the same as ACTION_UP.
                if (focusSticker != null) {
                    if (!longPressed) {
                        if (touchingDelete) {
                            removeSticker(focusSticker);
                        } else if (touchingBody) {
                            if (!focusSticker.isSelected()) {
                                setFocusSticker(focusSticker);
                            }
                        } else if (!touchingController) {
                            focusSticker = null;
                            clearSelection();
                            focusSticker = findStickerAt(event.getX(), event.getY());
                            setFocusSticker(focusSticker);
                        }
                    }
                } else {
                    if (!longPressed) {
                        focusSticker = findStickerAt(event.getX(), event.getY());
                        setFocusSticker(focusSticker);
                    }
                }
                break;
        }

        // Returning true consumes the down, so the rest of the gesture's events still arrive here.
        invalidate();
        return true;
    }

    /**
     * 振动事件处理器
     */
    private Handler vibrateHandler = new Handler(new Handler.Callback() {
        // Created with the no-looper Handler constructor, so it runs on the thread that built the
        // view. Message 101 ends the snap hold after its 500 ms delay. Returning false lets the
        // default Handler handling run, which does nothing here.
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 101) {
                vibrating = false;
            }
            return false;
        }
    });

    /**
     * Matches by reference, so the given sticker becomes the only selected one, and null deselects
     * all. focusSticker itself is not changed, so callers set it first.
     */
    public void setFocusSticker(StickerItem sticker) {
        for (int i = 0; i < stickerList.size(); i++) {
            StickerItem item = stickerList.get(i);
            if (item == sticker) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
        }
    }
}
