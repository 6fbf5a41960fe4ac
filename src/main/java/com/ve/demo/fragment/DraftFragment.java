/*
 * Shows saved drafts in a two-column grid and lets the user reopen or delete them. onCreateView
 * binds the views, initView creates the adapter and its backing list, and initData reloads that
 * list from the edit API and shows or hides the empty-state frame; this order matters because
 * initData uses both objects. Tapping a cell starts editing and remembers the draft in
 * mCurrentDraft, so onActivityResult can offer to delete it once editing returns a result. Each
 * delete path runs through onDeleteShortImp, which reports an event and then reloads the whole
 * list.
 */
package com.ve.demo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.ve.demo.MainActivity;
import com.ve.demo.R;
import com.ve.demo.dialog.IDialog;
import com.ve.config.EditApiProvider;
import com.ve.media.MediaInfo;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.dalrivio.publik.fragment.BaseV4Fragment;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.utils.glide.ImageLoader;
import com.synerel.utils.SysAlertDialog;
import com.synerel.model.KV;

import java.util.ArrayList;
import java.util.List;

/**
 * 草稿箱
 */
public class DraftFragment extends BaseV4Fragment {
    /**
     * Request code handed to editDraft and matched in onActivityResult to recognise the return
     * from editing.
     */
    public static final int REQUEST_EDIT = 500;
    /**
     * Non-null only between onCreateView and onDestroyView, so onDraftAdd uses it to tell whether
     * the views exist.
     */
    Unbinder                unbinder;
    private boolean updateDraftList = false;
    /**
     * Draft opened by the last cell tap; cleared when the follow-up delete dialog is answered or
     * when opening it fails.
     */
    private MediaInfo mCurrentDraft   = null;

    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    private DraftAdapter    mAdapter;
    /**
     * Backing list the adapter reads; created in initView and refilled in place by initData, so
     * the adapter keeps the same reference.
     */
    private List<MediaInfo> mVideoInfoList;
    @BindView(R.id.tvNodata)
    TextView     mTvNodata;
    @BindView(R.id.tvNodata1)
    TextView     mTvNodata1;

    /**
     * 获取草稿在列表中的位置
     */
    private int getIndex(MediaInfo mediaInfo) {
        // Matches by identity (==), not equals. A null draft, a missing list or a draft not in the
        // list all give 0, the same value as the first cell; the third cell gives 2.
        int index = 0;
        if (mediaInfo == null || mVideoInfoList == null) {
            return index;
        }
        int size = mVideoInfoList.size();
        for (int i = 0; i < size; i++) {
            if (mVideoInfoList.get(i) == mediaInfo) {
                return i;
            }
        }
        return index;
    }

    /**
     * 获取草稿箱数据
     */
    private void initData() {
        // Clearing first means an empty or null load leaves an empty grid, not stale cells.
        mVideoInfoList.clear();
        List<MediaInfo> mediaInfoList = EditApiProvider.getEditApi().getDraftList(getContext());
        // A null or empty result shows the no-data frame; otherwise the frame is hidden and the
        // drafts are copied in.
        if (mediaInfoList != null && mediaInfoList.size() > 0) {
            setViewVisibility(R.id.frameNoData, false);
            mVideoInfoList.addAll(mediaInfoList);
        } else
            setViewVisibility(R.id.frameNoData, true);

        // A full refresh is used because the whole list was replaced.
        mAdapter.notifyDataSetChanged();
    }

    private void initView() {
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new DraftAdapter(getContext());
        // Created before the adapter is attached, since getItemCount reads this list.
        mVideoInfoList = new ArrayList<>();
        mRecyclerView.setAdapter(mAdapter);

    }

