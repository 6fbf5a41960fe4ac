/*
 * Draws one clip's strip of thumbnails for a timeline editor. setScene builds the list of source
 * times to sample, one per whole second plus one for a partial last second, and sizes the view so
 * that one tile of thumbnail width spans one time unit taken from DisplayConfig.scale.
 * loadVisibleThumbs queues frame extraction through FrameLoadQueue for the times near a position
 * and marks each key as loading in the shared BitmapCache. A finished task stores its bitmap and
 * posts a refresh through a main-looper handler. onDraw tiles the cached bitmaps across the clip,
 * clipped 6 px in from each edge, then overlays the ending or duration label, a speed label and a
 * mute icon.
 */
package com.dalrivio.publik.ui.edit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.alvaza.base.http.MD5;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.Scene;
import com.dalrivio.publik.R;
import com.dalrivio.publik.listener.IndexProvider;
import com.dalrivio.publik.model.FrameLoadTask;
import com.dalrivio.publik.model.CacheEntry;
import com.dalrivio.publik.utils.FrameExtractor;
import com.dalrivio.publik.utils.PlaybackConfig;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.cache.BitmapCache;
import com.dalrivio.publik.utils.FrameLoadQueue;
import com.dalrivio.publik.utils.DisplayConfig;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 用于显示缩略图的view
 */
public class ThumbNailLineItem extends View {
    /**
     * Half the screen's tile count plus two, recomputed in each constructor; loadVisibleThumbs
     * loads this many per-second entries, times the speed, on each side of the centre frame.
     * Example: a 1080 px screen with 120 px tiles gives 1080/120/2+2 = 6.
     */
    public static int sVisibleCount = 6;// 预加载范围（帧数）
    /**
     * Milliseconds of material that one tile width represents, from DisplayConfig.scale in
     * seconds; re-read in refresh and at the start of every onDraw.
     */
    private int mUnitDuration;
    private final int mPadding = 10;
    private final int mScreenWidth;
    private String logTag = "ThumbNailLineItem";
    private Scene mScene;
    private MediaObject mMediaObject;

    private boolean mute = false;
    /**
     * Width and height reported by onMeasure: the width is the scene duration divided by
     * mUnitDuration times the tile width, and the height is the tile height.
     */
    private int[] mMeasuredSize = new int[2];

    private int mFrameWidth;
    private int mFrameHeight;

    /**
     * Set on the first draw that finds a cached bitmap, then reused until it is recycled.
     */
    private Bitmap fixedBitmap;// 缩略图背景，用于当前显示位置没有图片时填充

    private Bitmap mPlaceholderImage;// 占位图，没有缩略图时使用
    private Context context;

    private Paint mImagePaint;
    private Paint mFontPaint;
    private Paint mSmallFontPaint;
    private Paint bgPaint;
    private Bitmap muteIcon;
    private RectF muteRect;
    private RectF drawRect = new RectF();

    private boolean selected = false;
    private boolean hideLabel = false;
    private DecimalFormat format = new DecimalFormat("0.0");
    private Rect mBound = new Rect();
    private RectF rect = new RectF();

    /**
     * Source times in ms that serve as cache keys, filled by setScene: 100 for an image, otherwise
     * i*1000+100 for each whole second plus one entry for a partial last second. loadVisibleThumbs
     * indexes it by second.
     */
    private ArrayList<Integer> mFrameTimes;// 保存每一帧的取帧时间
    private boolean ending = false;
    private final int mVisibleFrames;// 屏幕可显示帧数（不包括屏幕左右看不见的区域）
    /**
     * Kept within one tile width by setImageTrimDistance.
     */
    private float mTrimDistance = 0;// ImageObject 裁剪的偏移量
    /**
     * Added to every requested time when extracting, but not to the cache key.
     */
    private int mStartTime;// 从开始显示这段素材开始计算时间
    /**
     * Subtracted from callBack's index to get the playhead position inside this clip.
     */
    private int mTimelineStart;
    private IndexProvider callBack;
    /**
     * Reset by setScene and updateSceneSize; caps the placeholder redraw retries.
     */
    private int retryCount = 0;//绘制失败重试次数
    private final int retryMsg = 100;
    private final int refreshMsg = 100;
    private int roundRadius = 5;

