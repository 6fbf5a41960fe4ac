/*
 * An Android activity that lets the user crop, rotate, mirror, rescale, recolor the background,
 * doodle, add subtitles and add stickers on one picture, then save the result. onCreate reads the
 * intent extras, initViews wires the buttons and listeners, and initData decodes a downsampled
 * source bitmap, sizes the PictureInfo model from it, installs the menu fragment and the
 * PictureEditor, and renders a first preview. exportBitmap builds the output in layers: the
 * background color, the transformed base from renderTransform, doodles and subtitles from
 * renderOverlay, and stickers from renderDoodles, then cuts it to the model bounds. The layer
 * bitmaps are cached in fields and rebuilt only once they are null or recycled, so handlers
 * recycle them to force a re-render. Saving runs on a one-thread executor, writes a file, inserts
 * it into MediaStore and hands the path back as the result when the activity was opened from a
 * cover.
 */
package com.dalrivio.publik.picture;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.dalrivio.publik.BaseActivity;
import com.dalrivio.publik.R;
import com.dalrivio.publik.picture.editor.PictureEditor;
import com.dalrivio.publik.picture.model.DoodleInfo;
import com.dalrivio.publik.picture.model.Sticker;
import com.dalrivio.publik.picture.model.SubtitleInfo;
import com.dalrivio.publik.picture.photoview.OnViewTapListener;
import com.dalrivio.publik.picture.photoview.PhotoView;
import com.dalrivio.publik.picture.view.CropView;
import com.dalrivio.publik.ui.ColorDragView;
import com.dalrivio.publik.ui.ColorPicker;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.StoragePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the EditMenuFragment listener, so menu taps arrive through the on* callbacks below, and
 * menuFragment.getMode() decides what saving, going back and exporting do.
 */
public class EditPictureActivity extends BaseActivity implements EditMenuFragment.MenuListener {

    private LinearLayout rootLayout;
    private PhotoView imageView;//展示照片
    private CropView cropView;//编辑区域

    private String picturePath; //图片地址
    private String title;
    private TextView exportButton;
    /**
     * Read from the "ASP" extra; only a value above zero presets the crop bounds, and only when
     * fromCover is also true.
     */
    private float aspectRatio = 0; //初始保持的比例
    /**
     * Read from the "from_cover" extra; when true, a successful save returns its path through
     * setResult and the media scanner broadcast is skipped.
     */
    private boolean fromCover = false;

    /**
     * Size limits handed to BitmapHelper.decodeSampledBitmap for the working copy; being static,
     * they are shared by every instance.
     */
    private static int maxWidth = 960, maxHeight = 960;// 导出的分辨率

    private PictureInfo editModel;//数据模型

    /**
     * Created on first use by getExecutor and used only for the save job.
     */
    private ThreadPoolExecutor executor;

    /**
     * Holds the cached output of renderOverlay (doodles plus subtitles) at export size; null or
     * recycled means it is drawn again on the next export.
     */
    private Bitmap doodleBitmap;  //涂鸦层,文字马赛克会有这些
    /**
     * Holds the cached output of renderDoodles, which draws the stickers; like doodleBitmap, it is
     * rebuilt only when null or recycled.
     */
    private Bitmap mosaicBitmap;  //贴纸层
    /**
     * Holds the cached result of renderTransform; exportPicture recycles it when leaving crop mode
     * so the next preview applies the new flips, rotation, scale and pivot.
     */
    private Bitmap transformedBitmap; //画布,底层画布
    /**
     * Downsampled in initData, but exportPicture replaces it with a full decode just before
     * saving, so the saved file is rendered at the file's own resolution.
     */
    private Bitmap sourceBitmap; //原图,缩放截取后的
    /**
     * function为0是单独使用,1为裁剪,2为文字涂鸦,3为贴纸
     */
    private int function;
    /**
     * Its mode decides which layers exportBitmap draws and what the save and back buttons do.
     */
    private EditMenuFragment menuFragment;//菜单模式: 0 主菜单, 1 裁剪, 2 涂鸦
    private PictureEditor presenter;
    /**
     * Starts at 0 only for a cover with a fixed ratio; onCropStart moves 0 to 1 and onScale moves
     * 0 to 2, each showing the ratio prompt, and whichever runs second moves the state to -1, so
     * each path prompts at most once.
     */
    private int cropPromptState = -1;//裁剪比例提示
    /**
     * Snapshot of the bounds taken in onScale, which confirmCancelChanges writes back when the
     * user discards changes; it stays null until onScale runs.
     */
    private RectF cropRect = null;//裁剪界限

