/*
 * Shows a sound-effect picker for music: a horizontal list of presets and, behind the first list
 * entry, a pitch panel with a seek bar. A tap in the list goes through EffectAdapter to one
 * listener, which either opens the pitch panel after saving the current filter and pitch, or
 * applies a preset at once. The changes go to the MediaObject given by setMedia when there is one,
 * or else to the editor's graffiti list holder and the host editor. Pitch changes from the bar
 * reach the audio through applyPitchTask on a main-thread handler, delayed while dragging. Back
 * and cancel put back the saved values, while the confirm button keeps them.
 */
package com.dalrivio.publik.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.models.MediaObject;
import com.alvaza.models.MusicFilterType;
import com.dalrivio.publik.EditorHost2;
import com.dalrivio.publik.R;
import com.dalrivio.publik.adapter.BaseRVAdapter;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.FilterItem2;
import com.dalrivio.publik.ui.ExtListItemStyle;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.EditorConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 音效Fragment
 *
 */
public class MusicEffectFragment extends BaseFragment {

    /**
     * Filled in onCreateView; confirmCancel calls selectItem on it to run the list listener again.
     */
    private EffectAdapter adapter;
    private TextView bottomTitle;

    private View pitchPanel;
    private View effectPanel;

    private RecyclerView filterList;
    private SeekBar pitchBar;

    private EditorHost2 host;

    /**
     * Stays 1, the normal entry, if config is null when the view is built; otherwise it is
     * replaced by the stored filter's position.
     */
    private int selectedIndex = 1;
    /**
     * Last confirmed pitch in the 0..1 range: read in onAttach, set to 0.5 when a preset is
     * chosen, and set to currentPitch on confirm in the pitch panel.
     */
    private float pitch = 0F;
    /**
     * Position and pitch when the view was built, used by confirmCancel to undo every change made
     * on this screen.
     */
    private int originalIndex = 0;
    private float originalPitch;

    private FilterCallback callback;

    private EditorConfig config;

    private MediaObject media;

    /**
     * @return 滤镜列表中对应滤镜的index
     */
    private int indexOfFilter(ArrayList<FilterItem2> src, int musicFilterId) {
        // Linear scan that keeps the first match; an id that is not found gives 0, which
        // createFilterList gives to the custom entry.
        int size = src.size();
        int res = 0;

        for (int i = 0; i < size; i++)
            if (src.get(i).getId() == musicFilterId) {
                res = i;
                break;
            }

        return res;
    }

    public static MusicEffectFragment newInstance() {

        return newInstanceWithOptions(false);
    }