    /**
     * Runs on the main looper, so invalidate from a finished frame task reaches the UI thread;
     * only refreshMsg is handled.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == refreshMsg) {
                invalidate();
            }
        }
    };

    public ThumbNailLineItem(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbNailLineItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mScreenWidth =  Resources.getSystem().getDisplayMetrics().widthPixels;
        this.context = context;
        mUnitDuration = TimeUtils.s2ms(DisplayConfig.scale);
        mFrameWidth = DisplayConfig.thumbWidth;
        mFrameHeight = DisplayConfig.thumbHeight;
        mFrameTimes = new ArrayList<>();
        drawRect.set(0, 0, 0, mFrameHeight);

        sVisibleCount = mScreenWidth / mFrameWidth / 2 + 2;
        mVisibleFrames = (int) Math.ceil(mScreenWidth / mFrameWidth);

        //调整placeholder的宽度
        final Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_placeholder);
        // Scales the placeholder uniformly so its width equals one tile. The source is recycled
        // only when createBitmap returned a different object, because the result may be the source
        // itself.
        float scale = mFrameWidth * 1.0f / source.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        mPlaceholderImage = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
        if (mPlaceholderImage != source && !source.isRecycled()) {
            source.recycle();
        }

        mImagePaint = new Paint();
        mImagePaint.setAntiAlias(true);
        mImagePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mFontPaint = new Paint();
        mFontPaint.setAntiAlias(true);
        mFontPaint.setStyle(Paint.Style.FILL);
        mFontPaint.setTextSize(CoreUtils.dip2px(this.context, 10));
        mFontPaint.setTextAlign(Paint.Align.CENTER);
        mFontPaint.setColor(Color.WHITE);

        mSmallFontPaint = new Paint();
        mSmallFontPaint.setAntiAlias(true);
        mSmallFontPaint.setTextSize(CoreUtils.dip2px(this.context, 8));
        mSmallFontPaint.setTextAlign(Paint.Align.CENTER);
        mSmallFontPaint.setColor(Color.WHITE);

        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(ContextCompat.getColor(this.context, R.color.vepub_bg_audio));
        muteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_ic_mute_n);
        muteRect = new RectF();
    }

    // 画标签
    private float drawLabel(Canvas canvas, float offset, String text, Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        paint.getTextBounds(text, 0, text.length(), mBound);
        // Offset from the vertical centre to the baseline, so the text is centred on marginTop.
        float delta = (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
        float textTop = 10.0f;
        // The label centre sits level with the middle of the mute icon, which is drawn at y=10, so
        // labels and icon line up.
        float marginTop = textTop + muteIcon.getHeight() / 2f;
        // Callers chain labels: the next one starts 20 px after this text's width, e.g. offset 20
        // with 40 px of text returns 80.
        float nextOffset = offset + mBound.width() + 20;
        float left = offset + mBound.width() / 2f;
        float deltaX = mBound.width() / 2f + 6.0f;
        float deltaY = mBound.height() / 2f + 10.0f;

        rect.set(left - deltaX, marginTop - deltaY, left + deltaX, marginTop + deltaY);
        canvas.drawRoundRect(rect, roundRadius, roundRadius, bgPaint);
        canvas.drawText(text, left, marginTop + delta, paint);

        return nextOffset;
    }

    /**
     * 返回整秒数时间对应的毫秒数
     */
    private int floorToSecond(int time) {
        // Integer division truncates, e.g. 2750 gives 2000; callers add 100 to match the
        // per-second keys in mFrameTimes.
        int seconds = time / 1000;
        return seconds * 1000;
    }

    private Bitmap loadCachedBitmap(Integer time) {
        String cacheKey = buildCacheKey(time);
        return BitmapCache.getInstance().getBitmap(cacheKey);
    }

