/*
 * Runs the overlay stage of picture editing, where subtitles, freehand doodles and stickers are
 * layered over the picture. The host calls show with the display rectangle, which sizes
 * SubtitleView and StickerView and fills them from PictureEditState. It then switches tools with
 * startText, toggleDoodle and toggleSticker, each of which sets its own SubtitleView type (2, 1
 * and 0). Text is typed in an EditText that is mirrored into a preview TextView, and a global
 * layout listener watches the soft keyboard to place the edit frame and to save the text when the
 * keyboard closes. finish either writes both views back into PictureEditState and calls onApply,
 * or discards them, asking first when either view reports changes; selectedIndex and subtitleInfo
 * link the subtitle callbacks to saveSubtitle and cancelSubtitle until resetEditState clears them.
 */
package com.dalrivio.lite.demo.editpicture.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.InputUtls;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.lite.R;
import com.dalrivio.lite.demo.editpicture.PictureEditState;
import com.dalrivio.lite.demo.editpicture.model.StickerItem;
import com.dalrivio.publik.picture.model.SubtitleInfo;
import com.dalrivio.lite.demo.editpicture.view.StickerView;
import com.dalrivio.lite.demo.editpicture.view.SubtitleView;
import com.dalrivio.publik.adapter.ImageAdapter;
import com.dalrivio.publik.filtersort.SortListModel;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.ISortApi;
import com.dalrivio.publik.model.BackgroundStyleItem;
import com.sr.uisdk.ui.ColorDragScrollView;
import com.dalrivio.publik.ui.ColorDragView;
import com.dalrivio.publik.ui.ColorPicker;
import com.dalrivio.publik.utils.DialogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述: 叠加图层编辑模块，包含字幕、涂鸦和贴纸，管理三种内容的交互。
 */
public class OverlayEditor {
    /**
     * Set only by show, which copies the caller's rectangle. Both overlay views take its width and
     * height, truncated to int.
     */
    private RectF displayArea; // 显示区域，决定字幕和贴纸视图的尺寸
    private View rootView; // 编辑页面根视图
    private Context context; // 上下文对象
    private PictureEditState editor; // 图片编辑数据

    private RecyclerView stickerList;
    private ImageAdapter stickerAdapter; // 贴纸列表适配器
    private LinearLayout editFrame;
    private SubtitleView subtitleView;
    private StickerView stickerView;
    private SeekBar alphaSeekBar;
    private TextView alphaText, subtitlePreview;
    private SeekBar widthSeekBar;
    private ColorDragScrollView doodleColorView;
    private ImageView eraserButton; // 橡皮擦按钮

    private EditText subtitleEdit; // 字幕输入框
    private SubtitleInfo subtitleInfo; // 当前字幕信息
    /**
     * -1 means the text being typed is a new subtitle; any other value is the position of the
     * existing subtitle being edited, as reported by onSubtitleChanged.
     */
    private int selectedIndex = -1; // 当前编辑的字幕索引
    /**
     * Remembers that the user opened the doodle menu, so the menu can be hidden while a stroke is
     * drawn and shown again when the stroke ends.
     */
    private boolean doodleShown = false; // 涂鸦菜单是否显示
    /**
     * Starts true so that the first layout pass after the keyboard opens moves the edit frame
     * exactly once; a later pass with the keyboard gone flips it back and saves the subtitle.
     */
    private boolean keyboardHidden = true; // 键盘是否隐藏
    /**
     * First filled in the constructor and refreshed each time the keyboard is seen opening; its
     * bottom edge anchors the edit frame position.
     */
    private Rect visibleRect = new Rect();
    /**
     * At most one listener is kept registered: watchKeyboard and resetEditState remove the old one
     * before replacing or clearing this reference.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener; // 键盘高度监听
    private View contentView; // 内容视图，用于获取可用区域
    private EditCallback callback; // 编辑回调
    private SortListModel stickerLoader; // 贴纸资源加载器
    /**
     * The adapter is given this same list, so onItemsLoaded refills it in place rather than
     * handing over a new list.
     */
    private ArrayList<BackgroundStyleItem> stickers = new ArrayList<>();

    public interface EditCallback {
        void onCancel();

