/*
 * Draws a list of stickers over a picture and lets the user select, drag, scale, rotate and delete
 * them by touch. onDraw recomputes viewScale from the view width, the picture bounds and the
 * picture width, then draws the selected sticker after the others, with a frame and two icons
 * whose hit rectangles are stored while drawing. onTouch records which target was hit on down,
 * moves or scales and rotates the focused sticker on move, and on up treats the gesture as a tap
 * only if neither the one-second timer nor a drag of more than 10 px marked it as long.
 * loadStickers must run before the first draw or touch, because pictureInfo and pictureRect are
 * set only there. Rotation snaps to multiples of 90 degrees with a short vibration, and
 * snapHandler ends the snap state after 500 ms.
 */
package com.dalrivio.publik.picture.view;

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

import com.dalrivio.publik.R;
import com.dalrivio.publik.picture.PictureInfo;
import com.dalrivio.publik.picture.model.Sticker;

import java.util.ArrayList;

/**
 * name：StickerView
 * 图片编辑-贴纸的效果
 * 支持：贴纸拖动，添加、删除、编辑
 *
 */
public class StickerView extends View implements View.OnTouchListener{
    /** 贴纸列表*/
    private ArrayList<Sticker> stickers = new ArrayList<>();
    /** 删除按钮*/
    private Bitmap deleteIcon = null;
    /** 删除按钮的range*/
    private RectF deleteRect = new RectF();
    /** 缩放，旋转按钮*/
    private Bitmap controllerIcon = null;
    /** 缩放、旋转按钮的range*/
    private RectF controllerRect = new RectF();
    /** 画笔*/
    private Paint paint;
    /** 上下文*/
    private Context context;
    /** 是否已经添加贴纸*/
    private boolean stickerAdded = false;
    /** View显示的比例*/
    private float viewScale = 1.0f;
    /** 当前编辑的贴纸*/
    private Sticker focusSticker;
    /** 手指点下的X*/
    private float downX;
    /** 手指点下的Y*/
    private float downY;
    /** 手指点下时贴纸的X*/
    private float startStickerX;
    /** 手指点下时贴纸的Y*/
    private float startStickerY;
    /** 上一次吸附时的缩放Delta*/
    private float lastScaleDelta;
    /** 手指点下时贴纸的Scale*/
    private float startScale;
    /** 是否按下了在删除按钮上*/
    private boolean touchInDelete = false;
    /** 是否按下了在贴纸上*/
    private boolean touchInSticker = false;
    /** 是否按下在缩放、旋转按钮上*/
    private boolean touchInController = false;
    /** 长按或已拖动，不再作为点击处理*/
    private boolean longPressed = false;
    /** 图片信息*/
    private PictureInfo pictureInfo;
    /** 贴纸当前的旋转角度*/
    private float stickerRotation = 0;
    /** 图片范围*/
    private RectF pictureRect;
    /** 是否处于角度吸附状态*/
    private boolean snapping = false;
    /** 上一次触摸点*/
    private PointF lastTouch = new PointF(0, 0);
    /** 触摸后累计的角度值*/
    private float accumulatedAngle = 0;
    /** 中心点*/
    private PointF center = new PointF();

