/*
 * Base for fragments that edit timeline items in a horizontal list. It wires the shared toolbar
 * buttons, a RecyclerView whose adapter the subclass supplies, a ScrollSyncHandler that turns list
 * scrolling into player seeks, and a local broadcast receiver for download events, then passes
 * every event to abstract hooks. The order is fixed: onAttach takes the host activity as player
 * control, onViewCreated runs initViews (adapter, scroll sync, then initContent) and then
 * registers the receiver. onDestroyView detaches the scroll helper and unregisters the receiver.
 * Subclasses own the item model, item lists and all behavior behind the hooks.
 */
package com.dalrivio.publik.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.ui.ExtButton;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.R;
import com.dalrivio.publik.adapter.BaseScrollAdapter;
import com.dalrivio.publik.filtersort.ScrollDataModel;
import com.dalrivio.publik.layoutmanager.WrapContentLinearLayoutManager;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.EditItem;
import com.dalrivio.publik.ui.edit.ThumbNailLines;
import com.dalrivio.publik.utils.ScrollSyncHandler;
import com.dalrivio.publik.widgets.TimelineHorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

public abstract class SSBaseFragment<E extends EditItem, T extends BaseScrollAdapter, M extends ScrollDataModel> extends BaseFragment {
    protected ExtButton addItemButton;
    protected ExtButton deleteItemButton;
    protected ExtButton editItemButton;
    protected ExtButton aiDistinguishButton;
    protected ExtButton textToMusicButton;
    protected LinearLayout timeLayout;
    protected TextView addProgressText;
    protected TextView totalDurationText;
    protected ImageView fastStartButton;
    protected ImageView fastEndButton;
    public View specialMenuLayout;
    protected View subtitleAddLayout;
    protected ImageView playerStateIcon;
    protected EditorHost playerControl;
    protected SceneProvider timelineListener;
    protected M itemModel;
    protected RecyclerView recyclerView;
    protected BaseScrollAdapter adapter;
    protected TimelineHorizontalScrollView subtitleScrollView;
    protected LinearLayout subtitleLineLayout;
    protected ThumbNailLines subLineView;
    protected View wordHintView;
    /**
     * Working lists for subclasses; this class only creates them empty.
     */
    protected List<E> items = new ArrayList<>();
    protected List<E> pendingItems = new ArrayList<>();
    protected E currentItem;
    /**
     * Set only when registration really happened, so unregistering from both onDestroyView and
     * onDestroy removes the receiver at most once.
     */
    private boolean receiverRegistered = false;
    /**
     * Created in initViews and detached in onDestroyView, so its life follows the fragment's view.
     */
    private ScrollSyncHandler timelineHelper;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = getContext();
        // playerControl stays null when the host is not an EditorHost; the scroll callback below
        // checks for that before seeking.
        if (getActivity() instanceof EditorHost) {
            playerControl = (EditorHost) getActivity();
            timelineListener = (SceneProvider) getActivity();
        }
    }

    /**
     * Steps run in order: the adapter must exist before ScrollSyncHandler gets it, and initContent
     * runs last so subclass setup finds every view already bound.
     */
    private void initViews() {
        addItemButton = $(R.id.btn_add_item);
        deleteItemButton = $(R.id.btn_del_item);
        textToMusicButton = $(R.id.btn_text_to_music_item);
        editItemButton = $(R.id.btn_edit_item);
        aiDistinguishButton = $(R.id.btn_ai_distinguish);

        // Runs right after the AI button lookup because it enables or disables that button from
        // isAiSupported.
        updateAiButtonState();

        timeLayout = $(R.id.llTime);
        addProgressText = $(R.id.tvAddProgress);
        totalDurationText = $(R.id.tv_total_duration);
        fastStartButton = $(R.id.btn_fast_start);
        fastEndButton = $(R.id.btn_fast_end);

        specialMenuLayout = $(R.id.special_menu_layout);

        addItemButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onAddClicked();
            }
        });
        playerStateIcon = $(R.id.ivPlayerState);

        //字幕
        subtitleAddLayout = $(R.id.subtitle_add_layout);

        subtitleScrollView = $(R.id.priview_subtitle_line);
        subtitleScrollView.setEnableScroll(true);
        subtitleLineLayout = $(R.id.subtitleline_media);
        subLineView = $(R.id.subline_view);
        subLineView.setEnableRepeat(true);
        subLineView.setScrollView(subtitleScrollView);
        subLineView.setNeedOverall(true);
        wordHintView = $(R.id.word_hint_view);

        deleteItemButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onDeleteClicked();
            }
        });

        editItemButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onEditClicked();
            }
        });

        // AI识别按钮
        if (aiDistinguishButton != null) {
            aiDistinguishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAiDistinguishClicked();
                }
            });
        }

        $(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightMenuClicked();
            }
        });

        recyclerView = $(R.id.recyclerView);
        // Kept final because the adapter listener captures it and ScrollSyncHandler is handed the
        // same instance.
        final WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = createAdapter();
        // A tap on an item pauses playback first, so onItemChanged never runs while the player is
        // still advancing.
        adapter.setListener(new ValueListener<E>() {
            @Override
            public void onValueChanged(int position, E data) {


                if (playerControl.isPlaying()) {
                    playerControl.pause();
                }
                onItemChanged(position, data);
                if (null != layoutManager && layoutManager instanceof WrapContentLinearLayoutManager) {
                }

            }
        });
        recyclerView.setAdapter(adapter);

        // 创建 ScrollSyncHandler
        timelineHelper = new ScrollSyncHandler(recyclerView, layoutManager, adapter, new ScrollSyncHandler.PositionListener() {
            @Override
            public void onPosition(int position) {
                // 预览对应位置
                if (playerControl != null) {
                    playerControl.seekTo(position);
                }
                onItemPositionSelected(position, true);
            }
        });
        timelineHelper.attach();
        initContent();
    }

    private void unregisterDownloadReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * While the special menu is visible, back only hides it and returns -1; otherwise the
     * left-menu action runs before the base class handles back.
     */
    @Override
    public int onBackPressed() {
        if (specialMenuLayout != null && specialMenuLayout.getVisibility() == View.VISIBLE) {
            hideSpecialMenu();
            return -1;
        } else {
            onLeftMenuClicked();
            return super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called on both teardown paths; the flag keeps the second call from unregistering again.
        unregisterDownloadReceiver();
        if (itemModel != null) {
            itemModel.release();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with attach in initViews.
        timelineHelper.detach();
        unregisterDownloadReceiver();
        if (itemModel != null) {
            itemModel.release();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        // bGoneMenu hides both menu buttons, but the left button still gets its click listener
        // below.
        if (bGoneMenu) {
            $(R.id.btnLeft).setVisibility(View.GONE);
            $(R.id.btnRight).setVisibility(View.GONE);
        }

        $(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeftMenuClicked();
            }
        });

        // 注册广播接收器
        IntentFilter filter = createDownloadFilter();
        // Reset before each registration; a subclass that returns a null filter gets no receiver,
        // and the flag stays false.
        receiverRegistered = false;
        if (filter != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadReceiver, filter);
            receiverRegistered = true;
        }

    }

    // 创建BroadcastReceiver实例
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        // Sorts broadcasts by action into the three download hooks; any other action is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Drops broadcasts while the fragment is not running, so hooks never run against a
            // stopped fragment.
            if (!isRunning) {
                return;
            }
            if (TextUtils.equals(action, "at least 1 downloading")) {
                // A missing extra counts as still downloading.
                onDownloadingStateChanged(intent.getBooleanExtra("item_is_downloading", true));
            } else if (TextUtils.equals("Sticker_download_success", action)
                    || TextUtils.equals("Caption_download_success", action)) {
                // 下载成功
                onDownloadSuccess(intent.getIntExtra("downloaded_item_position", -1));
            } else if (TextUtils.equals("action_ttf", action)) {
                // An empty or absent ttf_item is not forwarded.
                String ttfItem = intent.getStringExtra("ttf_item");
                if (!TextUtils.isEmpty(ttfItem)) {
                    onTtfItemAdded(ttfItem);
                }
            }
        }
    };

    abstract T createAdapter();

    /**
     * Returning null turns off broadcast handling for the subclass.
     */
    abstract IntentFilter createDownloadFilter();

    /**
     * Receives -1 when the broadcast carries no position.
     */
    abstract void onDownloadSuccess(int position);

    abstract void onTtfItemAdded(String ttfItem);

    abstract void onDownloadingStateChanged(boolean downloading);

    abstract void initContent();

    abstract void onAddClicked();

    abstract void onDeleteClicked();

    abstract void onEditClicked();

    abstract void onAiDistinguishClicked();

    abstract void onPositionChanged(int position);

    abstract void onItemChanged(int position, E data);

    /**
     * fromScroll is true when the call comes from list scrolling rather than a tap.
     */
    abstract void onItemPositionSelected(int position, boolean fromScroll);

    abstract void onItemDataChanged(int position, Object data);

    abstract void onLeftMenuClicked();

    abstract void onRightMenuClicked();

    abstract void onReservedAction();

    abstract void hideSpecialMenu();

    abstract void onSpecialMenuAction();

    abstract boolean isAiSupported();

    /**
     * Requires aiDistinguishButton to be bound; it is called only from initViews after the lookup.
     */
    void updateAiButtonState() {
        if (isAiSupported()) {
            aiDistinguishButton.setEnabled(true);
        } else {
            aiDistinguishButton.setEnabled(false);
        }
    }
}