        void onApply();
    }

    /**
     * The context must be an Activity, because the cast below throws ClassCastException otherwise.
     * The content view's visible rectangle is read before the views are wired up.
     */
    public OverlayEditor(Context context, View rootView, PictureEditState editor) {
        this.rootView = rootView;
        this.context = context;
        this.editor = editor;
        contentView = ((Activity) context).findViewById(android.R.id.content);
        contentView.getGlobalVisibleRect(visibleRect);
        initViews();
    }

    /**
     * Generic lookup, so callers can assign the result to any View subtype without a cast; an id
     * missing from rootView yields null.
     */
    private <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Wires SubtitleView first, because the sticker, subtitle and doodle setup that follows all
     * refer to subtitleView. displayArea is only assigned in show, so the sizing block here has
     * effect only if that field is already set.
     */
    private void initViews() {
        subtitleView = findView(R.id.sv_subtitle);
        if (displayArea != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) subtitleView.getLayoutParams();
            params.width = (int) displayArea.width();
            params.height = (int) displayArea.height();
            subtitleView.setLayoutParams(params);
        }
        subtitleView.setListener(new SubtitleView.SubtitleListener() {
            @Override
            public void onDoodleStart() {
                if (doodleShown) {
                    findView(R.id.menu_doodle).setVisibility(View.GONE);
                }
            }

            @Override
            public void onDoodleMove() {
            }

            @Override
            public void onDoodleEnd() {
                if (doodleShown) {
                    findView(R.id.menu_doodle).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSubtitleChanged(SubtitleInfo info, int index) {
                subtitleInfo = info;
                selectedIndex = index;
                showSubtitleEditor();
            }

            @Override
            public void onDoubleClick() {
                startSubtitle();
            }
        });
        stickerView = findView(R.id.sv_sticker);
        initStickers();
        initSubtitle();
        initDoodle();
    }

    /**
     * Builds a horizontal sticker strip; tapping an entry decodes its image from the app assets
     * and adds it to StickerView.
     */
    private void initStickers() {
        stickerList = findView(R.id.rv_sticker);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        stickerList.setLayoutManager(manager);
        stickerAdapter = new ImageAdapter(context);
        stickerAdapter.setListener(new ValueListener<BackgroundStyleItem>() {
            @Override
            public void onValueChanged(int i, BackgroundStyleItem t) {
                stickerAdapter.clearSelection();
                if (t == null) {
                    return;
                }
                if (stickerView.getStickerList().size() >= 9) {
                    Toast.makeText(context, "Sticker max 9", Toast.LENGTH_SHORT).show();
                    return;
                }
                Bitmap source = null;
                // If opening or decoding fails, the exception is printed and source stays null, so
                // no sticker is added.
                try {
                    // 去掉路径前缀，得到 assets 内的相对路径
                    InputStream stream = context.getAssets().open(t.getPath().substring(9));
                    source = BitmapFactory.decodeStream(stream);
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (source != null && !source.isRecycled()) {
                    // A new sticker whose position falls on or outside the editor bounds is moved
                    // to the centre on that axis. For example, with bounds left 0 and right 1000,
                    // an x of 0 or 1200 becomes 500, while the y is checked on its own against top
                    // and bottom.
                    StickerItem item = new StickerItem(source, editor.getWidth(), editor.getHeight());
                    RectF bounds = editor.getBounds();
                    if (item.getX() <= bounds.left || item.getX() >= bounds.right) {
                        item.setX(bounds.centerX());
                    }
                    if (item.getY() <= bounds.top || item.getY() >= bounds.bottom) {
                        item.setY(bounds.centerY());
                    }
                    stickerView.addSticker(item);
                }
            }
        });
        stickerList.setAdapter(stickerAdapter);
        loadStickerSource();
    }

    /**
     * Connects the doodle controls to SubtitleView: eraser toggle, opacity, stroke width, colour,
     * and undo and redo.
     */
    private void initDoodle() {
        alphaSeekBar = findView(R.id.sb_alpha);
        alphaText = findView(R.id.tv_alpha);
        widthSeekBar = findView(R.id.sb_width);
        doodleColorView = findView(R.id.color_doodle);
        eraserButton = findView(R.id.btn_eraser);
        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the button's selected state and passes that same state to the view, so
                // the button always matches whether erasing is on.
                eraserButton.setSelected(!eraserButton.isSelected());
                subtitleView.setEraser(eraserButton.isSelected());
            }
        });
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float value = progress / (alphaSeekBar.getMax() + 0F);
                alphaText.setText((int) (value * 100) + "%");
                if (fromUser) {
                    subtitleView.setDoodleAlpha(value);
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
                // Stroke width is passed to the view as a fraction of the bar maximum, like
                // opacity; changes made by code are ignored here.
                if (fromUser) {
                    float value = progress / (widthSeekBar.getMax() + 0F);
                    subtitleView.setDoodleWidth(value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        doodleColorView.setColorChangedListener(new ColorPicker.ColorChangeListener() {
            @Override
            public void onColorChanged(int color, int position) {
                subtitleView.setDoodleColor(color);
                eraserButton.setSelected(false);
            }
        });
        findView(R.id.btn_revoke).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtitleView.undo();
            }
        });
        findView(R.id.btn_reduction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtitleView.redo();
            }
        });
    }

    /**
     * Sets up the text editor: the EditText feeds the preview, and the buttons cancel, save,
     * clear, and toggle bold and italic on the preview.
     */
    private void initSubtitle() {
        subtitlePreview = findView(R.id.edit_subtitle);
        subtitleEdit = findView(R.id.subtitle_et);
        editFrame = findView(R.id.rl_edit_frame);
        subtitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                subtitlePreview.setText(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findView(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSubtitle();
            }
        });
        // The confirm button and the save button both go through saveSubtitle.
        findView(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSubtitle();
            }
        });
        findView(R.id.subtitle_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSubtitle();
            }
        });
        findView(R.id.ivClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtitleEdit.setText("");
            }
        });
        findView(R.id.btn_bold).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Typeface typeface = subtitlePreview.getTypeface();
                if (typeface == null) {
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
                } else if (typeface.isBold()) {
                    if (typeface.isItalic()) {
                        typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
                    } else {
                        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                    }
                } else {
                    if (typeface.isItalic()) {
                        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
                    } else {
                        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
                    }
                }
                subtitlePreview.setTypeface(typeface);
            }
        });
        findView(R.id.btn_italic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Typeface typeface = subtitlePreview.getTypeface();
                if (typeface == null) {
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
                } else if (typeface.isBold()) {
                    if (typeface.isItalic()) {
                        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
                    } else {
                        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
                    }
                } else {
                    if (typeface.isItalic()) {
                        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                    } else {
                        typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
                    }
                }
                subtitlePreview.setTypeface(typeface);
            }
        });
        ColorDragView colorView = findView(R.id.color);
        colorView.setColorChangedListener(new ColorPicker.ColorChangeListener() {
            @Override
            public void onColorChanged(int color, int position) {
                subtitlePreview.setTextColor(color);
            }
        });
    }

    /**
     * Closes the text menu and stores the trimmed text: with selectedIndex -1 a new SubtitleInfo
     * is added, otherwise the selected one is updated in place. Empty or blank input saves
     * nothing, yet the edit state is still reset and the keyboard hidden.
     */
    private void saveSubtitle() {
        findView(R.id.menu_text).setVisibility(View.GONE);
        findView(R.id.menu_top).setVisibility(View.VISIBLE);
        String content = subtitleEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(content)) {
            if (selectedIndex == -1) {
                // Colour and bold and italic flags are read from the preview, not the EditText,
                // because the style buttons and colour picker only change the preview.
                SubtitleInfo info = new SubtitleInfo(content);
                info.setTextColor(subtitlePreview.getCurrentTextColor());
                Typeface typeface = subtitlePreview.getTypeface();
                if (typeface != null) {
                    info.setBold(typeface.isBold());
                    info.setItalic(typeface.isItalic());
                }
                // Same bounds rule as stickers: a coordinate on or outside the editor bounds is
                // moved to the centre on that axis.
                RectF bounds = editor.getBounds();
                if (info.getX() <= bounds.left || info.getX() >= bounds.right) {
                    info.setX(bounds.centerX());
                }
                if (info.getY() <= bounds.top || info.getY() >= bounds.bottom) {
                    info.setY(bounds.centerY());
                }
                subtitleView.addSubtitle(info);
            } else {
                subtitleInfo.setText(content);
                subtitleInfo.setTextColor(subtitlePreview.getCurrentTextColor());
                Typeface typeface = subtitlePreview.getTypeface();
                if (typeface != null) {
                    subtitleInfo.setBold(typeface.isBold());
                    subtitleInfo.setItalic(typeface.isItalic());
                }
                subtitleView.setSubInfos(subtitleInfo, selectedIndex);
            }
        }
        resetEditState();
        InputUtls.hideKeyboard(subtitleEdit);
    }

    /**
     * Closing without saving: an existing subtitle is passed back to the view unchanged, since its
     * text is only edited in the EditText.
     */
    private void cancelSubtitle() {
        findView(R.id.menu_text).setVisibility(View.GONE);
        findView(R.id.menu_doodle).setVisibility(View.GONE);
        findView(R.id.menu_top).setVisibility(View.VISIBLE);
        if (selectedIndex != -1) {
            subtitleView.setSubInfos(subtitleInfo, selectedIndex);
        }
        resetEditState();
        InputUtls.hideKeyboard(subtitleEdit);
    }

    /**
     * Runs only with a stored subtitle and a valid index. It loads that subtitle into the text
     * menu and the preview, puts the cursor at the end of the text, then starts watching the
     * keyboard before showing it.
     */
    private void showSubtitleEditor() {
        if (subtitleInfo == null || selectedIndex < 0) {
            return;
        }
        findView(R.id.menu_top).setVisibility(View.INVISIBLE);
        findView(R.id.menu_doodle).setVisibility(View.GONE);
        findView(R.id.menu_text).setVisibility(View.VISIBLE);
        findView(R.id.menu_sticker).setVisibility(View.GONE);
        subtitlePreview.setText(subtitleInfo.getText());
        subtitlePreview.setTextColor(subtitleInfo.getTextColor());
        // Rebuilds a typeface from the two stored flags, since SubtitleInfo keeps bold and italic
        // as booleans rather than a Typeface.
        Typeface typeface = subtitleInfo.isBold() && subtitleInfo.isItalic() ? Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC) :
                subtitleInfo.isBold() && !subtitleInfo.isItalic() ? Typeface.create(Typeface.DEFAULT, Typeface.BOLD) :
                        !subtitleInfo.isBold() && subtitleInfo.isItalic() ? Typeface.create(Typeface.DEFAULT, Typeface.ITALIC) :
                                Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        subtitlePreview.setTypeface(typeface);
        subtitleEdit.setText(subtitleInfo.getText());
        subtitleEdit.setSelection(subtitleInfo.getText().length());
        watchKeyboard();
        InputUtls.showInput(subtitleEdit);
    }

    /**
     * Removes any earlier listener before adding a new one, so repeated edits never stack
     * listeners. Nothing is registered when the content view or edit frame is missing.
     */
    private void watchKeyboard() {
        subtitleView.setEditing(false);
        keyboardHidden = true;
        if (contentView != null && layoutListener != null) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
        if (contentView == null || editFrame == null) {
            return;
        }
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onKeyboardChanged();
            }
        };
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Called by every exit path: save, cancel, finish and discard. It returns to the new-subtitle
     * state and stops the keyboard listener so later layout passes cannot trigger saveSubtitle.
     */
    private void resetEditState() {
        subtitleView.setEditing(false);
        keyboardHidden = true;
        selectedIndex = -1;
        subtitleInfo = null;
        if (contentView != null && layoutListener != null) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
    }

    /**
     * The keyboard height is estimated as the root view height minus the visible window frame
     * height. For example, a root of 2000 px with a visible frame of 1200 px gives 800, so the
     * keyboard counts as open.
     */
    private void onKeyboardChanged() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        int availableHeight = rect.height();
        int totalHeight = contentView.getRootView().getHeight();
        int keyboardHeight = totalHeight - availableHeight;
        // 高度差超过 200 像素视为键盘弹出
        if (keyboardHeight > 200) {
            if (keyboardHidden) {
                keyboardHidden = false;
                contentView.getGlobalVisibleRect(visibleRect);
                // Places the edit frame above the keyboard with a 100 dp margin. With
                // visibleRect.bottom 2000 and a keyboard height of 800, the frame y is 1200 minus
                // that margin in pixels.
                int top = visibleRect.bottom - keyboardHeight - CoreUtils.dip2px(context, 100);
                editFrame.setY(top);
            }
        } else {
            if (!keyboardHidden) {
                keyboardHidden = true;
                // The keyboard closing counts as confirming the text. saveSubtitle calls
                // resetEditState, which removes this listener.
                saveSubtitle();
            }
        }
        contentView.requestLayout();
    }

    /**
     * Loading needs a UI configuration with both soundUrl and stickerUrl set; otherwise the strip
     * stays empty. Sorts are loaded first, then the stickers of the last sort.
     */
    private void loadStickerSource() {
        UIConfiguration config = BaseSdkEntry.getSdkService().getUIConfig();
        if (config == null || TextUtils.isEmpty(config.soundUrl) || TextUtils.isEmpty(config.stickerUrl)) {
            return;
        }
        // The loader is stored before loadSorts runs, because onSortsLoaded calls back into
        // stickerLoader to fetch the stickers.
        stickerLoader = new SortListModel(new SortListModel.SortListCallback() {
            @Override
            public void onItemsLoaded(List list, String type) {
                // An empty or null result leaves the current stickers in place. A non-empty result
                // replaces them and is shown with no entry selected (-1).
                if (list != null && list.size() > 0) {
                    stickers.clear();
                    stickers.addAll(list);
                    stickerAdapter.setData(stickers, -1);
                }
            }

            @Override
            public void onSortsLoaded(ArrayList<ISortApi> sorts) {
                if (sorts != null && sorts.size() > 0) {
                    stickerLoader.loadStickers(sorts.get(sorts.size() - 1).getId());
                }
            }

            @Override
            public void onFailed() {
            }

            @Override
            public void onSuccess(List list) {
            }
        }, config.soundTypeUrl, config.stickerUrl, "stickers");
        stickerLoader.loadSorts();
    }

    /**
     * The text tool: the view takes texts (type 2) and text input opens.
     */
    public void startText() {
        subtitleView.setType(2);
        startSubtitle();
    }

    /**
     * With type 2 the text menu opens for a new subtitle: the keyboard watcher is started, the
     * EditText is emptied and focused, and the view is put into editing mode. With any other type
     * the text menu is only closed. Both paths hide the doodle and sticker menus and clear the
     * sticker selection.
     */
    public void startSubtitle() {
        if (subtitleView.getType() != 2) {
            findView(R.id.menu_text).setVisibility(View.GONE);
            subtitleView.setEditing(false);
        } else {
            findView(R.id.menu_top).setVisibility(View.INVISIBLE);
            findView(R.id.menu_text).setVisibility(View.VISIBLE);
            subtitlePreview.setText("字幕");
            watchKeyboard();
            subtitleEdit.setText(null);
            subtitleEdit.setHint("字幕");
            InputUtls.showInput(subtitleEdit);
            subtitleView.setEditing(true);
        }
        findView(R.id.menu_doodle).setVisibility(View.GONE);
        findView(R.id.menu_sticker).setVisibility(View.GONE);
        stickerView.clearSelection();
    }

    /**
     * Must run before editing starts. Both overlay views are sized to the display rectangle and
     * filled with the subtitles, doodles and stickers already held by PictureEditState.
     */
    public void show(RectF displayArea) {
        subtitleView.setVisibility(View.VISIBLE);
        stickerView.setVisibility(View.VISIBLE);
        this.displayArea = new RectF(displayArea);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) subtitleView.getLayoutParams();
        params.width = (int) this.displayArea.width();
        params.height = (int) this.displayArea.height();
        subtitleView.setLayoutParams(params);
        RelativeLayout.LayoutParams stickerParams = (RelativeLayout.LayoutParams) stickerView.getLayoutParams();
        stickerParams.width = (int) this.displayArea.width();
        stickerParams.height = (int) this.displayArea.height();
        stickerView.setLayoutParams(stickerParams);
        subtitleView.setInfos(editor);
        stickerView.setData(editor, editor.getStickers());
    }

    public void setCallback(EditCallback callback) {
        this.callback = callback;
    }

    /**
     * With apply, the view contents are copied into PictureEditState before release and
     * clearStickers empty the views; reversing that order would store cleared data. Without apply,
     * changes shown by isDirty or isModified go to a confirmation dialog, and otherwise the
     * overlay closes straight away with onCancel.
     */
    public void finish(boolean apply) {
        if (apply) {
            findView(R.id.menu_doodle).setVisibility(View.GONE);
            findView(R.id.menu_text).setVisibility(View.GONE);
            editor.setSubtitles(subtitleView.getSubtitleInfos());
            editor.setLayers(subtitleView.getDoodleInfos());
            editor.setStickers(stickerView.getStickerList());
            subtitleView.setVisibility(View.GONE);
            subtitleView.release();
            stickerView.setVisibility(View.GONE);
            stickerView.clearStickers();
            resetEditState();
            if (callback != null) {
                callback.onApply();
            }
        } else {
            if (subtitleView.isDirty() || stickerView.isModified()) {
                confirmDiscard();
            } else {
                findView(R.id.menu_doodle).setVisibility(View.GONE);
                findView(R.id.menu_text).setVisibility(View.GONE);
                subtitleView.setVisibility(View.GONE);
                subtitleView.release();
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
     * Opens or closes the doodle menu and switches the view to type 1. The current colour, opacity
     * fraction and width fraction are pushed from the controls, so the view matches the UI even if
     * the user never touched them; the eraser is switched off.
     */
    public void toggleDoodle() {
        findView(R.id.menu_text).setVisibility(View.GONE);
        if (findView(R.id.menu_doodle).getVisibility() == View.GONE) {
            findView(R.id.menu_doodle).setVisibility(View.VISIBLE);
            doodleShown = true;
        } else {
            findView(R.id.menu_doodle).setVisibility(View.GONE);
            doodleShown = false;
        }
        findView(R.id.menu_sticker).setVisibility(View.GONE);
        stickerView.clearSelection();
        subtitleView.setType(1);
        subtitleView.setDoodleColor(doodleColorView.getColor());
        subtitleView.setDoodleAlpha(alphaSeekBar.getProgress() / (alphaSeekBar.getMax() + 0F));
        subtitleView.setDoodleWidth(widthSeekBar.getProgress() / (widthSeekBar.getMax() + 0F));
        eraserButton.setSelected(false);
    }

    /**
     * Opens or closes the sticker menu, closes the text and doodle menus and sets the view to type
     * 0.
     */
    public void toggleSticker() {
        findView(R.id.menu_text).setVisibility(View.GONE);
        findView(R.id.menu_doodle).setVisibility(View.GONE);
        if (findView(R.id.menu_sticker).getVisibility() == View.GONE) {
            findView(R.id.menu_sticker).setVisibility(View.VISIBLE);
        } else {
            findView(R.id.menu_sticker).setVisibility(View.GONE);
        }
        subtitleView.setType(0);
        stickerView.clearSelection();
    }

    /**
     * The cancel button's handler does nothing, so the editor stays open with its changes. The
     * confirm button does the same teardown as an unchanged cancel, then dismisses the dialog.
     */
    public void confirmDiscard() {
        DialogUtils.createAlertDialog(context, context.getString(R.string.veliteuisdk_dialog_tips), context.getString(R.string.veliteuisdk_cancel_all_changed), context
                .getString(R.string.veliteuisdk_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }, context.getString(R.string.veliteuisdk_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                findView(R.id.menu_doodle).setVisibility(View.GONE);
                findView(R.id.menu_text).setVisibility(View.GONE);
                subtitleView.setVisibility(View.GONE);
                subtitleView.release();
                stickerView.setVisibility(View.GONE);
                stickerView.clearStickers();
                resetEditState();
                if (callback != null) {
                    callback.onCancel();
                }
                dialog.dismiss();
            }
        }, false, null).show();
    }

    /**
     * Empties both overlay views without touching PictureEditState or the menus.
     */
    public void resetViews() {
        subtitleView.clearAll();
        stickerView.clearStickers();
    }
}