    public static DraftFragment newInstance() {
        Bundle args = new Bundle();
        DraftFragment fragment = new DraftFragment();
        // The arguments bundle is empty; the fragment takes no parameters.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 删除确认框
     *
     * @param id 提示语的string id
     */
    private void onAlertDelete(int id, final IDialog iDialog) {
        // No dialog is shown once the hosting activity is destroyed.
        if (!getActivity().isDestroyed()) {
            // The first button (draft_dialog_pos1) calls onDialogCancel and the second
            // (draft_dialog_neg1) calls onDialogSure, so callers put the delete in onDialogSure.
            // Cancelling the dialog with back runs neither callback.
            SysAlertDialog.showHLAlertDialog(getContext(),
                    id, R.string.draft_dialog_pos1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            if (iDialog != null) {
                                iDialog.onDialogCancel();
                            }
                        }

                    }, R.string.draft_dialog_neg1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            if (iDialog != null) {
                                iDialog.onDialogSure();
                            }
                        }

                    }).setCancelable(true);
        }
    }

    /**
     * 删除草稿
     *
     * @param mediaInfo 要删除的草稿
     * @param isShow    是否提示删除结果
     */
    private void onDeleteShortImp(MediaInfo mediaInfo, boolean isShow) {
        // The result s only picks the toast text; it does not change what happens next.
        boolean s = EditApiProvider.getEditApi().deleteDraft(getContext(), mediaInfo);
        // The index is taken before initData reloads the list, so it is the draft's position in
        // the grid the user saw.
        onEvent("work_draft_del", new KV("work_draft_del", getIndex(mediaInfo) + ""));
        if (isShow) {
            Toast.makeText(getContext(), getString(s ?
                    R.string.delete_success : R.string.delete_failed), Toast.LENGTH_SHORT).show();
        }

        // The reload runs even when the delete failed, so the grid shows whatever the edit API now
        // returns.
        initData();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_EDIT) {
            // Only a non-empty string under the edit API's result key, together with a remembered
            // draft, leads to the delete prompt. A cancelled edit leaves mCurrentDraft set until
            // the next tap replaces it.
            if (!TextUtils.isEmpty(data.getStringExtra(EditApiProvider.getEditApi().getResultKey())) && mCurrentDraft != null) {
                //编辑完成后询问是否删除该草稿
                onAlertDelete(R.string.draft_dialog_title_release,
                        new IDialog() {
                            @Override
                            public void onDialogCancel() {
                                // Keeps the draft and forgets which one was edited.
                                mCurrentDraft = null;
                            }

                            @Override
                            public void onDialogSure() {
                                // Deletes without a toast, then forgets the draft.
                                onDeleteShortImp(mCurrentDraft, false);
                                mCurrentDraft = null;
                            }
                        });
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_draft_layout, container, false);
        // Binding must come before the setText calls below, which use the bound TextViews.
        unbinder = ButterKnife.bind(this, mRoot);
        mTvNodata1.setText(R.string.no_draft_1);
        mTvNodata.setText(R.string.no_draft);
        // Tapping the empty-state text hands over to MainActivity.onMenuEdit.
        mTvNodata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).onMenuEdit();

            }
        });
        // initView must run before initData, which uses mAdapter and mVideoInfoList.
        initView();
        initData();
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling unbinder also tells onDraftAdd that there are no views to refresh.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    /**
     * Reloads at once only while the views are bound; otherwise the next onCreateView loads the
     * list anyway.
     */
    public void onDraftAdd() {
        updateDraftList = true;
        Log.e(TAG, "onDraftAdd: " + (unbinder != null));
        if (unbinder != null)
            initData();
    }

    /**
     * Reads the fragment's mVideoInfoList directly and calls back into the fragment for dialogs,
     * edits and deletes.
     */
    class DraftAdapter extends RecyclerView.Adapter<DraftAdapter.ViewHolder> {
        private LayoutInflater mLayoutInflater;

        DraftAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);

        }

        class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.ivCover)
            ImageView mIvCover;
            @BindView(R.id.btnEdit)
            ImageView mBtnEdit;
            @BindView(R.id.tvCreateTime)
            TextView  mTvCreateTime;
            @BindView(R.id.btnDelete)
            ImageView mBtnDelete;
            @BindView(R.id.btnMore)
            View      mBtnMore;

            public ViewHolder(View itemView) {
                super(itemView);

                ButterKnife.bind(this, itemView);
            }
        }

        @Override
        public int getItemCount() {
            // Has no copy of its own, so every change to the list must be followed by a notify
            // call, as in initData.
            return mVideoInfoList.size();
        }

        /**
         * 处理报错的草稿文件
         *
         * @param mediaInfo 出错的草稿
         */
        private void somethingNotExits(final MediaInfo mediaInfo) {
            // Offers only a delete button (the second button is 0 with a null listener) and
            // colours the message with dialog_delete_msg_color; confirming removes the draft
            // without a toast.
            if (!getActivity().isDestroyed()) {
                SysAlertDialog.showHLAlertDialog(getContext(),
                        R.string.somethingNotExits,
                        R.string.delete_from_list, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                onDeleteShortImp(mediaInfo, false);
                            }

                        },
                        0, null, getResources().getColor(R.color.dialog_delete_msg_color)).setCancelable(true);
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final MediaInfo mediaInfo = mVideoInfoList.get(position);
            // The cover is loaded only if its file exists; otherwise the image is cleared so a
            // recycled cell does not keep another draft's picture.
            if (FileUtils.isExist(mediaInfo.getCover())) {
                ImageLoader.loadImage(holder.mIvCover, mediaInfo.getCover());
            } else {
                // A cleared tag also drops the cell's pending load of another draft's cover.
                holder.mIvCover.setTag(null);
                holder.mIvCover.setImageDrawable(null);
            }
            // The duration is scaled by 1000 and truncated to long before formatting; for example,
            // 2.5 becomes 2500.
            holder.mTvCreateTime.setText(TimeFormatter
                    .formatTime((long) (mediaInfo.getDuration() * 1000.0F), false, true));
            // New listeners are set on each bind, so they capture the draft at this position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before editDraft so onActivityResult knows which draft came back.
                    mCurrentDraft = mediaInfo;
                    try {
                        EditApiProvider.getEditApi().editDraft(getContext(), mCurrentDraft, REQUEST_EDIT);
                        onEvent("work_draft_remake", new KV("work_draft_remake", getIndex(mediaInfo) + ""));
                    } catch (InvalidArgumentException e) {
                        e.printStackTrace();
                        somethingNotExits(mCurrentDraft);
                        mCurrentDraft = null;//重置
                    }
                }
            });
            // In this grid, the edit button is hidden and the more button is shown.
            holder.mBtnEdit.setVisibility(View.GONE);
            holder.mBtnMore.setVisibility(View.VISIBLE);
            // The more button and the delete button both ask for confirmation first; they differ
            // only in whether the result toast is shown.
            holder.mBtnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAlertDelete(R.string.draft_dialog_title, new IDialog() {
                        @Override
                        public void onDialogCancel() {

                        }

                        @Override
                        public void onDialogSure() {
                            onDeleteShortImp(mediaInfo, false);
                        }
                    });

                }
            });

            // Same confirmation as the more button, but it reports whether the delete succeeded.
            holder.mBtnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAlertDelete(R.string.draft_dialog_title, new IDialog() {
                        @Override
                        public void onDialogCancel() {

                        }

                        @Override
                        public void onDialogSure() {
                            onDeleteShortImp(mediaInfo, true);
                        }
                    });

                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the cell itself.
            return new ViewHolder(mLayoutInflater.inflate(R.layout.item_draft_layout, parent, false));
        }
    }

}
