/*
 * Fragment with three text-mode radio buttons (rotate, horizontal, vertical), five tool buttons
 * and a horizontal style list. onCreateView reads mode, style position and the default-selection
 * flag from the ZishuoState singleton, so initViews can check the matching mode button.
 * onViewCreated then builds the style list and the three effects. Picking a mode or a style passes
 * a TextEffect to the EditorActionListener and writes mode and style back to ZishuoState, so a
 * recreated fragment restores them. Tool buttons only call the matching listener method.
 */
package com.dalrivio.lite.demo.zishuo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.lite.R;
import com.dalrivio.lite.demo.zishuo.adapter.ZishuoStyleAdapter;
import com.dalrivio.lite.demo.zishuo.textstyle.HorizontalTextEffect;
import com.dalrivio.lite.demo.zishuo.textstyle.RotateTextEffect;
import com.dalrivio.lite.demo.zishuo.textstyle.TextEffect;
import com.dalrivio.lite.demo.zishuo.textstyle.VerticalTextEffect;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.fragment.BaseFragment;
import com.dalrivio.publik.listener.ValueListener;

import java.util.ArrayList;

/**
 * Description 字说编辑
 */
public class ZishuoFragment extends BaseFragment implements View.OnClickListener {

    private int textMode = 1; // 1 旋转 2 横向 3 竖向
    /**
     * Position highlighted in the style list; restored from ZishuoState and updated on each pick.
     */
    private int styleIndex = 0;
    /**
     * When true, initStyleList sends the rotate effect to the listener once and clears the state's
     * enabled flag, so later views skip it.
     */
    private boolean defaultSelection = true;
    /**
     * Receives effect picks and tool-button clicks; set through setListener before the view is
     * created so the initial default effect reaches it.
     */
    private EditorActionListener listener;
    private EditorHost host;
    /**
     * The three effects are created in initStyleList, and each instance is reused across mode
     * clicks for the life of the view.
     */
    private TextEffect rotateEffect;
    private TextEffect horizontalEffect;
    private TextEffect verticalEffect;

    private RecyclerView styleList;
    private ArrayList<StyleItem> styleItems = new ArrayList<>();
    private ZishuoStyleAdapter styleAdapter;

    /**
     * 当前所选的按钮id
     */
    private int checkedButtonId = -1;

    public static ZishuoFragment newInstance() {
        return new ZishuoFragment();
    }

    /**
     * Forwards the effect and text to the listener, then stores the mode and resets the saved
     * style position to 0, so a recreated fragment highlights the first style.
     */
    private void selectEffect(TextEffect effect, int mode, String text) {
        textMode = mode;
        if (null != listener) {
            listener.onTextEffectSelected(effect, text);
        }
        ZishuoState.getInstance().setMode(textMode);
        ZishuoState.getInstance().setCurrentStyle(0);
    }

    /**
     * Binds clicks and checks the radio button for textMode, where any value other than 2 or 3
     * falls back to rotate, then pads the five tool buttons.
     */
    private void initViews() {
        styleList = $(R.id.rv_style);

        $(R.id.rb_rotate_text).setOnClickListener(this);
        $(R.id.rb_horizontal_text).setOnClickListener(this);
        $(R.id.rb_vertical_text).setOnClickListener(this);
        $(R.id.rb_word).setOnClickListener(this);
        $(R.id.rb_sticker).setOnClickListener(this);
        $(R.id.rb_music).setOnClickListener(this);
        $(R.id.rb_sound_effect).setOnClickListener(this);
        $(R.id.rb_background).setOnClickListener(this);

        if (textMode == 2) {
            ((RadioButton) $(R.id.rb_horizontal_text)).setChecked(true);
            checkedButtonId = R.id.rb_horizontal_text;
        } else if (textMode == 3) {
            ((RadioButton) $(R.id.rb_vertical_text)).setChecked(true);
            checkedButtonId = R.id.rb_vertical_text;
        } else {
            ((RadioButton) $(R.id.rb_rotate_text)).setChecked(true);
            checkedButtonId = R.id.rb_rotate_text;
        }

        // A measure(0, 0) call passes UNSPECIFIED specs, which gives the button's natural width
        // before layout has run.
        $(R.id.rb_word).measure(0, 0);
        // rb_word's width stands in for all five buttons. Screen width minus five button widths
        // minus six 15dp gaps is shared over six slots. Example: 1080px screen, 150px button, 15dp
        // = 45px gives (1080 - 750 - 270) / 6 = 10.
        int marginLeft = (CoreUtils.getMetrics().widthPixels - $(R.id.rb_word).getMeasuredWidth() * 5 - CoreUtils.dpToPixel(15.0F) * 6) / 6;
        // Narrow screens can make the sum negative, and padding must not go below zero.
        marginLeft = Math.max(0, marginLeft);
        $(R.id.rb_word).setPadding(marginLeft, 0, 0, 0);
        $(R.id.rb_sticker).setPadding(marginLeft, 0, 0, 0);
        $(R.id.rb_music).setPadding(marginLeft, 0, 0, 0);
        $(R.id.rb_sound_effect).setPadding(marginLeft, 0, 0, 0);
        $(R.id.rb_background).setPadding(marginLeft, 0, 0, 0);
    }

