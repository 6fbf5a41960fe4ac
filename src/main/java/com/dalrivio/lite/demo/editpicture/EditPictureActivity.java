/*
 * Runs a picture editor screen that decodes a downsampled copy of the picture named by start and
 * keeps every edit as values in one shared PictureEditState. It re-renders a preview from those
 * values after each change. Rendering applies flips, rotation, zoom and offset to the source
 * bitmap, then a colour matrix and an optional lookup filter, then the doodle, text and sticker
 * layers, then a crop to the chosen size fraction. Intermediate bitmaps are cached in fields and
 * recycled to force rebuilds. The selected menu id decides what confirm and cancel do, and
 * exporting re-decodes the file, renders and saves on one background thread, then registers the
 * result with the gallery.
 */
package com.dalrivio.lite.demo.editpicture;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.alvaza.base.gallery.PhotoProcessing;
import com.alvaza.base.lib.ui.ExtButton;
import com.alvaza.models.VisualFilterConfig;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.lite.R;
import com.dalrivio.publik.picture.model.DoodleInfo;
import com.dalrivio.lite.demo.editpicture.model.StickerItem;
import com.dalrivio.publik.picture.model.SubtitleInfo;
import com.dalrivio.lite.demo.editpicture.overlay.AdjustController;
import com.dalrivio.lite.demo.editpicture.overlay.OverlayEditor;
import com.dalrivio.publik.picture.photoview.PhotoView;
import com.dalrivio.publik.picture.photoview.OnViewTapListener;
import com.dalrivio.lite.demo.editpicture.view.CropView;
import com.dalrivio.publik.BaseActivity;
import com.dalrivio.publik.fragment.FilterFragmentLookup;
import com.dalrivio.publik.fragment.FilterFragmentLookupBase;
import com.dalrivio.publik.fragment.callback.LookupChangeListener;
import com.dalrivio.publik.ui.ColorDragView;
import com.dalrivio.publik.ui.ColorPicker;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.MediaUtils;
import com.dalrivio.publik.utils.StoragePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 编辑图片<br/>
 */
