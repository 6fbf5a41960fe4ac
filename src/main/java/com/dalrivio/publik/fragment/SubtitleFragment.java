/*
 * Edits the subtitle words laid over a video. The words come from the shared Timeline singleton,
 * appear as strips on the timeline view and as a draggable, rotatable rect over the player, and go
 * back to Timeline when the panel is confirmed. Player progress, timeline scrolls and strip drags
 * all lead to checkWordAt, which picks the word under the cursor and makes it currentItem, the
 * word that the draw rect, menu buttons and style panels act on. Adding or editing opens a special
 * menu with text, style pages, font, animation, position and color panels. These change
 * currentItem live, and saveCurrentWord commits it through onSaveChange, saveChange and
 * commitWord. Style pages arrive from the network through SortListModel and DataPageAdapter, so
 * adds made before they exist are retried on a delayed handler message. Speech recognition can add
 * words in bulk, and text-to-speech dubbing keeps one AudioInfo per word id.
 */
package com.dalrivio.publik.fragment;

import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.ExtButton;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.InputUtls;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.Scene;
import com.alvaza.models.caption.CaptionAnimation;
import com.alvaza.models.caption.CaptionObject;
import com.alvaza.models.caption.FrameInfo;
import com.alvaza.models.caption.TimeArray;
import com.alvaza.utils.MiscUtils;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.FontLoader;
import com.dalrivio.publik.R;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.adapter.BaseScrollAdapter;
import com.dalrivio.publik.adapter.DataPageAdapter;
import com.dalrivio.publik.adapter.SortAdapter;
import com.dalrivio.publik.adapter.SubtitleAdapter;
import com.dalrivio.publik.cache.FontManager;
import com.dalrivio.publik.filtersort.AiRecognizer;
import com.dalrivio.publik.filtersort.SortListModel;
import com.dalrivio.publik.fragment.callback.CaptionAnimationPanel;
import com.dalrivio.publik.fragment.callback.CaptionRectAnimator;
import com.dalrivio.publik.fragment.callback.CaptionStylePanel;
import com.dalrivio.publik.fragment.callback.RectHandleController;
import com.dalrivio.publik.layoutmanager.WrapContentLinearLayoutManager;
import com.dalrivio.publik.listener.KeyboardStateListener;
import com.dalrivio.publik.listener.PositionListener;
import com.dalrivio.publik.listener.SubtitleKeyboardListener;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.EditItem;
import com.dalrivio.publik.model.IAnim;
import com.dalrivio.publik.model.ISortApi;
import com.dalrivio.publik.model.StickerFrame;
import com.dalrivio.publik.model.StickerSegment;
import com.dalrivio.publik.model.StickerStyle;
import com.dalrivio.publik.model.WordInfo;
import com.dalrivio.publik.model.bean.FindText;
import com.dalrivio.publik.manager.ResourceCache;
import com.dalrivio.publik.tts.AudioPlayer;
import com.dalrivio.publik.tts.SpeakerAdapter;
import com.dalrivio.publik.tts.SpeakerList;
import com.dalrivio.publik.tts.TtsErrorMapper;
import com.dalrivio.publik.tts.TtsListener;
import com.dalrivio.publik.tts.TtsPlayListener;
import com.dalrivio.publik.tts.TtsSpeaker;
import com.dalrivio.publik.ui.CaptionDrawRect;
import com.dalrivio.publik.ui.ExtViewPager;
import com.dalrivio.publik.ui.SubInfo;
import com.dalrivio.publik.ui.SubtitleThumbNailListener;
import com.dalrivio.publik.ui.TipsPopup;
import com.dalrivio.publik.utils.CommonStyleUtils;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.EmojiUtils;
import com.dalrivio.publik.utils.FileUtils2;
import com.dalrivio.publik.utils.Placeholder;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.widgets.TimelineScrollListener;
import com.dalrivio.publik.widgets.ViewTouchListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Typed on WordInfo items with an AiRecognizer model. items, pendingItems, currentItem, adapter,
 * playerControl, subLineView and the menu buttons used throughout are inherited, not declared
 * here.
 */
