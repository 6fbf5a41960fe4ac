/*
 * Drives the on-picture editing overlay: a SubtitleView that holds both subtitles and doodles, a
 * StickerView, a horizontal sticker picker, and the text and doodle control panels. The
 * constructor looks up the activity content view and wires up all controls. setContentBounds then
 * sizes both overlays and loads the state saved in PictureInfo. finishEditing either writes the
 * overlay state back into PictureInfo or clears it, then reports through EditCallback. Text input
 * watches the soft keyboard through a global layout listener, placing the edit frame above the
 * keyboard and confirming the subtitle when the keyboard closes; editingSubtitle, editingIndex,
 * keyboardHidden and layoutListener are shared by these steps and reset together in
 * resetEditState.
 */
package com.dalrivio.publik.picture.editor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.InputUtls;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.publik.R;
import com.dalrivio.publik.adapter.CoverStickerDataAdapter;
import com.dalrivio.publik.filtersort.SortListModel;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.ISortApi;
import com.dalrivio.publik.model.StickerStyle;
import com.dalrivio.publik.picture.PictureInfo;
import com.dalrivio.publik.picture.model.Sticker;
import com.dalrivio.publik.picture.model.SubtitleInfo;
import com.dalrivio.publik.picture.view.StickerView;
import com.dalrivio.publik.picture.view.SubtitleView;
import com.sr.uisdk.ui.ColorDragScrollView;
import com.dalrivio.publik.ui.ColorDragView;
import com.dalrivio.publik.ui.ColorPicker;
import com.dalrivio.publik.utils.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureEditor {
    private RecyclerView stickerList;

    /**
     * Reported by finishEditing: onSave after the overlay state has been copied into PictureInfo,
     * onCancel after an unchanged overlay has been cleared.
     */
    public interface EditCallback {
        void onSave();

        void onCancel();
    }

    private Context context;
    private View rootView;
    private SubtitleView subtitleView;
    private StickerView stickerView;
    private SeekBar alphaSeekBar, widthSeekBar;
    private TextView alphaText, subtitlePreview;
    private ColorDragScrollView colorScroll;
    private ImageView eraserButton;
    private EditText subtitleInput;
    private EditCallback callback;
    private PictureInfo pictureInfo;
    /**
     * The subtitle being re-edited and its index in SubtitleView; an index of -1 means confirming
     * adds a new subtitle instead of replacing one.
     */
    private SubtitleInfo editingSubtitle;
    private int editingIndex = -1;
    private RectF contentBounds;
    private LinearLayout editFrame;
    /**
     * Set by toggleDoodleMode; while true, the doodle menu hides during a touch on SubtitleView
     * and shows again when the touch ends.
     */
    private boolean doodleMode = false;
    private final int hideDelayMessage = 10;
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Returning false lets the Handler's own handleMessage run after this callback as
            // well.
            if (msg.what == hideDelayMessage) {
                onHideTimeout();
            }
            return false;
        }
    });

    /**
     * The context must be an Activity, since it is cast to find the content view. visibleRect is
     * already allocated here because field initializers run before the constructor body.
     */
    public PictureEditor(Context context, View rootView, PictureInfo pictureInfo) {
        this.rootView = rootView;
        this.context = context;
        this.pictureInfo = pictureInfo;
        contentView = ((Activity) context).findViewById(android.R.id.content);
        contentView.getGlobalVisibleRect(visibleRect);
        initViews();
        // Removing first leaves no earlier timeout message pending before a new one is queued for
        // 2000 ms.
        handler.removeMessages(hideDelayMessage);
        handler.sendEmptyMessageDelayed(hideDelayMessage, 2000);
    }

    /**
     * The return type is inferred from the assignment target, so a view of another class fails
     * with ClassCastException where the result is assigned.
     */
    private <T extends View> T findChild(int id) {
        return rootView.findViewById(id);
    }

    private void initViews() {
        subtitleView = findChild(R.id.sv_subtitle);
        if (contentBounds != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) subtitleView.getLayoutParams();
            params.width = (int) contentBounds.width();
            params.height = (int) contentBounds.height();
            subtitleView.setLayoutParams(params);
        }
        subtitleView.setListener(new SubtitleView.SubtitleListener() {
            @Override
            public void onTouchDown() {
                if (doodleMode) {
                    findChild(R.id.menu_doodle).setVisibility(View.GONE);
                }
            }

            @Override
            public void onTouchMove() {
            }

            @Override
            public void onTouchUp() {
                if (doodleMode) {
                    findChild(R.id.menu_doodle).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSubtitleDragOut(SubtitleInfo target, int index) {
                editingSubtitle = target;
                editingIndex = index;
                editSubtitle();
            }

            @Override
            public void onDoubleTap() {
                toggleSubtitleInput();
            }
        });

        stickerView = findChild(R.id.sv_sticker);

        initStickerList();
        initTextControls();
        initDoodleControls();
    }

    private void initStickerList() {
        stickerList = findChild(R.id.rv_sticker);
        LinearLayoutManager l = new LinearLayoutManager(context);
        l.setOrientation(LinearLayoutManager.HORIZONTAL);
        stickerList.setLayoutManager(l);
        stickerAdapter = new CoverStickerDataAdapter(context, true);
        stickerAdapter.setListener(new ValueListener<StickerStyle>() {
            @Override
            public void onValueChanged(int type, StickerStyle value) {
                // Clears the adapter's selection on every tap before acting on it.
                stickerAdapter.setSelectedPosition(-1);
                // A null style, or a view already holding more than 50 stickers, only shows the
                // limit message; with exactly 50 stickers, another one is still added.
                if (value == null || stickerView.getStickerList().size() > 50) {
                    Toast.makeText(context, context.getString(R.string.sticker_max, 50), Toast.LENGTH_SHORT).show();
                } else {
                    // Only downloaded styles are used, and their localPath is read as a directory;
                    // listFiles returns null when it is not one or cannot be read.
                    if (value.downloaded) {
                        File f = new File(value.localPath);
                        File[] files = f.listFiles();
                        if (files == null)
                            return;
                        if (files.length > 0) {
                            Bitmap bitmap = null;
                            // The first file in the directory that decodes to a bitmap is used and
                            // the rest are skipped; if none decodes, nothing is added.
                            for (File file : files) {
                                String largePath = StoragePaths.canonicalPath(file);
                                bitmap = BitmapFactory.decodeFile(largePath);
                                if (bitmap != null) {
                                    break;
                                }
                            }
                            if (bitmap != null && !bitmap.isRecycled()) {
                                // The sticker is sized against the picture, and a center on or
                                // outside the picture bounds is moved to the bounds center. For
                                // bounds with left 0.1 and right 0.9, a centerX of 0.95 becomes
                                // 0.5.
                                Sticker sticker = new Sticker(bitmap, pictureInfo.getWidth(), pictureInfo.getHeight());
                                RectF targetRect = pictureInfo.getBounds();
                                if (sticker.getCenterX() <= targetRect.left || sticker.getCenterX() >= targetRect.right) {
                                    sticker.setCenterX(targetRect.centerX());
                                }
                                if (sticker.getCenterY() <= targetRect.top || sticker.getCenterY() >= targetRect.bottom) {
                                    sticker.setCenterY(targetRect.centerY());
                                }
                                stickerView.addSticker(sticker);
                            }
                        }
                    }
                }
            }
        });
        stickerList.setAdapter(stickerAdapter);
        loadStickerData();
    }

    private void initDoodleControls() {
        alphaSeekBar = findChild(R.id.sb_alpha);
        alphaText = findChild(R.id.tv_alpha);
        widthSeekBar = findChild(R.id.sb_width);
        colorScroll = findChild(R.id.color_doodle);
        eraserButton = findChild(R.id.btn_eraser);
        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state is the eraser flag passed to SubtitleView.
                eraserButton.setSelected(!eraserButton.isSelected());
                subtitleView.setEraser(eraserButton.isSelected());
            }
        });
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is turned into a fraction of the maximum; for example, 40 of 100 gives
                // 0.4 and the label 40%. Only changes made by the user reach SubtitleView, while
                // programmatic changes just update the label.
                float percent = progress / (alphaSeekBar.getMax() + 0f);
                alphaText.setText(((int) (percent * 100f)) + "%");
                if (fromUser) {
                    subtitleView.setDoodleAlpha(percent);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the doodle width.
                if (fromUser) {
                    float percent = progress / (alphaSeekBar.getMax() + 0f);
                    subtitleView.setDoodleWidth(percent);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        colorScroll.setColorChangedListener(new ColorPicker.ColorChangeListener() {
            @Override
            public void onColorChanged(int color, int index) {
                subtitleView.setDoodleColor(color);
                eraserButton.setSelected(false);
            }
        });
        findChild(R.id.btn_revoke).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtitleView.undo();
            }
        });
        findChild(R.id.btn_reduction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtitleView.redo();
            }
        });
    }

    private void initTextControls() {
        subtitlePreview = findChild(R.id.edit_subtitle);
        subtitleInput = findChild(R.id.subtitle_et);
        editFrame = findChild(R.id.rl_edit_frame);
        subtitleInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The preview mirrors every change to the input text.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                subtitlePreview.setText(s);
            }

            public void afterTextChanged(Editable s) {
            }
        });
        findChild(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSubtitle();
            }
        });
        findChild(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSubtitle();
            }
        });
        // This button and btn_sure both confirm the subtitle in the same way.
        findChild(R.id.subtitle_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSubtitle();
            }
        });
        findChild(R.id.ivClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtitleInput.setText("");
            }
        });
        findChild(R.id.btn_bold).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips bold while keeping italic, rebuilding from the default typeface: bold
                // italic becomes italic, plain becomes bold, and a missing typeface counts as
                // plain.
                Typeface tf = subtitlePreview.getTypeface();
                if (tf == null) {
                    tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
                } else if (tf.isBold()) {
                    if (tf.isItalic()) {
                        tf = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
                    } else {
                        tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                    }
                } else {
                    if (tf.isItalic()) {
                        tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
                    } else {
                        tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
                    }
                }
                subtitlePreview.setTypeface(tf);
            }
        });
        findChild(R.id.btn_italic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips italic while keeping bold, in the same way as the bold button: bold
                // becomes bold italic, and italic becomes plain.
                Typeface tf = subtitlePreview.getTypeface();
                if (tf == null) {
                    tf = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
                } else if (tf.isBold()) {
                    if (tf.isItalic()) {
                        tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
                    } else {
                        tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
                    }
                } else {
                    if (tf.isItalic()) {
                        tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                    } else {
                        tf = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
                    }
                }
                subtitlePreview.setTypeface(tf);
            }
        });
        ColorDragView colorDrag = findChild(R.id.color);
        colorDrag.setColorChangedListener(new ColorPicker.ColorChangeListener() {
            @Override
            public void onColorChanged(int color, int index) {
                // Only the preview changes color; confirmSubtitle copies the preview's current
                // color into the subtitle.
                subtitlePreview.setTextColor(color);
            }
        });
    }

    /**
     * Takes the text, color and style from the input and the preview. Trimmed empty text adds or
     * changes nothing, but the menu still closes and the edit state is reset. The branch must read
     * editingIndex before resetEditState clears it.
     */
    private void confirmSubtitle() {
        findChild(R.id.menu_text).setVisibility(View.GONE);
        findChild(R.id.titlebar_layout).setVisibility(View.VISIBLE);
        String text = subtitleInput.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            // Index -1 means a new subtitle: it is styled from the preview and, if its center lies
            // on or outside the picture bounds, moved to the bounds center before being added.
            if (editingIndex == -1) {
                SubtitleInfo subtitle = new SubtitleInfo(text);
                subtitle.setTextColor(subtitlePreview.getCurrentTextColor());
                Typeface tf = subtitlePreview.getTypeface();
                if (tf != null) {
                    subtitle.setBold(tf.isBold());
                    subtitle.setItalic(tf.isItalic());
                }

                RectF targetRect = pictureInfo.getBounds();
                if (subtitle.getCenterX() <= targetRect.left || subtitle.getCenterX() >= targetRect.right) {
                    subtitle.setCenterX(targetRect.centerX());
                }
                if (subtitle.getCenterY() <= targetRect.top || subtitle.getCenterY() >= targetRect.bottom) {
                    subtitle.setCenterY(targetRect.centerY());
                }
                subtitleView.addSubtitle(subtitle);
            } else {
                // An edited subtitle is changed in place and written back at the index it came
                // from.
                editingSubtitle.setText(text);
                editingSubtitle.setTextColor(subtitlePreview.getCurrentTextColor());
                Typeface tf = subtitlePreview.getTypeface();
                if (tf != null) {
                    editingSubtitle.setBold(tf.isBold());
                    editingSubtitle.setItalic(tf.isItalic());
                }
                subtitleView.setSubInfos(editingSubtitle, editingIndex);
            }
        }
        resetEditState();
        InputUtls.hideKeyboard(subtitleInput); // 关闭软键盘
    }

    private void cancelSubtitle() {
        findChild(R.id.menu_text).setVisibility(View.GONE);
        findChild(R.id.menu_doodle).setVisibility(View.GONE);
        findChild(R.id.titlebar_layout).setVisibility(View.VISIBLE);

        // When an existing subtitle was being edited, it is written back unchanged at its index.
        if (editingIndex != -1) {
            subtitleView.setSubInfos(editingSubtitle, editingIndex);
        }
        resetEditState();
        InputUtls.hideKeyboard(subtitleInput); // 关闭软键盘
    }

    private void editSubtitle() {
        // Does nothing unless a target and a valid index were set, as onSubtitleDragOut does.
        if (editingSubtitle == null || editingIndex < 0) {
            return;
        }
        findChild(R.id.titlebar_layout).setVisibility(View.INVISIBLE);
        findChild(R.id.menu_doodle).setVisibility(View.GONE);
        findChild(R.id.menu_text).setVisibility(View.VISIBLE);
        findChild(R.id.menu_sticker).setVisibility(View.GONE);
        // addLayoutListener calls resetEditState, which clears editingSubtitle and editingIndex.
        // Both are therefore saved before it and restored after it.
        subtitlePreview.setText(editingSubtitle.getText());
        subtitlePreview.setTextColor(editingSubtitle.getTextColor());
        Typeface tf;
        // The two stored flags select one of four typefaces, so the preview starts in the
        // subtitle's style and the bold and italic buttons toggle from there.
        if (editingSubtitle.isBold() && editingSubtitle.isItalic()) {
            tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        } else if (editingSubtitle.isBold() && !editingSubtitle.isItalic()) {
            tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        } else if (!editingSubtitle.isBold() && editingSubtitle.isItalic()) {
            tf = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
        } else {
            tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        }
        subtitlePreview.setTypeface(tf);
        subtitleInput.setText(editingSubtitle.getText());
        // Puts the cursor after the last character.
        subtitleInput.setSelection(editingSubtitle.getText().length());
        SubtitleInfo target = editingSubtitle;
        int index = editingIndex;
        addLayoutListener();
        editingSubtitle = target;
        editingIndex = index;
        InputUtls.showInput(subtitleInput);
    }

    private void onHideTimeout() {
    }

    private View contentView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private boolean keyboardHidden = true;
    private Rect visibleRect = new Rect();

    /**
     * Calls resetEditState first, which also removes any listener already registered, so at most
     * one listener is active. A new one is added only when both contentView and editFrame exist.
     */
    private void addLayoutListener() {
        resetEditState();
        if (contentView != null && editFrame != null) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    onLayoutChanged();
                }
            };
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Used by confirm, cancel, finishEditing and addLayoutListener. It turns SubtitleView editing
     * off, forgets the edit target, marks the keyboard hidden and unregisters the layout listener.
     */
    private void resetEditState() {
        subtitleView.setEditing(false);
        keyboardHidden = true;
        editingIndex = -1;
        editingSubtitle = null;
        if (contentView != null && layoutListener != null) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
    }

    private void onLayoutChanged() {
        Rect r = new Rect();        //r是指布局的大小位置
        contentView.getWindowVisibleDisplayFrame(r);    //获取可见位置的大小

        int h = r.height();        //获取布局（可见位置）的高度
        int rootViewHeight = contentView.getRootView().getHeight();//获取根布局的高度
        int keyboardHeight = rootViewHeight - h;    //获得键盘的高度
        // A difference above 200 px counts as an open keyboard; with a root height of 2000 and a
        // visible height of 1200, keyboardHeight is 800. Smaller differences are treated as no
        // keyboard.
        if (keyboardHeight > 200) {
            // The frame is moved only on the first layout after the keyboard appears, not on each
            // later layout while it stays open.
            if (keyboardHidden) {
                keyboardHidden = false;
                contentView.getGlobalVisibleRect(visibleRect);

                // Keep the edit frame just above the keyboard
                int editFrameTop = visibleRect.bottom - keyboardHeight - CoreUtils.dip2px(context, 100);
                // With visibleRect.bottom at 2000, a keyboard height of 800 and dip2px returning
                // 300, the frame top is set to 900.
                editFrame.setY(editFrameTop);
            }
        } else if (!keyboardHidden) {
            keyboardHidden = true;
            confirmSubtitle();
        }
        contentView.requestLayout();
    }

    private SortListModel stickerLoader;
    private CoverStickerDataAdapter stickerAdapter;
    private ArrayList<StickerStyle> stickers = new ArrayList<>();

    /**
     * Returns without loading when there is no UI configuration or when its soundUrl or stickerUrl
     * is empty. Loading takes two steps: loadSorts reports the categories, then the stickers of
     * the last category are requested. A non-empty result replaces the list and is passed to the
     * adapter with -1. Failures and empty results leave the list as it was.
     */
    private void loadStickerData() {
        UIConfiguration cfg = BaseSdkEntry.getSdkService().getUIConfig();
        if (cfg == null || TextUtils.isEmpty(cfg.soundUrl) || TextUtils.isEmpty(cfg.stickerUrl)) {
            return;
        }
        stickerLoader = new SortListModel(new SortListModel.SortListCallback() {
            @Override
            public void onFailed() {

            }

            @Override
            public void onSortsLoaded(ArrayList<ISortApi> list) {
                if (list != null && list.size() > 0) {
                    stickerLoader.loadStickers(list.get(list.size() - 1).getId());
                }
            }

            @Override
            public void onSuccess(List list) {

            }

            @Override
            public void onItemsLoaded(List list, String lastKey) {
                if (list != null && list.size() > 0) {
                    stickers.clear();
                    stickers.addAll(list);
                    stickerAdapter.setStickers(stickers, -1);
                }
            }
        }, cfg.soundTypeUrl, cfg.stickerUrl, "stickers");
        stickerLoader.loadSorts();
    }

    /**
     * Type 2 on SubtitleView opens the text panel for a new subtitle; any other type closes it and
     * turns editing off. addLayoutListener resets the edit state, so it runs before
     * setEditing(true) and leaves editingIndex at -1, which makes the next confirm add a new
     * subtitle.
     */
    public void toggleSubtitleInput() {
        if (subtitleView.getType() != 2) {
            findChild(R.id.menu_text).setVisibility(View.GONE);
            subtitleView.setEditing(false);
        } else {
            findChild(R.id.titlebar_layout).setVisibility(View.INVISIBLE);
            findChild(R.id.menu_text).setVisibility(View.VISIBLE);
            subtitlePreview.setText("字幕");
            addLayoutListener();
            subtitleInput.setText(null);
            subtitleInput.setHint("字幕");
            InputUtls.showInput(subtitleInput);
            subtitleView.setEditing(true);
        }
        // In both cases, the doodle and sticker menus close and the stickers are unfocused.
        findChild(R.id.menu_doodle).setVisibility(View.GONE);
        findChild(R.id.menu_sticker).setVisibility(View.GONE);
        stickerView.unfocusStickers();
    }


    /**
     * Shows both overlays and sizes them to the bounds, truncating the sizes to whole pixels. It
     * then loads them from PictureInfo, with the stickers taken as copies from getStickers.
     */
    public void setContentBounds(RectF bounds) {
        subtitleView.setVisibility(View.VISIBLE);
        stickerView.setVisibility(View.VISIBLE);

        contentBounds = new RectF(bounds);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) subtitleView.getLayoutParams();
        params.width = (int) contentBounds.width();
        params.height = (int) contentBounds.height();
        subtitleView.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) stickerView.getLayoutParams();
        params.width = (int) contentBounds.width();
        params.height = (int) contentBounds.height();
        stickerView.setLayoutParams(params);

        subtitleView.setInfos(pictureInfo);
        stickerView.loadStickers(pictureInfo, pictureInfo.getStickers());
    }

    public void setListener(EditCallback callback) {
        this.callback = callback;
    }


    /**
     * Saving copies subtitles, doodles and stickers from the views into PictureInfo, whose setters
     * copy each element, before the views are cleared, so the order of these steps matters.
     */
    public void finishEditing(boolean save) {
        if (save) {
            findChild(R.id.menu_doodle).setVisibility(View.GONE);
            findChild(R.id.menu_text).setVisibility(View.GONE);

            pictureInfo.setSubtitles(subtitleView.getSubtitleInfos());
            pictureInfo.setDoodles(subtitleView.getDoodleInfos());
            pictureInfo.setStickers(stickerView.getStickerList());
            subtitleView.setVisibility(View.GONE);
            subtitleView.clear();
            stickerView.setVisibility(View.GONE);
            stickerView.clearStickers();
            resetEditState();
            if (callback != null) {
                callback.onSave();
            }
        } else {
            // Without saving, a changed overlay goes to confirmDiscard and no callback runs here;
            // an unchanged one is cleared and reported through onCancel.
            if (subtitleView.isDirty() || stickerView.isStickerAdded()) {
                confirmDiscard();
            } else {
                findChild(R.id.menu_doodle).setVisibility(View.GONE);
                findChild(R.id.menu_text).setVisibility(View.GONE);
                subtitleView.setVisibility(View.GONE);
                subtitleView.clear();

                stickerView.setVisibility(View.GONE);
                stickerView.clearStickers();
                resetEditState();
                if (callback != null) {
                    callback.onCancel();
                }
            }
        }
    }

    /**
     * Toggles the doodle menu and doodleMode together. On every call, it also sets SubtitleView to
     * type 1 and pushes the current color, alpha and width from the controls, so the view matches
     * them whatever it was set to before.
     */
    public void toggleDoodleMode() {
        findChild(R.id.menu_text).setVisibility(View.GONE);
        if (findChild(R.id.menu_doodle).getVisibility() == View.GONE) {
            findChild(R.id.menu_doodle).setVisibility(View.VISIBLE);
            doodleMode = true;
        } else {
            findChild(R.id.menu_doodle).setVisibility(View.GONE);
            doodleMode = false;
        }
        findChild(R.id.menu_sticker).setVisibility(View.GONE);
        stickerView.unfocusStickers();
        subtitleView.setType(1);
        subtitleView.setDoodleColor(colorScroll.getColor());
        subtitleView.setDoodleAlpha(alphaSeekBar.getProgress() / (alphaSeekBar.getMax() + 0f));
        subtitleView.setDoodleWidth(widthSeekBar.getProgress() / (widthSeekBar.getMax() + 0f));
        eraserButton.setSelected(false);
    }

    /**
     * Toggles the sticker menu, closes the text and doodle menus, and sets SubtitleView to type 0.
     */
    public void toggleStickerMode() {
        findChild(R.id.menu_text).setVisibility(View.GONE);
        findChild(R.id.menu_doodle).setVisibility(View.GONE);
        if (findChild(R.id.menu_sticker).getVisibility() == View.GONE) {
            findChild(R.id.menu_sticker).setVisibility(View.VISIBLE);
        } else {
            findChild(R.id.menu_sticker).setVisibility(View.GONE);
        }
        subtitleView.setType(0);
        stickerView.unfocusStickers();
    }

    public void confirmDiscard() {
    }

    /**
     * Releases SubtitleView and removes all stickers; the callback is not notified.
     */
    public void clearAll() {
        subtitleView.release();
        stickerView.clearStickers();
    }

}