    /**
     * 长按的Task
     * 按下超过1秒后标记为长按
     */
    private Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            // Posted 1000 ms after each down; once it runs, the following up is not handled as a
            // tap.
            longPressed = true;
        }
    };

    /**
     * Both constructors load the icons and register the view as its own touch listener.
     */
    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initResources(context);
    }

    /**
     * The pixel sizes of the two decoded icons set the size of the hit rectangles built in
     * drawSticker. Registering this view as its own listener routes every touch event to onTouch.
     */
    private void initResources(Context context) {
        this.context = context;

        deleteIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.vepub_subtitle_effect_delete_new);
        controllerIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.vepub_subtitle_effect_controller_new);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);

        setOnTouchListener(this);
    }

    /**
     * 绘制贴纸
     */
    private void drawSticker(Canvas canvas, Sticker sticker) {
        // A null sticker draws nothing.
        if (sticker == null) {
            return;
        }
        Bitmap stickerBitmap = sticker.getDrawBitmap();
        // The matrix, built at the current viewScale, maps bitmap pixels to view coordinates.
        Matrix matrix = new Matrix(sticker.getMatrix(viewScale));
        canvas.drawBitmap(stickerBitmap, matrix, paint);

        if (sticker.isSelected()) {

            // 即使贴纸旋转也保持矩形边界
            float[] point = { 0f, 0f, stickerBitmap.getWidth(), 0f,
                    stickerBitmap.getWidth(), stickerBitmap.getHeight(), 0f,
                    stickerBitmap.getHeight(),
                    stickerBitmap.getWidth() / 2f,
                    stickerBitmap.getHeight() / 2f };
            // The ten values are the four corners (top-left, top-right, bottom-right, bottom-left)
            // and the centre; the clone only provides a destination array of the same length for
            // mapPoints.
            float[] pointTmp = point.clone();
            // 将矩阵映射到浮点数数组中的这组点
            matrix.mapPoints(pointTmp, point);
            // Each mapped corner is pushed 30 px outward along the view's own x and y axes, not
            // the sticker's rotated axes; a top-left corner mapped to (100,100) becomes a frame
            // corner at (70,70).
            canvas.drawLine(pointTmp[0] - 30, pointTmp[1] - 30, pointTmp[2] + 30, pointTmp[3] - 30, paint);
            canvas.drawLine(pointTmp[2] + 30, pointTmp[3] - 30, pointTmp[4] + 30, pointTmp[5] + 30, paint);
            canvas.drawLine(pointTmp[4] + 30, pointTmp[5] + 30, pointTmp[6] - 30, pointTmp[7] + 30, paint);
            canvas.drawLine(pointTmp[6] - 30, pointTmp[7] + 30, pointTmp[0] - 30, pointTmp[1] - 30, paint);

            //左上角
            float pdX = deleteIcon.getWidth() / 2f;
            // deleteRect is centred on the frame's top-left corner: a corner at (100,100) with a
            // 40x40 icon gives (50,50)-(90,90). It is stored during drawing, so checkTouchTarget
            // tests against the rectangle from the most recent draw.
            float pdY = deleteIcon.getHeight() / 2f;
            deleteRect.set(pointTmp[0] - pdX - 30, pointTmp[1] - pdY - 30,
                    pointTmp[0] + pdX - 30, pointTmp[1] + pdY - 30);
            canvas.drawBitmap(deleteIcon, null, deleteRect, paint);
            //右下角
            float cdX = controllerIcon.getWidth() / 2f;
            float cdY = controllerIcon.getHeight() / 2f;
            // The controller icon is centred on the bottom-right mapped corner shifted 30 px right
            // and down, the opposite direction from the delete icon.
            controllerRect.set(pointTmp[4] - cdX + 30, pointTmp[5] - cdY + 30,
                    pointTmp[4] + cdX + 30, pointTmp[5] + cdY + 30);
            canvas.drawBitmap(controllerIcon, null, controllerRect, paint);
        }
    }

    /**
     * 检测触摸区域命中标志
     */
    private void checkTouchTarget(MotionEvent event) {
        // Called on every down: it clears all three hit flags, the accumulated angle and the held
        // scale delta. With no focused sticker, all flags stay false. The delete icon is tested
        // first, then the controller, then the sticker body, so overlapping areas go to the
        // earlier test. Strict comparisons mean a point exactly on an edge misses.
        downX = event.getX();
        downY = event.getY();
        touchInSticker = false;
        touchInDelete = false;
        touchInController = false;
        accumulatedAngle = 0;
        lastScaleDelta = 0;
        if (focusSticker == null) {
            return;
        }
        if (event.getX() >deleteRect.left
            && event.getX() < deleteRect.right
            && event.getY() > deleteRect.top
            && event.getY() < deleteRect.bottom) {
            touchInDelete = true;
        } else if (event.getX() > controllerRect.left
            && event.getX() < controllerRect.right
            && event.getY() > controllerRect.top
            && event.getY() < controllerRect.bottom) {
            touchInController = true;
        } else {
            //判断点是否在贴纸上
            float[] point = new float[2];
            // Mapping the touch through the inverse matrix undoes rotation and scale, so the test
            // is an axis-aligned box in bitmap pixels. The 30 margin is in bitmap pixels here, so
            // for a 200x100 bitmap x must lie in (-30,230).
            float[] eventXY = { event.getX(), event.getY() };
            Matrix matrix = new Matrix(focusSticker.getMatrix(viewScale));
            Matrix invertMatrix = new Matrix();
            matrix.invert(invertMatrix);
            invertMatrix.mapPoints(point, eventXY);
            Bitmap bmp = focusSticker.getDrawBitmap();
            float w = bmp.getWidth();
            float h = bmp.getHeight();
            if (point[0] > -30 && point[0] < w + 30 && point[1] > -30
                && point[1] < h + 30) {
                touchInSticker = true;
            }
        }
    }

    /**
     * 查找对应坐标下最上层的贴纸
     *
     * @return 如果没有,返回null
     */
    public Sticker findStickerAt(float x, float y) {
        // Stickers are searched from the end of the list, so a later-added sticker lying on top
        // wins. Unlike checkTouchTarget, there is no 30 px margin. An empty list or a miss returns
        // null.
        float[] point = new float[2];
        float[] eventXY = { x, y };
        for (int i = stickers.size() - 1; i >= 0; i--) {
            Sticker sticker = stickers.get(i);
            Matrix matrix = new Matrix(sticker.getMatrix(viewScale));
            Matrix invertMatrix = new Matrix();
            matrix.invert(invertMatrix);
            invertMatrix.mapPoints(point, eventXY);
            Bitmap bmp = sticker.getDrawBitmap();
            float w = bmp.getWidth();
            float h = bmp.getHeight();
            if (point[0] > 0 && point[0] < w
                && point[1] > 0 && point[1] < h) {
                return sticker;
            }
        }
        return null;
    }

    /**
     * 清空贴纸列表
     */
    public void clearStickers() {
        // Live bitmaps are kept: the sticker copies PictureInfo keeps share them and are drawn.
        for (int i = 0; i < stickers.size(); i++) {
            Bitmap b = stickers.get(i).getBitmap();
            if(b != null && b.isRecycled()){
                b.recycle();
            }
        }
        // stickerAdded is left unchanged; only loadStickers resets it.
        stickers.clear();
        focusSticker = null;
        invalidate();
    }

    /**
     * 加载贴纸列表
     */
    public void loadStickers(PictureInfo pictureInfo, ArrayList<Sticker> list) {
        // The given list's elements are copied into this view's own list, so later changes to that
        // list object do not affect the view.
        this.stickers.clear();
        this.focusSticker = null;
        this.stickerAdded = false;
        this.pictureInfo = pictureInfo;
        if (list != null && list.size() > 0) {
            this.stickers.addAll(list);
        }
        // pictureInfo is dereferenced unconditionally, so it must not be null; onDraw divides by
        // this rectangle's width.
        this.pictureRect = new RectF(pictureInfo.getBounds());
        invalidate();
    }

    /**
     * 添加贴纸
     */
    public void addSticker(Sticker sticker) {
        // At most 50 stickers are allowed; past that nothing is added and a toast shows the limit.
        if(stickers.size() < 50) {
            stickers.add(sticker);
            stickerAdded = true;
            focusSticker = sticker;
            // 取消其它贴纸选中状态，选中新添加贴纸
            setFocusSticker(focusSticker);
            invalidate();
        } else {
            String max = context.getString(R.string.sticker_max, 50);
            Toast.makeText(context, max, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 使贴纸都取消选中
     */
    public void unfocusStickers () {
        // Only the selection flags are cleared; focusSticker keeps its value, so onTouch sets it
        // to null itself before calling this.
        for (int i = 0; i < stickers.size(); i++) {
            Sticker sticker = stickers.get(i);
            sticker.setSelected(false);
        }
        invalidate();
    }

    /**
     * 删除当前贴纸
     */
    public void removeSticker(Sticker sticker) {
        // An unselected sticker is not removed.
        if (sticker.isSelected()) {
            // A live bitmap is kept: PictureInfo's copy of the sticker shares it until a save.
            Bitmap bitmap = sticker.getBitmap();
            if(bitmap != null && bitmap.isRecycled()){
                bitmap.recycle();
            }
            // Removal uses equals; removing the focused sticker also clears focusSticker so later
            // touches do not act on it.
            stickers.remove(sticker);
            if (sticker == focusSticker) {
                focusSticker = null;
            }
            invalidate();
        }
    }

    /**
     * 是否已添加贴纸
     */
    public boolean isStickerAdded() {
        return stickerAdded;
    }

    /**
     * 获取确定好的贴纸列表
     */
    public ArrayList<Sticker> getStickerList(){
        // Returns the view's live list rather than a copy, so changes made by callers show on the
        // next draw.
        return stickers;
    }

    /**
     * 绘制图层，此处绘制选中状态的贴纸显示在最顶层
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Recomputed on every draw so it follows the current layout size; touch handling uses the
        // value from the latest draw. With a width of 1080, a bounds width of 1 and a picture
        // width of 2160, viewScale is 0.5.
        viewScale = (float) getWidth() / pictureRect.width()/pictureInfo.getWidth();
        Sticker curSticker = null;
        for (int i = 0; i < stickers.size(); i++) {
            Sticker sticker = stickers.get(i);
            // Unselected stickers are drawn in list order; the selected one is held back and drawn
            // after the loop so it and its icons sit above the rest.
            if(sticker.isSelected()) {
                curSticker = sticker;
            }else {
                drawSticker(canvas, sticker);
            }
        }
        if(curSticker != null) {
            drawSticker(canvas, curSticker);
        }
    }

    /**
     * 触摸事件由这里分发
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Becomes non-null only when a move crosses into a snap zone; it then triggers the snap
        // branch below.
        Handler handler = null;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                longPressed = false;
                snapping = false;
                // 记录上一次触摸点
                lastTouch.set(event.getX(), event.getY());
                // 根据按下位置检测命中对象
                checkTouchTarget(event);
                // 解决长按事应干掉单击事件的误判情况
                removeCallbacks(longPressTask);
                // 注意!!! 添加长按标志(计时器)
                postDelayed(longPressTask, 1000L);
                // 记录初始数据
                if (focusSticker != null) {
                    // 记录贴纸中心点
                    center.set((focusSticker.getCenterX()
                        * pictureInfo.getWidth() * viewScale),
                        (focusSticker.getCenterY()
                            * pictureInfo.getHeight() * viewScale));
                    // 记录贴纸的初始缩放值
                    startScale = focusSticker.getScale();
                    // The drag in ACTION_MOVE adds the total finger travel since the down to these
                    // starting values instead of adding per-event deltas, so rounding does not
                    // build up. The centre recorded just above is in view pixels: the sticker
                    // centre times the picture size times viewScale.
                    startStickerX = focusSticker.getCenterX();
                    startStickerY = focusSticker.getCenterY();
                }
                break;
            // Up and cancel are handled alike, and nothing changes here if the gesture was marked
            // long.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (focusSticker != null) {
                    if (!longPressed) {
                        // A tap on the delete icon removes the focused sticker only if it is still
                        // selected.
                        if (touchInDelete) {
                            removeSticker(focusSticker);
                        } else if (touchInSticker) {
                            // 点击贴纸时选中
                            if (!focusSticker.isSelected()) {
                                setFocusSticker(focusSticker);
                            }
                        } else if (!touchInController) {
                            // A tap outside the focused sticker's controls first clears every
                            // selection, then selects whatever sticker lies under the finger; when
                            // findStickerAt returns null, setFocusSticker(null) leaves all of them
                            // unselected.
                            focusSticker = null;
                            // 先失焦
                            unfocusStickers();
                            focusSticker = findStickerAt(event.getX(),
                                event.getY());
                            setFocusSticker(focusSticker);
                        }
                    }
                } else {
                    // With no focused sticker, a tap selects the topmost sticker under the finger,
                    // if any.
                    if (!longPressed) {
                        // 选中某一个贴纸
                        focusSticker = findStickerAt(event.getX(),
                            event.getY());
                        setFocusSticker(focusSticker);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchInSticker) {
                    // 设置到新的位置
                    float posX = event.getX() - downX;
                    float posY = event.getY() - downY;
                    // The finger offset in view pixels is converted to the sticker's centre units
                    // by bounds size over view size: with a 1080 px wide view and a bounds width
                    // of 1, a 108 px move shifts the centre by 0.1.
                    posX = startStickerX + posX * pictureRect.width()/getWidth();
                    posY = startStickerY + posY * pictureRect.height()/getHeight();
                    focusSticker.setCenter(posX, posY);
                } else if (touchInController) {
                    // accumulatedAngle is reset to 0 after each applied rotation, so it holds only
                    // the turn not yet applied to this stored rotation.
                    stickerRotation = focusSticker.getRotation();
                    double length = Math.sqrt(Math.pow(downX - center.x,
                        2)
                        + Math.pow(downY - center.y, 2));
                    double lengthNew = Math.sqrt(Math.pow(event.getX()
                        - center.x, 2)
                        + Math
                        .pow(event.getY() - center.y, 2));
                    // Scale follows the ratio of the current to the initial distance from the
                    // centre: 100 px at down and 150 px now give 0.5, so the scale becomes 1.5
                    // times startScale.
                    float deltaScale = (float) ((lengthNew - length) / length);
                    // While snapping, the scale stays at the delta held at snap time, unless the
                    // new delta differs by more than 0.3 in magnitude, which ends the snap early.
                    if (snapping) {
                        if (Math.abs(deltaScale) > 0.3) {
                            snapHandler.removeMessages(101);
                            snapping = false;
                        } else {
                            deltaScale = lastScaleDelta;
                        }
                    }
                    float deltaAngle = (float) (Math.atan2(event.getY()
                            - center.y, event.getX() - center.x)
                        - Math
                        .atan2(lastTouch.y - center.y, lastTouch.x
                            - center.x));
                    float degree = (float) (deltaAngle * 180 / Math.PI);
                    // 累计旋转角度
                    accumulatedAngle += degree;
                    float withStickerAngle = stickerRotation
                        + accumulatedAngle;
                    // Turning more than 10 degrees past the snap point also ends the snap.
                    if (snapping
                        && Math.abs(accumulatedAngle) > 10) {
                        snapHandler.removeMessages(101);
                        snapping = false;
                    }
                    // A snap starts only when the current rotation is 5 to 85 degrees away from a
                    // multiple of 90 and the new angle lands within 5 of one; Java's % keeps the
                    // sign of the dividend, hence the abs. Rotation 80 plus 7 gives 87, which is
                    // above 85, so it snaps to 90.
                    if (!snapping
                        && Math.abs(stickerRotation % 90) >= 5
                        && Math.abs(stickerRotation % 90) <= 85) {
                        float angleAfter = withStickerAngle % 90;
                        if (Math.abs(angleAfter) < 5
                            || Math.abs(angleAfter) > 85) {
                            handler = snapHandler;
                        }
                    }
                    if (handler != null) {
                        // Casting to int truncates toward zero: 87 gives 0*90+90 = 90 and 183
                        // gives 180; on the negative side -87 gives 0*90-90 = -90 and -3 gives 0.
                        if (withStickerAngle > 0) {
                            float angleAfter = withStickerAngle % 90;
                            if (angleAfter < 5) {
                                withStickerAngle = (int) (withStickerAngle / 90) * 90;
                            } else if (angleAfter > 85) {
                                withStickerAngle = (int) (withStickerAngle / 90) * 90 + 90;
                            }
                        } else {
                            float angleAfter = withStickerAngle % 90;
                            if (angleAfter > -5) {
                                withStickerAngle = (int) (withStickerAngle / 90) * 90;
                            } else if (angleAfter < -85) {
                                withStickerAngle = (int) (withStickerAngle / 90) * 90 - 90;
                            }
                        }
                        // A 40 ms vibration; API 26 and above use VibrationEffect, older versions
                        // use the deprecated duration call.
                        Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mVibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            mVibrator.vibrate(40);
                        }
                        // snapping is set before the delayed message is posted, so the plain
                        // update below is skipped on this move; message 101 clears the flag 500 ms
                        // later unless a larger move clears it sooner.
                        snapping = true;
                        Message snapMessage = snapHandler
                            .obtainMessage(101);
                        snapHandler.sendMessageDelayed(snapMessage, 500);
                        focusSticker.setRotation(withStickerAngle);
                        focusSticker.setScale((deltaScale + 1) * startScale);
                        accumulatedAngle = 0;
                        lastScaleDelta = deltaScale;
                    }
                    // The normal path applies rotation and scale directly on every move while not
                    // snapping.
                    if (!snapping) {
                        focusSticker.setRotation(withStickerAngle);
                        focusSticker.setScale((deltaScale + 1) * startScale);
                        accumulatedAngle = 0;
                    }
                }
                // 更新旧坐标
                lastTouch.set(event.getX(), event.getY());
                // ACTION_MOVE中判断移动的距离，移动超过10个像素时不再作为点击处理
                if (!longPressed) {
                    // Moving more than 10 px on either axis from the down point marks the gesture
                    // as a drag, so the up is not handled as a tap.
                    if (Math.abs(event.getX() - downX) > 10
                        || Math.abs(event.getY() - downY) > 10) {
                        longPressed = true;
                    }
                }
                break;
            default:
                break;
        }
        //刷新UI
        invalidate();
        // Returning true keeps the move and up events of the gesture coming to this listener.
        return true;
    }

    /**
     * 设置当前 贴纸 项
     */
    public void setFocusSticker(Sticker select) {
        // Compares by reference and marks only the matching sticker as selected; null deselects
        // all. It does not redraw by itself: onTouch invalidates at its end, and addSticker calls
        // invalidate.
        for (int j = 0; j < stickers.size(); j++) {
            Sticker r = stickers.get(j);
            if(r == select){
                r.setSelected(true);
            }else {
                r.setSelected(false);
            }
        }
    }

    //延时结束角度吸附状态
    private Handler snapHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only message 101 ends the snap state. The Handler is bound to the looper of the
            // thread that constructs the view, and returning false leaves the message to the
            // Handler's own handleMessage.
            if (msg.what == 101) {
                snapping = false;
            }
            return false;
        }
    });
}
