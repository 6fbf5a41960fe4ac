/*
 * Lets the user restyle the text nodes of the current clip while previewing it through the hosting
 * EditorHost activity. onAttach takes the host, then onCreateView runs initViews, which reads the
 * host's duration, before initAdapters, which copies the nodes from ZishuoState into textNodes and
 * builds the text, colour and font pickers around them. A single currentMode, switched by setMode,
 * decides which panel is shown and whether colour picks and slider moves go to text colour, stroke
 * or alpha. The right button saves through the adapter and confirms the host; back leaves a mode
 * first and only cancels the host from mode 0.
 */
package com.dalrivio.lite.demo.zishuo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.ui.ExtButton;
import com.alvaza.base.lib.ui.ExtTextView;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.lite.R;
import com.dalrivio.lite.demo.zishuo.adapter.ColorAdapter;
import com.dalrivio.lite.demo.zishuo.adapter.TextAdapter;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.FontLoader;
import com.dalrivio.publik.fragment.BaseFragment;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.bean.TextNode;
import com.dalrivio.publik.ui.HighLightSeekBar;
import com.sr.core.TimeFormatter;

import java.util.ArrayList;

public class TextFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Working copies of the shared nodes. They are refilled on each initAdapters call, handed to
     * TextAdapter, and cleared in onDestroy.
     */
    private ArrayList<TextNode> textNodes = new ArrayList<>();

    private ExtButton btnRight;
    private ExtButton btnLeft;
    private ExtButton btnChooseCancel;
    private ExtButton btnChooseAll;

    private ExtTextView strokeOption;
    private ExtTextView shadowOption;
    private ExtTextView fontOption;

    private RecyclerView colorList;

    private TextView alphaThicknessLabel;
    private TextView valueLabel;
    private LinearLayout seekBarContainer;
    private HighLightSeekBar alphaThicknessSeekBar;
    private GridView fontGrid;
    private RecyclerView textList;

    private ImageView playButton;
    private TextView timeLabel;
    private HighLightSeekBar editorSeekBar;

    private String totalTimeText;

    // 播放控件监听
    private EditorHost.PlayerListener editorListener;

    private ColorAdapter colorAdapter;
    private TextAdapter textAdapter;

    /**
     * Active mode: 0 text editing, 1 font, 2 stroke, 3 alpha, 4 selection. It only changes through
     * setMode and is reset to 0 in onDestroy.
     */
    private int currentMode = 0;
    private FontLoader fontLoader;
    private FontLoader.FontListener fontListener;
    private BroadcastReceiver ttfReceiver;
    private EditorHost editor;

    // 当前透明度与描边参数缓存
    private int shadowAlpha = 0;
    private int strokeValue = 0;

    /**
     * Binds the views and wires both seek bars. It calls editor.getDuration, so onAttach must
     * already have set editor; the slider callbacks use textAdapter, which only exists once
     * initAdapters has run.
     */
    private void initViews() {
        btnRight = $(R.id.btnRight);
        btnLeft = $(R.id.btnLeft);
        btnChooseCancel = $(R.id.btn_choose_cancel);
        btnChooseAll = $(R.id.btn_choose_all);

        fontOption = $(R.id.rb_font);
        strokeOption = $(R.id.rb_strok);
        shadowOption = $(R.id.rb_shadow);
        colorList = $(R.id.rv_color);
        alphaThicknessLabel = $(R.id.tv_alpha_thickness);
        valueLabel = $(R.id.tv_value);
        seekBarContainer = $(R.id.ll_seekbar);
        alphaThicknessSeekBar = $(R.id.sb_alpha_thickness);
        fontGrid = $(R.id.gridview_font);
        textList = $(R.id.rv_text);

        timeLabel = $(R.id.tv_time);
        editorSeekBar = $(R.id.sb_editor);
        playButton = $(R.id.btn_play);

        btnRight.setOnClickListener(this);
        btnLeft.setOnClickListener(this);
        btnChooseCancel.setOnClickListener(this);
        btnChooseAll.setOnClickListener(this);
        fontOption.setOnClickListener(this);
        strokeOption.setOnClickListener(this);
        shadowOption.setOnClickListener(this);
        playButton.setOnClickListener(this);

        // The style slider works in percent: progress 40 becomes 0.4, used as stroke width in mode
        // 2 or as alpha in mode 3. In any other mode only the label changes.
        alphaThicknessSeekBar.setMax(100);
        alphaThicknessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count, so the setProgress calls in setMode do not overwrite the
                // cached values.
                if (fromUser) {
                    valueLabel.setText(progress + "%");
                    if (currentMode == 2) {
                        strokeValue = progress;
                        textAdapter.setStrokeWidth((strokeValue + 0.0f) / 100);
                    } else if (currentMode == 3) {
                        shadowAlpha = progress;
                        textAdapter.setAlpha((shadowAlpha + 0.0f) / 100);
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The player bar takes the editor's duration as its range, so its progress uses the same
        // scale the host reports in onProgress and accepts in seekTo.
        editorSeekBar.setMax(editor.getDuration());
        totalTimeText = formatTime(editor.getDuration());
        timeLabel.setText(formatTime(0) + "/" + totalTimeText);
        editorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. Progress pushed from onProgress arrives with fromUser
                // false, so playback updates do not seek back into the editor.
                if (fromUser) {
                    editor.seekTo(progress);
                    timeLabel.setText(formatTime(progress) + "/" + totalTimeText);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing when a drag starts stops onProgress from moving the thumb under the
                // finger.
                if (editor.isPlaying()) {
                    pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private String formatTime(int time) {
        return TimeFormatter.format(time, true, true);
    }

    /**
     * Builds the player listener, the colour, font and text adapters, and the ttf receiver.
     * onCreateView can run again for the same fragment, so the previous player listener and
     * receiver are removed before new ones are registered; otherwise callbacks would be doubled.
     */
    private void initAdapters() {
        // 播放监听
        if (editorListener != null) {
            editor.removePlayerListener(editorListener);
        }
        editorListener = new EditorHost.PlayerListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int current, int total) {
                timeLabel.setText(formatTime(current) + "/" + totalTimeText);
                editorSeekBar.setProgress(current);
            }

            @Override
            public void onComplete() {
                // Switching back to the play icon at the end keeps the button in step with the
                // stopped editor.
                pause();
            }
        };
        editor.addPlayerListener(editorListener);

        // 颜色列表
        colorAdapter = new ColorAdapter(getContext(), 0);
        colorList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        colorList.setAdapter(colorAdapter);

        colorAdapter.setListener(new ValueListener() {
            @Override
            public void onValueChanged(int position, Object data) {
                // A position of -1 is ignored. Any other pick is highlighted, but the colour is
                // applied only in mode 4, as text colour, or in mode 2, as stroke colour; in other
                // modes it is just marked as selected.
                if (position != -1) {
                    colorAdapter.setSelectedPosition(position);
                    if (currentMode == 4) {
                        textAdapter.setTextColor(String.valueOf(data));
                    } else if (currentMode == 2) {
                        textAdapter.setStrokeColor(String.valueOf(data));
                    }
                }
            }
        });

        // 字体选择
        fontListener = new FontLoader.FontListener() {
            @Override
            public void onFontSelected(String item, int position) {
                // Picking the entry whose label matches the default font string clears the font
                // with null. Any other entry is passed on as the font item.
                if (item.equals(getString(R.string.veliteuisdk_default_ttf))) {
                    textAdapter.setFont(null);
                } else {
                    textAdapter.setFont(item);
                }
            }
        };

        if (ttfReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(ttfReceiver);
        }
        ttfReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A local broadcast with action "action_ttf" can also set the font through its
                // "ttf_item" extra. A missing or empty extra is ignored.
                String ttfItem = intent.getStringExtra("ttf_item");
                if (!TextUtils.isEmpty(ttfItem)) {
                    textAdapter.setFont(ttfItem);
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(ttfReceiver, new IntentFilter("action_ttf"));
        UIConfiguration uiConfig = BaseSdkEntry.getSdkService().getUIConfig();
        // The font list URL comes from the SDK UI configuration when one is available; otherwise
        // null is passed.
        fontLoader = new FontLoader(fontGrid, fontListener, false, uiConfig != null ? uiConfig.fontUrl : null);

        // 预先编辑的文字信息列表
        ArrayList<TextNode> list = ZishuoState.getInstance().getTextNodes();
        // The list holds copy() results rather than the ZishuoState objects themselves, and the
        // adapter works on this list.
        textNodes.clear();
        for (TextNode node : list) {
            textNodes.add(node.copy());
        }
        textAdapter = new TextAdapter(getContext(), textNodes);
        textAdapter.setOnModeChangeListener(new TextAdapter.OnModeChangeListener() {
            @Override
            public void onModeChanged(int mode) {
                setMode(mode);
            }
        });
        // The first node seeds the adapter style and the slider caches. For example, a stroke
        // width of 0.35 gives strokeValue 35, and an alpha of 0 is treated as 1, so shadowAlpha
        // starts at 100. With an empty list nothing is seeded and both caches stay 0.
        if (textNodes.size() > 0) {
            strokeValue = (int) (textNodes.get(0).getStrokeWidth() * 100);
            float alpha =  textNodes.get(0).getAlpha();
            if (alpha == 0) {
                alpha = 1;
            }
            shadowAlpha = (int) (100 * alpha);
            textAdapter.setAlpha(alpha);
            textAdapter.setFont(textNodes.get(0).getFont());
            textAdapter.setStrokeWidth(textNodes.get(0).getStrokeWidth());
            textAdapter.setStrokeColor(textNodes.get(0).getStrokeColor());
        }
        textList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        textList.setAdapter(textAdapter);

        //监听文字item的选择
        textAdapter.setListener(new ValueListener() {
            @Override
            public void onValueChanged(int position, Object data) {
                // Any selected item switches to selection mode 4; clearing the last selection goes
                // back to mode 0.
                if (textAdapter.getSelectedItems().size() > 0) {
                    setMode(4);
                } else {
                    setMode(0);
                }
            }
        });
    }

    /**
     * Start and pause also swap the play button drawable, so the button shows the action the next
     * tap performs.
     */
    private void play() {
        editor.start();
        playButton.setBackgroundResource(R.drawable.veliteuisdk_btn_edit_pause);
    }

    private void pause() {
        editor.pause();
        playButton.setBackgroundResource(R.drawable.veliteuisdk_btn_edit_play);
    }

    /**
     * 设置模式, 文字编辑0、字体1、描边2、透明度3、选择4
     */
    public void setMode(int mode) {
        // 作用于文字编辑的修改
        textAdapter.setEditMode(mode);
        // setEditMode above reaches the adapter even when the mode is unchanged; only the panel
        // layout is skipped in that case.
        if (mode == currentMode) {
            return;
        }
        currentMode = mode;
        // Modes 1, 2, 3 and 0 all clear the selection. Mode 4 keeps it, because the colour list
        // then recolours the selected items.
        if (mode == 1) {
            textAdapter.cancelSelection();
            fontGrid.setVisibility(View.VISIBLE);
            colorList.setVisibility(View.GONE);
            seekBarContainer.setVisibility(View.GONE);
            textAdapter.cancelSelection();
            btnLeft.setVisibility(View.VISIBLE);
            btnRight.setVisibility(View.VISIBLE);
            btnChooseAll.setVisibility(View.GONE);
            btnChooseCancel.setVisibility(View.GONE);
        } else if (mode == 2) {
            textAdapter.cancelSelection();
            fontGrid.setVisibility(View.GONE);
            colorList.setVisibility(View.VISIBLE);
            seekBarContainer.setVisibility(View.VISIBLE);
            // The slider is restored from the cache for the value it now controls. setProgress
            // here is not fromUser, so the listener leaves the cache alone.
            alphaThicknessSeekBar.setProgress(strokeValue);
            valueLabel.setText(strokeValue + "%");
            alphaThicknessLabel.setText(getString(R.string.veliteuisdk_subtitle_thin));
            btnLeft.setVisibility(View.VISIBLE);
            btnRight.setVisibility(View.VISIBLE);
            btnChooseAll.setVisibility(View.GONE);
            btnChooseCancel.setVisibility(View.GONE);
        } else if (mode == 3) {
            textAdapter.cancelSelection();
            fontGrid.setVisibility(View.GONE);
            colorList.setVisibility(View.GONE);
            seekBarContainer.setVisibility(View.VISIBLE);
            alphaThicknessSeekBar.setProgress(shadowAlpha);
            valueLabel.setText(shadowAlpha + "%");
            alphaThicknessLabel.setText(getString(R.string.veliteuisdk_subtitle_alpha));
            btnLeft.setVisibility(View.VISIBLE);
            btnRight.setVisibility(View.VISIBLE);
            btnChooseAll.setVisibility(View.GONE);
            btnChooseCancel.setVisibility(View.GONE);
        } else if (mode == 4) {
            // Selection mode swaps the left and right buttons for select-all and cancel, and shows
            // only the colour list.
            fontGrid.setVisibility(View.GONE);
            colorList.setVisibility(View.VISIBLE);
            seekBarContainer.setVisibility(View.GONE);
            btnLeft.setVisibility(View.GONE);
            btnRight.setVisibility(View.GONE);
            btnChooseAll.setVisibility(View.VISIBLE);
            btnChooseCancel.setVisibility(View.VISIBLE);
        } else {
            // Mode 0, and any value not listed above, hides every panel.
            textAdapter.cancelSelection();
            fontGrid.setVisibility(View.GONE);
            colorList.setVisibility(View.GONE);
            seekBarContainer.setVisibility(View.GONE);
            btnLeft.setVisibility(View.VISIBLE);
            btnRight.setVisibility(View.VISIBLE);
            btnChooseAll.setVisibility(View.GONE);
            btnChooseCancel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement EditorHost; any other context throws ClassCastException
        // here.
        editor = (EditorHost) context;
    }

    @Override
    public int onBackPressed() {
        // Back leaves any mode for mode 0 first. Only a back press in mode 0 cancels the whole
        // edit through the host.
        if (currentMode != 0) {
            setMode(0);
        } else {
            editor.cancel();
        }
        return super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.btnRight) {
            // The adapter's save runs before the host is told to confirm.
            textAdapter.save();
            editor.confirm();
            // 保存
        } else if (id == R.id.btn_choose_cancel){
            setMode(0);
        } else if (id == R.id.btn_choose_all) {
            textAdapter.selectAll();
        } else if (id == R.id.rb_font) {
            setMode(1);
        } else if (id == R.id.rb_strok) {
            setMode(2);
        } else if (id == R.id.rb_shadow) {
            setMode(3);
        } else if (id == R.id.btn_play) {
            if (editor.isPlaying()) {
                pause();
            } else {
                play();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.veliteuisdk_fragment_text, container, false);
        // initViews must run first, because initAdapters attaches adapters to the views it binds.
        initViews();
        initAdapters();
        return mRoot;
    }

    @Override
    public void onDestroy() {
        // Undoes what initAdapters registered (the player listener, the ttf receiver and the font
        // loader), then drops the copies and returns to mode 0.
        super.onDestroy();
        editor.removePlayerListener(editorListener);

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(ttfReceiver);
        fontLoader.release();
        textNodes.clear();
        currentMode = 0;
    }

}
