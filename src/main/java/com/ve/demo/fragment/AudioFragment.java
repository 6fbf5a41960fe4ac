/*
 * Shows stored audio items from the database in a two-column grid and opens a preview when one is
 * tapped. onCreateView binds the layout; then initView creates the adapter and backing list,
 * initData fills that list, and checkAutoPlay may start the first item. initView must run first,
 * because initData uses both the list and the adapter. Entries whose files no longer exist are
 * left out of the list, and their records are deleted on a background thread. StoreAdapter reads
 * the shared mVideoInfoList directly, and an unknown duration is measured and saved back so later
 * binds can reuse it.
 */
package com.ve.demo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.ve.demo.MainActivity;
import com.ve.demo.R;
import com.ve.demo.XPreviewActivity;
import com.ve.demo.dbhelper.DbHelper;
import com.ve.demo.model.VideoInfo;
import com.alvaza.VirtualVideo;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.dalrivio.publik.fragment.BaseV4Fragment;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AudioFragment extends BaseV4Fragment  {
    /**
     * Request code passed to XPreviewActivity when an item is opened.
     */
    public final static int RC_STORE_PREIVEW = 2102;

    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.tvNodata)
    TextView mTvNodata;
    @BindView(R.id.tvNodata1)
    TextView mTvNodata1;

    private List<VideoInfo> mVideoInfoList;


    private StoreAdapter mAdapter;

    Unbinder unbinder;

    /**
     * Set by setAutoPlay, or by setForceReload while no view exists; the next onCreateView
     * consumes it and resets it to false.
     */
    private boolean bAutoPlay = false;
    public static AudioFragment newInstance() {
        Bundle args = new Bundle();
        AudioFragment fragment = new AudioFragment();
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "AudioFragment";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_draft_layout, container, false);
        LogUtil.i(TAG, "onCreateView:" + this + " " + bAutoPlay);
        unbinder = ButterKnife.bind(this, mRoot);
        mTvNodata1.setText(R.string.no_store_audio);
        mTvNodata.setText(R.string.no_audio_create);
        // The empty-state text forwards to MainActivity's menu handler with exportAudio, so the
        // hosting activity must be a MainActivity.
        mTvNodata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).onMenuClick(R.id.exportAudio);
            }
        });

        initView();
        initData();
        checkAutoPlay(bAutoPlay);
        // Reset after use, so a later view recreation does not auto-play again.
        bAutoPlay = false;
        return mRoot;
    }


    private void checkAutoPlay(boolean bAutoPlay) {
        // Plays only the first list entry, and only if at least one item survived the filtering.
        if (bAutoPlay&&mVideoInfoList.size()>0){
            onItemClick(mVideoInfoList.get(0));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    public void setAutoPlay(boolean bAutoPlay) {
        this.bAutoPlay = bAutoPlay;
    }

    private void initData() {
        mVideoInfoList.clear();
        // Loads the records whose type is "_audio"; a null or empty result leaves the list empty.
        List<VideoInfo> videoInfos = DbHelper.getInstance(getContext()).getVideoList("_audio");
        if (videoInfos != null && videoInfos.size() > 0) {
            // Hidden here, and shown again below if every record turns out to point at a missing
            // file.
            setViewVisibility(R.id.frameNoData, false);
            int size = videoInfos.size();
            for (int i = 0; i < size; i++) {
                final VideoInfo videoInfo = videoInfos.get(i);
                if (FileUtils.isExist(videoInfo.getPath())) {
                    mVideoInfoList.add(videoInfo);
                } else {
                    // The file is gone, drop its record in the background
                    ThreadPoolUtils.executeEx(new Runnable() {
                        @Override
                        public void run() {
                            DbHelper.getInstance(getContext()).delete(videoInfo);
                        }
                    });
                }
            }
        }
        if (mVideoInfoList.size() == 0)
            setViewVisibility(R.id.frameNoData, true);
        // Notifies the adapter in every case, because the list was cleared at the start even when
        // nothing is loaded.
        mAdapter.notifyDataSetChanged();
    }

    private void initView() {
        mRecyclerView = $(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new StoreAdapter(getContext());
        // The list must exist before initData runs, because the adapter reads it by reference
        // rather than holding a copy.
        mVideoInfoList = new ArrayList<>();
        mRecyclerView.setAdapter(mAdapter);
    }



    public void setForceReload(boolean bAutoPlay) {
        // unbinder is non-null only between onCreateView and onDestroyView, so it tells whether
        // the view is live. Without a view, the flag is stored and applied on the next
        // onCreateView.
        if (unbinder != null) {
            initData();
            checkAutoPlay(bAutoPlay);
        }else
            this.bAutoPlay=bAutoPlay;
    }

    class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.ViewHolder> {


        private LayoutInflater mLayoutInflater;

        StoreAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return mVideoInfoList.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final VideoInfo videoInfo = mVideoInfoList.get(position);
            ImageLoader.loadImage(holder.mIvCover, videoInfo.getPath(), true, 150, 150, 5, R.drawable.vepub_music);
            int duration = videoInfo.getDuration();
            if (duration == 0) {
                // A stored duration of 0 is measured from the file: the media-info value is scaled
                // by 1000 and truncated, so 3.5 gives 3500. The result is saved through
                // DbHelper.put, and later binds skip measuring unless the result was 0 again.
                duration = (int) (VirtualVideo.getMediaInfo(videoInfo.getPath(), null) * 1000);
                videoInfo.setDuration(duration);
                DbHelper.getInstance(holder.itemView.getContext()).put(videoInfo);
            }
            holder.mTvCreateTime.setText(TimeFormatter.formatDuration(duration, false, true));

            // The edit button is hidden for audio rows; a tap on the whole row opens the preview
            // instead.
            holder.mBtnEdit.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(videoInfo);
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = mLayoutInflater.inflate(R.layout.item_draft_layout, parent, false);
            return new ViewHolder(v);
        }


        class ViewHolder extends RecyclerView.ViewHolder {


            public ViewHolder(View itemView) {
                super(itemView);
                // ButterKnife fills the @BindView fields below before the next lines use them.
                ButterKnife.bind(this, itemView);
                mBtnEdit.setImageResource(R.drawable.vepub_btn_play);
                mBtnMore.setVisibility(View.GONE);
            }


            @BindView(R.id.ivCover)
            ImageView mIvCover;
            @BindView(R.id.btnEdit)
            ImageView mBtnEdit;
            @BindView(R.id.tvCreateTime)
            TextView mTvCreateTime;
            @BindView(R.id.btnDelete)
            ImageView mBtnDelete;
            @BindView(R.id.btnMore)
            View mBtnMore;
        }
    }


    private void onItemClick(VideoInfo videoInfo) {
        XPreviewActivity.onPlayVideo(getContext(), videoInfo, RC_STORE_PREIVEW);
    }
}