    /**
     * 渲染贴纸
     */
    private Bitmap renderDoodles(int w, int h) {
        // Returns null when there are no stickers, and exportBitmap then skips this layer.
        if (editModel.getStickers().size() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2);

        ArrayList<Sticker> stickers = editModel.getStickers();
        for (int i = 0; i < stickers.size(); i++) {
            Sticker info = stickers.get(i);
            // Maps model coordinates (the decoded source size stored in initData) to the target
            // width; e.g. a model 960 wide drawn to a 1920-wide output gives scale 2.
            float scale = w * 1f / editModel.getWidth();
            // Draws through a new Matrix built from the sticker's matrix for this scale, so the
            // Matrix used here is a separate object.
            Matrix matrix = new Matrix(info.getMatrix(scale));
            canvas.drawBitmap(info.getBitmap(), matrix, paint);
        }
        return bitmap;
    }

    /**
     * 用户的变化操作
     */
    private Bitmap renderTransform(Bitmap baseImage) {
        // Needs both the given image and sourceBitmap, because the flip pivots are taken from
        // sourceBitmap's size.
        if (baseImage == null || baseImage.isRecycled() || null == sourceBitmap || sourceBitmap.isRecycled()) {
            return null;
        }
        // The output has the input's size, so content that rotation, scaling or translation moves
        // past the edges is cut off, and uncovered areas stay transparent.
        Bitmap result = Bitmap.createBitmap(baseImage.getWidth(), baseImage.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));
        Matrix matrix = new Matrix();
        //计算镜像矩阵
        boolean flipVertical = editModel.isFlippedVertical();
        boolean flipHorizontal = editModel.isFlippedHorizontal();
        // Mirroring is applied first, around the image center, so the later rotation and scale act
        // on the already-flipped picture.
        if (flipHorizontal) {
            matrix.postScale(-1, 1, sourceBitmap.getWidth() / 2f, sourceBitmap.getHeight() / 2f);
        }
        if (flipVertical) {
            matrix.postScale(1, -1, sourceBitmap.getWidth() / 2f, sourceBitmap.getHeight() / 2f);
        }
        //旋转矩阵
        matrix.postRotate(editModel.getRotation(), baseImage.getWidth() / 2f, baseImage.getHeight() / 2f);
        //缩放矩阵
        matrix.postScale(editModel.getScale(), editModel.getScale(), baseImage.getWidth() / 2f, baseImage.getHeight() / 2f);
        //平移矩阵
        matrix.postTranslate((editModel.getPivotX() - 0.5f) * baseImage.getWidth(), (editModel.getPivotY() - 0.5f)
                * baseImage.getHeight());
        // Draws with no paint; smoothing comes from the canvas draw filter set above.
        canvas.drawBitmap(baseImage, matrix, null);
        return result;
    }

    /**
     * 导出编辑好的图片
     */
    private Bitmap exportBitmap(boolean isPreview) {
        // Decodes the working copy here if none is loaded yet.
        if (sourceBitmap == null) {
            // 按一定尺寸加载图片
            sourceBitmap = BitmapHelper.decodeSampledBitmap(this, picturePath, maxWidth, maxHeight);
        }
        Bitmap bmp;
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            bmp = null;
        } else {
            // A blank bitmap the size of the source receives every layer.
            bmp = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
        if (bmp == null) {
            onToast(getString(R.string.photo_save_fail));
            return null;
        }
        // 设置背景颜色
        bmp.eraseColor(editModel.getDoodleColor());
        Canvas canvas = new Canvas(bmp);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));
        // Reuses the cached transform unless it has been dropped, as exportPicture and the
        // edit-mode save do.
        if (transformedBitmap == null || transformedBitmap.isRecycled()) {
            // 画布修改操作
            transformedBitmap = renderTransform(sourceBitmap);
        }
        // 画底层画布
        canvas.drawBitmap(transformedBitmap, 0, 0, null);
        //裁剪(1)和涂鸦(2)模式下不渲染涂鸦层和贴纸层
        if (menuFragment.getMode() != EditMenuFragment.MODE_DOODLE && menuFragment.getMode() != EditMenuFragment.MODE_EDIT) {
            if (doodleBitmap == null || doodleBitmap.isRecycled()) {
                doodleBitmap = renderOverlay(bmp.getWidth(), bmp.getHeight());
            }
            if (mosaicBitmap == null || mosaicBitmap.isRecycled()) {
                mosaicBitmap = renderDoodles(bmp.getWidth(), bmp.getHeight());
            }
            if (doodleBitmap != null) {
                canvas.drawBitmap(doodleBitmap, 0, 0, null);
            }
            if (mosaicBitmap != null) {
                canvas.drawBitmap(mosaicBitmap, 0, 0, null);
            }
        }
        // Bounds are fractions of the full size.
        RectF rectF = editModel.getBounds();
        //按记录的裁剪区域截取
        bmp = Bitmap.createBitmap(bmp, 0, 0, (int) (bmp.getWidth() * rectF.width()), (int) (bmp.getHeight() * rectF.height()));
        // The preview path also shows the result in the PhotoView; the save path only returns it.
        if (isPreview){
            imageView.setImageDrawable(new BitmapDrawable(getResources(), bmp));
        }
        return bmp;
    }

    /**
     * Launches the editor for a result; context is cast to Activity, and the extra keys written
     * here are the ones onCreate reads back.
     */
    public static void start(Context context, String picturePath, float aspectRatio, String title, int function, boolean fromCover, int requestCode) {
        Intent intent = new Intent(context, EditPictureActivity.class);
        intent.putExtra("from_cover", fromCover);
        intent.putExtra("ASP", aspectRatio);
        intent.putExtra("title", title);
        intent.putExtra("picture_path", picturePath);
        intent.putExtra("function", function);
        ((Activity) context).startActivityForResult(intent, requestCode);
        ((Activity) context).overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    /**
     * Draws one subtitle's wrapped lines as a centered block at (centerX*w, centerY*h), rotated
     * around the block's center; an empty or null list draws nothing.
     */
    private void drawSubtitles(Canvas canvas, SubtitleInfo info, ArrayList<String> contentList, int w, int h, float scale) {
        if (contentList == null || contentList.size() <= 0) {
            return;
        }
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        // Text size is in model units, so it is multiplied by the same model-to-output scale as
        // the doodles.
        paint.setTextSize(info.getTextSize() * scale);
        paint.setColor(info.getColor());
        Typeface typeface;
        // Picks one of the four typeface styles from the bold and italic flags.
        if (info.isBold() && info.isItalic()) {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        } else if (info.isBold() && !info.isItalic()) {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        } else if (!info.isBold() && info.isItalic()) {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
        } else {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        }
        paint.setTypeface(typeface);

        Rect baseRect = new Rect();
        Rect contentRect = new Rect();
        contentRect.set(0, 0, 0, 0);
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // dft is the full line height from the font's top to its bottom, used as the minimum row
        // height.
        int dft = Math.abs(fm.top) + Math.abs(fm.bottom);
        // Grows contentRect line by line: its width becomes the widest line and its height gains
        // at least dft per line.
        for (int i = 0; i < contentList.size(); i++) {
            String txt = contentList.get(i);
            paint.getTextBounds(txt, 0, txt.length(), baseRect);
            int height = Math.max(dft, baseRect.height());
            // An empty line measures zero height; it is given a zero-width box of row height so it
            // still takes a row.
            if (baseRect.height() <= 0) {
                baseRect.set(0, 0, 0, height);
            }
            expandRect(contentRect, baseRect, 0, dft);
        }
        // Moves the block so its center lands on the subtitle's relative center scaled to the
        // output size.
        contentRect.offset((int) (info.getCenterX() * w - contentRect.width() / 2), (int) (info.getCenterY() * h - contentRect.height() / 2));
        canvas.save();
        canvas.rotate(info.getRotation(), contentRect.centerX(), contentRect.centerY());

        // Offset from a row's vertical middle to the text baseline, derived from the font metrics.
        float baseY = dft / 2f - fm.bottom;
        // The block height split evenly across the rows; e.g. 3 rows with dft 40 give height 120
        // and rows 40 apart, the first baseline 20 below the top plus baseY.
        float alignY = (contentRect.height() / (contentList.size() + 0f));
        float posY = alignY / 2 + contentRect.top + baseY;
        for (int i = 0; i < contentList.size(); i++) {
            String content = contentList.get(i);
            // With CENTER alignment, x is the block's middle, so each line is centered on its own
            // width.
            canvas.drawText(content, contentRect.centerX(), posY, paint);
            posY = posY + alignY;
        }
        canvas.restore();
    }

    /**
     * Grows currentRect in place to take one more line: left and top stay, the right edge widens
     * to nextRect's width if that is not narrower, and the bottom drops by max(next height, dft)
     * plus maxHeightPlus; e.g. (0,0,100,40) with a 150x30 line and dft 40 becomes (0,0,150,80).
     */
    private void expandRect(Rect currentRect, Rect nextRect, int maxHeightPlus, int dft) {
        if (currentRect == null || nextRect == null) {
            return;
        }
        int offsetHeight = 0;
        int l = currentRect.left;
        int t = currentRect.top;
        int r = currentRect.right;
        int b = currentRect.bottom;
        int right = r;
        if (currentRect.width() <= nextRect.width()) {
            right = nextRect.width() + l;
        }
        int maxHeight = Math.max(nextRect.height(), dft);
        offsetHeight = maxHeightPlus + maxHeight;
        currentRect.set(l, t, right, b + offsetHeight);
    }


    /**
     * 渲染涂鸦和字幕
     */
    private Bitmap renderOverlay(int w, int h) {
        // Returns null only when there are neither doodles nor subtitles.
        if (editModel.getDoodles().size() <= 0 && editModel.getSubtitles().size() <= 0) {
            return null;
        }
        // Output-to-model width ratio, shared by the doodle scaling and the subtitle text size.
        float scale = w / (editModel.getWidth() + 0f);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));

        // Doodle paths are in model coordinates, so they are first drawn on a model-sized bitmap
        // and then scaled as a whole.
        Bitmap tempBitmap = Bitmap.createBitmap(editModel.getWidth(), editModel.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(tempBitmap);

        ArrayList<DoodleInfo> doodles = editModel.getDoodles();
        for (int i = 0; i < doodles.size(); i++) {
            DoodleInfo info = doodles.get(i);
            tempCanvas.drawPath(info.getPath(), info.getPaint());
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Scales the model-sized doodle layer to the output size by the same factor on both axes,
        // without filtering.
        Bitmap chua = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, false);
        canvas.drawBitmap(chua, 0, 0, null);

        // Subtitles go on their own output-sized layer, which is composited over the doodles
        // afterwards.
        Bitmap textBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas textCanvas = new Canvas(textBitmap);

        ArrayList<String> contentList = new ArrayList<>();
        ArrayList<SubtitleInfo> subtitles = editModel.getSubtitles();
        for (int i = 0; i < subtitles.size(); i++) {
            // Each newline-separated segment is wrapped on its own, and all lines of the subtitle
            // are drawn by one drawSubtitles call. contentList is cleared per subtitle.
            String[] subtitle = subtitles.get(i).getText().split("\n");
            // String.split drops trailing empty segments, so a trailing newline adds no row, while
            // empty middle segments become empty rows.
            contentList.clear();
            for (int j = 0; j < subtitle.length; j++) {
                String text = subtitle[j];
                // Segments under 12 characters stay whole; longer ones are cut into 12-character
                // pieces plus any remainder, e.g. 27 characters give 12, 12 and 3, and exactly 24
                // give two pieces.
                if (text.length() < 12) {
                    contentList.add(text);
                } else {
                    // 每12个字符一行
                    int StringListSize = text.length() / 12;
                    int part = 0;
                    while (part < StringListSize) {
                        contentList.add(text.substring(part * 12, (part + 1) * 12));
                        part++;
                    }
                    if (text.length() % 12 != 0) {
                        contentList.add(text.substring(StringListSize * 12));
                    }
                }
            }
            drawSubtitles(textCanvas, subtitles.get(i), contentList, w, h, scale);
        }
        canvas.drawBitmap(textBitmap, 0, 0, null);
        return bitmap;
    }


    private void initViews() {
        rootLayout = $(R.id.root);
        TextView title = $(R.id.tvTitle);
        title.setVisibility(View.VISIBLE);
        title.setText(this.title);
        exportButton = $(R.id.btnExport);
        exportButton.setText(getString(R.string.save));

        // Close goes through onBackPressed, so it follows the same per-mode rules as the back key.
        $(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportPicture();
            }
        });
        imageView = $(R.id.show_image);
        // Lets the preview zoom out to half size.
        imageView.setMinimumScale(0.5f);
        imageView.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
            }
        });

        cropView = $(R.id.cv_crop);
        cropView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        cropView.setListener(new CropView.CropListener() {
            @Override
            public void onCropStart() {
                // Only state 0 or 2 shows the ratio prompt here; see cropPromptState.
                if (cropPromptState == -1 || cropPromptState == 1) {
                    return;
                }
                if (cropPromptState == 2) {
                    cropPromptState = -1;
                } else {
                    cropPromptState = 1;
                }
                onToast(getString(R.string.cover_prompt_proportion));
            }
        });

        ColorDragView colorDragView = $(R.id.color_bg);
        // The chosen color becomes the background that exportBitmap fills before drawing the base
        // image.
        colorDragView.setColorChangedListener(new ColorPicker.ColorChangeListener() {
            @Override
            public void onColorChanged(int color, int index) {
                editModel.setDoodleColor(color);
                cropView.resetState(4);
            }
        });
    }


    /**
     * Order matters: the model is sized from the decoded bitmap before anything reads its width,
     * and initMenu must run before showLoading because exportBitmap reads menuFragment's mode.
     */
    private void initData() {
        editModel = new PictureInfo();
        sourceBitmap = BitmapHelper.decodeSampledBitmap(this, picturePath, maxWidth, maxHeight);
        // If decoding fails, the model size is never set.
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            editModel.setSize(sourceBitmap.getWidth(), sourceBitmap.getHeight());
        }
        initMenu();
        showLoading();
        initVisibility();
        cropView.setDataModel(editModel);
        presenter = new PictureEditor(this, rootLayout, editModel);
        // Both a cancel and a save in the editor return to the main menu.
        presenter.setListener(new PictureEditor.EditCallback() {
            @Override
            public void onCancel() {
                resetToMainMenu();
            }

            @Override
            public void onSave() {
                resetToMainMenu();

            }
        });

        // For a cover with a fixed ratio, the screen starts in edit mode with the largest top-left
        // box of that ratio; e.g. a 4:3 picture (1.333) with target 1 gives bounds 0.75 wide and
        // full height.
        if (fromCover && aspectRatio > 0) {
            //第一次进入提示标识
            cropPromptState = 0;
            menuFragment.setMode(EditMenuFragment.MODE_EDIT);
            //图片真实比例
            float realAspectRatio = editModel.getWidth() * 1f / editModel.getHeight();
            RectF rectF;
            if (realAspectRatio > aspectRatio) {
                float scale = aspectRatio / realAspectRatio;
                rectF = new RectF(0, 0, scale, 1);
            } else {
                // A taller picture keeps full width instead; e.g. 3:4 (0.75) with target 16:9
                // gives a height of 0.75 / 1.778, about 0.42.
                float scale = realAspectRatio / aspectRatio;
                rectF = new RectF(0, 0, 1, scale);
            }
            editModel.setBounds(rectF);

            cropView.resetState(3);
        }
        // Runs as a later main-thread message, after this setup returns; function 1 opens crop, 2
        // opens doodle with text input, 3 opens doodle with stickers, and any other value opens
        // the main menu.
        $(R.id.menu_fragment).post(new Runnable() {
            @Override
            public void run() {
                if (function == 1) {
                    onCropSelected();
                    menuFragment.applyMode(EditMenuFragment.MODE_EDIT);
                } else if (2 == function) {
                    onDoodleMenuSelected();
                    onText();
                    menuFragment.applyMode(EditMenuFragment.MODE_DOODLE);
                } else if (3 == function) {
                    onDoodleMenuSelected();
                    onSticker();
                    menuFragment.applyMode(EditMenuFragment.MODE_DOODLE);
                } else {
                    menuFragment.applyMode(EditMenuFragment.MODE_MENU);
                }
            }
        });
    }

    /**
     * Keeps an existing fragment if there is one, and always reattaches this activity as its
     * listener before placing it in the container.
     */
    private void initMenu() {
        if (menuFragment == null) {
            menuFragment = EditMenuFragment.newInstance();
        }
        menuFragment.setListener(this);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.menu_fragment, menuFragment);
        ft.commit();
    }

    /**
     * Renders the preview synchronously on the calling thread, with the progress dialog shown
     * around it.
     */
    private void showLoading() {
        DialogUtils.showProgress(this, getString(R.string.loading));
        exportBitmap(true);
        DialogUtils.dismissProgress();
    }

    /**
     * The main-menu layout: preview and save visible, crop view and both tool menus hidden.
     */
    private void initVisibility() {
        exportButton.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        cropView.setVisibility(View.GONE);
        setViewVisibility(R.id.rl_menu_crop, false);
        setViewVisibility(R.id.rl_menu_doodle, false);
    }


    /**
     * Behavior depends on the mode: edit mode drops the cached transform and returns to the menu,
     * doodle mode asks the editor to finish and keep changes, and the main menu saves the picture.
     */
    private void exportPicture() {
        int mode = menuFragment.getMode();
        if (mode == EditMenuFragment.MODE_EDIT) {
            if (transformedBitmap != null && !transformedBitmap.isRecycled()) {
                transformedBitmap.recycle();
                transformedBitmap = null;
            }
            resetToMainMenu();
        } else if (mode == EditMenuFragment.MODE_DOODLE) {
            presenter.finishEditing(true);
        } else if (mode == EditMenuFragment.MODE_MENU) {
            DialogUtils.showProgress(this, getString(R.string.loading));
            //重新解码原图
            sourceBitmap = BitmapFactory.decodeFile(picturePath);
            if (doodleBitmap != null && !doodleBitmap.isRecycled()) {
                doodleBitmap.recycle();
                doodleBitmap = null;
            }
            if (mosaicBitmap != null && !mosaicBitmap.isRecycled()) {
                mosaicBitmap.recycle();
                mosaicBitmap = null;
            }
            if (transformedBitmap != null && !transformedBitmap.isRecycled()) {
                transformedBitmap.recycle();
                transformedBitmap = null;
            }
            // The save runs off the main thread; the progress dialog shown above is dismissed from
            // the UI thread in both outcomes.
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    final String savePath = StoragePaths.newImageFileInDefault();
                    boolean saveBitmap = BitmapHelper.saveBitmap(exportBitmap(false), savePath);
                    if (saveBitmap) {
                        //保存到相册
                        File saveFile = new File(savePath);
                        try {
                            // Also adds the file to the gallery; a missing file is only logged and
                            // the save still counts as done.
                            MediaStore.Images.Media.insertImage(getContentResolver(), saveFile.getAbsolutePath(),
                                    saveFile.getName(), null);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (!fromCover) {
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saveFile)));
                        }

                        // Closing is done on the UI thread, and only a cover caller gets the path
                        // back as the result.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.dismissProgress();
                                if (fromCover) {
                                    Intent intent = new Intent();
                                    intent.putExtra("picture_path", savePath);
                                    setResult(Activity.RESULT_OK, intent);
                                }
                                finish();
                                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.dismissProgress();
                                onToast(getString(R.string.photo_save_fail));
                            }
                        });
                    }
                }
            });

        }
    }


    /**
     * One thread and a queue of one with DiscardOldestPolicy: at most one save runs and one waits,
     * and a further submission pushes out the waiting one. The idle thread ends after 10 seconds.
     */
    private ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1),
                    new ThreadPoolExecutor.DiscardOldestPolicy());
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }

    /**
     * Restores the main layout and mode before re-rendering the preview, then re-enables zoom that
     * doodle mode turns off.
     */
    private void resetToMainMenu() {
        initVisibility();
        menuFragment.resetMode();
        showLoading();
        imageView.setZoomable(true);
    }

    private Bitmap copySourceBitmap() {
        return Bitmap.createBitmap(sourceBitmap);
    }

    /**
     * Cancel does nothing; confirm writes back the bounds snapshot from onScale, which is null if
     * onScale never ran, as onReset also sets, then resyncs the crop view and returns to the menu.
     */
    private void confirmCancelChanges() {
        DialogUtils.createConfirmDialog(this, getString(R.string.dialog_tips),
                getString(R.string.cancel_all_changed), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editModel.setBounds(cropRect);
                        cropView.resetState(3);
                        if (menuFragment.getMode() == EditMenuFragment.MODE_EDIT) {
                            // In edit mode, cropView.saveToModel is called after the reset so that
                            // the model holds the restored state.
                            cropView.saveToModel();
                        }
                        resetToMainMenu();
                    }
                }, false, null).show();
    }

    //退出编辑
    private void confirmExit() {
        // Confirming closes the activity without setting a result; cancelling only closes the
        // dialog.
        DialogUtils.createConfirmDialog(this, getString(R.string.dialog_tips),
                getString(R.string.cancel_all_changed), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, false, null).show();
    }

    @Override
    public void onCancel() {
        exportPicture();
    }

    /**
     * 裁剪
     */
    @Override
    public void onCropSelected() {
        exportButton.setVisibility(View.GONE);
        setViewVisibility(R.id.rl_menu_crop, true);
        //隐藏原始的Photoview
        imageView.setVisibility(View.GONE);
        showCropView();
    }

    /**
     * 涂鸦
     */
    @Override
    public void onDoodleMenuSelected() {
        // The preview is re-rendered and zoom reset to 1 before the display rect is read, so the
        // editor gets the bounds of the unzoomed picture.
        exportButton.setVisibility(View.GONE);
        showLoading();
        imageView.setScale(1f, true);
        setViewVisibility(R.id.rl_menu_doodle, true);
        // Dropping the cached layers makes the next export redraw them with whatever is added
        // while doodling.
        if (doodleBitmap != null && !doodleBitmap.isRecycled()) {
            doodleBitmap.recycle();
            doodleBitmap = null;
        }
        if (mosaicBitmap != null && !mosaicBitmap.isRecycled()) {
            mosaicBitmap.recycle();
            mosaicBitmap = null;
        }
        presenter.setContentBounds(imageView.getDisplayRect());
        onDoodle();
    }

    @Override
    public void onReset() {
        editModel.setDoodleColor(Color.BLACK);
        editModel.setRotation(0);
        editModel.setScale(1);
        editModel.setPivotX(0.5f);
        editModel.setPivotY(0.5f);
        editModel.setFlippedHorizontal(false);
        editModel.setFlippedVertical(false);
        editModel.setBounds(null);
        if (fromCover && aspectRatio > 0) {
            //图片真实比例
            float realAspectRatio = editModel.getWidth() * 1f / editModel.getHeight();
            RectF rectF;
            if (realAspectRatio > aspectRatio) {
                float scale = aspectRatio / realAspectRatio;
                rectF = new RectF(0, 0, scale, 1);
            } else {
                float scale = realAspectRatio / aspectRatio;
                rectF = new RectF(0, 0, 1, scale);
            }
            editModel.setBounds(rectF);
        }
        cropView.resetState(0);
    }

    @Override
    public void onMirrorHorizontal() {
        setViewVisibility(R.id.menu_background, false);
        // Each call toggles the flag, so two calls cancel out.
        editModel.setFlippedHorizontal(!editModel.isFlippedHorizontal());
        cropView.resetState(1);
    }

    @Override
    public void onMirrorVertical() {
        setViewVisibility(R.id.menu_background, false);
        editModel.setFlippedVertical(!editModel.isFlippedVertical());
        cropView.resetState(1);
    }

    @Override
    public void onRotate() {
        setViewVisibility(R.id.menu_background, false);
        // Rotation accumulates in steps of -90 and is never wrapped, so four taps reach -360.
        editModel.setRotation(editModel.getRotation() - 90);
        cropView.resetState(2);
    }

    @Override
    public void onScale() {

        // Kept so confirmCancelChanges can restore the bounds from before the ratio change.
        cropRect = editModel.getBounds();
        setViewVisibility(R.id.menu_background, false);

        final String[] items = getResources().getStringArray(R.array.vepub_crop_scale);
        // Shows the cover ratio prompt only from state 0 or 1; see cropPromptState.
        if (fromCover && cropPromptState != -1 && cropPromptState != 2) {
            if (cropPromptState == 1) {
                cropPromptState = -1;
            } else {
                cropPromptState = 2;
            }
            onToast(getString(R.string.cover_prompt_proportion));
        }

        DialogUtils.showListDialog(this, getString(R.string.compress_size_constrain), items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Items 0 to 4 select 1:1, 16:9, 9:16, 4:3 and 3:4; any other index keeps the
                // picture's own ratio, giving bounds of full width and height.
                float realAspectRatio = editModel.getWidth() * 1f / editModel.getHeight();
                float aspectRatio = realAspectRatio;
                if (which == 0) {
                    aspectRatio = 1f;
                } else if (which == 1) {
                    aspectRatio = 16f / 9f;
                } else if (which == 2) {
                    aspectRatio = 9f / 16f;
                } else if (which == 3) {
                    aspectRatio = 4f / 3f;
                } else if (which == 4) {
                    aspectRatio = 3f / 4f;
                }
                RectF rectF;
                if (realAspectRatio > aspectRatio) {
                    float scale = aspectRatio / realAspectRatio;
                    rectF = new RectF(0, 0, scale, 1);
                } else {
                    float scale = realAspectRatio / aspectRatio;
                    rectF = new RectF(0, 0, 1, scale);
                }
                editModel.setBounds(rectF);
                cropView.resetState(3);
            }
        });
    }

    @Override
    public void onBackground() {
        // Toggles the background color menu; the transform actions above always hide it.
        if ($(R.id.menu_background).getVisibility() == View.GONE) {
            setViewVisibility(R.id.menu_background, true);
        } else {
            setViewVisibility(R.id.menu_background, false);
        }
    }

    @Override
    public void onDoodle() {
        presenter.toggleDoodleMode();
    }

    @Override
    public void onText() {
        presenter.toggleSubtitleInput();
    }

    @Override
    public void onSticker() {
        presenter.toggleStickerMode();
    }

    /**
     * The crop view gets a bitmap only when it changes from GONE to visible, so calling this while
     * it is shown does nothing.
     */
    public void showCropView() {
        setViewVisibility(R.id.menu_background, false);
        if (cropView.getVisibility() == View.GONE) {
            cropView.setVisibility(View.VISIBLE);
            Bitmap bmp = copySourceBitmap();
            cropView.setBitmap(bmp);
        }
    }

    @Override
    public void onBackPressed() {
        // Main menu asks before leaving, doodle mode ends editing without saving, and edit mode
        // asks only if the crop view reports changes; any other mode always asks.
        int mode = menuFragment.getMode();
        if (mode == EditMenuFragment.MODE_MENU) {
            confirmExit();
        } else if (mode == EditMenuFragment.MODE_DOODLE) {
            presenter.finishEditing(false);
        } else if (mode == EditMenuFragment.MODE_EDIT) {
            if (cropView.isChanged()) {
                confirmCancelChanges();
            } else {
                resetToMainMenu();
            }
        } else {
            confirmCancelChanges();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vepub_activity_edit_picture);

        Intent intent = getIntent();
        picturePath = intent.getStringExtra("picture_path");
        // Without a picture path the activity closes at once, before any view or model setup.
        if (TextUtils.isEmpty(picturePath)) {
            finish();
            return;
        }
        title = getString(R.string.desc);
        title = intent.getStringExtra("title");
        aspectRatio = intent.getFloatExtra("ASP", 0);
        fromCover = intent.getBooleanExtra("from_cover", false);
        function = intent.getIntExtra("function", 0);
        // Views must exist before initData, which renders into them.
        initViews();
        initData();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // presenter is set only once initData has run, so an early finish in onCreate skips this
        // cleanup.
        if (presenter != null) {
            presenter.clearAll();
            editModel.release();
            cropView.release();
        }
    }
}