    /**
     * Stores the flag in the arguments bundle under "param_gone_bottom_menu".
     */
    public static MusicEffectFragment newInstanceWithOptions(boolean goneBottomMenu) {
        Bundle args = new Bundle();
        args.putBoolean("param_gone_bottom_menu", goneBottomMenu);

        MusicEffectFragment fragment = new MusicEffectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isPitchPanelVisible() {
        return pitchPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * 显示滤镜面板
     */
    private void showFilterPanel() {
        // Switches back from the pitch panel to the preset list and tells mBarCallBack, if set,
        // with true.
        pitchPanel.setVisibility(View.GONE);
        effectPanel.setVisibility(View.VISIBLE);

        hideBottomMenu();

        if (mBarCallBack != null) {
            mBarCallBack.onMenuStateChanged(true);
        }
    }

    private void hideBottomMenu() {
        if (bGoneMenu)
            $(R.id.rlBottomMenu).setVisibility(View.GONE);
    }

    /**
     * 退出提示框
     */
    private void confirmCancel() {
        // The cancel button's listener does nothing, so the screen stays open and nothing is
        // undone.
        DialogUtils.showAlertDialog(getContext(),
                getString(R.string.dialog_tips),
                getString(R.string.cancel_all_changed),
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                },
                getString(R.string.sure),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // selectItem runs the list listener, so for a preset this applies the
                        // original filter again and resets the pitch to 0.5.
                        adapter.selectItem(originalIndex);
                        if (originalIndex == 0) {
                            // The custom entry only opens its pitch panel: its pitch goes back on.
                            currentPitch = originalPitch;
                            applyPitchTask.run();
                        }
                        // Called after the restore, so the host closes only once the original
                        // settings are back in place.
                        host.onCancel();
                    }
                }, false, null).show();
    }

    @Override
    public void onAttach(Context mContext) {
        super.onAttach(mContext);
        this.mContext = mContext;
        // Each role is taken from the context only if it implements it; a context that does not
        // leaves that field null.
        if (mContext instanceof EditorConfig) config = (EditorConfig) mContext;
        if (mContext instanceof FilterCallback) callback = (FilterCallback) mContext;
        if (mContext instanceof EditorHost2) host = (EditorHost2) mContext;

        // setMedia must be called before attach for the pitch to come from the media rather than
        // the holder.
        if (media != null)
            pitch = media.getPitch();
        else
            pitch = config.getGraffitiListHolder().getMusicPitch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.vepub_fragment_music_effect, container, false);
        bottomTitle = $(R.id.tvBottomTitle);
        bottomTitle.setText(R.string.sound_effect);

        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSelection();
            }
        });

        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        hideBottomMenu();

        pitchPanel = $(R.id.pitchParent);
        effectPanel = $(R.id.effectParent);

        filterList = $(R.id.recyclerViewFilter);
        pitchBar = $(R.id.sbarPitch);

        // A horizontal list; the adapter is made before the items so the listener is in place
        // before any selection.
        filterList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        filterList.setItemAnimator(new DefaultItemAnimator());

        adapter = new EffectAdapter(getContext());
        // Lets a tap on the entry that is already selected fire again, so tapping the custom entry
        // reopens its pitch panel.
        adapter.setAllowReselect(true);
        adapter.setListener(new ValueListener<FilterItem2>() {
            @Override
            public void onValueChanged(int position, FilterItem2 item) {
                // Position 0 is the custom entry; it only opens the pitch panel and does not
                // change the audio until the bar is used.
                if (0 == position) {
                    //被动显示底部菜单
                    if (bGoneMenu) {
                        $(R.id.rlBottomMenu).setVisibility(View.VISIBLE);
                        if (mBarCallBack != null) {
                            mBarCallBack.onMenuStateChanged(false);
                        }
                    }
                    // Saves the filter and pitch in effect before the panel opens, so
                    // onBackPressed can put them back; a media with no filter type counts as
                    // normal.
                    MusicFilterType id;
                    if (media != null) {
                        id = media.getMusicFilterType();
                        if (id == null) {
                            id = MusicFilterType.MUSIC_FILTER_NORMAL;
                        }
                        savedFilterId = id.ordinal();
                        savedPitch = media.getPitch();
                    } else {
                        savedFilterId = config.getGraffitiListHolder().getSoundEffectId();
                        savedPitch = config.getGraffitiListHolder().getMusicPitch();
                    }
                    currentPitch = savedPitch;
                    // The 0..1 pitch is scaled to the bar's range; with a max of 100, a pitch of
                    // 0.3 gives progress 30.
                    pitchBar.setProgress((int) (currentPitch * pitchBar.getMax()));

                    pitchPanel.setVisibility(View.VISIBLE);
                    effectPanel.setVisibility(View.GONE);
                    config.getGraffitiListHolder().setSoundEffectId(item.getId());
                } else {
                    config.getGraffitiListHolder().setSoundEffectId(item.getId());

                    if (media != null) {
                        // Media gets the preset directly; without media only the holder id changes
                        // here.
                        media.setMusicFilterType(MusicFilterType.valueOf(item.getId()));
                    }

                    // A preset discards any custom pitch: both the confirmed and the working pitch
                    // go back to the middle, 0.5.
                    pitch = currentPitch = 0.5F;
                    pitchBar.setProgress((int) (pitchBar.getMax() * currentPitch));

                    if (callback != null) callback.onFilterReset();
                }
            }
        });
        filterList.setAdapter(adapter);

        ArrayList<FilterItem2> list = createFilterList();

        if (config != null) {
            if (media == null) {
                // The stored filter id is turned into a list position, so a custom id selects
                // position 0 and an unknown id does too.
                selectedIndex = indexOfFilter(list, config.getGraffitiListHolder().getSoundEffectId());
            } else {
                MusicFilterType id = media.getMusicFilterType();

                if (id == null) {
                    id = MusicFilterType.MUSIC_FILTER_NORMAL;
                }
                selectedIndex = indexOfFilter(list, id.ordinal());
            }
            // Taken only when config is present, so both keep their defaults of 0 and 0 otherwise.
            originalIndex = selectedIndex;
            originalPitch = pitch;
        }
        adapter.setItems(list, selectedIndex);

        return mRoot;
    }

    /**
     * Middle of the 0..1 range, used for the bar whenever a non-custom filter is in effect.
     */
    private final float defaultPitch = 0.5f;

    private float savedPitch = defaultPitch;
    private float currentPitch = defaultPitch;

    /**
     * Ordinal of the filter in effect when the pitch panel was opened, read by onBackPressed.
     */
    private int savedFilterId;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops any pending pitch update, so the task does not run after the view is gone.
        handler.removeCallbacks(applyPitchTask);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSelection();
            }
        });
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Shows the pitch read in onAttach; the listener is added after this, so setting the
        // progress here does not apply any pitch.
        pitchBar.setProgress((int) (pitch * pitchBar.getMax()));

        pitchBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the pitch is applied at once, and any delayed post from dragging is
                // dropped first.
                currentPitch = seekBar.getProgress() / (float) seekBar.getMax();
                handler.removeCallbacks(applyPitchTask);
                handler.post(applyPitchTask);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes made by code, such as setProgress, are ignored, so restoring the bar
                // does not apply a pitch.
                if (fromUser) {
                    currentPitch = progress / (float) pitchBar.getMax();
                    handler.removeCallbacks(applyPitchTask);
                    // Debounce: each drag step pushes the update 200 ms later, so only a pause or
                    // the release applies it.
                    handler.postDelayed(applyPitchTask, 200);
                }
            }
        });
    }


    /**
     * Main-looper handler, so applyPitchTask always runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Applies currentPitch as a custom filter to the media, or to the host editor when there is no
     * media.
     */
    private Runnable applyPitchTask = new Runnable() {
        @Override
        public void run() {
            if (media != null) {
                media.setMusicFilterType(MusicFilterType.MUSIC_FILTER_CUSTOM, currentPitch);
            } else {
                host.getEditor().setMusicFilter(MusicFilterType.MUSIC_FILTER_CUSTOM, currentPitch);
            }
        }
    };

    /**
     * Adapter for the preset list; the selected position, listener and reselect flag it uses come
     * from BaseRVAdapter.
     */
    class EffectAdapter extends BaseRVAdapter {
        private LayoutInflater inflater;
        private List<FilterItem2> items = new ArrayList<>();

        /**
         * The context is not used; the inflater is taken from the parent the first time a holder
         * is made.
         */
        public EffectAdapter(Context ctx) {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.getContext());
            }

            View view = inflater.inflate(R.layout.vepub_item_music_effect_layout, parent, false);

            ItemClickListener listener = new ItemClickListener();
            view.setOnClickListener(listener);
            // The click listener travels with the view as its tag, so a recycled view gets a new
            // position in bindItem and no new listener.
            view.setTag(listener);

            return new ItemViewHolder(view);
        }

        public void bindItem(ItemViewHolder holder, int position) {
            ItemClickListener listener = (ItemClickListener) holder.itemView.getTag();
            listener.setPosition(position);

            FilterItem2 item = getItem(position);

            holder.nameText.setText(item.getTitle());
            // The selected entry gets the title-bar colour as background, the others grey.
            holder.borderView.setSelected(selectedPosition == position);

            if (selectedPosition == position)
                holder.borderView.setBackColor(MusicEffectFragment.this.getContext().getResources().getColor(R.color.vepub_fragment_titlebar_bg));
            else
                holder.borderView.setBackColor(ContextCompat.getColor(MusicEffectFragment.this.getContext(), R.color.vepub_bg_gray));

        }

        /**
         * Replaces the items and the selection and redraws, without calling the listener; a null
         * list leaves the adapter empty.
         */
        public void setItems(ArrayList<FilterItem2> list, int position) {
            items.clear();
            if (list != null)
                items.addAll(list);

            this.selectedPosition = position;
            this.notifyDataSetChanged();
        }

        public FilterItem2 getItem(int position) {
            return items.get(position);
        }

        /**
         * Selects in code and calls the listener even if the position is already selected, unlike
         * a tap.
         */
        public void selectItem(int position) {
            selectedPosition = position;
            if (listener != null) {
                listener.onValueChanged(selectedPosition, items.get(selectedPosition));
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        class ItemClickListener extends PositionClickListener {

            @Override
            public void onClick(View view) {
                // A tap on the selected entry does nothing unless reselect is allowed; the redraw
                // happens before the listener runs.
                if (selectedPosition != position || allowReselect) {
                    selectedPosition = position;
                    EffectAdapter.this.notifyDataSetChanged();

                    if (listener != null) {
                        listener.onValueChanged(position, items.get(position));
                    }
                }
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            ExtListItemStyle borderView;
            TextView nameText;

            ItemViewHolder(View view) {
                super(view);

                nameText = (TextView) findView(view, R.id.tv_name);
                borderView = (ExtListItemStyle) findView(view, R.id.item_border);
            }
        }
    }

    /**
     * In the pitch panel, back undoes the changes made there and returns -1 to keep the fragment;
     * otherwise it asks whether to cancel every change.
     */
    @Override
    public int onBackPressed() {
        if (isPitchPanelVisible()) {
            // If a custom pitch was in effect before, that pitch goes back on the bar and the
            // audio.
            if (savedFilterId == MusicFilterType.MUSIC_FILTER_CUSTOM.ordinal()) {
                pitchBar.setProgress((int) (savedPitch * pitchBar.getMax()));
                if (media != null) {
                    media.setMusicFilterType(MusicFilterType.MUSIC_FILTER_CUSTOM, savedPitch);
                } else {
                    host.getEditor().setMusicFilter(MusicFilterType.MUSIC_FILTER_CUSTOM, savedPitch);
                }
            } else {
                // Otherwise the bar goes back to the middle and the saved preset is restored;
                // setItems moves the selection without running the listener.
                pitchBar.setProgress((int) (pitchBar.getMax() * defaultPitch));
                config.getGraffitiListHolder().setSoundEffectId(savedFilterId);
                adapter.setItems(createFilterList(), indexOfFilter(createFilterList(), savedFilterId));
                if (media != null) {
                    media.setMusicFilterType(MusicFilterType.valueOf(savedFilterId));
                } else {
                    host.getEditor().setMusicFilter(MusicFilterType.valueOf(savedFilterId));
                }
            }
            showFilterPanel();
            return -1;
        }
        // The dialog only appears here; undoing and closing happen later, in its sure button.
        confirmCancel();
        return super.onBackPressed();
    }

    /**
     * In the pitch panel this keeps the new pitch and goes back to the list; in the list it asks
     * the host to finish.
     */
    public void confirmSelection() {
        if (isPitchPanelVisible()) {
            pitch = currentPitch;
            // With media, the pitch was already written by applyPitchTask; without media it is
            // stored in the holder and applied to the editor.
            if (media == null) {
                config.getGraffitiListHolder().setMusicPitch(currentPitch);
                host.getEditor().setMusicFilter(MusicFilterType.MUSIC_FILTER_CUSTOM, currentPitch);

            }
            showFilterPanel();
        } else
            host.onSure();
    }

    /**
     * Builds the 13 entries in a fixed order, custom first, so the title array must have at least
     * 13 strings in the same order.
     */
    private ArrayList<FilterItem2> createFilterList() {
        ArrayList<FilterItem2> list = new ArrayList<>();

        String titles[] = getResources().getStringArray(R.array.vepub_music_filter_titles);
        list.add(new FilterItem2(titles[0], MusicFilterType.MUSIC_FILTER_CUSTOM.ordinal()));
        list.add(new FilterItem2(titles[1], MusicFilterType.MUSIC_FILTER_NORMAL.ordinal()));
        list.add(new FilterItem2(titles[2], MusicFilterType.MUSIC_FILTER_BOY.ordinal()));
        list.add(new FilterItem2(titles[3], MusicFilterType.MUSIC_FILTER_GIRL.ordinal()));
        list.add(new FilterItem2(titles[4], MusicFilterType.MUSIC_FILTER_MONSTER.ordinal()));
        list.add(new FilterItem2(titles[5], MusicFilterType.MUSIC_FILTER_CARTOON.ordinal()));

        list.add(new FilterItem2(titles[6], MusicFilterType.MUSIC_FILTER_REVERB.ordinal()));
        list.add(new FilterItem2(titles[7], MusicFilterType.MUSIC_FILTER_ECHO.ordinal()));
        list.add(new FilterItem2(titles[8], MusicFilterType.MUSIC_FILTER_ROOM.ordinal()));

        list.add(new FilterItem2(titles[9], MusicFilterType.MUSIC_FILTER_DANCE.ordinal()));
        list.add(new FilterItem2(titles[10], MusicFilterType.MUSIC_FILTER_KTV.ordinal()));
        list.add(new FilterItem2(titles[11], MusicFilterType.MUSIC_FILTER_FACTORY.ordinal()));
        list.add(new FilterItem2(titles[12], MusicFilterType.MUSIC_FILTER_ARENA.ordinal()));

        return list;
    }

    public void setMedia(MediaObject media) {
        this.media = media;
    }

    /**
     * Implemented by the attached context; onFilterReset is called each time a preset other than
     * custom is chosen.
     */
    public interface FilterCallback {
        /**
         * 音效重置回调
         */
        void onFilterReset();
    }

    public float getCurrentPitch() {
        return currentPitch;
    }

    /**
     * Applies currentPitch on the next main-thread pass and drops any delayed update still
     * waiting.
     */
    public void applyPitch() {
        handler.removeCallbacks(applyPitchTask);
        handler.post(applyPitchTask);
    }
}