    /**
     * Runs from onViewCreated, after initViews has assigned styleList.
     */
    private void initStyleList() {
        styleAdapter = new ZishuoStyleAdapter(styleItems, getContext());
        styleList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        styleList.setAdapter(styleAdapter);
        styleAdapter.setListener(new ValueListener() {
            @Override
            public void onValueChanged(int value, Object obj) {
                // A value of -1 is ignored. Otherwise the item is highlighted, its effect is
                // forwarded with null text, and the index and current mode are stored in both the
                // field and ZishuoState.
                if (value != -1) {
                    styleAdapter.setSelectedPosition(value);

                    if (null != listener) {
                        listener.onTextEffectSelected(((StyleItem) obj).getStyle(), null);
                    }
                    styleIndex = value;
                    ZishuoState.getInstance().setMode(textMode);
                    ZishuoState.getInstance().setCurrentStyle(value);
                }
            }
        });

        rotateEffect = new RotateTextEffect(getContext());
        horizontalEffect = new HorizontalTextEffect(getContext());
        verticalEffect = new VerticalTextEffect(getContext());

        // Only the first view since the last ZishuoState.reset pushes the rotate effect;
        // setEnabled(false) stops later views doing it again.
        if (defaultSelection) {
            if (null != listener) {
                listener.onTextEffectSelected(rotateEffect, null);
            }
            ZishuoState.getInstance().setEnabled(false);
        }

        // Restores the highlight from the saved index read in onCreateView.
        styleAdapter.setSelectedPosition(styleIndex);
    }

    public void setListener(EditorActionListener listener) {
        this.listener = listener;
    }

    /**
     * Holds the id set by initViews or by the most recent click of any button, or -1 after
     * resetCheckedButtonId.
     */
    public int getCheckedButtonId() {
        return checkedButtonId;
    }

    public void resetCheckedButtonId() {
        checkedButtonId = -1;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement EditorHost; otherwise this cast throws
        // ClassCastException.
        host = (EditorHost) context;
    }

    @Override
    public void onClick(View v) {
        // Records the id of every click, tool buttons included, before dispatching.
        checkedButtonId = v.getId();
        if (v.getId() == R.id.rb_rotate_text) {
            // The mode numbers passed here match the textMode codes that initViews uses to pick
            // the checked button.
            selectEffect(rotateEffect, 1, null);
        } else if (v.getId() == R.id.rb_horizontal_text) {
            selectEffect(horizontalEffect, 2, null);
        } else if (v.getId() == R.id.rb_vertical_text) {
            selectEffect(verticalEffect, 3, null);
        } else if (v.getId() == R.id.rb_word) {
            listener.onWordClick();
        } else if (v.getId() == R.id.rb_sticker) {
            listener.onStickerClick();
        } else if (v.getId() == R.id.rb_sound_effect) {
            listener.onSoundEffectClick();
        } else if (v.getId() == R.id.rb_music) {
            listener.onMusicClick();
        } else if (v.getId() == R.id.rb_background) {
            listener.onBackgroundClick();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.veliteuisdk_fragment_zishuo, container, false);
        // State is read before initViews because initViews checks the radio button by textMode.
        textMode = ZishuoState.getInstance().getMode();
        styleIndex = ZishuoState.getInstance().getCurrentStyle();
        defaultSelection = ZishuoState.getInstance().isEnabled();
        initViews();
        return mRoot;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * The style list is built only once the view exists, after onCreateView has restored
     * styleIndex and defaultSelection.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initStyleList();
    }

    public interface EditorActionListener {
        void onWordClick();

        /**
         * Every call from this fragment passes null for text.
         */
        void onTextEffectSelected(TextEffect effect, String text);

        void onStickerClick();

        void onSoundEffectClick();

        void onMusicClick();

        void onBackgroundClick();
    }

}