public class EditPictureActivity extends BaseActivity implements
        EditMenuFragment.OnMenuActionListener, LookupChangeListener {
    /**
     * Size limits handed to decodeSampledBitmap for the preview decode. Export decodes the file
     * without them, so the doodle and sticker layers are rescaled from this smaller size.
     */
    private static int maxWidth = 540;
    private static int maxHeight = 960;
    private LinearLayout rootLayout;
    private TextView titleView;
    private ExtButton leftButton;
    private ExtButton rightButton;
    private EditMenuFragment menuFragment;
    private PhotoView photoView;
    private CropView cropView;
    private OverlayEditor overlayController;
    private AdjustController adjustController;
    /**
     * Single edit model shared with the crop view and both controllers. Every render reads it, so
     * a change made through any of them shows on the next refreshPreview.
     */
    private PictureEditState editData;
    /**
     * Working picture: the sampled decode while editing, replaced on export by a decode of the
     * file at its stored size. Its width and height size every layer bitmap.
     */
    private Bitmap sourceBitmap;
    /**
     * Cached overlay layers, rebuilt by renderEditedBitmap whenever they are null or recycled.
     * Recycling one is how a caller forces it to be redrawn.
     */
    private Bitmap doodleBitmap;
    private Bitmap stickerBitmap;
    /**
     * transformedBitmap caches the flip/rotate/zoom result and adjustedBitmap its colour-adjusted
     * form. adjustedBitmap is reused only while transformedBitmap is still alive.
     */
    private Bitmap transformedBitmap;
    private Bitmap adjustedBitmap;
    private String picturePath;
    // 滤镜Fragment
    private FilterFragmentLookupBase filterFragment;
    // 异步线程处理
    private ThreadPoolExecutor executor;

    /**
     * 完成当前的编辑
     */
    private void confirmEdit() {
        // The selected menu id decides the action: an open submenu is committed, while -1 (no
        // submenu open) exports the picture.
        int checkedId = menuFragment.getSelectedId();
        if (checkedId == R.id.rb_menu_crop) {
            // Dropping the cached transform makes the next render reapply flips, rotation and
            // zoom. With it gone, the adjustedBitmap reuse check in renderEditedBitmap fails, so
            // the colour pass is redone as well.
            if (transformedBitmap != null && !transformedBitmap.isRecycled()) {
                transformedBitmap.recycle();
                transformedBitmap = null;
            }

            resetEditState();
        } else if (checkedId == R.id.rb_menu_doodle) {
            overlayController.finish(true);
        } else if (checkedId == R.id.rb_menu_adjust) {
            adjustController.finish(true);
        } else if (checkedId == -1) {
            // Export path. The loading dialog stays up until the background task posts back to the
            // UI thread.
            DialogUtils.showLoading(this, getString(R.string.veliteuisdk_loading));
            // Decodes without sampling, so export works at the file's stored size. The cached
            // layers were built at preview size and are recycled below, so renderEditedBitmap
            // rebuilds them at this size, scaled by width / editData.getWidth().
            sourceBitmap = BitmapFactory.decodeFile(picturePath);

            if (doodleBitmap != null && !doodleBitmap.isRecycled()) {
                doodleBitmap.recycle();
                doodleBitmap = null;
            }

            if (stickerBitmap != null && !stickerBitmap.isRecycled()) {
                stickerBitmap.recycle();
                stickerBitmap = null;
            }

            if (transformedBitmap != null && !transformedBitmap.isRecycled()) {
                transformedBitmap.recycle();
                transformedBitmap = null;
            }
            // Rendering and saving run off the UI thread. isPreview is false, so photoView is not
            // touched from that thread.
            getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    String finalPath = StoragePaths.newImageFileInDefault();
                    Bitmap bitmap = renderEditedBitmap(false);
                    if (BitmapUtils2.saveBitmap(bitmap, finalPath)) {
                        File file = new File(finalPath);
                        // 把文件插入到系统图库
                        try {
                            // Besides the saved file, insertImage adds an entry to the system
                            // media store. A missing file only prints the stack trace, and the
                            // scan broadcast still goes out.
                            MediaStore.Images.Media.insertImage(getContentResolver(),
                                    file.getAbsolutePath(), file.getName(), null);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        // 通知图库更新
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(file)));

                        // On success the toast shows the saved path and the activity closes.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.dismissLoading();
                                onToast(finalPath);
                                finish();
                            }
                        });
                    } else {
                        // On failure the editor stays open and editData still holds the edits.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.dismissLoading();
                                onToast(getString(R.string.veliteuisdk_photo_save_fail));
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * 获取线程池
     */
    private ThreadPoolExecutor getExecutor() {
        // Created on the first export with one worker and a one-slot queue, so at most one render
        // runs and one waits. Any further task makes DiscardOldestPolicy drop the waiting one.
        if (executor == null) {
            executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
        }

        return executor;
    }

    /**
     * 编辑返回
     */
    private void resetEditState() {
        // Returns to the main screen: toolbar and panels are restored, the menu selection is
        // cleared, the preview is re-rendered, and pinch zoom is re-enabled after onMenuAdjust
        // turned it off.
        updateToolbar();
        menuFragment.resetSelection();
        // 更新预览
        refreshPreview();
        photoView.setZoomable(true);
    }

    /**
     * 获取编辑后的图片
     */
    private Bitmap renderAdjustedPreview() {
        // Builds the crop view's input. It applies the same colour matrix and lookup filter as
        // applyColorAdjust to sourceBitmap, but without flips, rotation, zoom, background colour,
        // overlays or cropping.
        Bitmap mBitmap = sourceBitmap;
        mBitmap = Bitmap.createBitmap(mBitmap);
        Bitmap nBitmap = Bitmap.createBitmap(mBitmap.getWidth(),
                mBitmap.getHeight(), mBitmap.getConfig());
        Paint paint = new Paint();
        Canvas canvas = new Canvas(nBitmap);
        ColorMatrix mColorMatrix = new ColorMatrix();
        // The hue angle is getScaleY() as a fraction of a full turn, e.g. 0.25 gives 90 degrees.
        mColorMatrix.setRotate(0, editData.getScaleY() * 360);
        mColorMatrix.setRotate(1, editData.getScaleY() * 360);
        mColorMatrix.setRotate(2, editData.getScaleY() * 360);

        ColorMatrix tempMatrix = new ColorMatrix();
        // getScaleX() multiplies red, green and blue alike, e.g. 1.2 brightens by 20 percent and 0
        // turns the picture black.
        tempMatrix.setScale(
                editData.getScaleX(), editData.getScaleX(), editData.getScaleX(), 1);
        ColorMatrix otherMatrix = new ColorMatrix();
        // getOpacity() is used as the saturation: 0 gives greyscale and 1 leaves colours
        // unchanged.
        otherMatrix.setSaturation(editData.getOpacity());

        // postConcat applies the hue rotation first, then saturation, then the equal RGB scale;
        // alpha is scaled by 1, so it is kept.
        ColorMatrix imagematrix = new ColorMatrix();
        imagematrix.postConcat(mColorMatrix);
        imagematrix.postConcat(otherMatrix);
        imagematrix.postConcat(tempMatrix);
        paint.setColorFilter(new ColorMatrixColorFilter(imagematrix));
        Matrix m = new Matrix();
        canvas.drawBitmap(mBitmap, m, paint);

        // A non-empty getText() is the path of a lookup image, and getScale() is passed as the
        // filter strength. If filterPhotoLookup returns null, the colour-matrix result is kept.
        if (!TextUtils.isEmpty(editData.getText())) {
            Bitmap sourceBitmap = nBitmap;
            Bitmap bitmapLut = BitmapFactory.decodeFile(editData.getText());
            Bitmap bitmap = PhotoProcessing.filterPhotoLookup(sourceBitmap, bitmapLut, editData.getScale());
            if (bitmap != null) {
                nBitmap = Bitmap.createBitmap(bitmap);
            }
        }

        return nBitmap;
    }

    /**
     * 显示滤镜特效Fragment
     */
    private void showFilterMenu() {
        // The filter menu is shown only when the SDK configuration supplies a filter URL;
        // otherwise nothing happens.
        UIConfiguration configuration = BaseSdkEntry.getSdkService().getUIConfig();
        if (!TextUtils.isEmpty(configuration.filterUrl)) {
            // The fragment is created once and reused, so its state survives reopening. Its
            // choices come back through changeFilterLookup.
            if (filterFragment == null) {
                filterFragment = FilterFragmentLookup.newInstance(configuration.filterUrl, false);
                filterFragment.setSortInfo(configuration.mResTypeUrl, configuration.filterUrl);
            }
            filterFragment.hideBottomMenu();
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.fragment_filter, filterFragment);
            transaction.commit();
        }
    }

    /**
     * 启动编辑图片
     */
    public static void start(Context cxt, String picturePath, int requestCode) {
        // cxt must be an Activity, because the result is requested through it. The path travels
        // under the picture_path key that onCreate reads.
        Intent intent = new Intent(cxt, EditPictureActivity.class);
        intent.putExtra("picture_path", picturePath);
        ((Activity) cxt).startActivityForResult(intent, requestCode);
    }

    /**
     * 绘制字幕
     */
    private void drawSubtitleLines(Canvas canvas, SubtitleInfo textInfo, ArrayList<String> subtitles, int width, int height, float scale) {
        // Lays out the lines as one centred block. The text size is scaled by scale, the block is
        // centred on the info's fractional centre within a width x height canvas, and it is
        // rotated by getAngle() about its own centre. A null or empty line list draws nothing.
        if (subtitles == null || subtitles.size() <= 0)
            return;
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setTextSize(textInfo.getTextSize() * scale);
        paint.setColor(textInfo.getTextColor());
        //set font oblique
        if (textInfo.isBold() && textInfo.isItalic()) {
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
        } else if (textInfo.isBold()) {
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        } else if (textInfo.isItalic()) {
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
        } else {
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        }
        {
            // get total text rect.
            Rect bound = new Rect();
            Rect finalBound = new Rect();
            finalBound.set(0, 0, 0, 0);
            int pad = 0;
            // fontHeight spans the font's full top-to-bottom extent, so short lines still get a
            // full line height, e.g. top -38 and bottom 10 give 48.
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            int fontHeight = Math.abs(fm.top) + Math.abs(fm.bottom);
            for (int i = 0; i < subtitles.size(); i++) {
                String lineText = subtitles.get(i);
                paint.getTextBounds(lineText, 0, lineText.length(), bound);
                int lineHeight = Math.max(fontHeight, bound.height());
                // A blank line has empty text bounds; giving it the full line height keeps it in
                // the block.
                if (bound.height() <= 0) {
                    bound.set(0, 0, 0, lineHeight);
                }
                // Grows finalBound to the widest line and adds one line height per line, so three
                // 48-pixel lines make a block 144 high.
                expandRect(finalBound, bound, pad, fontHeight);
            }
            // calculate total draw paddingX
            finalBound.offset(
                    (int) (textInfo.getCenterX() * width - finalBound.width() / 2),
                    (int) (textInfo.getCenterY() * height - finalBound.height() / 2));
            // The offset above centres the block on the subtitle's fractional position, e.g.
            // centerX 0.5 on a 540-wide canvas with a 200-wide block puts the left edge at 170.
            // Saving here lets restore undo the rotation before the next subtitle is drawn on the
            // same canvas.
            canvas.save();
            canvas.rotate(textInfo.getAngle(), finalBound.centerX(), finalBound.centerY());
            //for the baseline.
            float baseOffset = fontHeight / 2f;            //in center
            // Puts each baseline so the line sits centred in its slot. With top -38, bottom 10 and
            // a 48-pixel slot, baseOffset is 24 - 10 = 14, and the first baseline lands 14 + 24 =
            // 38 below the block top.
            baseOffset = baseOffset - fm.bottom;    //left top
            // Lines are spaced evenly, using the block height divided by the line count. Centre
            // alignment makes x the block centre for every line.
            final float avgLineHeight = finalBound.height() / (subtitles.size() + 0f);
            float textDrawY = baseOffset + avgLineHeight / 2f + finalBound.top;
            for (int i = 0; i < subtitles.size(); i++) {
                String lineText = subtitles.get(i);
                canvas.drawText(lineText, finalBound.centerX(), textDrawY, paint);
                textDrawY += avgLineHeight;
            }
            canvas.restore();
        }
    }

    /**
     * 扩展矩形
     * bound1是包围rect1的一个大矩形
     */
    private void expandRect(Rect bound1, Rect rect1, int paddingH, int lineheight) {
        // bound1 keeps its left and top. It is widened only when rect1 is wider, and it always
        // grows deeper by paddingH plus the larger of rect1's height and lineheight. Null
        // arguments leave bound1 unchanged.
        if (bound1 == null || rect1 == null)
            return;
        int left = bound1.left;
        int top = bound1.top;
        int right = bound1.right;
        int bottom = bound1.bottom;
        if (bound1.width() <= rect1.width()) {
            right = left + rect1.width();
        }
        bottom += paddingH + Math.max(rect1.height(), lineheight);
        bound1.set(left, top, right, bottom);
    }

    /**
     * 绘制涂鸦
     */
    private Bitmap createDoodleBitmap(int width, int height) {
        // Returns null when there are no doodle paths and no subtitles; renderEditedBitmap then
        // skips this layer.
        if (editData.getLayers().size() <= 0 && editData.getSubtitles().size() <= 0) {
            return null;
        }
        // Paths and subtitles are stored in editData's coordinate space, which is the sampled
        // size. scale maps them to the requested width, e.g. 540 stored and 1080 requested gives
        // 2.
        float scale = width / (editData.getWidth() + 0.0f);
        Bitmap myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(myBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // Paths are drawn at the stored size first, then the whole layer is scaled once by the
        // matrix below.
        Bitmap mBitmap = Bitmap.createBitmap(editData.getWidth(), editData.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(mBitmap);

        ArrayList<DoodleInfo> doodlelist = editData.getLayers();
        for (int i = 0; i < doodlelist.size(); i++) {
            DoodleInfo doodle = doodlelist.get(i);
            Path path = doodle.getPath();
            mCanvas.drawPath(path, doodle.getPaint());
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        canvas.drawBitmap(Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, false), 0, 0, null);

        // Subtitles go on their own bitmap, which is composited after the paths, so text always
        // lies above doodle strokes.
        Bitmap textMapBitmap = Bitmap.createBitmap(myBitmap.getWidth(), myBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas textCanvas = new Canvas(textMapBitmap);
        String temp;
        ArrayList<String> subtiles = new ArrayList<>();
        ArrayList<SubtitleInfo> subtitlelist = editData.getSubtitles();
        for (int i = 0; i < subtitlelist.size(); i++) {
            SubtitleInfo sInfo = subtitlelist.get(i);
            String mText = sInfo.getText();
            // Each newline-separated segment is wrapped on its own, and all lines of the subtitle
            // are drawn by one drawSubtitleLines call.
            String[] array = mText.split("\n");
            // The line list is reused and cleared for every subtitle.
            subtiles.clear();
            for (String subtitle : array) {
                // Lines of 12 or more characters are cut into 12-character pieces. For example, 30
                // characters give pieces of 12, 12 and 6, while 24 give exactly two pieces and no
                // remainder.
                if (subtitle.length() < 12) {
                    subtiles.add(subtitle);
                } else {
                    int length = subtitle.length() / 12;
                    for (int k = 0; k < length; k++) {
                        temp = subtitle.substring(k * 12, (k + 1) * 12);
                        subtiles.add(temp);
                    }

                    if (subtitle.length() % 12 != 0) {
                        temp = subtitle.substring(length * 12);
                        subtiles.add(temp);
                    }
                }
            }
            drawSubtitleLines(textCanvas, subtitlelist.get(i), subtiles, width, height, scale);
        }

        canvas.drawBitmap(textMapBitmap, 0, 0, null);
        return myBitmap;
    }

    /**
     * 绘制贴纸
     */
    private Bitmap createStickerBitmap(int width, int height) {
        // Returns null when there are no stickers. Each sticker is drawn in list order with the
        // matrix it reports for the ratio of target width to stored width, so later stickers cover
        // earlier ones.
        if (editData.getStickers().size() <= 0)
            return null;

        Bitmap myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(myBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imagePaint.setColor(Color.BLACK);
        imagePaint.setStrokeWidth(2);
        ArrayList<StickerItem> list = editData.getStickers();
        for (int i = 0; i < list.size(); i++) {
            StickerItem stickerInfo = list.get(i);
            float scale = 1.0f * width / editData.getWidth();
            Matrix matrix = new Matrix(stickerInfo.getMatrix(scale));
            canvas.drawBitmap(stickerInfo.getBitmap(), matrix, imagePaint);
        }

        return myBitmap;
    }

    /**
     * 应用翻转、旋转、缩放和位移
     */
    private Bitmap applyTransform(Bitmap sourceBitmap) {
        // The output keeps the input's size. Rotation or zooming out therefore leaves transparent
        // areas, which show the background colour erased in renderEditedBitmap, and any part moved
        // outside is lost.
        Bitmap transformedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(transformedBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Matrix matrix = new Matrix();
        // isLocked drives the postScale(1, -1) flip and isEnabled the postScale(-1, 1) flip; both
        // pivot on the image centre.
        boolean scaleY = editData.isLocked();
        if (editData.isEnabled()) {
            // flip horizontal
            matrix.postScale(-1, 1, this.sourceBitmap.getWidth() / 2f, this.sourceBitmap.getHeight() / 2f);
        }

        if (scaleY) {
            // flip vertical
            matrix.postScale(1, -1, this.sourceBitmap.getWidth() / 2f, this.sourceBitmap.getHeight() / 2f);
        }

        // Steps apply in post order: the flips, then rotation about the centre, then zoom about
        // the centre, and last the offset.
        matrix.postRotate(editData.getRotation(), sourceBitmap.getWidth() / 2f, sourceBitmap.getHeight() / 2f);
        matrix.postScale(editData.getZoom(), editData.getZoom(), sourceBitmap.getWidth() / 2f, sourceBitmap.getHeight() / 2f);
        // Pivot values are fractions, with 0.5 meaning no shift, e.g. pivotX 0.6 on a 540-wide
        // picture moves it 54 pixels right.
        matrix.postTranslate((editData.getPivotX() - 0.5f) * sourceBitmap.getWidth(), (editData.getPivotY() - 0.5f) * sourceBitmap.getHeight());
        canvas.drawBitmap(sourceBitmap, matrix, null);
        return transformedBitmap;
    }

    /**
     * 绘制编辑效果
     */
    private Bitmap renderEditedBitmap(boolean isPreview) {
        // Decodes lazily if sourceBitmap is missing, using the same sampled size as initEditors.
        if (sourceBitmap == null) {
            sourceBitmap = BitmapUtils2.decodeSampledBitmap(this, picturePath, maxWidth, maxHeight);
        }
        Bitmap finalBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // getTextColor() holds the background colour chosen in the colour drag view. It shows
        // wherever the transformed picture leaves transparent pixels.
        finalBitmap.eraseColor(editData.getTextColor());
        Canvas mCanvas = new Canvas(finalBitmap);
        mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // Reuses the cached colour-adjusted picture, except in adjust mode, where every render
        // rebuilds it, or after transformedBitmap was dropped.
        if (menuFragment.getSelectedId() != R.id.rb_menu_adjust && adjustedBitmap != null && !adjustedBitmap.isRecycled() && transformedBitmap != null && !transformedBitmap.isRecycled()) {
            mCanvas.drawBitmap(adjustedBitmap, 0, 0, null);
        } else {
            if (transformedBitmap == null || transformedBitmap.isRecycled()) {
                transformedBitmap = applyTransform(sourceBitmap);
            }
            // 释放调整后的内存
            if (adjustedBitmap != null && !adjustedBitmap.isRecycled()) {
                adjustedBitmap.recycle();
                adjustedBitmap = null;
            }
            adjustedBitmap = applyColorAdjust(transformedBitmap);
            mCanvas.drawBitmap(adjustedBitmap, 0, 0, null);
        }
        // Overlays are left out in crop and doodle modes. Once outside them, the caches recycled
        // by onMenuDoodle or confirmEdit are rebuilt here from editData.
        if (menuFragment.getSelectedId() != R.id.rb_menu_crop && menuFragment.getSelectedId() != R.id.rb_menu_doodle) {
            if (doodleBitmap == null || doodleBitmap.isRecycled()) {
                doodleBitmap = createDoodleBitmap(finalBitmap.getWidth(), finalBitmap.getHeight());
            }
            if (stickerBitmap == null || stickerBitmap.isRecycled()) {
                stickerBitmap = createStickerBitmap(finalBitmap.getWidth(), finalBitmap.getHeight());
            }
            if (doodleBitmap != null)
                mCanvas.drawBitmap(doodleBitmap, 0, 0, null);

            if (stickerBitmap != null)
                mCanvas.drawBitmap(stickerBitmap, 0, 0, null);
        }

        // Only the width and height fractions of getBounds are used, and the cut starts at the
        // top-left corner, e.g. 1 x 0.5625 on 540 x 960 gives 540 x 540.
        RectF rectF = editData.getBounds();
        int nWidth = (int) (finalBitmap.getWidth() * rectF.width());
        int nHeight = (int) (finalBitmap.getHeight() * rectF.height());
        Bitmap nBitmap = Bitmap.createBitmap(finalBitmap, 0, 0, nWidth, nHeight);
        // Only previews update photoView; export calls this off the UI thread with isPreview
        // false.
        if (isPreview) {
            photoView.setImageDrawable(new BitmapDrawable(getResources(), nBitmap));
        }
        return nBitmap;
    }

    /**
     * 应用色彩调整与滤镜
     */
    private Bitmap applyColorAdjust(Bitmap sourceBitmap) {
        // Same colour pass as renderAdjustedPreview, but applied to the transformed picture, and
        // the result becomes adjustedBitmap. Here the lookup image is loaded through
        // MediaUtils.decodeBitmap.
        Bitmap nBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
        Paint paint = new Paint();
        Canvas canvas = new Canvas(nBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        ColorMatrix mColorMatrix = new ColorMatrix();
        mColorMatrix.setRotate(0, editData.getScaleY() * 360);
        mColorMatrix.setRotate(1, editData.getScaleY() * 360);
        mColorMatrix.setRotate(2, editData.getScaleY() * 360);

        ColorMatrix tempMatrix = new ColorMatrix();
        tempMatrix.setScale(editData.getScaleX(), editData.getScaleX(), editData.getScaleX(), 1);
        ColorMatrix otherMatrix = new ColorMatrix();
        otherMatrix.setSaturation(editData.getOpacity());
        ColorMatrix imagematrix = new ColorMatrix();
        imagematrix.postConcat(mColorMatrix);
        imagematrix.postConcat(otherMatrix);
        imagematrix.postConcat(tempMatrix);
        paint.setColorFilter(new ColorMatrixColorFilter(imagematrix));
        Matrix m = new Matrix();
        canvas.drawBitmap(sourceBitmap, m, paint);

        if (!TextUtils.isEmpty(editData.getText())) {
            Bitmap textbitmap = MediaUtils.decodeBitmap(this, editData.getText(), null);
            textbitmap = PhotoProcessing.filterPhotoLookup(nBitmap, textbitmap, editData.getScale());
            if (textbitmap != null) {
                nBitmap = Bitmap.createBitmap(textbitmap);
            }
        }

        return nBitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode keeps a focused text input visible by shifting the window instead of resizing
        // the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.veliteuisdk_activity_edit_picture);
        picturePath = getIntent().getStringExtra("picture_path");
        // Without a path there is nothing to edit, so the activity closes before any views or
        // editors are set up.
        if (TextUtils.isEmpty(picturePath)) {
            finish();
            return;
        }
        initViews();
        initEditors();
    }

    /**
     * 初始化表现层
     */
    private void initViews() {
        rootLayout = $(R.id.root);
        titleView = $(R.id.tvTitle);
        leftButton = $(R.id.btnLeft);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        leftButton.setPadding(25, 0, 0, 0);
        rightButton = $(R.id.btnRight);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                confirmEdit();
            }
        });
        photoView = $(R.id.show_image);
        photoView.setMinimumScale(0.5f);
        // Taps on the picture matter only in adjust mode, where they show or hide the adjust
        // controls.
        photoView.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                int id = menuFragment.getSelectedId();
                if (id == R.id.rb_menu_adjust) {
                    adjustController.toggleControls();
                }
            }
        });
        cropView = $(R.id.cv_crop);
        ColorDragView colorDragView = $(R.id.color_bg);
        colorDragView.setColorChangedListener(new ColorPicker.ColorChangeListener() {

            @Override
            public void onColorChanged(int color, int nowPosition) {
                editData.setTextColor(color);
                cropView.resetCrop(4);
            }
        });
    }

    /**
     * 初始化编辑控制层
     */
    private void initEditors() {
        editData = new PictureEditState();
        // editData takes the sampled picture's size. That size is the coordinate space for
        // doodles, subtitles and stickers, and the denominator of their export scale.
        sourceBitmap = BitmapUtils2.decodeSampledBitmap(this, picturePath, maxWidth, maxHeight);
        editData.setSize(sourceBitmap.getWidth(), sourceBitmap.getHeight());
        // The menu fragment must exist before refreshPreview, because rendering reads its selected
        // id. The views from initViews must already exist as well.
        initMenuFragment();
        refreshPreview();
        updateToolbar();
        // crop
        cropView.setDataModel(editData);
        // doodle & sticker
        overlayController = new OverlayEditor(this, rootLayout, editData);
        // Cancelling and applying an overlay edit both return to the main screen through
        // resetEditState.
        overlayController.setCallback(new OverlayEditor.EditCallback() {

            @Override
            public void onCancel() {
                resetEditState();
            }

            @Override
            public void onApply() {
                resetEditState();
            }
        });
        // adjust
        adjustController = new AdjustController(this, rootLayout, editData);
        // Each adjust change re-renders the preview, and in adjust mode renderEditedBitmap
        // rebuilds the colour pass every time.
        adjustController.setListener(new AdjustController.AdjustListener() {


            @Override
            public void onChanged() {
                refreshPreview();
            }

            @Override
            public void onReset() {
                resetEditState();
            }
        });
    }

    @Override
    public void changeFilterLookup(VisualFilterConfig filterInfo, int position, String lookUpDifferencePath) {
        // Position 0 removes the lookup filter. Any other position stores the filter's file path
        // and default strength, and the preview is then redrawn.
        String lookUpPath = filterInfo.getFilterFilePath();
        if (position == 0) {
            editData.setText((String)null);
        } else {
            editData.setText(lookUpPath);
            editData.setScale(filterInfo.getDefaultValue());
        }
        refreshPreview();
    }

    /**
     * 初始化编辑Fragment
     */
    private void initMenuFragment() {
        // Reuses an existing fragment and re-registers this activity as its listener before
        // placing it in the menu container.
        if (menuFragment == null) {
            menuFragment = EditMenuFragment.newInstance();
        }
        menuFragment.setMenuActionListener(this);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.menu_fragment, menuFragment);
        transaction.commit();
    }

    /**
     * 刷新对应View的显示
     */
    private void refreshPreview() {
        // Rendering runs synchronously on the calling thread, between the two dialog calls.
        DialogUtils.showLoading(this, getString(R.string.veliteuisdk_loading));
        renderEditedBitmap(true);
        DialogUtils.dismissLoading();
    }

    /**
     * 恢复标题栏及各编辑菜单的默认状态
     */
    private void updateToolbar() {
        // Restores the main-screen chrome: the export button is back, the picture is shown, and
        // the crop view and all three submenu panels are hidden.
        titleView.setText(R.string.veliteuisdk_edit_picture);
        leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.veliteuisdk_public_menu_cancel, 0, 0, 0);
        rightButton.setText(R.string.veliteuisdk_export);
        rightButton.setTextColor(ContextCompat.getColor(this, R.color.veliteuisdk_main_orange));
        rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        photoView.setVisibility(View.VISIBLE);
        cropView.setVisibility(View.GONE);
        setViewVisibility(R.id.rl_menu_crop, false);
        setViewVisibility(R.id.rl_menu_doodle, false);
        setViewVisibility(R.id.rl_menu_adjust, false);
    }

    @Override
    public void onCancel() {
        // -1 means no submenu is open, so cancelling asks whether to leave the editor. Doodle and
        // adjust discard through their controllers, and crop asks only when the crop view reports
        // a change.
        int id = menuFragment.getSelectedId();
        if (id == -1) {
            showExitDialog();
        } else if (id == R.id.rb_menu_doodle) {
            overlayController.finish(false);
        } else if (id == R.id.rb_menu_adjust) {
            adjustController.finish(false);
        } else if (id == R.id.rb_menu_crop) {
            if (cropView.hasChanged()) {
                showDiscardChangesDialog();
            } else {
                resetEditState();
            }
        } else {
            showDiscardChangesDialog();
        }
    }

    @Override
    public void onMenuCrop() {
        titleView.setText(getString(R.string.veliteuisdk_picture_crop));
        rightButton.setText(null);
        rightButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.veliteuisdk_public_menu_sure, 0, 0, 0);
        setViewVisibility(R.id.rl_menu_crop, true);
        // The picture view is hidden while the crop view, filled by onCrop, takes its place.
        photoView.setVisibility(View.GONE);
        onCrop();
    }

    @Override
    public void onMenuDoodle() {
        // Renders first and resets zoom, so getDisplayRect gives the unzoomed picture area that is
        // handed to the overlay editor.
        refreshPreview();
        photoView.setScale(1.0f, true);
        titleView.setText(getString(R.string.veliteuisdk_picture_doodle));
        rightButton.setText(null);
        rightButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.veliteuisdk_public_menu_sure, 0, 0, 0);
        setViewVisibility(R.id.rl_menu_doodle, true);
        // Recycled so both layers are rebuilt from editData once doodle mode ends.
        if (doodleBitmap != null && !doodleBitmap.isRecycled()) {
            doodleBitmap.recycle();
            doodleBitmap = null;
        }
        if (stickerBitmap != null && !stickerBitmap.isRecycled()) {
            stickerBitmap.recycle();
            stickerBitmap = null;
        }
        overlayController.show(photoView.getDisplayRect());
        onDoodle();
    }

    @Override
    public void onMenuAdjust() {
        photoView.setScale(1.0f, true);
        // Zoom stays disabled until resetEditState re-enables it.
        photoView.setZoomable(false);
        titleView.setText(getString(R.string.veliteuisdk_picture_adjust));
        rightButton.setText(null);
        rightButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.veliteuisdk_public_menu_sure, 0, 0, 0);
        setViewVisibility(R.id.rl_menu_adjust, true);
        adjustController.setEditData(editData);
        onToning();
    }

    @Override
    public void onCrop() {
        setViewVisibility(R.id.menu_background, false);
        // The crop bitmap is set only while the crop view is hidden, so repeated calls during
        // cropping keep its current state.
        if (cropView.getVisibility() == View.GONE) {
            cropView.setVisibility(View.VISIBLE);
            cropView.setBitmap(renderAdjustedPreview());
        }
    }

    @Override
    public void onReset() {
        // Back to defaults: black background, no rotation, zoom 1, centred offset, both flips off,
        // and null bounds.
        editData.setTextColor(Color.BLACK);
        editData.setRotation(0);
        editData.setZoom(1.0f);
        editData.setPivotX(0.5f);
        editData.setPivotY(0.5f);
        editData.setLocked(false);
        editData.setEnabled(false);
        editData.setBounds((RectF) null);
        cropView.resetCrop(0);
    }

    @Override
    public void onMirrorH() {
        setViewVisibility(R.id.menu_background, false);
        // Toggles isLocked, which applyTransform applies as the postScale(1, -1) flip.
        editData.setLocked(!editData.isLocked());
        cropView.resetCrop(1);

    }

    @Override
    public void onMirrorV() {
        setViewVisibility(R.id.menu_background, false);
        // Toggles isEnabled, which applyTransform applies as the postScale(-1, 1) flip.
        editData.setEnabled(!editData.isEnabled());
        cropView.resetCrop(1);
    }

    @Override
    public void onRotate() {
        setViewVisibility(R.id.menu_background, false);
        // Each tap subtracts 90 degrees, which turns the picture counterclockwise on screen. Four
        // taps give -360, which looks the same as no rotation.
        editData.setRotation(editData.getRotation() - 90);
        cropView.resetCrop(2);
    }

    @Override
    public void onScale() {
        setViewVisibility(R.id.menu_background, false);
        //弹出对话框，选择Scale
        String[] menus = getResources().getStringArray(R.array.veliteuisdk_crop_scale);
        DialogUtils.showListDialog(this, getString(R.string.veliteuisdk_compress_size_constrain), menus, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A square image counts as portrait, so each ratio keeps its full width.
                boolean isPortrait = editData.getWidth() <= editData.getHeight();
                RectF rectF = null;
                // Each choice gives bounds as fractions of the image, keeping full width for
                // portrait and full height for landscape when the ratio fits, otherwise the
                // largest fitting area. Example on 540 x 960: choice 0 gives 1 x
                // 0.5625, a 540 x 540 square; choice 1 gives about 0.316, 540 x 303; choice 3
                // gives about 0.42, 540 x 405; choice 4 gives 0.75, 540 x 720; choice 5 keeps the
                // whole image.
                if (which == 0) {
                    if (isPortrait) {
                        float scale = editData.getWidth() * 1.0f / editData.getHeight();
                        rectF = new RectF(0, 0, 1f, scale);
                    } else {
                        float scale = editData.getHeight() * 1.0f / editData.getWidth();
                        rectF = new RectF(0, 0, scale, 1f);
                    }
                } else if (which == 1) {
                    if (isPortrait) {
                        float scale = editData.getWidth() * 9.0f / (editData.getHeight() * 16);
                        rectF = new RectF(0, 0, 1f, scale);
                    } else {
                        float scale = editData.getHeight() * 16.0f / (editData.getWidth() * 9);
                        rectF = new RectF(0, 0, scale, 1f);
                    }
                } else if (which == 2) {
                    // On 540 x 960, choice 2 gives 540 * 16 / (960 * 9) = 1, which is the full
                    // picture.
                    if (isPortrait) {
                        float scale = editData.getWidth() * 16.0f / (editData.getHeight() * 9);
                        rectF = new RectF(0, 0, 1f, scale);
                    } else {
                        float scale = editData.getHeight() * 9.0f / (editData.getWidth() * 16);
                        rectF = new RectF(0, 0, scale, 1f);
                    }
                } else if (which == 3) {
                    if (isPortrait) {
                        float scale = editData.getWidth() * 3.0f / (editData.getHeight() * 4);
                        rectF = new RectF(0, 0, 1f, scale);
                    } else {
                        float scale = editData.getHeight() * 4.0f / (editData.getWidth() * 3);
                        rectF = new RectF(0, 0, scale, 1f);
                    }
                } else if (which == 4) {
                    if (isPortrait) {
                        float scale = editData.getWidth() * 4.0f / (editData.getHeight() * 3);
                        rectF = new RectF(0, 0, 1f, scale);
                    } else {
                        float scale = editData.getHeight() * 3.0f / (editData.getWidth() * 4);
                        rectF = new RectF(0, 0, scale, 1f);
                    }
                } else if (which == 5) {
                    rectF = new RectF(0, 0, 1f, 1f);
                }
                // A ratio taller or wider than the image is scaled down to fit inside it.
                if (rectF != null && (rectF.right > 1f || rectF.bottom > 1f)) {
                    // Example: portrait 600 x 700 with choice 4 gives a height fraction of about
                    // 1.143. Dividing by it leaves 0.875 x 1, a 525 x 700 area.
                    float max = Math.max(rectF.right, rectF.bottom);
                    rectF = new RectF(0, 0, rectF.right / max, rectF.bottom / max);
                }
                editData.setBounds(rectF);
                cropView.resetCrop(3);
            }
        });
    }

    @Override
    public void onBackground() {
        // Toggles the background colour panel.
        if ($(R.id.menu_background).getVisibility() == View.GONE) {
            setViewVisibility(R.id.menu_background, true);
        } else {
            setViewVisibility(R.id.menu_background, false);
        }
    }

    @Override
    public void onDoodle() {
        titleView.setText(getString(R.string.veliteuisdk_picture_doodle));
        overlayController.toggleDoodle();
    }

    @Override
    public void onText() {
        titleView.setText(getString(R.string.veliteuisdk_picture_text));
        overlayController.startText();
    }

    @Override
    public void onSticker() {
        titleView.setText(getString(R.string.veliteuisdk_sticker));
        overlayController.toggleSticker();
    }

    @Override
    public void onToning() {
        titleView.setText(getString(R.string.veliteuisdk_toning));
        adjustController.showToning();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the cancel button, so an open submenu is closed instead of the editor.
        onCancel();
    }

    @Override
    public void onShadow() {
        titleView.setText(getString(R.string.veliteuisdk_picture_shadow));
        adjustController.showShadow();
    }

    @Override
    public void onTilt() {
        titleView.setText(getString(R.string.veliteuisdk_picture_tilt));
        adjustController.showTilt();
    }

    @Override
    public void onFilter() {
        titleView.setText(getString(R.string.veliteuisdk_picture_filter));
        // Opens the filter controls and places the lookup filter list, which appears only when a
        // filter URL is configured.
        adjustController.showFilter();
        showFilterMenu();
    }

    @Override
    public void onColorGamut() {
        titleView.setText(getString(R.string.veliteuisdk_picture_color_gamut));
        adjustController.showColorGamut();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            // shutdown lets a running export finish but accepts no new tasks.
            executor.shutdown();
        }

        // 未完成初始化时（如图片路径为空）直接退出
        if (overlayController == null) {
            return;
        }
        overlayController.resetViews();
        editData.release();
        cropView.release();
    }

    /**
     * 显示返回对话框
     */
    public void showDiscardChangesDialog() {
        // 提示放弃所有修改的对话框
        DialogUtils.createConfirmDialog(this, getString(R.string.veliteuisdk_dialog_tips),
                getString(R.string.veliteuisdk_cancel_all_changed), getString(R.string.veliteuisdk_cancel), new DialogInterface.OnClickListener() {
                    // The cancel listener is empty, so the submenu stays open.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, getString(R.string.veliteuisdk_sure), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Confirming in crop mode calls commitToModel before returning. In adjust
                        // mode the cached adjustedBitmap is recycled, so the next render rebuilds
                        // it from editData.
                        if (menuFragment.getSelectedId() == R.id.rb_menu_crop) {

                            cropView.commitToModel();
                        } else if (menuFragment.getSelectedId() == R.id.rb_menu_adjust) {
                            if (adjustedBitmap != null && !adjustedBitmap.isRecycled()) {
                                adjustedBitmap.recycle();
                                adjustedBitmap = null;
                            }
                        }
                        resetEditState();
                        dialog.dismiss();
                    }
                }, false, null).show();
    }

    /**
     * 显示退出对话框
     */
    public void showExitDialog() {
        // 提示放弃所有修改的对话框
        DialogUtils.createConfirmDialog(this, getString(R.string.veliteuisdk_dialog_tips),
                getString(R.string.veliteuisdk_cancel_all_changed), getString(R.string.veliteuisdk_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, getString(R.string.veliteuisdk_sure), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Confirming closes the editor without saving, and the edits, which exist
                        // only in memory, are lost.
                        finish();
                        dialog.dismiss();
                    }
                }, false, null).show();
    }
}