    private void loadThumb(int requestTime, int taskId) {
        // A live cached bitmap needs only a redraw. Otherwise a loading entry is stored first, so
        // loadVisibleThumbs does not queue the same key again while the task is pending.
        Bitmap cachedBitmap = loadCachedBitmap(requestTime);
        boolean hasImage = cachedBitmap != null && !cachedBitmap.isRecycled();
        if (hasImage) {
            postRefresh();
        } else {
            CacheEntry loadInFlight = new CacheEntry(null);
            loadInFlight.setLoading(true);
            BitmapCache.getInstance().putEntry(buildCacheKey(requestTime), loadInFlight);

            // The task time is absolute (mStartTime plus requestTime), while the cache key stays
            // relative to the source.
            FrameLoadTask task = new FrameLoadTask(taskId, mStartTime + requestTime, () -> {
                Bitmap result = Bitmap.createBitmap(mFrameWidth, mFrameHeight, Bitmap.Config.ARGB_8888);
                boolean extractResult = FrameExtractor.getInstance().extractFrame(context,
                        requestTime + mStartTime, result, exMode);
                if (extractResult) {
                    cacheBitmap(requestTime, result);
                    // Drops any pending delayed refresh and invalidates as soon as the main looper
                    // handles the message.
                    mHandler.removeMessages(refreshMsg);
                    mHandler.sendEmptyMessage(refreshMsg);
                } else {
                    // A non-loading empty entry lets the next loadVisibleThumbs call queue this
                    // key again; the unused bitmap is recycled.
                    CacheEntry failedEntry = new CacheEntry(null);
                    failedEntry.setLoading(false);
                    BitmapCache.getInstance().putEntry(buildCacheKey(requestTime), failedEntry);
                    result.recycle();
                }
            });
            FrameLoadQueue.getInstance().addTask(task);
        }
    }

    private void cacheBitmap(Integer requestTime, Bitmap result) {
        BitmapCache.getInstance().putBitmap(buildCacheKey(requestTime), result, true);
    }

