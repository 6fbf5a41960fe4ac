/*
 * Shows saved recordings in a two-column grid, loaded from DbHelper as either the SR list or the
 * video list according to the boolean argument read in onCreate. onCreateView binds the views,
 * creates the list and adapter, loads the data and then runs the one-shot autoplay check, which
 * opens the first item in XPreviewActivity. Records whose file no longer exists are left out and
 * deleted on a background thread. The host calls setAutoPlay or setForceReload: with a live view
 * the list reloads at once, otherwise the request waits for the next onCreateView.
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

public class VideoFragment extends BaseV4Fragment {
    private static final String PARAM_TYPE = "param_type";

    /**
     * Non-null exactly while the view is bound, and setForceReload uses it to tell whether a view
     * exists.
     */
    Unbinder unbinder;

    /**
     * bIsSR true selects the "_sr" list and the RC_SCREEN_PREIVEW request code; false selects
     * "_video" and RC_VIDEO_PREIVEW.
     */
    public static VideoFragment newInstance(boolean bIsSR) {
        Bundle args = new Bundle();
        args.putBoolean(PARAM_TYPE, bIsSR);
        VideoFragment fragment = new VideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the draft page layout, and both empty-state texts are replaced below.
        mRoot = inflater.inflate(R.layout.fragment_draft_layout, container, false);
        LogUtil.i(TAG, "onCreateView:" + this + " " + bAutoPlay);
        unbinder = ButterKnife.bind(this, mRoot);
        mTvNodata1.setText(R.string.no_store_video);
        mTvNodata.setText(R.string.no_draft);
        mTvNodata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty-state text switches the activity to SR for the SR list, or
                // opens the edit menu for the video list.
                if (bIsSR) {
                    if (getActivity() instanceof MainActivity)
                        ((MainActivity) getActivity()).swtich2SR();
                } else {
                    ((MainActivity) getActivity()).onMenuEdit();
                }
            }
        });
        // The order matters: initView creates the list that initData fills, and the autoplay check
        // needs the filled list.
        initView();
        initData();
        onCheckAutoPlay(bAutoPlay);
        // Autoplay runs at most once per request, so a later view creation does not replay.
        bAutoPlay = false;
        return mRoot;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            // Nulling after unbind also makes setForceReload store its request instead of
            // reloading a dead view.
            unbinder.unbind();
            unbinder = null;
        }
    }


    /**
     * Plays item 0 only when asked and only when the list is non-empty. For example, if the first
     * stored record's file is missing, the second record is played.
     */
    private void onCheckAutoPlay(boolean autoplay) {
        if (autoplay && mVideoInfoList.size() > 0) {
            onItemClick(mVideoInfoList.get(0));
        }
        LogUtil.i(TAG, "onCheckAutoPlay:" + this + " " + autoplay + " >" + (mVideoInfoList != null ? "" + mVideoInfoList.size() : "null"));
    }

    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.tvNodata)
    TextView mTvNodata;
    @BindView(R.id.tvNodata1)
    TextView mTvNodata1;
    private StoreAdapter mAdapter;
    /**
     * Shared with StoreAdapter, which reads it directly, so every change must be followed by
     * notifyDataSetChanged.
     */
    private List<VideoInfo> mVideoInfoList;

    private void initView() {
        mRecyclerView = $(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new StoreAdapter(getContext());
        // Created here, so initData must not run before initView.
        mVideoInfoList = new ArrayList<>();
        mRecyclerView.setAdapter(mAdapter);
    }

    private void initData() {
        // Cleared first, so a reload replaces the list instead of appending to it.
        mVideoInfoList.clear();
        List<VideoInfo> videoInfoList = DbHelper.getInstance(getContext()).getVideoList(bIsSR ? "_sr" : "_video");
        if (videoInfoList != null && videoInfoList.size() > 0) {
            // Hidden whenever records exist, then shown again below if every file was missing; two
            // records with two missing files end up showing the empty frame.
            setViewVisibility(R.id.frameNoData, false);
            for (final VideoInfo videoInfo : videoInfoList) {
                if (FileUtils.isExist(getContext(), videoInfo.getPath())) {
                    mVideoInfoList.add(videoInfo);
                } else {
                    // The file is gone: drop its record in the background
                    ThreadPoolUtils.executeEx(new Runnable() {
                        @Override
                        public void run() {
                            DbHelper.getInstance(getContext()).delete(videoInfo);
                        }
                    });
                }
            }
        }
        if (mVideoInfoList.size() == 0) {
            setViewVisibility(R.id.frameNoData, true);
        }
        mAdapter.notifyDataSetChanged();
    }

    private boolean bAutoPlay = false;

    public void setAutoPlay(boolean autoPlay) {
        bAutoPlay = autoPlay;
    }

    /**
     * With a live view this reloads now and plays item 0 when forceReload is true; otherwise the
     * value replaces the pending request, so false cancels an earlier one.
     */
    public void setForceReload(boolean forceReload) {
        LogUtil.i(TAG, "setForceReload:" + forceReload + " >" + unbinder);
        if (unbinder != null) {
            initData();
            onCheckAutoPlay(forceReload);
        } else {
            bAutoPlay = forceReload;
        }
    }

    private void onItemClick(VideoInfo videoInfo) {
        // MainStoreFragment.onActivityResult tells previews apart by these two codes.
        XPreviewActivity.onPlayVideo(getContext(), videoInfo, bIsSR ? RC_SCREEN_PREIVEW : RC_VIDEO_PREIVEW);
    }

    public static final int RC_VIDEO_PREIVEW = 0X834;
    public static final int RC_SCREEN_PREIVEW = 0X835;
    private boolean bIsSR = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "VideoFragment";
        Bundle args = getArguments();
        if (args != null) {
            // Defaults to the video list when there are no arguments.
            bIsSR = args.getBoolean(PARAM_TYPE, false);
        }
    }

    /**
     * Inner class, so item count and binding read the fragment's current mVideoInfoList.
     */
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
            ImageLoader.display(holder.mIvCover, videoInfo.getPath());
            int duration = videoInfo.getDuration();
            // A duration of 0 is treated as unknown and measured from the file: a getMediaInfo
            // result of 12.5 gives 12500, which is stored on the record and saved so later binds
            // skip the measurement.
            if (duration == 0) {
                duration = (int) (VirtualVideo.getMediaInfo(videoInfo.getPath(), null) * 1000);
                videoInfo.setDuration(duration);
                DbHelper.getInstance(holder.itemView.getContext()).put(videoInfo);
            }
            holder.mTvCreateTime.setText(TimeFormatter.format(duration, false, true));
            // The edit icon is hidden, and a tap anywhere on the cell opens the preview instead.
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
            return new ViewHolder(mLayoutInflater.inflate(R.layout.item_draft_layout, parent, false));
        }

        class ViewHolder extends RecyclerView.ViewHolder {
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

            public ViewHolder(View itemView) {
                super(itemView);
                // Binding runs before the two view tweaks below, which need the bound fields.
                ButterKnife.bind(this, itemView);
                mBtnEdit.setImageResource(R.drawable.vepub_btn_play);
                mBtnMore.setVisibility(View.GONE);
            }
        }
    }
}