public class SubtitleFragment extends SSBaseFragment<WordInfo, BaseScrollAdapter, AiRecognizer> {
    /**
     * Static, so it outlives the fragment. Once a recognition call returns the server-error
     * message, canUseAi stays false for every later instance in the same process.
     */
    private static boolean aiServerError;
    /**
     * Static center (x, y) of the last new word that was committed. onAddImp copies it into the
     * next fresh word so new words open where the previous one was placed; copies keep each word's
     * array separate.
     */
    private static float[] lastCenterXY;
    private View contentView;
    private VirtualVideo virtualVideo;
    private EditText inputEditText;
    private CaptionAnimationPanel animPanel;
    private RectHandleController positionHelper;
    private CaptionStylePanel functionPanel;
    private SortListModel textFetcher;
    private ViewGroup menuLayout;
    private ExtViewPager dataViewPager;
    private DataPageAdapter dataPageAdapter;
    private int currentPageIndex;
    private SceneSource sceneSource;
    private CaptionRectAnimator captionEditor;
    private Placeholder pendingTask;
    private LinearLayout speakerLayout;
    private SpeakerAdapter speakerAdapter;
    private RecyclerView speakerRecyclerView;
    private RadioGroup menuRadioGroup;
    private FrameLayout playerFrame;
    private VirtualVideoView videoView;
    private GridView ttfGridView;
    private View styleLayout;
    private View ttfLayout;
    private View animLayout;
    private View positionLayout;
    private View functionLayout;
    private RecyclerView sortRecyclerView;
    private SortAdapter sortAdapter;
    private ImageView clearIcon;
    private ExtButton saveButton;
    private CaptionDrawRect captionDrawRect;
    private View locationView;
    /**
     * The seven *Changed flags record which panels the user touched during an edit. applyToAll
     * reads them to decide which properties to copy from the current word to every other word, and
     * resetChangeFlags clears them all.
     */
    private boolean styleChanged;
    private boolean animChanged;
    private boolean colorChanged;
    private boolean strokeChanged;
    private boolean styleFlagChanged;
    private boolean disfChanged;
    private boolean positionChanged;
    private int speakerId;
    private View anchorView;
    private SubtitleKeyboardListener keyboardWatcher;
    private PositionListener menuListener;
    private TtsSpeaker ttsSpeaker;
    private AudioPlayer audioPlayer;
    private TextView bottomTitleView;
    private ImageView cancelIcon;
    private ImageView sureIcon;
    private RelativeLayout tmpBar;
    private FontLoader fontPicker;
    private DisplayMetrics screenMetrics;
    // 修改文字时用
    private WordInfo backupWordInfo;
    /**
     * Dubbed audio, one entry per word id, matched through getId. onCreate loads it from Timeline
     * and both exit paths write it back; updateMusic rebuilds the player's music tracks from it.
     */
    private ArrayList<AudioInfo> audioInfos;
    private String coverPath = null;
    /**
     * applyStyleText searches these tags in a style's code to decide whether the style's own
     * sample text may be copied into the input field when a word has no text yet.
     */
    private final String sampleTextTag = "text_sample";
    private final String verticalTextTag = "text_vertical";
    /**
     * Shared "nothing" value: no adapter selection, no position anchor, and a removeWordById
     * result below which nothing was found.
     */
    private final int noneId = -1;
    /**
     * Distinct message codes for uiHandler. Each send or post is paired with a removeMessages of
     * the same code so a repeated request replaces the pending one instead of stacking.
     */
    private final int msgUpdateTime = 5665;
    private final int msgNetTimeout = 5701;
    private final int msgAdd = 5690;
    private final int msgResetSelection = 5691;
    private final int msgSelectDelayed = 5692;
    private final int msgRefreshAdapter = 5693;
    private final int msgEditNew = 100;
    private final int msgHideInput = 101;
    private final int msgAddWord = 201;
    private final int msgDubDone = 71357;
    private final int msgDubbing = 52701;
    private final int msgTtsError = 315310;
    private final int msgSpeakStart = 71358;
    private final int msgSpeakStop = 71359;
    private final int msgRefreshMusic = 71360;
    private String resTypeUrl = null;
    private String subUrl = null;
    private String ttfUrl = null;
    /**
     * Categories from SortListModel. Index i here matches page i of dataViewPager and item i of
     * sortAdapter, so getSortIndex results can be used directly as page indexes.
     */
    private ArrayList<ISortApi> sortApis = new ArrayList<>();
    /**
     * Set by any strip drag. checkExit then asks for confirmation even when items still compare
     * equal to Timeline's words; finishEdit clears it.
     */
    private boolean pendingReset = false;
    /**
     * Defaults until initUI reads the player frame size. onRectChanged divides pixel offsets by
     * these to get fractions of the canvas.
     */
    private int canvasWidth = 1024;
    private int canvasHeight = 1024;
    private String sortId = null;
    private boolean goneBottomMenu = false;
    /**
     * Set when an add is requested before the timeline strips exist (dataReady false).
     * initSubtitleLine replays the add once the strips are built.
     */
    private boolean recoverPending = false;
    private List<Scene> scenes = null;
    /**
     * Direction of the last animation preview, so replayAnim can show the same one again.
     */
    private boolean animIn = true;
    /**
     * Time that finishAnimRunnable seeks back to after a preview, chosen by previewAnim to land
     * just past the in-animation or just before the out-animation.
     */
    private int animPreviewTime = 0;
    /**
     * Anchor picked in the position panel. applyToAll moves other words to the same anchor only
     * while this is not noneId, and resets it afterwards.
     */
    private int anchorIndex = -1;
    /**
     * Template for new words. When set, onAddClicked clones it (animations stripped) instead of
     * starting from a blank word; saveCurrentWord refreshes it from each saved word.
     */
    private WordInfo originalWord = null;
    /**
     * Id of the word put into canvas edit by refreshEditState, or -1. clearLastWord hides the draw
     * rect only while this is -1.
     */
    private int editingWordId = -1;
    /**
     * Id most recently selected by checkWordAt. When the same id is found again while playing, the
     * selection is not redone on every progress tick.
     */
    private int lastWordId = -1;
    /**
     * One-shot flag: the next refreshDrawRect call that neither edits nor re-applies skips
     * updateDrawRect and then clears it.
     */
    private boolean skipRectUpdate = false;
    /**
     * True between a touch down and touch up on the timeline scroller. onScrollEnd uses it to take
     * words the cursor has left out of caption edit mode.
     */
    private boolean captionDragging = false;
    /**
     * Position panel callbacks. Both move currentItem's caption center and redraw, and both mark
     * positionChanged so applyToAll can repeat the move on other words.
     */
    private RectHandleController.HandleListener handleListener = new RectHandleController.HandleListener() {
        // A null point, which getAnchorPoint may return, leaves the caption where it is.
        private void setCenter(PointF pointF) {
            if (pointF != null) {
                currentItem.getCaptionObject().setCenter(pointF);
                refreshDrawRect(true);
            }
        }

        @Override
        public void onMove(float offsetX, float marginX, float offsetY, float marginY) {
            positionChanged = true;
            if (currentItem != null) {
                RectF rectF = currentItem.getCaptionObject().getCaptionDisplayRectF();
                // The new center is the current display center shifted by offset plus margin on
                // each axis. For example, a center of (0.5, 0.5) with offsetX 0.1 and all margins
                // 0 becomes (0.6, 0.5).
                setCenter(new PointF(rectF.centerX() + offsetX + marginX, rectF.centerY() + offsetY + marginY));
            }
        }

        @Override
        public void onHandleClick(int anchor) {
            positionChanged = true;
            if (currentItem != null) {
                anchorIndex = anchor;
                // Snaps the caption center to the chosen anchor of its own display rect. The
                // anchor is kept so applyToAll can snap other words the same way.
                setCenter(positionHelper.getAnchorPoint(currentItem.getCaptionObject()
                        .getCaptionDisplayRectF(), anchorIndex));
            }
        }
    };
    /**
     * Set while a strip is dragged. checkWordAt then still updates caption visibility but leaves
     * the selection and buttons alone, so a drag over other words does not switch to them.
     */
    private boolean suppressSelection = false;
    /**
     * True from onEditWordImp until the edit is saved, cancelled or deleted. While true and not in
     * canvas edit mode, checkWordAt does not switch to another word.
     */
    private boolean editingWord = false;
    /**
     * Font picks mark styleFlagChanged. Picking the entry labelled with the default font name
     * clears the word's own font path (so the style's font is used) and clears the picker's
     * selection.
     */
    private FontLoader.FontListener fontListener = new FontLoader.FontListener() {

        @Override
        public void onFontSelected(String path, int position) {
            styleFlagChanged = true;
            if (currentItem != null) {
                // Identified by the default-font label string, so that label must not also be a
                // real font path.
                if (path.equals(mContext.getString(R.string.default_ttf))) {
                    if (currentItem != null) {
                        currentItem.setTtfLocalPath(null);
                        refreshDrawRect(true);
                    }
                    fontPicker.clearSelection();
                } else if (currentItem != null) {
                    currentItem.setTtfLocalPath(path);
                    refreshDrawRect(true);
                }
            }
        }
    };
    /**
     * Video length in ms, read from the player in initUI. The nonzero default keeps timeToScrollX
     * from dividing by zero before that.
     */
    private int totalDuration = 1000;
    private boolean recognizeRetry = false;
    private boolean animRunning = false;
    /**
     * Posted by previewAnim for the preview's length. It ends the preview: menus come back,
     * playback stops at animPreviewTime, and the draw rect returns from the word's saved points
     * with its controls.
     */
    private Runnable finishAnimRunnable = new Runnable() {
        @Override
        public void run() {
            animRunning = false;
            setMenuEnabled(true);
            playerControl.pause();// 暂停播放
            playerControl.seekTo(animPreviewTime);
            // The saved points are copied so the draw rect does not hold the word's own list.
            if (currentItem.getListPointF() != null) {
                captionDrawRect.setDrawRect(new ArrayList<>(currentItem.getListPointF()));
            }
            captionDrawRect.setShowControl(true);
            captionDrawRect.setVisibleUI(true);
            captionEditor.clearCurrent();
        }
    };
    /**
     * Set by initSubtitleLine once strips exist and cleared on teardown. Scroll handlers seek the
     * player only while it is true, and onAddImp defers adds until then.
     */
    private boolean dataReady = false;
    private boolean exMode = false;
    /**
     * Last adapter index located for the cursor. updateProgress scrolls the list only when the
     * located index changes, not on every tick.
     */
    private int lastLocatedIndex = 0;
    //是否是新添加的字幕（区别于编辑list中的）
    private boolean newWordMode = false;
    /**
     * False while playback started from the play button. onAddClicked does nothing then, and
     * onScrollEnd restores it only when userPaused is false.
     */
    private boolean scrollEnabled = true;
    /**
     * Despite its name, set true when the play button starts playback and false when it pauses or
     * the timeline is scrubbed. While true, checkWordAt leaves the add button as the play button
     * set it.
     */
    private boolean userPaused = false;
    /**
     * True when no scene starts with a video, or when recognition reported no audio. onResume then
     * re-enables recognition so it can be tried again after the user returns.
     */
    private boolean noAudioFound = false;
    /**
     * Recognition switch for this instance. It is turned off after a successful or failed
     * recognition, and turned back on by deleting the last recognized word, reverting, or onResume
     * after a no-audio result.
     */
    private boolean aiEnabled = AiRecognizer.isAvailable();
    /**
     * The screen that opened the panel (argument "TYPE_function"): 1000 hides recognition, 1002
     * offers text to speech.
     */
    private int typeFunction;
    /**
     * Set only by disableAi and never cleared, so canUseAi stays false for this instance.
     */
    private boolean aiBlocked = false;
    /**
     * Speaker name last chosen in the speaker list. It is passed to synthesis and stored on each
     * AudioInfo so the sure button can tell whether the speaker changed.
     */
    private String fontName = "";
    /**
     * Play/pause icon. In new-word mode it only finalizes the new word's range. Otherwise it
     * pauses or starts playback and sets the scroll and add-button state that the other listeners
     * read.
     */
    private View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (newWordMode) {
                applyNewWordRange();
                subLineView.clearCurrentSub();
            } else if (playerControl.isPlaying()) {
                scrollEnabled = true;
                addItemButton.setEnabled(true);
                userPaused = false;
                pauseVideo();
            } else {
                // Playback within 300 ms of the end restarts from 0. For example, with a 10000 ms
                // video at position 9800 the gap is 200, so the player seeks to 0 first.
                if (Math.abs(playerControl.getCurrentPosition() - playerControl.getDuration()) < 300) {
                    playerControl.seekTo(0);
                }
                userPaused = true;
                scrollEnabled = false;
                addItemButton.setEnabled(false);
                // Hides a canvas-edit rect so it does not sit over the playing video.
                hideEditingUI();
                playVideo();
            }
        }
    };
    private boolean forceSetText = false;
    /**
     * 时间轴滑动监听
     */
    private TimelineScrollListener thumbListener = new TimelineScrollListener() {
        private int getTime() {
            return enableScrollListener ? subtitleScrollView.getProgress() : playerControl.getCurrentPosition();
        }

        @Override
        public void onScrollBegin(View v, int type, int position, boolean fromUser) {
            int time = getTime();
            // && binds tighter than ||. Programmatic scrolls always seek; user scrolls seek only
            // when pressed thumb 0 is active and the player is not running.
            if (dataReady && (!fromUser || subLineView.getPressedThumb() == 0 && !playerControl.isPlaying())) {
                pauseVideo();
                playerControl.seekTo(time);
                updateProgress(time, false);
            }
        }

        @Override
        public void onScrollProgress(View v, int type, int position, boolean fromUser) {
            int time = getTime();
            subLineView.setProgress(time);
            if (isSmallFunction) {
                // In small-function mode the timeline view is told its time changed with these
                // fixed arguments on every scroll tick.
                subLineView.onTimeChanged(0, 0, 4);
            }
            // Clamped into [0, duration] before seeking. For example, with a 10000 ms video, an
            // overscroll progress of -40 seeks 0 and 10300 seeks 10000.
            time = Math.max(0, Math.min(playerControl.getDuration(), time));
            if (dataReady && (!fromUser || subLineView.isPressed() && !playerControl.isPlaying())) {
                playerControl.seekTo(time);
                updateProgress(time, false);
                checkCurrentWord(time);
                scrollEnabled = false;
                userPaused = false;
            }
        }

        @Override
        public void onScrollEnd(View v, int type, int position, boolean fromUser) {
            int time = getTime();
            subLineView.setProgress(time);
            // When scrolling ends during button-started playback, scrollEnabled stays false so
            // adds remain blocked until playback is paused.
            if (!userPaused) {
                scrollEnabled = true;
            }
            time = Math.max(0, Math.min(playerControl.getDuration(), time));
            if (dataReady) {
                if (!fromUser || subLineView.getPressedThumb() == 0 && !playerControl.isPlaying()) {
                    playerControl.seekTo(time);
                    checkCurrentWord(time);
                }
                updateProgress(time, false);
            }
            // After the first scroll ends, the scroll position becomes the time source for good.
            if (!enableScrollListener) {
                enableScrollListener = true;
            }
            // After a timeline drag, every word still in caption edit mode that no longer covers
            // the cursor leaves that mode. Changed words keep their edits and need one shared
            // video refresh; unchanged words just redraw their caption.
            if (captionDragging) {
                boolean needUpdate = false;
                for (WordInfo info : items) {
                    // Words covering the cursor, or not in edit mode, are left as they are.
                    if (info.getStart() <= time && time <= info.getEnd() || !info.isEditCaptionMode()) {
                        continue;
                    }
                    if (info.isCaptionChanged()) {
                        info.quitEditCaption(true, true);
                        needUpdate = true;
                        continue;
                    }
                    info.quitEditCaption(false, true);
                    info.getCaptionObject().updateCaption(virtualVideo);
                }
                if (needUpdate) {
                    videoView.refresh();
                }
            }
        }
    };
    /**
     * 保存添加
     */
    private boolean addSubmitted = false;
    /**
     * True from showEditMenu until saveChange. Only then does the text watcher write keystrokes
     * into the word.
     */
    private boolean inputEnabled = false;
    /**
     * Turned off around code that sets the input field itself (initItemWord, onStyleItem) so those
     * writes are not handled as typing.
     */
    private boolean watcherActive = true;
    /**
     * Acts only when the keyboard is up, which also screens out programmatic setText calls while
     * the keyboard is hidden.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (inputEnabled && watcherActive && currentItem != null
                    && keyboardWatcher != null && keyboardWatcher.isKeyboardShown()) {
                // Both forms are stored: ori as the horizontal text and text as the vertical form
                // (newlines removed, emojis separated). The style then picks which one is shown.
                String ori = s.toString();
                String text = getVerticalText(ori);
                currentItem.setInputText(ori, text);
                StickerStyle requestInfo = ResourceCache.getInstance().getStyle(currentItem.getStyleId());
                if (requestInfo != null) {
                    if (requestInfo.vertical) {
                        currentItem.setInputText(text);
                    } else if (requestInfo.id == ResourceCache.DEFAULT_STYLE_ID) {
                        currentItem.setInputText(ori);
                    } else if (requestInfo.singleLine) {
                        // Single-line styles drop newlines from both the stored and shown text.
                        // For example, "ab\ncd" is kept and shown as "abcd".
                        String noEnterText = ori.replace("\n", "");
                        currentItem.setInputText(noEnterText, text);
                        currentItem.setInputText(noEnterText);
                    } else {
                        currentItem.setInputText(ori);
                    }
                } else {
                    currentItem.setInputText(ori);
                }
                // The first keystroke switches the caption into edit mode and removes its rendered
                // copy, so the draw rect shows the live text instead of a stale render.
                if (!currentItem.getCaptionObject().isEditing()) {
                    try {
                        currentItem.getCaptionObject().editCaptionMode();
                    } catch (InvalidArgumentException e) {
                        e.printStackTrace();
                    }
                    currentItem.getCaptionObject().removeCaption();
                    playerControl.getEditor().refresh();
                }
                // The draw rect follows the caption's new outline as the text grows or shrinks.
                captionDrawRect.setAngle(currentItem.getRotateAngle());
                captionDrawRect.setDrawRect(currentItem.getCaptionObject().getListPoint());
            }
        }
    };
    // 字幕输入框
    private Runnable showInputRunnable = new Runnable() {
        @Override
        public void run() {
            addTextWatcher();
            InputUtls.showInput(inputEditText);
            String text = inputEditText.getText().toString();
            if (!getString(R.string.sub_hint).equals(text)) {
                inputEditText.setSelection(text.length());// 将光标移动到末尾
            }
        }
    };
    private View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            inputEditText.setText("");// 清空
        }
    };
    private boolean downloading = false;
    /**
     * Strip drags on the timeline. While dragging, the word is shown over the whole video. On
     * release it gets its new range, its dubbed audio moves with it, items are re-sorted, and the
     * word is reselected if the cursor is still inside it.
     */
    private SubtitleThumbNailListener thumbNailListener = new SubtitleThumbNailListener() {
        // seekOnFinish is set for drags where the pressed thumb is neither 1 nor 2. dragStart and
        // dragEnd hold the current range, lastStart holds the previous start so the arrows show
        // direction, and rangeExpanded makes the whole-video widening happen once per drag.
        boolean seekOnFinish;
        private int dragId;
        private int dragStart;
        private int dragEnd;
        private int lastStart;
        private boolean rangeExpanded;

        @Override
        public void onDragFinished() {
            addProgressText.setVisibility(View.VISIBLE);
            // For those drags the player jumps to the scroll position only on release, and the
            // direction arrows are hidden.
            if (seekOnFinish) {
                playerControl.seekTo(subtitleScrollView.getProgress());
                $(R.id.arrow_left).setVisibility(View.GONE);
                $(R.id.arrow_right).setVisibility(View.GONE);
            }
            suppressSelection = false;
            int time = playerControl.getCurrentPosition();
            // The word is looked up by id, because its index may change during the later sort.
            int index = getIndex(dragId);
            if (index >= 0) {
                WordInfo info = items.get(index);
                if (info != null && dragId == info.getId()) {
                    playerControl.pause();
                    // Replaces the whole-video range used during the drag with the dragged range,
                    // converted to seconds.
                    info.getCaptionObject().setTimelineRange(TimeUtils.toSeconds(dragStart), TimeUtils.toSeconds(dragEnd));
                    captionEditor.showWord(info);
                    info.getCaptionObject().updateCaption(virtualVideo);
                    videoView.refresh();
                    currentItem = info;
                    items.set(index, info);
                    onPositionChanged(time);
                }
            }
            // Dubbed audio for the dragged word follows the strip to the same start and end, and
            // the music tracks are rebuilt.
            if (audioInfos != null && currentItem != null) {
                for (int i = 0; i < audioInfos.size(); i++) {
                    AudioInfo info = audioInfos.get(i);
                    if (info.getId() == currentItem.getId()) {
                        info.setStartRecordTime(dragStart);
                        info.setEndRecordTime(dragEnd);
                        info.syncMusicLine();
                        updateMusic();
                    }
                }
            }
            // The sort can change indexes, so the dragged word's position is looked up again by id
            // below.
            Collections.sort(items);
            int position = getIndex(dragId);
            if (position >= 0) {
                WordInfo info = items.get(position);
                long start = info.getStart();
                long current = time;
                // The word is reselected only if the cursor is still within its new range. For
                // example, after dragging a word to 4000..6000 with the cursor at 3000, position
                // becomes -1 and the selection is cleared.
                if (start > current || current > info.getEnd()) {
                    position = -1;
                }
            }
            ((SubtitleAdapter) adapter).containsIndex(items, position);
            // A dragId of 0 marks that no drag is in progress until the next onDragging.
            dragId = 0;
            rangeExpanded = false;
            if (position >= 0) {
                checkWordAt(time, position);
            } else {
                clearSelection();
            }
        }

        @Override
        public void onDragging(int id, int start, int end) {
            addProgressText.setVisibility(View.GONE);
            // The previous start is kept before it is overwritten, so the arrows below show which
            // way this step moved.
            lastStart = dragStart;
            seekOnFinish = false;
            pendingReset = true;
            // The raw start is snapped through the editor's getCorrectTimeStamp before it is
            // stored; the end is kept as given.
            int correctTimeStamp = playerControl.getEditor().getCorrectTimeStamp(start);
            if (playerControl != null) {
                int progress = subtitleScrollView.getProgress();
                int pressedThumb = subLineView.getPressedThumb();
                // Pressed thumbs 1 and 2 seek live as the strip moves. Any other value defers the
                // final seek to onDragFinished, and only thumb 0 also seeks live.
                if (pressedThumb != 1 && pressedThumb != 2) {
                    suppressSelection = true;
                    if (pressedThumb == 0) {
                        playerControl.seekTo(progress);
                        setProgressText(progress);
                    }
                    seekOnFinish = true;
                } else {
                    suppressSelection = true;
                    playerControl.seekTo(progress);
                    setProgressText(progress);
                }
            }
            dragId = id;
            dragStart = correctTimeStamp;
            dragEnd = end;
            int index = getIndex(dragId);
            if (index >= 0) {
                WordInfo info = items.get(index);
                if (info != null && dragId == info.getId() && !rangeExpanded) {
                    currentItem = info;
                    // Widening the caption to the whole video keeps the word visible wherever the
                    // drag takes the cursor. onDragFinished then sets the real range.
                    info.getCaptionObject().setTimelineRange(TimeUtils.toSeconds(0),
                            TimeUtils.toSeconds(playerControl.getDuration()));
                    info.getCaptionObject().updateCaption(virtualVideo);
                    videoView.refresh();
                    items.set(index, info);
                    rangeExpanded = true;
                }
            }
            if (seekOnFinish) {
                // An equal start shows no change, so the arrows stay as they were.
                if (correctTimeStamp > lastStart) {
                    $(R.id.arrow_left).setVisibility(View.GONE);
                    $(R.id.arrow_right).setVisibility(View.VISIBLE);
                } else if (correctTimeStamp < lastStart) {
                    $(R.id.arrow_left).setVisibility(View.VISIBLE);
                    $(R.id.arrow_right).setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onDragStart() {
            // Dragging makes the scroll position the time source and stops playback, so strip and
            // cursor do not fight.
            enableScrollListener = true;
            pauseVideo();
        }
    };
    private boolean moveItemEnabled = true;
    private int initialPosition = 0;
    private boolean pendingRecognize = false;
    /**
     * Runs on the looper of the thread that built the fragment, so delayed UI work posted from
     * other threads lands there. Returning false passes the message on to the Handler's own
     * handleMessage, which does nothing here.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            LogUtil.i(TAG, "handleMessage: " + message.what + " >" + isRunning);
            switch (message.what) {
                case msgEditNew:
                    // Arrives 150 ms after the save button, once the watcher and keyboard are
                    // gone.
                    saveCurrentWord();
                    break;
                case msgHideInput:
                    // Confirming an existing word with empty text deletes it through
                    // onDeleteClicked. Its cancel (arg1 1) and a new word go through
                    // hideSpecialMenu, which restores the one and discards the other.
                    if (!newWordMode && message.arg1 == 0) {
                        onDeleteClicked();
                        break;
                    }
                    hideSpecialMenu();
                    break;
                case msgAddWord:
                    // obj is the template word to clone, or null for a fresh word. It is also
                    // re-posted by repeatDelayClick while styles are loading.
                    onAddImp((WordInfo) message.obj);
                    break;
                case msgAdd:
                    onAddClicked();
                    break;
                case msgSelectDelayed:
                    // Ignored once the fragment is no longer running, because the style pages may
                    // be gone.
                    if (isRunning) {
                        onStyleItem(message.arg1, currentItem);
                    }
                    break;
                case msgRefreshAdapter:
                    adapter.notifyDataSetChanged();
                    break;
                case msgNetTimeout:
                    onToast(R.string.timeout);
                    break;
                // The cancel button clears the speaker's running flag, so the synthesis in
                // progress is dropped and the speaker panel closes.
                case msgDubbing: {
                    DialogUtils.showProgressWithCancel(getContext(), R.string.dubbing_txt, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ttsSpeaker.running = false;
                            hideSpeakerLayout();
                            DialogUtils.dismissDialog();
                        }
                    });
                    break;
                }
                case msgSpeakStart:
                    speakerAdapter.setPlaying(true);
                    break;
                case msgDubDone:
                    // Dubbing succeeded: the dialog closes, the button is relabelled as dubbed and
                    // the speaker panel closes.
                    DialogUtils.dismissDialog();
                    textToMusicButton.setText(R.string.dubbed);
                    hideSpeakerLayout();
                    break;
                case msgSpeakStop:
                    speakerAdapter.setPlaying(false);
                    break;
                case msgRefreshMusic:
                    updateMusic();
                    break;
                case msgTtsError:
                    DialogUtils.dismissDialog();
                    hideSpeakerLayout();
                    break;
                default:
                    break;
            }
            return false;
        }
    });
    /**
     * Empty text cancels through cancelInput(false), which deletes an existing word. Otherwise the
     * save is delayed 150 ms, and any earlier pending save is dropped first so a double tap saves
     * once.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(inputEditText.getText().toString())) {
                cancelInput(false);
            } else {
                removeTextWatcher();
                uiHandler.removeMessages(msgEditNew);
                uiHandler.sendEmptyMessageDelayed(msgEditNew, 150);
            }
        }
    };
    private View.OnClickListener subtitleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The input tab toggles the keyboard. setRestoreEnabled(true) is set before hiding it;
            // the other tabs turn that off before switching panels.
            if (v.getId() == R.id.subtitle_input) {
                if (keyboardWatcher != null && keyboardWatcher.isKeyboardShown()) {
                    keyboardWatcher.setRestoreEnabled(true);
                    hideKeyboard();
                } else {
                    showInputDelayed();
                }
            } else {
                if (keyboardWatcher != null) {
                    keyboardWatcher.setRestoreEnabled(false);
                }
                onMenuChecked(v.getId());
            }
        }
    };
    /**
     * Direct touches on the timeline scroller. Down stops any fling and selects the word under the
     * cursor, move seeks and reselects, and up either finishes a new word's range or seeks to
     * where the touch stopped.
     */
    private ViewTouchListener thumbTouchListener = new ViewTouchListener() {
        @Override
        public void onTouchUp() {
            captionDragging = false;
            enableScrollListener = true;
            pauseVideo();
            // Releasing the timeline while a new word is pending fixes the word to the range its
            // strip now has.
            if (newWordMode) {
                addItemButton.setText(R.string.add_text);
                applyNewWordRange();
                onReservedAction();
            } else {
                int progress = subtitleScrollView.getProgress();
                playerControl.seekTo(progress);
                updateProgress(progress, false);
            }
        }

        @Override
        public void onTouchMove() {
            int progress = subtitleScrollView.getProgress();
            int time = Math.max(0, Math.min(playerControl.getDuration(), progress));
            playerControl.seekTo(time);
            updateProgress(time, false);
            checkCurrentWord(time);
        }

        @Override
        public void onTouchDown() {
            captionDragging = true;
            subtitleScrollView.abortScroll();
            int progress = subtitleScrollView.getProgress();
            int time = Math.max(0, Math.min(playerControl.getDuration(), progress));
            updateProgress(time, false);
            // In canvas edit mode the word being edited stays current.
            if (!captionDrawRect.editMode) {
                checkCurrentWord(time);
            }
        }
    };
    /**
     * Taps on the video only matter while the edit menu is open. With the draw rect and its
     * controls visible, a tap reopens the keyboard. Otherwise, a tap inside the selected word's
     * outline starts editing it, unless that same word is already in caption edit mode.
     */
    private CaptionDrawRect.OnCanvasClickListener drawRectClickListener = new CaptionDrawRect.OnCanvasClickListener() {
        @Override
        public void onCanvasClick(float x, float y) {
            if (specialMenuLayout.getVisibility() == View.VISIBLE) {
                if (captionDrawRect.isVisibleUI() && captionDrawRect.isShowControl()) {
                    addTextWatcher();
                    InputUtls.showInput(inputEditText);
                } else {
                    WordInfo info = getSelectedWord();
                    if (info != null && TimeUtils.isInside(info.getListPointF(), x, y) && (currentItem == null
                            || !currentItem.getCaptionObject().isEditing()
                            || info.id != currentItem.id)) {
                        onEditWordImp(false, info);
                        showInputDelayed();
                    }
                }
            }
        }
    };
    /**
     * All three callbacks are muted while an animation preview plays, so the preview's own
     * playback does not move the selection. onPrepared sets up the strips only the first time,
     * while dataReady is false.
     */
    private EditorHost.PlayerListener playerListener = new EditorHost.PlayerListener() {
        @Override
        public void onPrepared() {
            if (playerControl != null) {
                playerControl.hideLoading();
            }
            if (!animRunning && !dataReady) {
                onPlayerReady();
            }
        }

        @Override
        public void onProgress(int position, int duration) {
            if (!animRunning) {
                SubtitleFragment.this.onPositionChanged(position);
            }
        }

        @Override
        public void onCompletion() {
            if (!animRunning) {
                onPlayCompleted();
            }
        }
    };
    /**
     * Counts pages that reported data. When it reaches the category count and an add was waiting
     * (addAfterLoad), the add is queued.
     */
    private int loadedPageCount = -1;
    /**
     * Up to 10 add attempts, 600 ms apart, before a network error is shown, which is about six
     * seconds.
     */
    private int retryCount = 0;
    private final int maxRetryCount = 10;
    private boolean addAfterLoad = false;
    private boolean recognizeCancelled = false;
    private boolean resumeAfterPlay = false;
    /**
     * True while the keyboard layout listener is registered. The draw rect's edit button is
     * ignored then, and onDownloadSuccess registers the listener only when this is false.
     */
    private boolean listenerAttached = false;
    /**
     * Word placed in canvas edit by refreshEditState. When the cursor leaves its range, the word
     * is saved and this is cleared.
     */
    private WordInfo pendingWordInfo = null;
    /**
     * Set when an edit or add starts. refreshEditState then takes the adapter's selection instead
     * of searching by time, and commitWord offers to re-dub a word that already has audio.
     */
    private boolean selectionPending = false;

    private void resetRetryCount() {
        retryCount = 0;
    }

    /**
     * All four must hold: the recognizer exists, no server error has been seen this process, this
     * instance has not used up recognition, and disableAi was not called.
     */
    private boolean canUseAi() {
        return AiRecognizer.isAvailable() && !aiServerError && aiEnabled && !aiBlocked;
    }

    private void clearLastWord() {
        lastWordId = -1;
        // While a word is in canvas edit, its rect stays visible.
        if (editingWordId == -1) {
            captionDrawRect.setShowControl(false);
            captionDrawRect.setVisibleUI(false);
        }
    }

    /**
     * Builds in/out animations for the word's current display rect from the panel's chosen indexes
     * and stores them on the word with the canvas size. The rect UI is hidden first so it is not
     * drawn over the animation.
     */
    private CaptionAnimation applyCaptionAnimation() {
        captionDrawRect.setVisibleUI(false);
        RectF r = currentItem.getCaptionObject().getCaptionDisplayRectF();
        CaptionAnimation animation = animPanel.createAnimation(r);
        currentItem.setAnimType(animation, animPanel.getInIndex(), animPanel.getOutIndex());
        currentItem.setParent(canvasWidth, canvasHeight);
        return animation;
    }

    /**
     * Ends any edit: canvas and text edit state are cleared before onSaveChange commits the word,
     * then the rect comes back with its edit button. The saved word, with the hint as its text,
     * becomes the template for the next add, so new words take the last used style.
     */
    private void saveCurrentWord() {
        editingWordId = -1;
        forceSetText = false;
        editingWord = false;
        onSaveChange();
        captionDrawRect.setIsCanvasEditBtn(true);
        captionDrawRect.setVisibleUI(true);
        captionDrawRect.setShowControl(true);
        if (currentItem != null) {
            originalWord = currentItem.copy();
            originalWord.setText(getString(R.string.sub_hint));
        }
        updateListVisibility();
    }

    /**
     * The list of overlapping words is shown only when more than one word covers the cursor and
     * the speaker panel is not open. For example, two words at 3000 ms show the list, and one word
     * hides it.
     */
    private void updateListVisibility() {
        int time = playerControl.getCurrentPosition();
        if (adapter.countMatches(time) > 1 && (speakerLayout == null || speakerLayout.getVisibility() == View.GONE)) {
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * arg1 carries restore (1) or not (0). The 150 ms delay lets the keyboard and watcher go away
     * before msgHideInput decides between deleting and restoring.
     */
    private void cancelInput(boolean restore) {
        addSubmitted = false;
        removeTextWatcher();
        uiHandler.removeMessages(msgHideInput);
        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(msgHideInput, restore ? 1 : 0, 0), 150);
    }

    private void findViews() {
        sortRecyclerView = $(R.id.rv_sort);
        ttfGridView = $(R.id.gridview_ttf);
        locationView = $(R.id.thelocation);
        menuLayout = $(R.id.llSubtitleMenu);

        $(R.id.ivAddSubCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel icon asks for a restore, which hideSpecialMenu carries out from the
                // backup copy.
                cancelInput(true);
            }
        });
        $(R.id.ivAddSubSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputEditText.getText().toString();
                addSubmitted = false;
                // Confirming empty text on an existing word deletes that word; on a new word it
                // discards it.
                if (TextUtils.isEmpty(text)) {
                    cancelInput(false);
                } else {
                    // Clearing pendingTask lets the back key work again once the word is saved.
                    pendingTask = null;
                    saveCurrentWord();
                }
            }
        });
        specialMenuLayout = $(R.id.subtitle_menu_layout);
        // 文字样式
        styleLayout = $(R.id.subtitle_style_layout);
        // 字体样式
        ttfLayout = $(R.id.subtitle_ttf_layout);
        animLayout = $(R.id.subtitle_anim_layout);
        // An animation pick marks animChanged for applyToAll and previews it right away in the
        // chosen direction.
        animPanel = new CaptionAnimationPanel(getContext(), animLayout, new CaptionAnimationPanel.AnimationChangeListener() {
            @Override
            public void onAnimTypeChanged(boolean isIn) {
                animChanged = true;
                animIn = isIn;
                previewAnim(isIn);
            }
        });
        // 位置
        positionLayout = $(R.id.subtitle_position_layout);
        functionLayout = $(R.id.subtitle_function_layout);
        functionPanel = new CaptionStylePanel(getContext(), functionLayout);
        functionPanel.setStyleListener(new CaptionStylePanel.StyleChangeListener() {
            @Override
            public void onAlphaChanged(float alpha) {
                colorChanged = true;
                if (currentItem != null) {
                    currentItem.setInputTextColorAlpha(alpha);
                    refreshDrawRect(true);
                }
            }

            @Override
            public void onTextColorChanged(int color) {
                colorChanged = true;
                if (currentItem != null) {
                    currentItem.setInputTextColor(color);
                    refreshDrawRect(true);
                }
            }

            @Override
            public void onStrokeChanged(int color, float width) {
                strokeChanged = true;
                if (currentItem != null) {
                    currentItem.setStrokeColor(color);
                    currentItem.setInputTextStrokeWidth(width);
                    refreshDrawRect(true);
                }
            }

            @Override
            public void onPresetApplied(CaptionStylePanel.StyleParams params) {
                if (currentItem != null) {
                    currentItem.setInputTextColor(params.getTextColor());
                    currentItem.setStrokeColor(params.getStrokeColor());
                    currentItem.setInputTextStrokeWidth(params.getStrokeWidth());
                    // A shadow color of 0 turns the shadow off. Any other color sets the color,
                    // uses the shadow radius as width, and turns the shadow on.
                    if (params.getShadowColor() == 0)
                        currentItem.setShadow(false);
                    else {
                        currentItem.setShadowColor(params.getShadowColor());
                        currentItem.setShadowWidth(params.getShadowRadius());
                        currentItem.setShadow(true);
                    }
                    currentItem.setInputTextColorAlpha(params.getAlpha());
                    currentItem.setBackground(params.getLabelColor());
                    // flags
                    currentItem.setBold(params.isBold());
                    currentItem.setItalic(params.isItalic());
                    refreshDrawRect(true);
                }
            }

            @Override
            public void onBoldChanged(boolean bold) {
                styleFlagChanged = true;
                if (currentItem != null) {
                    currentItem.setBold(bold);
                    refreshDrawRect(true);
                }
            }

            @Override
            public void onLabelColorChanged(int color) {
                // Label color changes share strokeChanged, so applyToAll copies background, stroke
                // and shadow together.
                strokeChanged = true;
                if (currentItem != null) {
                    currentItem.setBackground(color);
                    refreshDrawRect(true);
                }
            }

            @Override
            public void onShadowChanged(int color, float width) {
                strokeChanged = true;
                if (currentItem != null) {
                    if (color == 0) {
                        currentItem.setShadow(false);
                    } else {
                        currentItem.setShadowColor(color);
                        currentItem.setShadowWidth(width);
                        currentItem.setShadow(true);
                    }
                    refreshDrawRect(true);
                }
            }

            @Override
            public void onItalicChanged(boolean italic) {
                styleFlagChanged = true;
                if (currentItem != null) {
                    currentItem.setItalic(italic);
                    refreshDrawRect(true);
                }
            }
        });

        positionHelper = new RectHandleController();
        clearIcon = $(R.id.ivClear);
        saveButton = $(R.id.subtitle_save);
        saveButton.setOnClickListener(saveClickListener);
        inputEditText = $(R.id.subtitle_et);
        menuRadioGroup = $(R.id.subtitle_menu_group);
        clearIcon.setOnClickListener(clearClickListener);
        // Root content view, which the keyboard listener watches for layout changes.
        contentView = getActivity().findViewById(android.R.id.content);
        screenMetrics = CoreUtils.getMetrics();
        // When a cover image exists, the timeline shows only it, as one scene with an intrinsic
        // duration of 1. Otherwise it shows the timeline listener's scenes. A cover that fails to
        // load still leaves an empty scene list.
        if (FileUtils2.isExist(coverPath)) {
            List<Scene> sceneList = new ArrayList<>();
            try {
                Scene scene = new Scene(coverPath);
                MediaObject mediaObject = scene.getAllMedia().get(0);
                mediaObject.setIntrinsicDuration(1f);
                sceneList.add(scene);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
            subLineView.setSceneList(sceneList);
        } else {
            subLineView.setSceneList(timelineListener.getSceneList());
        }
        // exMode hides the player's own play menu and shows the icon here only when goneBottomMenu
        // is true.
        if (exMode) {
            playerControl.hidePlayMenu();
            subLineView.setExMode(true, true);
            setShowPlayButton(goneBottomMenu);
        } else if (isSmallFunction) {
            subLineView.reloadThumbs();
            playerStateIcon.setVisibility(View.VISIBLE);
        }
        totalDurationText.setText(TimeFormatter.format(playerControl.getDuration(), true, true));
        fastStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing first keeps the player from moving the timeline away from 0 again.
                pauseVideo();
                scrollToX(0);
                updateProgress(0, false);
            }
        });
        fastEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseVideo();
                // Jumps to the last pixel of the strip area, the scroll position for
                // totalDuration.
                scrollToX(timeToScrollX(totalDuration));
                updateProgress(totalDuration, false);
            }
        });
    }

    /**
     * Rebinds the draw rect's callbacks each time a word is selected or prepared, so they always
     * act on the current currentItem.
     */
    private void bindDrawRectListeners() {
        captionDrawRect.setOnControlClickListener(new CaptionDrawRect.OnControlClickListener() {
            @Override
            public void onDeleteClick() {
                //收起键盘
                InputUtls.hideKeyboard(inputEditText);
                onDeleteClicked();
            }

            @Override
            public void onAlignClick(int align) {
                if (currentItem != null) {
                    currentItem.getCaptionObject().setTextAlignment(align);
                    refreshDrawRect(true);
                }
            }

            @Override
            public void onEditClick() {
                //编辑样式或轨道
                if (!listenerAttached) {
                    onEditClicked();
                } else {
                    LogUtil.i(TAG, "onEditClick: state error ");
                }
            }
        });
        captionDrawRect.setOnRectChangeListener(new CaptionDrawRect.OnRectChangeListener() {
            @Override
            public void onTouchDown() {

            }

            // In caption edit mode the caption's points are updated directly. Scale, rotation and
            // move are each applied only if they changed, with the move measured from the midpoint
            // of corners 0 and 2. Outside edit mode the rect is stored as fractions of the frame
            // and the caption is rendered again.
            @Override
            public boolean onRectChanged(RectF rectF, float angle, float disf) {
                //中心点为坐标而不是rect的四个点
                if (currentItem != null) {
                    if (currentItem.getCaptionObject().isEditing()) {
                        List<PointF> listPointF = currentItem.getCaptionObject().getListPoint();
                        PointF p0 = listPointF.get(0);
                        PointF p2 = listPointF.get(2);
                        // Corners 0 and 2 are opposite, so their midpoint is the caption's current
                        // center.
                        float originCenterX = (p2.x + p0.x) / 2;
                        float originCenterY = (p2.y + p0.y) / 2;
                        float offsetX = rectF.centerX() - originCenterX;
                        float offsetY = rectF.centerY() - originCenterY;
                        //缩放
                        if (disf != 0) {
                            currentItem.getCaptionObject().offSetScale(disf);
                            captionDrawRect.setDrawRect(currentItem.getCaptionObject().getListPoint());
                        }
                        //旋转
                        if (currentItem.getRotateAngle() != angle) {
                            currentItem.getCaptionObject().rotateCaption(angle);
                            captionDrawRect.setDrawRect(currentItem.getCaptionObject().getListPoint());
                        }
                        //移动
                        if (offsetX != 0 || offsetY != 0) {
                            // Pixel offsets become fractions of the canvas. For example, a 100 px
                            // move on a 1000 px wide canvas shifts the center by 0.1.
                            currentItem.getCaptionObject().offSetCenter(offsetX / canvasWidth, offsetY / canvasHeight);
                            captionDrawRect.setDrawRect(currentItem.getCaptionObject().getListPoint());
                        }
                    } else {
                        currentItem.setRotateAngle(angle);
                        //缩放
                        rectF.left /= getCanvasWidth();
                        rectF.top /= getCanvasHeight();
                        rectF.right /= getCanvasWidth();
                        rectF.bottom /= getCanvasHeight();
                        currentItem.getCaptionObject().setShowRectF(rectF);
                        //添加进缩放,位移
                        currentItem.getCaptionObject().updateCaption(virtualVideo);
                        playerControl.getEditor().refresh();
                    }
                }
                return false;
            }

            @Override
            public void onTouchMove() {
            }

            @Override
            public void onTouchUp() {
                // At the end of a gesture the word keeps a copy of the new points. In caption edit
                // mode it is also marked changed. Outside edit mode the caption is applied, and
                // its animation preview is rebuilt from the animation objects or from the stored
                // caption animation.
                if (currentItem != null) {
                    if (currentItem.getCaptionObject().isEditing()) {
                        //修改点坐标
                        ArrayList<PointF> list = new ArrayList<>(currentItem.getCaptionObject().getListPoint());
                        currentItem.setList(list);
                        currentItem.setCaptionChanged(true);
                    } else {
                        //编辑结束后应用
                        try {
                            currentItem.getCaptionObject().apply(true);
                            ArrayList<PointF> list = new ArrayList<>(currentItem.getCaptionObject().getListPoint());
                            currentItem.setList(list);
                            List<AnimationObject> animList = currentItem.getCaptionObject().getAnimationObjectList();
                            if (animList != null && animList.size() > 0)
                                captionEditor.showWord(currentItem);
                            else if (currentItem.getCaptionAnimation() != null) {
                                captionEditor.showWordRect(currentItem, list, currentItem.getCaptionAnimation());
                                currentItem.setCaptionChanged(true);
                            }
                            playerControl.getEditor().refresh();
                        } catch (InvalidArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // These use the frame's current size, not canvasWidth and canvasHeight.
            public float getCanvasWidth() {
                return playerFrame.getWidth();
            }

            public float getCanvasHeight() {
                return playerFrame.getHeight();
            }

            @Override
            public float getScale() {
                // Scale of 1 when no word is current.
                if (currentItem != null) {
                    return currentItem.getCaptionObject().getScale();
                }
                return 1.0f;
            }

        });

    }

    private void hideDrawRect() {
        captionDrawRect.setShowControl(false);
        captionDrawRect.setVisibleUI(false);
    }

    /**
     * Drops every trace of a selection: canvas edit, last word, timeline highlight, animator
     * current word and adapter selection. The word buttons are disabled and the dub button is
     * relabelled.
     */
    private void clearSelection() {
        editingWordId = -1;
        clearLastWord();
        subLineView.setShowCurrentFalse();
        if (captionEditor != null)
            captionEditor.clearCurrent();
        adapter.setSelectedPosition(noneId);
        disableAiIfUnavailable();
        deleteItemButton.setEnabled(false);
        editItemButton.setEnabled(false);
        textToMusicButton.setEnabled(false);
        textToMusicButton.setText(R.string.dubbing);
    }

    private void resetChangeFlags() {
        addSubmitted = false;
        styleChanged = false;
        animChanged = false;
        colorChanged = false;
        strokeChanged = false;
        styleFlagChanged = false;
        disfChanged = false;
        positionChanged = false;
    }

    /**
     * items hold the Timeline's own word objects, bound to this player. pendingItems hold copies
     * of them as the restore point for cancel. A word whose apply fails is still listed.
     */
    private void loadWords() {
        items.clear();
        pendingItems.clear();
        ArrayList<WordInfo> lists = Timeline.getInstance().getWords();
        int size = lists.size();
        for (int i = 0; i < size; i++) {
            WordInfo info = lists.get(i);
            try {
                info.getCaptionObject().setVirtualVideo(virtualVideo, videoView);
                info.getCaptionObject().apply(true);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
            info.resetChanged();
            items.add(info);
            // A copy is made after resetChanged, so the restore point carries no pending change
            // marks.
            pendingItems.add(info.copy());
        }
        captionEditor.setWords(items);
        videoView.refresh();
    }

    /**
     * 初始化界面
     */
    private void initUI() {
        positionHelper.bind(positionLayout, handleListener);
        virtualVideo = playerControl.getEditorVideo();
        playerFrame = playerControl.getContainer();
        videoView = playerControl.getEditor();
        totalDuration = playerControl.getDuration();
        newWordMode = false;
        canvasWidth = playerFrame.getWidth();
        canvasHeight = playerFrame.getHeight();
        // The draw rect fills the player frame so its coordinates match the frame's pixels.
        captionDrawRect = new CaptionDrawRect(mContext, null);
        captionEditor = new CaptionRectAnimator(canvasWidth, canvasHeight, captionDrawRect);
        // 2D效果层
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        captionDrawRect.setLayoutParams(lp);
        captionDrawRect.init();
        captionDrawRect.setClickListener(drawRectClickListener);
        playerFrame.addView(captionDrawRect);
        anchorIndex = noneId;
        specialMenuLayout.setVisibility(View.GONE);
        subtitleAddLayout.setVisibility(View.VISIBLE);
        //加载本地资源
        ResourceCache.getInstance().loadLocalStyles();
        loadWords();
        initThumbNail();
        setPlayIcon(R.drawable.vepub_edit_music_play);
        playerControl.registerPlayerListener(playerListener);
        // Starts at the time the panel opened with, captured in onCreateView.
        playerControl.seekTo(initialPosition);
        subLineView.setCantouch(true);
        subLineView.setEnableAnim(false);
        subLineView.setMoveItem(moveItemEnabled);
        playerStateIcon.setOnClickListener(playPauseClickListener);
        fontPicker = new FontLoader(ttfGridView, fontListener, false, ttfUrl);
        ((SubtitleAdapter) adapter).setWords(items, noneId);

        captionDrawRect.setVisibleUI(false);
        subtitleAddLayout.setVisibility(View.VISIBLE);
        specialMenuLayout.setVisibility(View.GONE);
        //分类
        sortRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), LinearLayout.HORIZONTAL, false));
        sortAdapter = new SortAdapter();
        sortRecyclerView.setAdapter(sortAdapter);
        sortAdapter.setListener(new ValueListener() {
            @Override
            public void onValueChanged(int position, Object selectedId) {
                sortId = (String) selectedId;
                if (dataViewPager.getCurrentItem() != position) {
                    dataViewPager.setCurrentItem(position, true);
                }
                if (dataPageAdapter != null) {
                    dataPageAdapter.onPageChanged(currentPageIndex, position);
                    dataPageAdapter.setFragmentItem(position, 0);
                }
                currentPageIndex = position;
            }
        });

        //资源加载监听
        textFetcher = new SortListModel(new SortListModel.SortListCallback() {
            // Network failure is reported only while running. onNetFailed also dismisses any
            // loading dialog left by a waiting add.
            @Override
            public void onFailed() {
                Log.e(TAG, "onFailed: " + this);
                if (isRunning) {
                    onNetFailed();
                    uiHandler.sendEmptyMessage(msgNetTimeout);
                }
            }

            @Override
            public void onSortsLoaded(ArrayList<ISortApi> sorts) {
                sortApis.clear();
                if (sorts != null && sorts.size() > 0) {
                    sortApis.addAll(sorts);
                }
                sortAdapter.setItems(sortApis, 0);
                if (isRunning) {
                    initDataPager(sorts);
                }
            }

            @Override
            public void onSuccess(List list) {

            }

            @Override
            public void onItemsLoaded(List list, String sortId) {
                SubtitleFragment.this.sortId = sortId;
            }
        }, resTypeUrl, subUrl, "sub_title");
        // Both URLs are needed to load style categories. Without them the failure path runs at
        // once.
        if (!TextUtils.isEmpty(resTypeUrl) && !TextUtils.isEmpty(subUrl)) {
            textFetcher.loadSorts();
        } else {
            onNetFailed();
            onToast(R.string.net_url_error);
        }

        // After enableRecognizeRetry, if containsItem finds no word at the start position, the
        // next add opens the edit menu straight away. Otherwise the request is dropped.
        boolean has = containsItem(items, initialPosition);
        recognizeRetry = false;
        if (pendingRecognize && !has) {
            recognizeRetry = true;
        } else {
            pendingRecognize = false;
        }
        //检索是否有视频
        noAudioFound = false;
        if (scenes != null && scenes.size() > 0) {
            boolean hasVideo = false;
            for (Scene scene : scenes) {
                if (scene != null && scene.getAllMedia().size() > 0) {
                    if (scene.getAllMedia().get(0).getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                        hasVideo = true;
                        break;
                    }
                }
            }
            noAudioFound = !hasVideo;
        }
        aiDistinguishButton.setVisibility(AiRecognizer.isAvailable() ? View.VISIBLE : View.GONE);
        // typeFunction 1000 always hides recognition, whatever its availability.
        if (typeFunction == 1000) {
            aiDistinguishButton.setVisibility(View.GONE);
        }
    }

    /**
     * A refresh is still sent so the pages redraw in their failed state.
     */
    private void onNetFailed() {
        Log.e(TAG, "onNetFailed: " + this);
        DialogUtils.dismissDialog();
        uiHandler.removeMessages(msgRefreshAdapter);
        uiHandler.sendEmptyMessage(msgRefreshAdapter);
    }

    /**
     * Half the screen width of padding lets time 0 sit at the center line.
     */
    private void initThumbNail() {
        //控制距离 最左端在屏幕中间
        fixThumbNail(screenMetrics.widthPixels / 2, subLineView, totalDuration, subtitleScrollView);
    }

    /**
     * Places the timeline at the start position before the strips are built from items.
     */
    private void onPlayerReady() {
        onItemPositionSelected(initialPosition, false);
        initSubtitleLine();
    }

    /**
     * Only ever disables the button. updateAiButton is the one that can turn it back on.
     */
    private void disableAiIfUnavailable() {
        if (!canUseAi()) {
            aiDistinguishButton.setEnabled(false);
        }
    }

    /**
     * The recognition button follows whether recognition can be used again.
     */
    private void updateAiButton() {
        aiDistinguishButton.setEnabled(canUseAi());
    }

    /**
     * Takes the new word's range from its timeline strip and ends the edit. If the word never
     * reached items (it was not saved), its strip is removed; otherwise the strip is labelled with
     * its text.
     */
    private void applyNewWordRange() {
        if (currentItem == null)
            return;
        newWordMode = false;
        pauseVideo();
        int[] range = subLineView.getSubRange(currentItem.getId());
        if (range != null) {
            currentItem.setTimelineRange(range[0], range[1]);
        }
        onEditFinish(false, false);
        int end = currentItem.getEnd();
        subLineView.applySubTime(currentItem.getId(), currentItem.getStart(), end);
        if (containsWord(currentItem.getId())) {
            subLineView.setSubText(currentItem.getId(), currentItem.getText());
        } else {
            subLineView.removeSub(currentItem.getId());
        }
    }

    /**
     * With a word selected and no new word pending, the bottom UI is restored and that word stays
     * highlighted. Otherwise the list is redrawn with the current selection.
     */
    private void playVideo() {
        playerControl.start();
        setPlayIcon(R.drawable.vepub_edit_music_pause);
        if (currentItem != null && !newWordMode) {
            onReservedAction();
            return;
        }
        ((SubtitleAdapter) adapter).setWords(items, adapter.getSelectedPosition());
    }

    /**
     * 暂停
     */
    private void pauseVideo() {
        playerControl.pause();
        onPlayerPauseUI();
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        InputUtls.hideKeyboard(inputEditText);
    }

    /**
     * Saving is refused while a download runs. A word whose style is unknown or not yet downloaded
     * is not committed and only logged, while saveCurrentWord's state reset still happens.
     */
    private void onSaveChange() {
        if (downloading) {
            onToast(R.string.downloading);
        } else {
            locationView.setVisibility(View.GONE);
            if (currentItem != null) {
                int styleId = currentItem.getStyleId();
                StickerStyle style = ResourceCache.getInstance().getStyle(styleId);
                if (style != null && style.downloaded) {
                    saveChange();
                } else {
                    Log.e(TAG, "onSaveChangeListener: onSaveChangeListener is error");
                }
            } else {
                Log.e(TAG, "onSaveChangeListener: onSaveChangeListener is null");
            }
        }
    }

    /**
     * The loading dialog shown here is dismissed at the end of commitWord. The strip gets the new
     * text and the keyboard listener is removed before committing.
     */
    private void saveChange() {
        DialogUtils.showLoadingDialog(mContext, R.string.isloading);
        inputEnabled = false;
        subLineView.setSubText(currentItem.getId(), currentItem.getText());
        unregisterKeyboardListener();
        InputUtls.hideKeyboard(inputEditText);
        commitWord();
        // applyToAll runs only when addSubmitted is true.
        if (addSubmitted) {//添加时应用
            applyToAll(currentItem);
        }
        // Marks the word as last selected, so the checkCurrentWord call keeps it selected.
        lastWordId = currentItem.getId();
        checkCurrentWord(playerControl.getCurrentPosition());
        editingWordId = -1;
    }

    /**
     * New words: the word is finalized, its center is remembered for the next add, and the cursor
     * returns to start + 50, which is the time the add began at. For example, an add at 2000 ms
     * makes a word starting at 1950, and the seek returns to 2000. Existing words redraw, and if
     * they have audio the user is asked about re-dubbing.
     */
    private void commitWord() {
        if (newWordMode) {
            int startTime = currentItem.getStart() + 50;
            newWordMode = false;
            pauseVideo();
            onEditFinish(false, true);
            RectF rectF = currentItem.getCaptionObject().getCaptionDisplayRectF();
            // An empty or missing rect keeps the previous remembered center.
            if (rectF != null && !rectF.isEmpty()) {
                float[] floats = {rectF.centerX(), rectF.centerY()};
                lastCenterXY = Arrays.copyOf(floats, floats.length);
            }
            subLineView.applySubTime(currentItem.getId(), currentItem.getStart(), currentItem.getEnd());
            if (containsWord(currentItem.getId())) {
                subLineView.setSubText(currentItem.getId(), currentItem.getText());
            } else {
                subLineView.removeSub(currentItem.getId());
            }
            //刷新视图
            onReservedAction();
            playerControl.seekTo(startTime);
            onPositionChanged(startTime);

        } else {
            onEditFinish(false, true);
            videoView.refresh();
            setProgressText(playerControl.getCurrentPosition());
            // Only while an edit is pending, so plain saves of undubbed words stay silent.
            if (selectionPending && audioInfos != null) {
                for (int i = 0; i < audioInfos.size(); i++) {
                    if (audioInfos.get(i).getId() == currentItem.getId()) {
                        showAudioDialog(getString(R.string.text_update_txt), getString(R.string.not_update_content), getString(R.string.update_content), true, currentItem.getId());
                    }
                }
            }
        }
        resetInputUI();
        DialogUtils.dismissDialog();
    }

    /**
     * Removing before posting means rapid requests raise the keyboard once, 100 ms after the last
     * one.
     */
    private void showInputDelayed() {
        uiHandler.removeCallbacks(showInputRunnable);
        uiHandler.postDelayed(showInputRunnable, 100);
    }

    /**
     * Scales time by strip width per ms and truncates. For example, with a 2000 px strip and a
     * 10000 ms video, 2500 ms maps to 500 px.
     */
    private int timeToScrollX(long time) {
        return (int) (time * (subLineView.getThumbWidth() / totalDuration));
    }

    /**
     * Packs the panel's settings into the fragment arguments. onCreate reads the URL, cover path
     * and type keys back.
     */
    public static SubtitleFragment newInstance(String subTtfUrl, String ttfUrl, boolean gone, boolean type, int typeFunction, String path) {
        SubtitleFragment fragment = new SubtitleFragment();
        Bundle args = new Bundle();
        args.putString("param_subUrl", subTtfUrl);
        args.putString("param_ttfurl", ttfUrl);
        args.putString("cover_path", path);
        args.putBoolean("param_gone_bottom_menu", gone);
        args.putBoolean("Small_function", type);
        args.putInt("TYPE_function", typeFunction);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Newlines are removed only for a single-line style that is not the default style. Empty or
     * null text comes back unchanged, and requestInfo is read only when text is present.
     */
    private String getHorText(String temp, StickerStyle requestInfo) {
        String tempInput = temp;
        if (!TextUtils.isEmpty(temp) && requestInfo.id != ResourceCache.DEFAULT_STYLE_ID && requestInfo.singleLine) {
            tempInput = temp.replace("\n", "");
        }
        return tempInput;
    }

    /**
     * Central selection step. It finds the word for time, using position as a hint, and updates
     * caption visibility. It stops early while a drag suppresses selection or a text edit is open.
     * Otherwise it selects a newly found word, keeps the same word without redoing it during
     * playback, or clears the selection when no word is found.
     */
    private void checkWordAt(int time, int position) {
        WordInfo info = TimeUtils.findWord(items, time, position);
        if (captionEditor != null && !captionDrawRect.editMode)
            captionEditor.updateVisibility(time, info);
        if (suppressSelection)
            return;
        //更新场景编辑按钮状态
        if (!userPaused) {
            // During button-started playback the add button keeps the state the play button gave
            // it.
            addItemButton.setEnabled(!isInvalidTime(time));
        }
        if (editingWord && !captionDrawRect.editMode) {
            return;
        }
        if (info != null) {
            // resumeAfterPlay marks a word seen again during playback. Once playback stops,
            // lastWordId is reset so the same word is selected fully again.
            if (resumeAfterPlay && !playerControl.isPlaying()) {
                resumeAfterPlay = false;
                lastWordId = -1;
            }
            if (info.getId() != lastWordId)
                onSelectWord(info);
            else {
                if (playerControl.isPlaying()) {
                    resumeAfterPlay = true;
                    return;
                }
            }
            editItemButton.setEnabled(true);
            deleteItemButton.setEnabled(true);
            textToMusicButton.setEnabled(true);
            if (audioInfos != null && currentItem != null) {
                for (int i = 0; i < audioInfos.size(); i++) {
                    if (audioInfos.get(i).getId() == currentItem.getId()) {
                        textToMusicButton.setText(R.string.dubbed);
                    }
                }
            }
        } else {
            clearSelection();
        }

    }

    /**
     * Walks the tree so every leaf view is disabled. Groups are only walked through, not disabled
     * themselves.
     */
    private void setViewEnabled(View view, boolean enable) {
        if (view instanceof ViewGroup) {
            ViewGroup layout = (ViewGroup) view;
            int count = layout.getChildCount();
            for (int i = 0; i < count; i++) {
                setViewEnabled(layout.getChildAt(i), enable);
            }
        } else if (view != null) {
            view.setClickable(enable);
            view.setEnabled(enable);
        }
    }

    /**
     * Edit mode is quit without keeping changes before the rendered caption is removed.
     */
    private void removeCaption(CaptionObject object) {
        if (object != null) {
            object.quitEditCaptionMode(false, false);
            object.removeCaption();
            videoView.refresh();
        }
    }

    /**
     * The angle comes from info but the points from currentItem; callers pass currentItem for
     * both.
     */
    private void updateDrawRect(WordInfo info, int time) {
        captionDrawRect.setAngle(info.getRotateAngle());
        captionDrawRect.setDrawRect(currentItem.getCaptionObject().getListPoint());
    }

    /**
     * normal decides whether the rect shows its canvas edit button.
     */
    private void showDrawRect(WordInfo info, int time, boolean normal) {
        updateDrawRect(info, time);
        captionDrawRect.setIsCanvasEditBtn(normal);
        captionDrawRect.setShowControl(true);
        captionDrawRect.setVisibleUI(true);
    }

    /**
     * Fills the input field and the word from the word's style. The style font is used unless the
     * word has its own font. A text color of -1 means the style's color, and with startEdit the
     * shown text, color, font and frame are applied. The watcher is off so the field writes are
     * not handled as typing.
     */
    private void initItemWord(WordInfo info, boolean startEdit) {
        StickerStyle style = ResourceCache.getInstance().getStyle(info.getStyleId());
        if (style == null) {
            Log.e(TAG, "initItemWord: style info is null ! " + info.getStyleId());
            return;
        }
        String input = getHorText(info.getInputTextHor(), style);
        // Empty text replaces the field only when forceSetText asks for it, which clears text kept
        // from a template.
        if (!TextUtils.isEmpty(input) || forceSetText) {
            inputEditText.setText(input);
        }
        // For example, a word with color -1 on a style whose color is white is drawn white.
        int textColor = info.getInputTextColor() == -1 ? style.getTextColor() : info.getInputTextColor();

        setWatcherActive(false);
        String ttf = FontManager.getInstance().getFontPath(style.fontCode);
        if (!TextUtils.isEmpty(info.getInputTTF())) {
            ttf = info.getInputTTF();
        }
        if (startEdit) {
            // Vertical styles show the stored vertical text and horizontal styles the horizontal
            // text, each falling back to the style's own sample text when empty.
            String text = (style.vertical) ? (TextUtils.isEmpty(info.getInputTextVer()) ? style.getText() : info.getInputTextVer()) : (TextUtils.isEmpty(info.getInputTextHor()) ? style.getText() : getHorText(info.getInputTextHor(), style));
            info.getCaptionObject().setCaptionType(CaptionObject.CaptionType.sub);
            //样式
            info.setTextColor(textColor);
            info.setText(text);
            // Without a template the font is set directly. With one, a word still carrying the
            // first style of the current page has that style applied again through onStyleItem.
            if (originalWord == null) {
                info.getCaptionObject().setFontByFilePath(ttf);
            } else {
                StickerStyle style1 = dataPageAdapter.getItemAt(currentPageIndex, 0);
                if (style1 != null && TextUtils.equals(info.getIcon(), style1.icon)) {//为默认样式时 重新设置样式
                    onStyleItem(0, currentItem);
                }
            }
            //第一设置框，第二设置字
            setCommonStyle(style, info);
            try {
                info.getCaptionObject().apply(true);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }

        }
        bindDrawRectListeners();
        setWatcherActive(true);
    }

    /**
     * Turns one recognized segment into a word: seconds become ms, the default style is used under
     * the text_sample id, and it is placed at (0.5, 0.75) with scale 1.75. The word is flagged so
     * onDeleteClicked can tell when no recognized words remain. A segment whose apply fails is
     * skipped.
     */
    private void addRecognizedText(FindText.TextInfo textInfo) {
        try {
            WordInfo info = new WordInfo();
            info.setId(TimeUtils.generateId());
            info.getCaptionObject().setVirtualVideo(virtualVideo, videoView);
            info.setTimelineRange(MiscUtils.s2ms(textInfo.getStart()), MiscUtils.s2ms(textInfo.getEnd()));
            // This hash is the same id onEditWordImp falls back on when the style cache has no
            // entry for it.
            int styleId = "text_sample".hashCode();
            info.setText(textInfo.getText());
            String text = textInfo.getText();
            info.setInputText(text, getVerticalText(text));
            info.setStyleId(styleId);
            StickerStyle style = ResourceCache.getInstance().getDefaultStyle();
            info.setInputTextColor(style.getTextColor());
            setCommonStyle(style, info);
            info.getCaptionObject().setCenter(new PointF(0.5f, 0.75f));
            info.setDisf(1.75f);
            info.setTencentAI(true);
            info.getCaptionObject().apply(true);
            info.setList(info.getCaptionObject().getListPoint());
            subLineView.addSub(info.getStart(), info.getEnd(), info.getText(), info.getId());
            items.add(info);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the input field and the shown text for a new style. Vertical styles use a single-line
     * field and show the vertical form. Other styles use a single-line field only when the style
     * is single-line and not the default. A word with no text shows the style's sample in the
     * field only when the style's code lacks the sample tag and the sample is not the hint.
     */
    private void applyStyleText(StickerStyle style, WordInfo info) {
        if (style.vertical) {
            inputEditText.setSingleLine(true);
            String inputHor = info.getInputTextHor();
            if (!TextUtils.isEmpty(inputHor)) {
                setInputText(inputHor);
                currentItem.setText(info.getInputTextVer());
            } else {
                if (!style.code.contains(verticalTextTag) && !TextUtils.isEmpty(style.getText()) && !style.getText().equals(getString(R.string.sub_hint))) {
                    setInputText(style.getText());
                } else {
                    setInputText("");
                }
                currentItem.setText(getVerticalText(style.getText()));
            }
        } else {
            if (style.id == ResourceCache.DEFAULT_STYLE_ID) {
                inputEditText.setSingleLine(false);
            } else {
                if (style.singleLine) {
                    inputEditText.setSingleLine(true);
                } else {
                    inputEditText.setSingleLine(false);
                }
            }
            String text = getHorText(info.getInputTextHor(), style);
            if (!TextUtils.isEmpty(text)) {
                currentItem.setText(text);
                setInputText(text);
            } else {
                if (!style.code.contains(sampleTextTag) && !TextUtils.isEmpty(style.getText()) && !style.getText().equals(getString(R.string.sub_hint))) {
                    setInputText(style.getText());
                } else {
                    setInputText("");
                }
                currentItem.setText(style.getText());
            }
        }
    }

    /**
     * editIsDelete true (from commitWord) re-dubs the word on confirm. False (from deleteWord)
     * drops the word's audio on confirm and rebuilds the music a second later.
     */
    private void showAudioDialog(String msg, String title, String title2, boolean editIsDelete, int id) {
        int buttonId = editIsDelete ? 17 : 19;
        DialogUtils.showMessageDialog(getContext(), "", msg, "", title,
                null, title2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editIsDelete) {
                            startDubbing(false);
                        } else {
                            if (audioInfos != null && audioInfos.size() > 0) {
                                for (int i = 0; i < audioInfos.size(); i++) {
                                    if (audioInfos.get(i).getId() == id) {
                                        audioInfos.remove(i);
                                    }
                                }
                                uiHandler.sendEmptyMessageDelayed(msgRefreshMusic, 1000);

                            }
                        }

                    }
                },
                false, null, buttonId).show();
    }

    /**
     * Builds one page per category. The offscreen limit keeps every page alive, so loadedPageCount
     * can reach the category count and trigger a waiting add.
     */
    private void initDataPager(final ArrayList<ISortApi> sorts) {
        loadedPageCount = 0;
        dataViewPager = $(R.id.vp_data);
        currentPageIndex = 0;
        dataPageAdapter = new DataPageAdapter(getChildFragmentManager(), sorts, subUrl, "sub_title", new DataSelectionFragment.SelectionListener() {
            @Override
            public void onItemSelected(int position, Object data, ISortApi sort) {
                pauseVideo();
                dataPageAdapter.filterFragments(sort.getId(), position);
                sortId = sort.getId();
                onStyleItem(position, currentItem);
            }

            @Override
            public void onDataChanged(int position, ArrayList items) {
                loadedPageCount++;
                LogUtil.i(TAG, "onData: " + position);
                uiHandler.removeMessages(msgRefreshAdapter);
                uiHandler.sendEmptyMessage(msgRefreshAdapter);
                //首次添加进行操作
                if (loadedPageCount == sorts.size() && addAfterLoad) {
                    Message message = uiHandler.obtainMessage(msgAddWord, null);
                    uiHandler.sendMessage(message);
                    addAfterLoad = false;
                }
            }
        });
        dataViewPager.setAdapter(dataPageAdapter);
        dataViewPager.setCurrentItem(currentPageIndex, false);
        dataViewPager.setOffscreenPageLimit(sorts.size());
        dataViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPageIndex = position;
                sortId = sortApis.get(position).getId();

                sortAdapter.selectById(sortId);
                sortRecyclerView.scrollToPosition(position);

                dataPageAdapter.refreshPage(position - 1);
                dataPageAdapter.selectFirstItem(position + 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    // 修改字幕
    private void onEditWordImp(boolean refresh, WordInfo word) {
        selectionPending = true;
        resetChangeFlags();
        newWordMode = false;
        if (word != null) {
            pauseVideo();
            try {
                word.getCaptionObject().setVirtualVideo(virtualVideo, videoView);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
            backupWordInfo = word.copy();
            int time = playerControl.getCurrentPosition();
            lastWordId = -1;
            editingWord = true;
            onItemPositionSelected(time, false);
            currentItem = word;
            newWordMode = false;
            showDrawRect(currentItem, time, false);
            StickerStyle style = ResourceCache.getInstance().getStyle(word.getStyleId());
            // Recognized words use the text_sample hash as style id, which may be missing from the
            // cache, so the default style stands in.
            if (style == null && word.getStyleId() == "text_sample".hashCode()) {
                style = ResourceCache.getInstance().getDefaultStyle();
            }
            if (style == null) {
                showEditMenu(false, false, refresh);
            } else {
                showEditMenu(style.downloaded, false, refresh);
            }
            if (!TextUtils.isEmpty(currentItem.getSortId()) && style != null) {
                sortId = currentItem.getSortId();
                sortAdapter.selectById(currentItem.getSortId());
                dataPageAdapter.onPageChanged(currentPageIndex, sortAdapter.getSelectedPosition());
                currentPageIndex = sortAdapter.getSelectedPosition();
                dataViewPager.setCurrentItem(currentPageIndex, false);
                dataPageAdapter.updateFragmentItem(currentPageIndex, style.id);
            }
            captionEditor.showWord(currentItem);
            List<WordInfo> texts = new ArrayList<>();
            int size = items.size();
            for (int i = 0; i < size; i++) {
                WordInfo info = items.get(i);
                if (info != word) {
                    texts.add(info);
                }
            }
            captionEditor.setWords(texts);
        } else {
            Log.e(TAG, "onEditWordImp:  is null ");
        }
    }

    //修改
    private void onEditFinish(boolean flag, boolean updateCurrent) {
        hideDrawRect();
        saveToList(updateCurrent);
        if (flag) {
            subLineView.clearCurrentSub();
        }
    }

    /**
     * Wires every menu tab, hides the timeline's lower bar and shows the edit menu.
     * updateCaptionList prepares the word now; otherwise the page's first style is applied after
     * 500 ms. The style panel is always shown first, which hides the keyboard, and a requested
     * keyboard then rises 100 ms later.
     */
    private void showEditMenu(boolean updateCaptionList, boolean newWord, boolean showInput) {
        registerKeyboardListener();
        inputEnabled = true;
        // With a word in canvas edit, playback is left as it is.
        if (playerControl != null && editingWordId == -1) {
            pauseVideo();
        }
        $(R.id.subtitle_input).setOnClickListener(subtitleClickListener);
        $(R.id.subtitle_style).setOnClickListener(subtitleClickListener);
        $(R.id.subtitle_anim).setOnClickListener(subtitleClickListener);
        $(R.id.subtitle_function).setOnClickListener(subtitleClickListener);
        $(R.id.subtitle_font).setOnClickListener(subtitleClickListener);
        $(R.id.subtitle_position).setOnClickListener(subtitleClickListener);
        if (currentItem != null && animPanel != null) {
            animPanel.setIndexes(currentItem.getInID(), currentItem.getOutID());
        }
        if (mBarCallBack != null) {
            mBarCallBack.setBottomVisible(false);// 隐藏时间轴下方
        }
        subtitleAddLayout.setVisibility(View.GONE);
        specialMenuLayout.setVisibility(View.VISIBLE);
        if (showInput) {
            showInputDelayed();
        }
        if (updateCaptionList) {
            initEditWord(newWord);
        } else {
            uiHandler.removeMessages(msgSelectDelayed);
            uiHandler.sendEmptyMessageDelayed(msgSelectDelayed, 500);
        }
        ((RadioButton) $(showInput ? R.id.subtitle_input : R.id.subtitle_style)).setChecked(true);
        onMenuChecked(R.id.subtitle_style);
    }

    private void hideInputAndQuitEdit() {
        hideKeyboard();
        quitEditCaption();
    }

    private void quitEditCaption() {
        // Edit mode is quit keeping the typed changes, then the caption is applied and redrawn.
        if (currentItem != null && currentItem.getCaptionObject().isEditing()) {
            currentItem.getCaptionObject().quitEditCaptionMode(true);
            refreshDrawRect(true);
        }
    }

    private void hideAllMenuLayouts() {
        // 文字样式
        styleLayout.setVisibility(View.GONE);
        // 字体样式
        ttfLayout.setVisibility(View.GONE);
        animLayout.setVisibility(View.GONE);
        positionLayout.setVisibility(View.GONE);
        functionLayout.setVisibility(View.GONE);
    }

    /**
     * Assumes the adapter's positions match items' indexes.
     */
    private WordInfo getSelectedWord() {
        if (!items.isEmpty() && adapter.getSelectedPosition() >= 0)
            return items.get(adapter.getSelectedPosition());
        return null;
    }

    /**
     * With no change against Timeline and no strip drag, exit restores at once; any difference
     * asks first.
     */
    private void checkExit() {
        editingWordId = -1;
        captionDrawRect.editMode = false;
        if (CommonStyleUtils.isSameList(items, Timeline.getInstance().getWords()) && !pendingReset) {
            restoreAndExit();
        } else {
            showCancelDialog();
        }
    }

    /**
     * Puts back the copies taken in loadWords. The draw rect and other overlays leave the frame,
     * the copies are rendered and written to Timeline. Each audio's end is set to its start plus
     * its clip length, for example 2000 + 3500 = 5500 ms.
     */
    private void restoreAndExit() {
        finishEdit(false);
        playerFrame.removeAllViews();
        if (pendingItems != null) {
            int size = pendingItems.size();
            for (int i = 0; i < size; i++) {
                pendingItems.get(i).getCaptionObject().updateCaption(virtualVideo);
            }
        }
        Timeline.getInstance().setWords(pendingItems);
        for (int i = 0; i < audioInfos.size(); i++) {
            AudioInfo info = audioInfos.get(i);
            info.setEndRecordTime(TimeUtils.toMillis(info.getmMusic().getIntrinsicDuration()) + info.getStartRecordTime());
        }
        Timeline.getInstance().setAudios(audioInfos);
        playerControl.onBack();
    }

    /**
     * Reuses the timeline touch-down step to recompute progress and the word under the cursor
     * after the cancel.
     */
    private void onCancelNew() {
        resetInputUI();
        clearLastWord();
        thumbTouchListener.onTouchDown();
        unregisterKeyboardListener();
    }

    /**
     * Drops queued add and style messages so a cancelled edit cannot reopen, then clears the field
     * and returns to the add layout.
     */
    private void resetInputUI() {
        uiHandler.removeMessages(msgAddWord);
        uiHandler.removeMessages(msgSelectDelayed);
        uiHandler.removeMessages(msgAdd);
        uiHandler.removeMessages(msgResetSelection);
        removeTextWatcher();
        inputEditText.setText("");
        if (specialMenuLayout.getVisibility() == View.VISIBLE) {
            specialMenuLayout.setVisibility(View.GONE);
        }
        fontPicker.onHide();
        if (subtitleAddLayout.getVisibility() != View.VISIBLE) {
            subtitleAddLayout.setVisibility(View.VISIBLE);
        }
        if (mBarCallBack != null) {
            mBarCallBack.setBottomVisible(true);// 显示时间轴下方
        }
    }

    // 撤销警告
    private void showCancelDialog() {
        DialogUtils.showConfirmDialog(getActivity(), mContext.getString(R.string.dialog_tips), mContext.getString(R.string.cancel_all_changed),
                mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, mContext.getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        revertChanges();
                    }
                }, false, null).show();

    }

    // 恢复步骤
    private void revertChanges() {
        aiEnabled = true;
        if (currentItem != null) {
            removeCaption(currentItem.getCaptionObject());
            currentItem = null;
        }
        finishEdit(false);
        for (WordInfo info : items) {
            info.getCaptionObject().removeCaption();
        }
        if (pendingItems != null) {
            int size = pendingItems.size();
            for (int i = 0; i < size; i++) {
                try {
                    pendingItems.get(i).getCaptionObject().apply(true);
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        Timeline.getInstance().setWords(pendingItems);
        if (menuListener != null)
            menuListener.onPositionSelected(1);
        playerControl.onBack();
    }

    /**
     * At the end the cursor sits on the strip's last pixel, and adds are blocked.
     */
    private void onPlayCompleted() {
        scrollToX((int) subLineView.getThumbWidth());
        updateProgress(totalDuration, false);
        playerStateIcon.setImageResource(R.drawable.vepub_edit_music_play);
        addItemButton.setEnabled(false);
    }

    /**
     * Unregisters first, so at most one listener exists. It needs the content view, the anchor
     * from setAnchorView and the location view; without any of them nothing is registered and
     * listenerAttached stays false. When the keyboard closes, caption edit mode ends 150 ms later.
     */
    private void registerKeyboardListener() {
        unregisterKeyboardListener();
        if (contentView != null && anchorView != null && locationView != null) {
            // True only when the window has the fullscreen flag set.
            boolean isFullscreen = (getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
            keyboardWatcher = new SubtitleKeyboardListener(contentView, anchorView, locationView, $(R.id.ivAddSubSure), (RadioGroup) $(R.id.subtitle_menu_group), isFullscreen, new KeyboardStateListener() {
                @Override
                public void onKeyboardStateChanged(boolean state) {
                    if (currentItem != null && !state) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                quitEditCaption();
                            }
                        }, 150);
                    }
                }
            });
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardWatcher);
            listenerAttached = true;
        }
    }

    /**
     * Restores the layout the listener shifted for the keyboard before dropping it.
     */
    private void unregisterKeyboardListener() {
        if (contentView != null && keyboardWatcher != null) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardWatcher);
            keyboardWatcher.restoreLayout();
            keyboardWatcher = null;
        }
        listenerAttached = false;
    }

    /**
     * Keeps canvas edit on the word under the cursor. A new word there is opened for canvas
     * editing without the text menu. Once the cursor leaves the open word's [start, end), that
     * word is saved. With no word there, any open one is saved.
     */
    private void refreshEditState() {
        int time = playerControl.getCurrentPosition();
        WordInfo info;
        // Right after an edit or add starts, the adapter's selection is trusted over a time
        // search; an empty list or no selection returns early.
        if (selectionPending) {
            selectionPending = false;
            if (items.size() < 1 || adapter.getSelectedPosition() < 0)
                return;
            info = items.get(adapter.getSelectedPosition());
        } else {
            info = TimeUtils.findWord(items, time, -1);
        }
        if (adapter.getSelectedPosition() < 0 && info != null) {
            ((SubtitleAdapter) adapter).selectWord(info);
        }
        if (info != null) {
            if (editingWordId != info.getId() && !captionDrawRect.editMode) {
                pendingWordInfo = info;
                currentItem = info;
                onEditWordImp(false, pendingWordInfo);
                specialMenuLayout.setVisibility(View.GONE);
                subtitleAddLayout.setVisibility(View.VISIBLE);
                captionDrawRect.setIsCanvasEditBtn(true);
                removeTextWatcher();
            } else if (pendingWordInfo != null) {
                // End is exclusive here. For example, a word spanning 1000..3000 is saved when
                // time reaches 3000.
                if (pendingWordInfo.getStart() > time || time >= pendingWordInfo.getEnd()) {
                    captionDrawRect.setIsCanvasEditBtn(false);
                    editingWordId = -1;
                    pendingWordInfo = null;
                    saveCurrentWord();
                    return;
                }
                if (captionEditor != null) {
                    captionEditor.updateForTime(time);
                }
            }
            lastWordId = info.getId();
            editingWordId = info.getId();
        } else {
            if (editingWordId != -1) {
                saveCurrentWord();
                editingWordId = -1;
            }
            editingWordId = -1;
            captionDrawRect.setIsCanvasEditBtn(false);
        }
    }

    /**
     * Applies the style at page position to word, starting an add when word is null. A downloaded
     * style sets frame, text and color right away. A style not yet downloaded is only marked, and
     * onDownloadSuccess calls back here once it arrives.
     */
    private void onStyleItem(int position, WordInfo word) {
        if (dataPageAdapter == null) {
            Log.e(TAG, "onStyleItem:  mPageAdapter is null ");
            return;
        }
        StickerStyle style = dataPageAdapter.getItemAt(currentPageIndex, position);
        if (style == null) {
            Log.e(TAG, "onStyleItem: styleinfo is null\uff0c " + currentPageIndex + " position:" + position + " winfo:" + word);
            return;
        }
        if (word == null) {
            onAddClicked();
            word = currentItem;
        }
        if (word == null) {
            Log.e(TAG, "onStyleItem:  winfo is null ");
            return;
        }
        currentItem.setSortId(sortId);
        word.setIcon(style.icon);
        style.setHint(getString(R.string.sub_hint));
        if (style.downloaded) {
            word.setStyleId(style.id);
            currentItem.setRotateAngle(word.getRotateAngle());
            setCommonStyle(style, currentItem);
            setWatcherActive(false);
            // Type-0 styles take their text from applyStyleText. Other types keep the word's own
            // input text.
            if (style.type == 0) {
                applyStyleText(style, word);
                int textColor = currentItem.getInputTextColor() == -1 ? style.getTextColor() : currentItem.getInputTextColor();
                currentItem.setTextColor(textColor);
            } else {
                currentItem.setText(word.getInputText());
            }
            setWatcherActive(true);
            refreshDrawRect(true);
            captionDrawRect.setShowControl(true);
            captionDrawRect.setVisibleUI(true);
        } else {
            dataPageAdapter.markItemAt(currentPageIndex, position);
        }

    }

    /**
     * One step of the add retry. The first try shows a cancellable loading dialog whose cancel
     * uses up the retries. Categories are reloaded when the network is up and no pager exists. The
     * add is then queued again in 600 ms.
     */
    private void repeatDelayClick(WordInfo word) {
        LogUtil.i(TAG, "repeatDelayClick: " + retryCount + "/10 tmp: " + word);
        if (retryCount == 0) {//首次提示
            DialogUtils.showCancelableLoading(getContext(), R.string.loading, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.e(TAG, "onCancel: " + dialog);
                    retryCount = maxRetryCount;
                }
            });
        }

        // A nonzero network value is taken as connected, the same reading onAiDistinguishClicked
        // uses when it tests for 0.
        if (CoreUtils.checkNetworkInfo(getContext()) != 0 && dataPageAdapter == null) {
            textFetcher.loadSorts();
        }

        retryCount++;//已失败，等待之后重新载入
        Message message = uiHandler.obtainMessage(msgAddWord, word);
        uiHandler.sendMessageDelayed(message, 600);
    }

    /**
     * Copies a style's frame animation into the word's caption. The style's text rect is moved to
     * the word's center, frames are keyed by their time, and segments become time ranges. The
     * word's scale is used unless it is exactly 1.0, where the style's scale applies; for example
     * 1.75 stays 1.75. A style with no frames is only logged.
     */
    private void setCommonStyle(StickerStyle style, WordInfo info) {
        StickerFrame frameInfo = null;
        try {
            if (style.frames.size() != 0) {
                frameInfo = style.frames.valueAt(0);
                if (frameInfo != null) {
                    final RectF rect = new RectF(style.textRect);
                    //获取点
                    float[] pointF = info.getCenterxy();
                    if (pointF != null) {
                        // Offsets the rect so its center lands on the word's stored center,
                        // keeping the rect's size.
                        rect.offset(pointF[0] - rect.centerX(), pointF[1] - rect.centerY());
                    }
                    if (style.id == ResourceCache.DEFAULT_STYLE_ID) {
                        info.getCaptionObject().setAutoWrap(true);
                    } else {
                        if (style.singleLine) {
                            info.getCaptionObject().setAutoWrap(false);
                        } else {
                            info.getCaptionObject().setAutoWrap(true);
                        }

                    }
                    final SparseArray<FrameInfo> frameArray = new SparseArray<>();
                    for (int size = style.frames.size(), i = 0; i < size; i++) {
                        StickerFrame tmp = style.frames.valueAt(i);
                        frameArray.put(tmp.time, new FrameInfo(tmp.time, tmp.path));
                    }
                    final ArrayList<TimeArray> timeArrays = new ArrayList<>();
                    for (int i = 0; i < style.segments.size(); i++) {
                        StickerSegment segment = style.segments.get(i);
                        timeArrays.add(new TimeArray(segment.getStart(), segment.getEnd()));
                    }
                    info.getCaptionObject().setFrameArray(
                            style.type, rect, style.getTextArea(), frameArray, timeArrays,
                            style.stretch, style.ninePitch, style.singleLine, (info.getDisf() != 1.0f) ? info.getDisf() : style.disf);
                    return;
                }
            }
            Log.e(TAG, "setCommonStyleImp: " + style + " frameInfo:" + frameInfo);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the cursor after the new text.
     */
    private void setInputText(String text) {
        inputEditText.setText(text);
        inputEditText.setSelection(text.length());
    }

    /**
     * Rejects times before the timeline start, past duration minus 10 minus end minus start, or
     * within the last min(videoEnd/20, 500) ms of that. For example, with a 10000 ms video and
     * start and end at 0, videoEnd is 9990 and adds above 9491 fail.
     */
    private boolean isCanAdd(int time, boolean warning) {
        int timeValue = Math.max(time, 0);
        int start = Timeline.getInstance().getTimelineStart();
        if (timeValue < start) {
            if (warning)
                onToast(R.string.addsub_video_head_failed);
            return false;
        }
        int end = Timeline.getInstance().getTimelineEnd();
        int videoEnd = playerControl.getDuration() - 10 - end - start;
        if (timeValue > videoEnd) {
            if (warning)
                onToast(R.string.addsub_video_end_failed);
            return false;
        }
        if (timeValue > start + videoEnd - Math.min(videoEnd / 20, 500)) {
            if (warning)
                onToast(R.string.addsub_video_between_failed);
            return false;
        }
        return true;
    }

    /**
     * -1 for a null, empty or unknown id.
     */
    private int getSortIndex(String categoryId) {
        int count = sortApis.size();
        for (int i = 0; i < count; i++) {
            ISortApi c = sortApis.get(i);
            if (!TextUtils.isEmpty(categoryId) && categoryId.equals(c.getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Negative times show as 0. scroll true leaves the list where it is but still records the
     * located index.
     */
    private void updateProgress(int time, boolean scroll) {
        if (time < 0)
            time = 0;
        setProgressText(time);
        //设置时间
        subLineView.setDuration(time);
        int selectedIndex = adapter.locateIndex(time);

        if (selectedIndex != lastLocatedIndex) {
            if (!scroll)
                scrollToPosition(selectedIndex, recyclerView);
            lastLocatedIndex = selectedIndex;
        }
    }

    /**
     * Starts a new word at the cursor. It first waits for style pages (retrying) and for the
     * strips (deferring), then checks the time and builds the word, blank or cloned from word. It
     * sets a roughly three-second range and opens the edit menu, with the chosen style applied 500
     * ms later.
     */
    private void onAddImp(WordInfo word) {
        uiHandler.removeMessages(msgAddWord);
        LogUtil.i(TAG, "onAddImp: " + retryCount + "/10 >" + dataPageAdapter);
        if (dataPageAdapter == null) {
            if (retryCount < maxRetryCount) {
                repeatDelayClick(word);
            } else {
                DialogUtils.dismissDialog();
                onToast(R.string.network_anomaly_txt);
            }
            return;
        }
        if (!dataReady) {//样式未准备
            Log.e(TAG, "onAddListener: recovering sub data ...");
            recoverPending = true;
            return;
        }
        DialogUtils.dismissDialog();
        resetChangeFlags();
        recoverPending = false;
        if (playerControl != null && playerControl.isPlaying()) {
            pauseVideo();
        }
        TipsPopup.dismiss();
        int time = playerControl.getCurrentPosition();
        int start = Timeline.getInstance().getTimelineStart();
        int end = Timeline.getInstance().getTimelineEnd();
        // Length left after removing the timeline's start and end trims.
        int commonEndTime = totalDuration - end - start;
        // The timeline view also gets a say on whether a word fits here.
        if (!subLineView.shouldClampSub(time, totalDuration, subLineView.getWidth(), start, end)) {
            onToast(R.string.addsub_video_between_failed);
            return;
        }
        //设置编辑图标
        if (!isCanAdd(time, true)) {
            Log.e(TAG, "onAddImp: isCanAdd failed , " + time);
            return;
        }
        if (recognizeRetry) {
            recognizeRetry = false;
            subtitleAddLayout.setVisibility(View.GONE);
            specialMenuLayout.setVisibility(View.VISIBLE);
        }
        newWordMode = true;
        if (word == null) {
            currentItem = new WordInfo();
            if (lastCenterXY != null) {
                currentItem.setCenterxy(Arrays.copyOf(lastCenterXY, lastCenterXY.length));
            }
        } else {
            // A cloned word keeps style and placement but starts with no text.
            inputEditText.setText("");
            currentItem = new WordInfo(word);
            currentItem.setInputText("");//必须 否则当重用时容易出现同个
            currentItem.setInputText("", "");//必须 否则当重用时容易出现同个
            currentItem.setText("");
        }
        try {
            currentItem.getCaptionObject().setVirtualVideo(virtualVideo, videoView);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }

        // At least 50, so the start never goes below 0. For example, at 2000 ms with a 10000 ms
        // video and no trims, the strip spans 2000..5000 and the word 1950..4950.
        time = (time >= 50) ? time : 50;
        currentItem.setStart(time - 50);
        currentItem.setId(TimeUtils.generateId());
        end = Math.min(time + 3000, start + commonEndTime);
        currentItem.setEnd(end - 50);
        StickerStyle style;
        int styleIndex;
        if (word == null) {
            style = dataPageAdapter.getItemAt(currentPageIndex, 0);
            // A fresh word starts with a 2.4 stroke and a black shadow color.
            currentItem.setInputTextStrokeWidth(2.4f);  //修改描边
            currentItem.setShadowColor(Color.BLACK);
            styleIndex = 0;
        } else {
            style = ResourceCache.getInstance().getStyle(word.getStyleId());
            //添加之前是重置为分类默认,添加后默认为最后选择的分类 重用修改样式有效
            sortId = word.getSortId();
            // A cloned word's style is found on its own category page and that category is
            // selected.
            styleIndex = style != null ? dataPageAdapter.getItemPosition(getSortIndex(word.getSortId()), style.id) : 0;
            sortAdapter.selectById(word.getSortId());
        }

        if (style == null) {
            // Style data is not ready, so the add retries. addAfterLoad lets the last page to load
            // start the add instead.
            if (retryCount < maxRetryCount) {
                repeatDelayClick(word);
                uiHandler.removeMessages(msgAddWord);//防止显示其它样式
                addAfterLoad = true; //返回借口后自动添加
            } else {
                onToast(R.string.load_http_failed);
            }
        } else {
            subLineView.addSub(time, end, "", currentItem.getId());
            // Forces initItemWord to write even empty text, replacing text kept from the template.
            forceSetText = word != null; //保留上条文字
            if (word == null) {
                if (style.downloaded)
                    currentItem.setStyleId(style.id);
                currentItem.setRotateAngle(style.rotateAngle);
            }
            // Words still at unit scale start at 1.75.
            if (currentItem.getDisf() == 1.0f) {
                currentItem.setDisf(1.75f);
            }
            showEditMenu(style.downloaded, word == null, true);
            uiHandler.removeMessages(msgSelectDelayed);
            Message message = uiHandler.obtainMessage(msgSelectDelayed, styleIndex, 0);
            uiHandler.sendMessageDelayed(message, 500);
        }

    }

    /**
     * Seeks to the middle of a word that has animations so editing does not start mid-animation.
     * For example, 1000..4000 seeks 2500. Without animations it only pauses and returns -1.
     */
    private int seekToAnim(WordInfo currentInfo) {
        if (playerControl.isPlaying()) {
            playerControl.pause();
        }
        if (currentInfo != null && currentInfo.getAnimList() != null && currentInfo.getAnimList().size() > 0) {
            int timelineTime = (int) (currentInfo.getStart() + (currentInfo.getEnd() - currentInfo.getStart()) / 2);
            playerControl.seekTo(timelineTime);
            return timelineTime;
        }
        return -1;
    }

    /**
     * Newlines are removed and emojis separated for vertical layout. Empty input gives null.
     */
    private String getVerticalText(String text) {
        if (!TextUtils.isEmpty(text)) {
            return EmojiUtils.separateEmojis(text.replace("\n", ""));
        }
        return null;
    }

    private boolean isInvalidTime(int time) {
        return !isCanAdd(time, false); //检测时间有效性
    }

    /**
     * Uses the last selected word's index as the hint, or -1 when it is gone.
     */
    private void checkCurrentWord(int time) {
        checkWordAt(time, getIndex(lastWordId));
    }

    /**
     * Makes info current. A word from another category switches the category bar and loads that
     * category's list. The buttons are enabled, the draw rect is shown with controls only while
     * paused, and the word is remembered as last selected.
     */
    private void onSelectWord(WordInfo info) {
        ((SubtitleAdapter) adapter).selectWord(info);
        if (!TextUtils.isEmpty(info.getSortId()) && !info.getSortId().equals(sortId)) {
            sortAdapter.selectById(info.getSortId());
            textFetcher.loadSubTitles(info.getSortId());
        }
        currentItem = info;
        try {
            currentItem.getCaptionObject().setVirtualVideo(virtualVideo, videoView);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
        subLineView.selectSub(currentItem.getId(), false);
        deleteItemButton.setEnabled(true);
        editItemButton.setEnabled(true);
        textToMusicButton.setEnabled(true);
        textToMusicButton.setText(R.string.dubbing);
        if (audioInfos != null) {
            for (int i = 0; i < audioInfos.size(); i++) {
                if (audioInfos.get(i).getId() == currentItem.getId()) {
                    textToMusicButton.setText(R.string.dubbed);
                }
            }
        }
        captionEditor.showWord(info);
        refreshDrawRect(false);
        bindDrawRectListeners();
        if (videoView.isPlaying()) {
            captionDrawRect.setVisibleUI(false);
        } else {
            captionDrawRect.setIsCanvasEditBtn(true);
            captionDrawRect.setVisibleUI(true);
            captionDrawRect.setShowControl(true);
        }
        lastWordId = info.getId();
    }

    /**
     * Returns the index found even when nothing was removed (noneId).
     */
    private int removeWordById(int id) {
        int index = getIndex(id);
        if (index > noneId && index <= items.size() - 1) {
            items.remove(index);
        }
        return index;
    }

    /**
     * Copies the properties flagged as changed from current to every other word. These are the
     * style with its text, color, stroke with background and shadow, bold and italic with font,
     * scale, and anchor position. The copied words are re-applied, and their animations are
     * rebuilt when animation or position changed. A style missing from the cache stops the loop.
     */
    private void applyToAll(WordInfo current) {
        int count = items.size();
        WordInfo info;
        for (int i = 0; i < count; i++) {
            info = items.get(i);
            if (info != null && info.getId() == current.getId())
                continue;
            StickerStyle style = ResourceCache.getInstance().getStyle(current.getStyleId());
            if (style == null)
                break;
            boolean changed = false;
            if (styleChanged) {
                info.setStyleId(style.id);
                info.setIcon(style.icon);
                setCommonStyle(style, info);
                if (style.vertical) {
                    if (!TextUtils.isEmpty(info.getInputTextHor()))
                        info.setText(info.getInputTextVer());
                    else
                        info.setText(getVerticalText(style.getText()));
                } else {
                    String text = getHorText(info.getInputTextHor(), style);
                    if (!TextUtils.isEmpty(text))
                        info.setText(text);
                    else
                        info.setText(style.getText());
                }
                changed = true;
            }
            if (colorChanged) {
                info.setInputTextColor(current.getInputTextColor());
                info.setInputTextColorAlpha(current.getInputTextColorAlpha());
                changed = true;
            } else if (info.getInputTextColor() == -1) {
                info.setInputTextColor(style.getTextColor());
                changed = true;
            }
            //更新描边颜色
            if (strokeChanged) {
                info.setBackground(current.getBackground());
                info.setStrokeColor(current.getStrokeColor());
                info.setShadowColor(current.getShadowColor());
                info.setInputTextStrokeAlpha(current.getInputTextStrokeAlpha());
                info.setInputTextStrokeWidth(current.getInputTextStrokeWidth());
                changed = true;
            }
            //更新粗体,斜体
            if (styleFlagChanged) {
                info.setBold(current.isBold());
                info.setItalic(current.isItalic());
                info.setShadow(current.isShadow());
                info.setTtfLocalPath(current.getTtfLocalPath());
                changed = true;
            }
            //缩放大小
            if (disfChanged) {
                info.setDisf(current.getDisf());
                changed = true;
            }
            // Each word snaps to the same anchor of its own rect, not to the current word's
            // position.
            if (positionChanged && anchorIndex != noneId) {
                RectF parentRectF = info.getCaptionObject().getCaptionDisplayRectF();
                PointF pointF = positionHelper.getAnchorPoint(parentRectF, anchorIndex);
                info.getCaptionObject().setCenter(pointF);
                changed = true;
            }
            if (changed) {
                try {
                    // Words whose animation or position changes get apply(false).
                    info.getCaptionObject().apply(!animChanged && !positionChanged);
                    info.setList(info.getCaptionObject().getListPoint());
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }
            }
            if (animChanged) {
                info.setAnimType(animPanel.createAnimation(info.getCaptionObject().getCaptionDisplayRectF()), animPanel.getInIndex(), animPanel.getOutIndex());
                info.getCaptionObject().updateCaption(virtualVideo);
                captionEditor.prepareAnimations(info);
            } else if (positionChanged) {
                int in = info.getInID();
                int out = info.getOutID();
                info.setAnimType(animPanel.createAnimationFor(info.getCaptionObject().getCaptionDisplayRectF(), in, out), in, out);
                info.getCaptionObject().updateCaption(virtualVideo);
                captionEditor.prepareAnimations(info);
            }

        }
        captionEditor.setWords(items);
        captionEditor.clearCurrent();
        resetChangeFlags();
        anchorIndex = noneId;
    }

    /**
     * Also rechecks the overlap list, since the cursor moved.
     */
    private void setProgressText(int time) {
        addProgressText.setText(TimeFormatter.format(time, true, true));
        updateListVisibility();
    }

    /**
     * Ignored during new-word mode. The dubbed label follows currentItem's audio, while the strip
     * highlight follows info.
     */
    private void updateMenuState(WordInfo info) {
        if (!newWordMode) {
            //设置编辑图标
            if (info != null) {
                deleteItemButton.setEnabled(true);
                editItemButton.setEnabled(true);
                textToMusicButton.setEnabled(true);
                if (audioInfos != null) {
                    for (int i = 0; i < audioInfos.size(); i++) {
                        if (audioInfos.get(i).getId() == currentItem.getId()) {
                            textToMusicButton.setText(R.string.dubbed);
                        }
                    }
                }

                subLineView.selectSub(info.getId());
            } else {
                disableAiIfUnavailable();
                editItemButton.setEnabled(false);
                deleteItemButton.setEnabled(false);
                textToMusicButton.setEnabled(false);
            }
        }
    }

    /**
     * Removes a word everywhere: strip, list, caption and animator. The word is then recycled and
     * the add layout returns. A dubbed word also gets a dialog asking whether to drop its audio;
     * the word itself is removed either way.
     */
    private void deleteWord(WordInfo info) {
        pauseVideo();
        if (audioInfos != null) {
            for (int i = 0; i < audioInfos.size(); i++) {
                if (audioInfos.get(i).getId() == info.getId()) {
                    showAudioDialog(getString(R.string.text_delete_txt), getString(R.string.not_delete_content), getString(R.string.delete_content), false, info.getId());
                    break;
                }
            }
        }
        subLineView.removeSub(info.getId());
        removeWordById(info.getId());
        subLineView.setHideCurrent();
        info.setList(null);
        if (captionEditor != null) {
            captionEditor.clearCurrent();
        }
        captionDrawRect.setVisibleUI(false);
        removeCaption(info.getCaptionObject());
        info.recycle();
        currentItem = null;
        hideDrawRect();
        if (specialMenuLayout.getVisibility() == View.VISIBLE) {
            specialMenuLayout.setVisibility(View.GONE);
        }
        if (subtitleAddLayout.getVisibility() != View.VISIBLE) {
            subtitleAddLayout.setVisibility(View.VISIBLE);
        }
        editingWord = false;
        if (mBarCallBack != null) {
            mBarCallBack.setBottomVisible(true);// 显示时间轴下方
        }
        newWordMode = false;
        ((SubtitleAdapter) adapter).setWords(items, noneId);

        updateMenuState(null);
    }

    /**
     * @param isDelete 是不是已经存在配音
     */
    private void startDubbing(boolean isDelete) {
        if (isDelete) {
            for (int i = 0; i < audioInfos.size(); i++) {
                if (audioInfos.get(i).getId() == currentItem.getId()) {
                    audioInfos.remove(i);
                }
            }
        }
        if (ttsSpeaker.playing) {
            ttsSpeaker.stop();
        }
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                ttsSpeaker.synthesize(currentItem.getText(), true, fontName, "mp3", "44100");
            }
        });

    }

    /**
     * Linear search by id over items.
     */
    private boolean containsWord(int id) {
        boolean current = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                current = true;
                break;
            }
        }
        return current;
    }

    private int getIndex(int id) {
        return TimeUtils.indexOfId(items, id);
    }

    /**
     * Falls back to the panel's current category when the word has none.
     */
    private void updateStylePage(WordInfo info) {
        int sortPosition = getSortIndex(TextUtils.isEmpty(info.getSortId()) ? sortId : info.getSortId());
        if (dataPageAdapter != null) {
            dataPageAdapter.updateFragmentItem(sortPosition, info.getStyleId());
        }
    }

    /**
     * Plays at most two seconds of the word with its chosen animations: from the start for in, or
     * ending at the word's end for out. For example, a 1000..5000 out-preview plays 3000..5000.
     * Menus stay disabled until finishAnimRunnable. Nothing happens while the video plays.
     */
    private void previewAnim(boolean start) {
        if (playerControl.isPlaying())
            return;
        setMenuEnabled(false);
        CaptionAnimation animation = applyCaptionAnimation();
        int duration = Math.min(TimeUtils.toMillis(2.0f), currentItem.getEnd() - currentItem.getStart());
        int time = (int) ((start) ? currentItem.getStart() : currentItem.getEnd() - duration);
        captionDrawRect.setShowControl(false); //必须前置
        captionDrawRect.setVisibleUI(true);
        captionEditor.showWordRect(currentItem, captionDrawRect.getList(), animation);
        currentItem.getCaptionObject().updateCaption(virtualVideo);
        List<IAnim> animList = currentItem.getAnimList();
        if (animList != null && animList.size() > 0) {
            // Returns to just after the in-animation or just before the out-animation. Without
            // animations it returns to the word's midpoint.
            if (start)
                animPreviewTime = (int) (currentItem.getStart() + animList.get(0).getDuration());
            else
                animPreviewTime = (int) (currentItem.getEnd() - animList.get(animList.size() - 1).getDuration());
        } else {
            animPreviewTime = (int) ((currentItem.getEnd() + currentItem.getStart()) / 2);
        }
        if (playerControl != null) {
            playerControl.seekTo(time);
            playerControl.start();
        }
        animRunning = true;
        uiHandler.removeCallbacks(finishAnimRunnable);
        uiHandler.postDelayed(finishAnimRunnable, duration);
    }

    /**
     * Shows one panel and closes the keyboard (the text tab instead raises it). Opening the style
     * tab marks styleChanged and opening the color tab marks colorChanged, so applyToAll copies
     * those even without an actual edit.
     */
    private void onMenuChecked(int id) {
        hideAllMenuLayouts();
        if (id == R.id.subtitle_input) { //正在编辑文字状态，重设编辑
            showInputDelayed();
        } else if (id == R.id.subtitle_style) {
            styleChanged = true;
            if (fontPicker != null) {
                fontPicker.onHide();
            }
            styleLayout.setVisibility(View.VISIBLE);
            hideInputAndQuitEdit();
        } else if (id == R.id.subtitle_font) {
            ttfLayout.setVisibility(View.VISIBLE);
            fontPicker.onShow();
            // The font list checks the entry whose local path equals the word's font; a word
            // without its own font clears the check.
            if (currentItem != null) {
                String ttfPath = currentItem.getTtfLocalPath();
                if (!TextUtils.isEmpty(ttfPath)) {
                    int size = fontPicker.adapter.getCount();
                    for (int i = 0; i < size; i++) {
                        String localPath = fontPicker.adapter.getFontInfo(i).localPath;
                        if (!TextUtils.isEmpty(localPath) && localPath.equals(ttfPath)) {
                            fontPicker.adapter.setChecked(i);
                            break;
                        }
                    }
                } else {
                    fontPicker.clearSelection();
                }
            }
            hideInputAndQuitEdit();
        } else if (id == R.id.subtitle_anim) {
            fontPicker.onHide();// 如果正在显示
            animLayout.setVisibility(View.VISIBLE);
            if (currentItem != null) {
                animPanel.setIndexes(currentItem.getInID(), currentItem.getOutID());
            }
            hideInputAndQuitEdit();
        } else if (id == R.id.subtitle_position) {
            positionLayout.setVisibility(View.VISIBLE);
            hideInputAndQuitEdit();
        } else if (id == R.id.subtitle_function) {
            colorChanged = true;
            functionLayout.setVisibility(View.VISIBLE);
            // The color panel is loaded from the word so its controls start from the word's
            // values.
            if (currentItem != null) {
                functionPanel.setBold(currentItem.isBold());
                functionPanel.setItalic(currentItem.isItalic());
                functionPanel.setAlpha(currentItem.getInputTextColorAlpha());
                functionPanel.setStrokeWidth(currentItem.getTextStrokeWidth());
                functionPanel.setTextColor(currentItem.getInputTextColor());
                functionPanel.setStrokeColor(currentItem.getStrokeColor());
                functionPanel.setShadowColor(currentItem.getShadowColor());
                functionPanel.setShadowRadius(currentItem.getShadowWidth());
                functionPanel.setLabelColor(currentItem.getBackground());
            }
            if (functionPanel.getCheckedId() == 0) {
                functionPanel.selectMode(R.id.rb_text);
            }
            hideInputAndQuitEdit();
        }
    }

    private void setMenuEnabled(boolean enable) {
        if (animPanel != null) {
            animPanel.setPanelEnabled(enable);
        }
        setViewEnabled(menuLayout, enable);
    }

    private void scrollToX(int value) {
        subtitleScrollView.appScrollTo(value, false);
    }

    /**
     * Caption in edit mode: only the rect follows its points. isRefresh: the caption is applied,
     * the player redrawn and the points saved on the word. Otherwise: only the angle and outline
     * are refreshed, unless skipRectUpdate skips the outline once.
     */
    private void refreshDrawRect(boolean isRefresh) {
        if (currentItem != null) {
            if (currentItem.getCaptionObject().isEditing()) {
                captionDrawRect.setAngle(currentItem.getRotateAngle());
                captionDrawRect.setDrawRect(currentItem.getCaptionObject().getListPoint());

            } else if (isRefresh) {
                try {
                    //更新
                    currentItem.getCaptionObject().apply(true);
                    playerControl.getEditor().refresh();
                    currentItem.setList(new ArrayList<>(currentItem.getCaptionObject().getListPoint()));
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }
                captionDrawRect.setAngle(currentItem.getRotateAngle());
                //记录坐标点，后边需要使用
                captionDrawRect.setDrawRect(currentItem.getCaptionObject().getListPoint());

            } else {
                captionDrawRect.setAngle(currentItem.getRotateAngle());
                if (!skipRectUpdate) {
                    updateDrawRect(currentItem, playerControl.getCurrentPosition());
                }
                skipRectUpdate = false;
            }
        } else {
            Log.e(TAG, "onResetDrawRect: mCurrentInfo is null ... ");
        }

    }

    /**
     * Writes currentItem back into items, or appends it if new, and selects it in the list.
     * Nothing is written unless the draw rect has points. editFailed also rebuilds the word's
     * animation first. The animator's words are refreshed either way.
     */
    private void saveToList(boolean editFailed) {
        if (currentItem != null && captionDrawRect.getList() != null) {
            if (editFailed) {
                // 动画
                applyCaptionAnimation();
                captionEditor.prepareAnimations(currentItem);
            }
            hideDrawRect();
            int index = getIndex(currentItem.getId());
            if (index > noneId) {
                items.set(index, currentItem);
            } else {
                items.add(currentItem);
                index = items.size() - 1;
            }
            ((SubtitleAdapter) adapter).setWords(items, index);
            updateMenuState(currentItem);
        }
        captionEditor.setWords(items);
        captionEditor.clearCurrent();
        if (fontPicker != null) {
            fontPicker.clearSelection();// 取消选择
        }
    }

    /**
     * A template word always opens with full style setup.
     */
    private void initEditWord(boolean showInput) {
        boolean newWord = (originalWord != null) ? true : showInput;
        initItemWord(currentItem, newWord);
        updateStylePage(currentItem);
    }

    /**
     * Tears the panel down for exit, but does nothing at all when a menu listener is set. changed
     * keeps the current word, dropping one whose parent width is at most 1. Otherwise its caption
     * is removed. The animator, font picker and player listener are then released.
     */
    private void finishEdit(boolean changed) {
        if (menuListener != null)
            return;
        pendingReset = false;
        if (newWordMode) {
            applyNewWordRange();// 重置条目
        }
        if (changed) {
            if (currentItem != null && currentItem.getCaptionObject().getParentSize().x <= 1) {
                currentItem = null;
            }
            onEditFinish(true, false);
        } else if (currentItem != null) {
            currentItem.getCaptionObject().removeCaption();
        }
        captionEditor = null;
        uiHandler.removeMessages(msgUpdateTime);
        uiHandler.removeMessages(msgAdd);
        subtitleAddLayout.setVisibility(View.GONE);
        if (subLineView != null) {
            subLineView.resetState();
        }
        clearLastWord();
        if (fontPicker != null) {
            fontPicker.recycle();
            fontPicker = null;
        }
        playerControl.unregisterPlayerListener(playerListener);
        subLineView.clearSubs();
        dataReady = false;
        captionDrawRect.recycle();
    }

    /**
     * Removing first means the watcher is never attached twice.
     */
    private void addTextWatcher() {
        inputEditText.removeTextChangedListener(inputWatcher);
        inputEditText.addTextChangedListener(inputWatcher);
    }

    /**
     * Also hides the keyboard, so every path that stops typing closes it.
     */
    private void removeTextWatcher() {
        InputUtls.hideKeyboard(inputEditText);
        inputEditText.removeTextChangedListener(inputWatcher);
    }

    /**
     * 初始化字幕
     */
    private void initSubtitleLine() {
        ArrayList<SubInfo> subInfos = new ArrayList<>();
        int size = items.size();
        for (int i = 0; i < size; i++) {
            WordInfo tempInfo = items.get(i);
            SubInfo info = new SubInfo(tempInfo);
            info.setStr(tempInfo.getText());
            subInfos.add(info);
        }
        subLineView.setSubs(subInfos);
        if (currentItem != null) {
            subLineView.selectSub(currentItem.getId());
        }
        subLineView.setProgress(playerControl.getCurrentPosition());
        dataReady = true;
        lastWordId = -1;
        checkCurrentWord(initialPosition);
        if (recoverPending) {
            onAddClicked();
        }
    }

    /**
     * Sets up dubbing. Speaker taps preview a voice, and the dub button opens the speaker panel.
     * Synthesis results become AudioInfo entries and reach the UI through uiHandler messages.
     */
    private void initTts() {
        speakerAdapter = new SpeakerAdapter();
        speakerRecyclerView = $(R.id.speaker_rv);
        WrapContentLinearLayoutManager manager = new WrapContentLinearLayoutManager(getContext(), LinearLayout.HORIZONTAL, false);
        speakerRecyclerView.setLayoutManager(manager);
        speakerRecyclerView.setAdapter(speakerAdapter);
        tmpBar = $(R.id.tmpBar);
        bottomTitleView = $(R.id.tvBottomTitle);
        cancelIcon = $(R.id.ivCancel);
        sureIcon = $(R.id.ivSure);
        speakerLayout = $(R.id.speaker_layout);
        audioPlayer = new AudioPlayer(new TtsPlayListener() {
            @Override
            public void onPlayStart() {
                uiHandler.sendEmptyMessage(msgSpeakStart);
            }

            @Override
            public void onPlayStop() {
                uiHandler.sendEmptyMessage(msgSpeakStop);
            }
        });
        ttsSpeaker = new TtsSpeaker(getContext(), audioPlayer, new TtsListener() {
            @Override
            public void onSuccess() {
                // Replaces the current word's audio. The clip starts at the word's start, and its
                // end is recomputed on exit from the clip's length.
                AudioInfo info = new AudioInfo();
                for (int i = 0; i < audioInfos.size(); i++) {
                    if (audioInfos.get(i).getId() == currentItem.getId()) {
                        audioInfos.remove(i);
                    }
                }
                info.setAudioInfoId(currentItem.getId());
                info.setStartRecordTime(currentItem.getStart());
                info.setEndRecordTime(TimeUtils.toMillis(virtualVideo.getDuration()));
                info.setAudiopath(ttsSpeaker.audioPath);
                info.setText(currentItem.getText());
                info.setFontName(fontName);
                info.setSepakerId(speakerId);
                audioInfos.add(info);
                updateMusic();
                DialogUtils.showToast(getContext(), "", getString(R.string.dubbed_txt), 0);
                uiHandler.sendEmptyMessage(msgDubDone);
            }

            @Override
            public void onError(int code) {
                String info = TtsErrorMapper.getMessage(code);
                DialogUtils.showToast(getContext(), "", info, 0);
                uiHandler.sendEmptyMessage(msgTtsError);
            }

            @Override
            public void onStateChanged(boolean isStart) {
                if (isStart)
                    uiHandler.sendEmptyMessage(msgDubbing);
            }
        });
        speakerAdapter.setListener(new ValueListener() {
            @Override
            public void onValueChanged(int position, Object speakerId) {
                onItemDataChanged(position, speakerId);
            }
        });
        textToMusicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSpecialMenuAction();
            }
        });
        sureIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No speaker picked closes the panel. An existing dub with the same speaker closes
                // it too. A different speaker re-dubs, replacing the old audio, and no dub yet
                // starts one.
                if (speakerAdapter.getSelectedIndex() == -1) {
                    hideSpeakerLayout();
                    return;
                }
                for (int i = 0; i < audioInfos.size(); i++) {
                    AudioInfo info = audioInfos.get(i);
                    if (info.getId() == currentItem.getId()) {
                        if (info.getFontName().equals(fontName)) {
                            hideSpeakerLayout();
                        } else {
                            startDubbing(true);
                        }
                        return;
                    }
                }
                startDubbing(false);
            }
        });
        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSpeakerLayout();
            }
        });

    }

    /**
     * Cancels any synthesis in progress and clears the speaker selection.
     */
    private void hideSpeakerLayout() {
        tmpBar.setVisibility(View.VISIBLE);
        speakerLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        ttsSpeaker.cancel();
        speakerAdapter.reset();
    }

    /**
     * The music tracks are cleared and rebuilt from audioInfos, so additions, drags and deletions
     * all show up.
     */
    private void updateMusic() {
        try {
            virtualVideo.clearMusic();
            for (int i = 0; i < audioInfos.size(); i++) {
                virtualVideo.addMusic(audioInfos.get(i).getAudio());
            }
            virtualVideo.updateMusic(videoView);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Required before editing opens for the keyboard listener to register. It returns this so it
     * can be chained after newInstance.
     */
    public SubtitleFragment setAnchorView(View view) {
        anchorView = view;
        return this;
    }

    /**
     * Player progress ticks: reselect the word, then move the timeline.
     */
    @Override
    void onPositionChanged(int index) {
        checkCurrentWord(index);
        onItemPositionSelected(index, false);
    }

    /**
     * Recomputes the selection at the player's time with index as the hint.
     */
    void selectItem(int index, WordInfo info) {
        checkWordAt(playerControl.getCurrentPosition(), index);
    }

    @Override
    void onItemChanged(int index, WordInfo item) {
        selectItem(index, item);
    }

    /**
     * Speaker list tap: type is the speaker id and data its name. The voice is synthesized as a
     * preview (the false flag) so the user can hear it before confirming.
     */
    @Override
    void onItemDataChanged(int type, Object data) {
        fontName = (String) data;
        speakerId = type;
        if (ttsSpeaker.playing) {
            ttsSpeaker.stop();
        }
        ttsSpeaker.synthesize(currentItem.getText(), false, fontName, "", "");
    }

    /**
     * Moves the timeline to the time, then updates progress text and list.
     */
    @Override
    void onItemPositionSelected(int index, boolean state) {
        scrollToX(timeToScrollX(index));
        updateProgress(index, state);
    }

    /**
     * Recognition and the no-video check read the scene list captured here.
     */
    public void setSceneSource(@NonNull SceneSource sceneSource) {
        this.sceneSource = sceneSource;
        scenes = sceneSource.getSceneList();
    }

    public void setMenuListener(PositionListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setOriginalWord(WordInfo originalWord) {
        this.originalWord = originalWord;
    }

    /**
     * Downloaded fonts are applied only while the font panel is open. skipRectUpdate waits for the
     * next non-refresh redraw.
     */
    @Override
    void onTtfItemAdded(String response) {
        if (currentItem != null && ttfLayout.getVisibility() == View.VISIBLE) {
            currentItem.setInputTTF(response);
            skipRectUpdate = true;
            refreshDrawRect(true);
        }

    }

    @Override
    void onDownloadingStateChanged(boolean isRequest) {
        this.downloading = isRequest;
    }

    @Override
    BaseScrollAdapter createAdapter() {
        return initViews();
    }

    /**
     * Applies a style once its download finishes, but only while the edit menu is open. The
     * keyboard listener is registered again if it went away.
     */
    @Override
    void onDownloadSuccess(int position) {
        if (-1 != position && specialMenuLayout.getVisibility() == View.VISIBLE) {
            if (currentItem != null) {
                StickerStyle textStyle = dataPageAdapter.getItemAt(currentPageIndex, position);
                if (textStyle != null) {
                    currentItem.setStyleId(textStyle.id);
                }
            }
            if (currentItem != null) {
                initEditWord(false);
                onStyleItem(position, currentItem);
                if (!listenerAttached) {
                    registerKeyboardListener();
                }
            } else {
                Log.e(TAG, "onStyleItemDownloaded: mCurrentInfo  is null ");
            }
        }
    }

    /**
     * true shows the play icon.
     */
    public void setShowPlayButton(boolean b) {
        this.goneBottomMenu = b;
        if (playerStateIcon != null)
            playerStateIcon.setVisibility(goneBottomMenu ? View.VISIBLE : View.GONE);
    }

    /**
     * Attaches the timeline's scroll, touch and strip-drag listeners.
     */
    @Override
    void initContent() {
        subtitleScrollView.addScrollListener(thumbListener);
        subtitleScrollView.setViewTouchListener(thumbTouchListener);
        subLineView.setSubtitleThumbNailListener(thumbNailListener);
    }

    public void setPlayIcon(int resid) {
        if (playerStateIcon != null) {
            playerStateIcon.setImageResource(resid);
        }
    }

    public void setExMode(boolean b) {
        this.exMode = b;
    }

    /**
     * Opened as a single tool: argument "Small_function", which onCreate reads.
     */
    public void setSimpleMode(boolean b) {
        getArguments().putBoolean("Small_function", b);
    }

    /**
     * The panel shows no apply-to-all control (applyToAll runs only through addSubmitted), so
     * there is nothing to hide.
     */
    public void setHideApplyAll(boolean b) {
    }

    /**
     * The keyboard listener reads full screen from the window's flags, so nothing is kept here.
     */
    public void setFullScreen(boolean b) {
    }

    /**
     * New words never inherit the template's animations. The add is skipped while button-started
     * playback blocks scrolling.
     */
    @Override
    void onAddClicked() {
        captionDrawRect.editMode = false;
        editingWordId = -1;
        selectionPending = true;
        resetRetryCount();
        if (scrollEnabled) {
            if (originalWord != null) {
                originalWord.setAnimList(new ArrayList<>());
                originalWord.setAnimType(null, 0, 0);
            }
            onAddImp(originalWord);
        }
    }

    public void setWatcherActive(boolean enable) {
        this.watcherActive = enable;
    }

    /**
     * Confirm: a canvas edit in progress is saved and the selection cleared. The panel is torn
     * down, and the words and audios go to Timeline, each audio's end set to its start plus clip
     * length.
     */
    @Override
    public void onRightMenuClicked() {
        pauseVideo();
        if (captionDrawRect.editMode) {
            selectionPending = false;
            saveCurrentWord();
        }
        if (adapter.getSelectedPosition() >= 0) {
            onReservedAction();
            adapter.setSelectedPosition(noneId);
        }
        finishEdit(true);
        Timeline.getInstance().setWords(items);
        for (int i = 0; i < audioInfos.size(); i++) {
            AudioInfo info = audioInfos.get(i);
            info.setEndRecordTime(TimeUtils.toMillis(info.getmMusic().getIntrinsicDuration()) + info.getStartRecordTime());
        }
        Timeline.getInstance().setAudios(audioInfos);
        editingWordId = -1;
        captionDrawRect.editMode = false;
        playerControl.onSure();
    }

    /**
     * The panel opens again: while its view is still shown, the word being edited follows the
     * current time (a view made anew starts with no word in edit).
     */
    public void refresh() {
        if (getView() != null && playerControl != null) {
            refreshEditState();
        }
    }

    public void setMoveItem(boolean b) {
        this.moveItemEnabled = b;
    }

    /**
     * Seeks to the middle of the word's animation, then opens it with the keyboard.
     */
    @Override
    void onEditClicked() {
        seekToAnim(currentItem);
        onEditWordImp(true, currentItem);
    }

    public void togglePlay(boolean pausePlay) {
        if (pausePlay) {
            if (playerControl.isPlaying()) {
                pauseVideo();
            } else {
                playVideo();
            }
        }
    }

    /**
     * Opens the speaker panel; without a working speaker engine it shows an error instead. For a
     * dubbed word the stored speaker is preselected without auto-play; otherwise nothing is
     * preselected.
     */
    @Override
    void onSpecialMenuAction() {
        pauseVideo();
        if (!ttsSpeaker.isInitialized()) {
            hideSpeakerLayout();
            onToast(R.string.vepub_tts_init_failed);
            return;
        }
        bottomTitleView.setText(R.string.speaker_bar_txt);
        tmpBar.setVisibility(View.GONE);
        speakerLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        speakerAdapter.setSpeakers(SpeakerList.getSpeakers(getContext()));
        // The dubbed state is read from the button's label.
        if (textToMusicButton.getText().equals(getString(R.string.dubbed))) {
            if (audioInfos != null && currentItem != null) {
                for (int i = 0; i < audioInfos.size(); i++) {
                    if (audioInfos.get(i).getId() == currentItem.getId()) {
                        fontName = audioInfos.get(i).getFontName();
                        speakerAdapter.setSelectedPosition(audioInfos.get(i).getSepakerId());
                        speakerAdapter.setAutoPlay(false);
                        return;
                    }
                }
                speakerAdapter.setSelectedPosition(noneId);
            }
        } else {
            speakerAdapter.setSelectedPosition(noneId);
        }
    }

    /**
     * Runs recognition over the scenes, after checking the network. Cancelling the dialog stops
     * the recognizer, and late results are ignored. A non-empty result adds every segment and
     * disables further recognition. An error message that equals the server-error string marks the
     * static flag. "Cancel AI" only shows a toast. The no-audio message sets noAudioFound, and any
     * other message disables recognition.
     */
    @Override
    void onAiDistinguishClicked() {
        TipsPopup.dismiss();
        if (CoreUtils.checkNetworkInfo(getContext()) == 0) {
            onToast(R.string.please_check_network);
            return;
        }
        if (sceneSource != null && scenes != null && scenes.size() > 0) {
            recognizeCancelled = false;
            DialogUtils.showLoadingDialog(getContext(), R.string.auto_recognition_ing).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    recognizeCancelled = true;
                    itemModel.cancel();
                }
            });
            pauseVideo();
            itemModel.recognize(getContext(), scenes,
                    new AiRecognizer.RecognitionCallback() {
                        @Override
                        public void onResult(List<FindText.TextInfo> texts, String errorMsg) {
                            if (isRunning && !recognizeCancelled) {
                                if (texts != null && texts.size() > 0) {
                                    aiEnabled = false; //只需要识别一次
                                    disableAiIfUnavailable();
                                    int size = texts.size();
                                    for (int i = 0; i < size; i++) {
                                        addRecognizedText(texts.get(i));
                                    }
                                    DialogUtils.dismissDialog();
                                    ((SubtitleAdapter) adapter).setWords(items, -1);
                                } else {
                                    DialogUtils.dismissDialog();
                                    if (!TextUtils.isEmpty(errorMsg)) {
                                        if (TextUtils.equals(mContext.getString(R.string.auto_server_error), errorMsg))
                                            aiServerError = true;
                                        onToast(errorMsg);
                                        if (!"Cancel AI".equals(errorMsg)) {
                                            if (getString(R.string.prompt_none_audio).equals(errorMsg))
                                                noAudioFound = true;
                                            else
                                                aiEnabled = false;
                                        }
                                        disableAiIfUnavailable();
                                    } else {
                                        onToast(R.string.auto_recognition_failed);
                                    }
                                }
                            }
                        }
                    });
        } else {
            onToast(R.string.auto_recognition_failed);
        }
    }

    /**
     * Needs the recognition switches, a scene list and the recognizer's approval of those scenes.
     */
    @Override
    boolean isAiSupported() {
        if (canUseAi() && scenes != null && scenes.size() > 0) {
            return itemModel.canRecognize(scenes);
        }
        return false;
    }

    /**
     * Deletes the current word and refreshes the UI. When no recognized word remains, recognition
     * is allowed again.
     */
    @Override
    void onDeleteClicked() {
        if (currentItem != null) {
            deleteWord(currentItem);
        }
        boolean has = false;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (items.get(i).isTencentAI()) {
                has = true;
                break;
            }
        }
        if (!has) {
            aiEnabled = AiRecognizer.isAvailable();
            updateAiButton();
        }
        onReservedAction(); // 更新UI
        clearLastWord();
        checkCurrentWord(playerControl.getCurrentPosition());
        if (adapter.countMatches(playerControl.getCurrentPosition()) > 1) {
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Download broadcasts this panel reacts to.
     */
    @Override
    IntentFilter createDownloadFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_ttf");
        filter.addAction("Caption_download_success");
        filter.addAction("at least 1 downloading");
        return filter;
    }

    /**
     * Brings back the timeline's lower bar and the add label, and redraws the list keeping its
     * selection.
     */
    @Override
    void onReservedAction() {
        if (mBarCallBack != null) {
            mBarCallBack.setBottomVisible(true);// 显示时间轴下方
        }
        addItemButton.setText(R.string.add_text);
        disableAiIfUnavailable();
        ((SubtitleAdapter) adapter).setWords(items, adapter.getSelectedPosition());// 更新此条目
    }

    /**
     * Back from the menu bar: any selection is released and playback paused before the exit check.
     */
    @Override
    protected void onLeftMenuClicked() {
        if (adapter.getSelectedPosition() >= 0) {
            onReservedAction();
            clearLastWord();
            pauseVideo();
        }
        checkExit();
    }

    /**
     * Leaves the edit menu without saving. A new word's strip and caption are discarded. An
     * existing word is replaced in items by its backup and redrawn. Canvas edit state then follows
     * the cursor again.
     */
    @Override
    public void hideSpecialMenu() {
        forceSetText = false;
        editingWord = false;
        if (newWordMode) {// 清除没用的
            if (currentItem != null) {
                subLineView.removeSub(currentItem.getId());
                currentItem.getCaptionObject().removeCaption();
                removeCaption(currentItem.getCaptionObject());
            }
            onCancelNew();
            selectionPending = false;
            captionDrawRect.editMode = false;
            currentItem = null;
        } else if (backupWordInfo != null) {
            subLineView.setSubText(backupWordInfo.getId(), TextUtils.isEmpty(backupWordInfo.getInputText()) ? backupWordInfo.getText() : backupWordInfo.getInputText());
            WordInfo info = getSelectedWord();
            if (info != null)
                removeCaption(info.getCaptionObject());
            onCancelNew();
            try {
                backupWordInfo.getCaptionObject().setVirtualVideo(virtualVideo, videoView);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
            currentItem = backupWordInfo;
            int index = getIndex(backupWordInfo.getId());
            if (index >= 0) {
                items.set(index, backupWordInfo);//还原
                ((SubtitleAdapter) adapter).setWords(items, index);// 更新此条目(可能未变)
                updateMenuState(backupWordInfo);
            }
            refreshDrawRect(true);
            subLineView.selectSub(backupWordInfo.getId());
        }
        newWordMode = false;
        specialMenuLayout.setVisibility(View.GONE);
        refreshEditState();
    }

    SubtitleAdapter initViews() {
        return new SubtitleAdapter();
    }

    /**
     * Back is consumed (-1) while an animation preview plays or a task is pending.
     */
    @Override
    public int onBackPressed() {
        if (animRunning)
            return -1;
        if (pendingTask != null)
            return -1;
        return super.onBackPressed();
    }

    /**
     * Reads the panel's arguments and the resource-type URL from the service configuration. Dubbed
     * audio at the cursor is taken from Timeline before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "SubtitleFragment";
        Bundle args = getArguments();
        coverPath = null;
        resTypeUrl = BaseSdkEntry.getSdkService().getUIConfig().mResTypeUrl;
        subUrl = args.getString("param_subUrl");
        coverPath = args.getString("cover_path");
        ttfUrl = args.getString("param_ttfurl");
        typeFunction = args.getInt("TYPE_function");
        ResourceCache.getInstance().init(getContext());
        audioInfos = Timeline.getInstance().getAudiosAtCursor();
    }

    /**
     * Captures the player's time as the start position. The player stays the time source until the
     * first scroll ends.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        enableScrollListener = false;
        mRoot = inflater.inflate(R.layout.vepub_fragment_subtitle_layout, container, false);
        itemModel = new AiRecognizer(getContext());
        initialPosition = playerControl.getCurrentPosition();
        currentItem = null;
        return mRoot;
    }

    /**
     * Drops every queued message and callback so nothing runs against a dead fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dataReady = false;
        if (subLineView != null) {
            subLineView.releaseBitmaps(true);
        }
        uiHandler.removeCallbacksAndMessages(null);
        animPanel = null;
        if (textToMusicButton != null) {
            textToMusicButton.setVisibility(View.GONE);
        }
    }

    /**
     * Listeners come off before the base view teardown, and the keyboard listener after it.
     */
    @Override
    public void onDestroyView() {
        uiHandler.removeMessages(msgAddWord);
        menuRadioGroup.setOnCheckedChangeListener(null);
        subtitleScrollView.removeScrollListener(thumbListener);
        subtitleScrollView.setViewTouchListener(null);
        super.onDestroyView();
        unregisterKeyboardListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        onPlayerPauseUI();
    }

    @Override
    public void onPlayerPauseUI() {
        setPlayIcon(R.drawable.vepub_edit_music_play);
    }

    /**
     * The current caption is resumed with the fragment, and a no-audio result allows recognition
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (currentItem != null) {
            currentItem.getCaptionObject().onResume();
        }
        if (noAudioFound) {
            aiEnabled = true;
        }
    }

    /**
     * findViews must run before initUI, which uses its panels. The animator is rebuilt at the
     * frame's size, and strips are built after layout so the timeline has its width. Dubbing is
     * set up only for typeFunction 1002 when text-to-speech is supported.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resetRetryCount();
        findViews();
        initUI();
        if (adapter.countMatches(playerControl.getCurrentPosition()) > 1) {
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }

        addItemButton.setText(R.string.add_text);

        captionEditor = new CaptionRectAnimator(playerFrame.getWidth(), playerFrame.getHeight(), captionDrawRect);
        captionEditor.setWords(items);
        subtitleScrollView.setPreScrollX(timeToScrollX(initialPosition));
        updateProgress(initialPosition, false);
        subtitleScrollView.post(new Runnable() {
            @Override
            public void run() {
                wordHintView.setVisibility(View.GONE);
                initSubtitleLine();
            }
        });

        if (typeFunction == 1002 && TtsSpeaker.isSupported()) {
            textToMusicButton.setVisibility(View.VISIBLE);
            TtsSpeaker.initSdk(getContext());
            initTts();
        }
    }

    /**
     * Repeats the last previewed direction.
     */
    public void replayAnim() {
        previewAnim(animIn);
    }

    /**
     * Saves and leaves canvas edit only when a word is in canvas edit mode.
     */
    public void exitCanvasEdit() {
        if (editingWordId != -1 && captionDrawRect.editMode) {
            saveCurrentWord();
            editingWordId = -1;
            captionDrawRect.setIsCanvasEditBtn(false);
        }
    }

    /**
     * Only a canvas-edit rect is hidden.
     */
    public void hideEditingUI() {
        if (captionDrawRect.editMode) {
            captionDrawRect.setVisibleUI(false);
        }
    }

    /**
     * Permanent for this instance, as nothing clears it.
     */
    public void disableAi() {
        aiBlocked = true;
    }

    /**
     * Read once in initUI, so it must be called before the view is created.
     */
    public void enableRecognizeRetry() {
        pendingRecognize = true;
    }

    /**
     * 提供当前编辑的场景列表
     */
    public interface SceneSource {
        List<Scene> getSceneList();
    }
}