    /**
     * Returns true when nothing was drawn, which makes onDraw skip the labels; returns false after
     * the tiles are drawn.
     */
    private boolean drawThumbnails(Canvas canvas) {
        if (mMediaObject == null) {
            Log.e(logTag, "drawImage: mMediaObject is null " + this);
            return true;
        }

        Bitmap fallbackBitmap = null;
        int layerPoint = canvas.saveLayer(0, 0, getWidth(), getHeight(),
                mImagePaint, Canvas.ALL_SAVE_FLAG);

        // 获取缩略图
        if (fixedBitmap != null && !fixedBitmap.isRecycled()) {
            fallbackBitmap = fixedBitmap;
        } else {
            // With no frame times there is nothing to index, so the layer is restored before
            // returning.
            if (mFrameTimes == null || mFrameTimes.size() == 0) {
                canvas.restoreToCount(layerPoint);
                return true;
            }
            fallbackBitmap = loadCachedBitmap(mFrameTimes.get(mFrameTimes.size() - 1));
            if (fallbackBitmap == null) {
                for (int i = mFrameTimes.size() - 1; i >= 0; i--) {
                    fallbackBitmap = loadCachedBitmap(floorToSecond(mUnitDuration * i) + 100);
                    if (fallbackBitmap != null) {
                        fixedBitmap = Bitmap.createBitmap(fallbackBitmap);
                        fallbackBitmap = fixedBitmap;
                        break;
                    }
                }
            } else {
                fixedBitmap = Bitmap.createBitmap(fallbackBitmap);
                fallbackBitmap = fixedBitmap;
            }
        }
        // With no fallback the placeholder is drawn and a redraw is posted 800 ms later, at most
        // nine times until retryCount is reset.
        if (fallbackBitmap == null || fallbackBitmap.isRecycled()) {
            LogUtil.w(logTag, "drawImage: xxxx " + fallbackBitmap + " obj:" + this + " mFixedInfo:" + fixedBitmap + " nCount:" + retryCount);
            fallbackBitmap = mPlaceholderImage;
            retryCount ++;
            if (retryCount < 10){
                this.postInvalidateDelayed(800);
            }
        }

        Bitmap lastBitmap = null;

        // 开始渲染
        int viewWidth = getWidth();
        int pointCount;
        // Image clips repeat the one fallback bitmap shifted left by mTrimDistance; framePos
        // starts at -1 so a tile partly shifted off the left can still show.
        if (TimeUtils.isImage(mMediaObject)) {
            int framePos = -1;
            while (framePos >= -1) {
                Rect srcRect = new Rect(0, 0, mFrameWidth, mFrameHeight);
                float start = mFrameWidth * framePos - mTrimDistance;
                float end = mFrameWidth * (framePos + 1) - mTrimDistance;

                // 当缩略图移到屏幕外面时，不再绘制
                if (end <= 6){
                    framePos++;
                    continue;//跳过本次绘制
                }
                if (start <= 6) {
                    start = 6;
                    srcRect.left = (int) (mFrameWidth - end + start);
                }
                // The tile that reaches viewWidth-6 is cut there; setting framePos to -100 makes
                // it -99 after the increment, which ends the loop.
                if (start < viewWidth) {
                    float diff = end - (viewWidth - 6);
                    if (diff >= 0) {
                        srcRect.set(0, 0, (int) (mFrameWidth - end + viewWidth - 6), mFrameHeight);
                        end = viewWidth - 6;
                        framePos = -100;//停止绘制
                    }
                }

                drawRect.left = start;
                drawRect.right = end;

                if (fallbackBitmap.isRecycled()) {
                    fallbackBitmap = mPlaceholderImage;
                    canvas.drawBitmap(fallbackBitmap, srcRect, drawRect, mImagePaint);
                } else {
                    canvas.drawBitmap(fallbackBitmap, srcRect, drawRect, mImagePaint);
                }
                lastBitmap = fallbackBitmap;
                framePos++;
            }
        } else {
            //getTrimStart是基于源文件，getIntrinsicDuration也是基于源文件的
            int trimmedStartTime = TimeUtils.s2ms(mMediaObject.getTrimStart());
            int trimmedEndTime = TimeUtils.s2ms(mMediaObject.getIntrinsicDuration());

            // trimmedStartTime / (float) mUnitDuration: 已裁剪的长度
            // 已裁剪的长度 / 变速  * 一段时间的宽度
            int firstFramePoint = -(int) (trimmedStartTime / (mUnitDuration + 0.0f) / mMediaObject.getSpeed() * mFrameWidth);
            // Source milliseconds covered by one tile at the clip's speed.
            float speedAwareUnitDuration = mUnitDuration * mMediaObject.getSpeed();

            float speed = mMediaObject.getSpeed();
            // Upper bound on the tile index the loop may reach.
            pointCount = (int) (mFrameTimes.size() / speed / PlaybackConfig.frameStep);
            int startFrame;
            int endFrame;
            int maxFrameShow = mVisibleFrames * 5;
            // With a playhead provider, drawing starts two screens of tiles before the playhead,
            // offset by the trimmed tiles, and covers at most five screens; without one, every
            // tile up to pointCount is tried.
            if (callBack != null) {
                int index = callBack.getIndex() - mTimelineStart;
                int frontN = (int) Math.max(0, index / mUnitDuration - mVisibleFrames * 2);
                startFrame = (int) (frontN + trimmedStartTime / mUnitDuration / mMediaObject.getSpeed());
                endFrame = maxFrameShow + startFrame;
            } else {
                startFrame = 0;
                endFrame = pointCount;
            }

            while (startFrame >= 0 && startFrame < pointCount && startFrame < endFrame) {
                //获取当前绘制点对应的bitmap.
                int frameTime = (int) (startFrame * speedAwareUnitDuration);
                // Snaps to the per-second key i*1000+100 built by setScene.
                frameTime = floorToSecond(frameTime) + 100;
                //判断是否距离裁剪范围过远？
                if (frameTime < trimmedStartTime - 5 * speedAwareUnitDuration) {
                    startFrame++;
                    continue;
                }
                // Within the last second of the source the last key is used, which for a partial
                // second is its midpoint rather than a whole-second key.
                if (trimmedEndTime - frameTime < 1000) {
                    frameTime = mFrameTimes.get(mFrameTimes.size() - 1);
                }
                Bitmap bitmap = loadCachedBitmap(frameTime);
                //处理加载失败情况
                if (bitmap == null) {
                    bitmap = fallbackBitmap;
                }
                if (bitmap == null) {
                    startFrame++;
                    continue;
                }
                int left = firstFramePoint + mFrameWidth * startFrame;
                int right = left + mFrameWidth;
                startFrame ++;

                Rect srcRect = new Rect(0, 0, mFrameWidth, mFrameHeight);
                // This continue comes after startFrame was already incremented; a tile crossing
                // x=6 is clipped on the left the same way as image tiles.
                if (right < 6) {//左侧不可见
                    continue;
                } else if (left <= 6) {
                    left = 6;
                    srcRect.left = mFrameWidth - right + left;
                }
                if (left <= viewWidth) {
                    float diff = right - (viewWidth - 6);
                    if (diff >= 0) {
                        srcRect.right = (int) (mFrameWidth - right + viewWidth - 6);
                        right = viewWidth - 6;
                        // Setting startFrame to -1 fails the loop condition, ending the pass after
                        // this tile.
                        startFrame = -1;//停止绘制
                    }
                }

                drawRect.left = left;
                drawRect.right = right;
                if (bitmap.isRecycled()) {
                    bitmap = mPlaceholderImage;
                    canvas.drawBitmap(bitmap, srcRect, drawRect, mImagePaint);
                } else {
                    canvas.drawBitmap(bitmap, srcRect, drawRect, mImagePaint);
                }
                lastBitmap = bitmap;
            }

            // If the window ran out before the right edge, the remaining width is left unfilled
            // instead of being padded with the last bitmap.
            if (startFrame >= endFrame) {
                lastBitmap = null;
            }
        }

        // 如果绘制完最后边界还有点距离，延长绘制配图
        if (lastBitmap != null) {
            //计算延长次数
            float endPoint =  drawRect.right;
            int extWidth = (int) (viewWidth - endPoint);
            int times = extWidth / mFrameWidth;
            if ((extWidth % mFrameWidth) != 0) {
                times++;
            }
            //开始延长
            RectF extRectf;
            for (int i = 0; i < times; i++) {
                extRectf = new RectF(endPoint, drawRect.top, Math.min(endPoint + mFrameWidth, viewWidth), drawRect.bottom);
                canvas.drawBitmap(lastBitmap, null, extRectf, mImagePaint);
                endPoint = extRectf.right;
            }
        }
        canvas.restoreToCount(layerPoint);

        return false;
    }

    private String buildCacheKey(int requestTime) {
        // The key depends only on the media path and the relative time, so items showing the same
        // source share cached bitmaps; mMediaObject must already be set.
        return MD5.getMD5(mMediaObject.getMediaPath() + requestTime);
    }

    // 延迟刷新界面
    private void postRefresh() {
        // Removing before sending coalesces a burst of calls into one invalidate 150 ms after the
        // last call.
        mHandler.removeMessages(refreshMsg);
        mHandler.sendEmptyMessageDelayed(refreshMsg, 150);
    }

    public void refresh() {
        // Re-reads the zoom and recomputes the width from the current scene.
        mUnitDuration = TimeUtils.s2ms(DisplayConfig.scale);
        updateSceneSize(mScene);
    }

    /**
     * For video, firstFrameTime and lastFrameTime are indexes into mFrameTimes for the trim
     * bounds, e.g. a trim start of 3.05 s gives (3050-100)/1000 = 2.
     */
    public void loadVisibleThumbs(int position, int startTime, int timelineStart, int bitmapTaskId) {
        setTimeInfo(startTime, timelineStart);
        if (TimeUtils.isImage(mMediaObject)) {
            loadThumb(mFrameTimes.get(0), bitmapTaskId);
        } else {
            int firstFrameTime = (TimeUtils.s2ms(mMediaObject.getTrimStart()) - 100) / 1000;
            int lastFrameTime = (TimeUtils.s2ms(mMediaObject.getTrimEnd()) - 100) / 1000;
            // A negative position loads only the trim-end frame, or the last entry if that index
            // is past the end of the list.
            if (position < 0) {
                if (lastFrameTime < mFrameTimes.size()) {
                    int time = mFrameTimes.get(lastFrameTime);
                    loadThumb(time, bitmapTaskId);
                } else {
                    int time = mFrameTimes.get(mFrameTimes.size() - 1);
                    loadThumb(time, bitmapTaskId);
                }
            } else {
                // Speeds above 1 stride through the seconds and widen the window by the same
                // factor; speeds below 1 round up to 1.
                int speed = (int) Math.max(1, mMediaObject.getSpeed());
                int visibleLength = sVisibleCount * speed;
                int centerFrameTime = firstFrameTime + (int) (position * mMediaObject.getSpeed() / 1000f);

                // 开始加载的点
                int start = Math.max(Math.max(firstFrameTime - 2, centerFrameTime - visibleLength), 0);
                // 终止加载的点
                int end = Math.max(Math.min(lastFrameTime + 2, centerFrameTime + visibleLength), 0);

                for (int i = start; i < mFrameTimes.size() && i < end; i += speed) {
                    Integer requestTime = mFrameTimes.get(i);
                    CacheEntry cachedItem = BitmapCache.getInstance().getEntry(buildCacheKey(requestTime));
                    // Entries with a live bitmap or a pending load only trigger a redraw; missing
                    // or failed ones are queued.
                    boolean cacheIsValid = cachedItem != null && (cachedItem.getBitmap() != null && !cachedItem.getBitmap().isRecycled() || cachedItem.isLoading());

                    if (cacheIsValid) {
                        postRefresh();
                    } else {
                        loadThumb(requestTime, bitmapTaskId);
                    }
                }
            }
        }
    }

    public void updateSceneSize(Scene scene) {
        // A null scene leaves all state unchanged.
        if (scene == null) {
            return;
        }
        retryCount = 0;
        mScene = scene;
        // Only the first media object of the scene is drawn.
        mMediaObject = scene.getAllMedia().get(0);

        final int sceneTimeInMs = TimeUtils.s2ms(scene.getDuration());
        // Example: a 5 s scene at 1000 ms per unit with 100 px tiles is 500 px wide.
        mMeasuredSize[0] = (int) (sceneTimeInMs / (mUnitDuration + 0.0f) * mFrameWidth);
        mMeasuredSize[1] = mFrameHeight;
        setLayoutParams(new FrameLayout.LayoutParams(mMeasuredSize[0], mMeasuredSize[1]));
        invalidate();
    }

    // 在viewHolder释放时调用
    public void releaseHandler() {
        // Drops pending refreshes so that no invalidate runs after the holder is released.
        mHandler.removeCallbacksAndMessages(null);
    }

    public Scene getScene() {
        return mScene;
    }

    public Bitmap getThumb() {
        Bitmap result = null;
        // Scans from the start for the first cached whole-second thumbnail, falling back to the
        // placeholder.
        for (int i = 0; i < mFrameTimes.size(); i++) {
            result = loadCachedBitmap(floorToSecond(mUnitDuration * i) + 100);
            if (result != null) {
                break;
            }
        }
        return result != null ? result : mPlaceholderImage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background spans the width minus 6 px on each side, matching the tile clipping in
        // drawThumbnails.
        rect.set(6, 0, getWidth() - 6, getHeight());

        canvas.drawRoundRect(rect, 0, 0, bgPaint);
        // Re-read on each draw so the tiles follow zoom changes; the measured width changes only
        // through refresh or updateSceneSize.
        mUnitDuration = TimeUtils.s2ms(DisplayConfig.scale);

        if (drawThumbnails(canvas)) return;

        // Labels are drawn left to right, each starting at the offset the previous drawLabel
        // returned; the mute icon follows the last label.
        float offset = 20f;
        if (ending && !hideLabel) {
            offset = drawLabel(canvas, offset, context.getString(R.string.edit_menu_ending), mSmallFontPaint);
        } else if (selected) {
            String duration = format.format(mScene.getDuration()) + "s";
            offset = drawLabel(canvas, offset, duration, mFontPaint);
        }
        if (mMediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE && !ending) {
            if (mMediaObject.getSpeed() != 1.0f) {
                String speed = format.format(mMediaObject.getSpeed()) + "x";
                offset = drawLabel(canvas, offset, speed, mFontPaint);
            }
            if (mute) {
                muteRect.set(offset, 10, offset + muteIcon.getWidth(), muteIcon.getHeight() + 10);
                canvas.drawBitmap(muteIcon, null, muteRect, null);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the measure specs and reports the size set by setScene or updateSceneSize.
        setMeasuredDimension(mMeasuredSize[0], mMeasuredSize[1]);
    }

    public void setCallBack(IndexProvider callBack) {
        this.callBack = callBack;
    }

    public void setEnding(boolean b) {
        ending = b;
        invalidate();
    }

    private boolean exMode = false;

    public void setExMode(boolean exMode) {
        this.exMode = exMode;
    }

    /**
     * 设置画布移动距离，目的是图片随画布一起移动，类似于超出屏幕边界，图片也缓慢跟随
     */
    public void setImageTrimDistance(float distance) {
        // Java's remainder keeps the sign, so the offset stays within one tile width either way;
        // e.g. 80 plus 50 with 100 px tiles gives 30. No redraw is requested here.
        mTrimDistance = (mTrimDistance + distance) % mFrameWidth;
    }

    public void setMute(boolean b) {
        mute = b;
        invalidate();
    }

    /**
     * 重新设置视频片段。
     */
    public void setScene(Scene scene) {
        // The width is zeroed before the null check, so a null scene leaves onMeasure reporting
        // zero width.
        mMeasuredSize[0] = 0;
        mMeasuredSize[1] = mFrameHeight;
        if (scene == null) {
            return;
        }
        retryCount = 0;
        mScene = scene;
        mMediaObject = scene.getAllMedia().get(0);

        {//为视频素材填充帧信息
            mFrameTimes.clear();
            if (TimeUtils.isImage(mMediaObject)) {//照片素材
                mFrameTimes.add(100);
            } else {
                // Example: a 3.5 s source gives 100, 1100 and 2100, plus 3250 for the 500 ms
                // remainder.
                int timeMSec = TimeUtils.s2ms(mMediaObject.getIntrinsicDuration());
                int secondShot = timeMSec / 1000;
                for (int i = 0; i < secondShot; i++) {
                    int shotTime = i * 1000 + 100;
                    mFrameTimes.add(shotTime);
                }
                int delta = timeMSec % 1000;
                if (delta > 0) {
                    int shotTime = timeMSec - (int) (delta * 0.5);
                    mFrameTimes.add(shotTime);
                }
            }
        }

        {//重新计算测量大小
            final int sceneTimeInMs = TimeUtils.s2ms(scene.getDuration());
            // Same formula as updateSceneSize, using mUnitDuration as last read; no redraw is
            // requested.
            mMeasuredSize[0] = (int) (sceneTimeInMs / (mUnitDuration + 0.0f) * mFrameWidth);
            setLayoutParams(new FrameLayout.LayoutParams(mMeasuredSize[0], mMeasuredSize[1]));
        }
    }

    /**
     * 设置片段左下角标签
     */
    public void setSelect(boolean selected, boolean hideLabel) {
        this.selected = selected;
        this.hideLabel = hideLabel;
        invalidate();
    }

    public void setTimeInfo(int startTime, int timelineStart) {
        mStartTime = startTime;
        mTimelineStart = timelineStart;
    }
}
