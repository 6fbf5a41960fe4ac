/*
 * Shows the project's scenes as a horizontal strip whose items can be dragged to reorder them, and
 * keeps the selected scene, the playback position and the host activity in step. The fragment
 * edits the activity's scene list in place through SceneListHost, pauses playback through
 * PlaybackController, and reports removals and timeline changes through TransitionHost; onAttach
 * casts the context to all three, so the activity must implement each. During a drag the shared
 * list is swapped step by step, and when the finger lifts a delayed message selects the new
 * position and refreshes the timeline. seekToTime maps a playback time back to a scene index and
 * scrolls the strip to it.
 */
package com.dalrivio.lite.demo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.Scene;
import com.dalrivio.lite.R;
import com.dalrivio.lite.adapter.DragRVAdapter;
import com.dalrivio.publik.ExtPhotoActivity;
import com.dalrivio.publik.PlaybackController;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.fragment.BaseFragment;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.listener.dragrv.CustomItemTouchHelper;
import com.dalrivio.publik.listener.dragrv.DragListener;
import com.dalrivio.publik.model.ExtPicInfo;
import com.dalrivio.publik.model.VideoOb;
import com.dalrivio.publik.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 剪辑编辑界面
 */
public class VideoTransitionFragment extends BaseFragment {
    private RecyclerView dragList;
    private View addTransitionButton;
    private SceneListHost sceneListHost;
    private PlaybackController playbackController;
    private TransitionHost transitionHost;
    private DragRVAdapter dragAdapter;
    /**
     * Index into the shared scene list that delete, add-transition and seek logic act on; clicks,
     * seeks, drags and removals all overwrite it.
     */
    private int currentIndex;//记录当前所在Scene位置
    private final int emptyIndex = -1;
    /**
     * Adapter position of the item being dragged, -1 when no drag is in progress; after a drag
     * that moved an item it stays set until the handler clears it.
     */
    private int draggedPosition = -1;
    /**
     * Request code passed to confirmRemove; only this value makes it show the confirm dialog.
     */
    private final int removeRequestCode = 455;
    private ValueListener<Scene> dragListener = new DragRVAdapter.OnItemListener<Scene>() {
        @Override
        public void onItemClick(int pos) {

            // A plain click only records the index and tells the host; unlike selectScene it
            // neither pauses playback nor seeks.
            currentIndex = pos;
            sceneListHost.setSelectedScene(pos);
        }

        @Override
        public void onValueChanged(int pos, Scene data) {
            selectScene(pos);
        }

        @Override
        public void onDelete(int pos) {
            // At least one scene must remain: with one item or fewer the delete is refused, and
            // the toast text is chosen from the first media's type (video, image, or the generic
            // scene message when the type is neither or the scene has no media).
            if (dragAdapter.getItemCount() <= 1) {
                int resId = R.string.veliteuisdk_just_only_one_scene;
                Scene scene = dragAdapter.getItem(pos);
                if (scene != null) {
                    List<MediaObject> listMedia = scene.getAllMedia();
                    if (listMedia != null && listMedia.size() >= 1) {
                        MediaType type = listMedia.get(0).getMediaType();
                        if (type == MediaType.MEDIA_VIDEO_TYPE)
                            resId = R.string.veliteuisdk_just_only_one_video;
                        else if (type == MediaType.MEDIA_IMAGE_TYPE)
                            resId = R.string.veliteuisdk_just_only_one_image;
                    }
                }
                onToast(getString(resId));
            } else {
                // Stored so that removeCurrentScene, run when the user confirms, removes this
                // position.
                currentIndex = pos;
                confirmRemove(removeRequestCode);
            }
        }

        @Override
        public boolean isExtPic(int pos) {
            // Positions at or past the end of the scene list report false instead of indexing out
            // of range.
            if (pos >= sceneListHost.getScenes().size()) {
                return false;
            }
            // Reads the VideoOb tag that ensureVideoTag attaches; only the scene's first media is
            // checked, and an isExtPic value of 1 marks it.
            VideoOb videoOb = (VideoOb) sceneListHost.getScenes().get(pos).getAllMedia().get(0).getTag();
            if (videoOb == null) {
                return false;
            }
            return videoOb.isExtPic == 1;
        }
    };

    public static VideoTransitionFragment newInstance() {
        Bundle args = new Bundle();
        VideoTransitionFragment fragment = new VideoTransitionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Full selection path used after an edit: pause, move playback to the scene's start through
     * the host, and recompute the add-transition button.
     */
    private void selectScene(int pos) {
        currentIndex = pos;
        playbackController.pause();
        sceneListHost.seekToScene(pos);
        updateAddTransitionEnabled(pos);
    }

    /**
     * Attaches a VideoOb built from the media's trim range only when no tag exists yet, so a tag
     * set earlier, and its ext flag, is kept.
     */
    private void ensureVideoTag(MediaObject mediaObject, int ext, ExtPicInfo extPicInfo) {
        if (mediaObject.getTag() == null)
            mediaObject.setTag(
                    new VideoOb(mediaObject.getTrimStart(), mediaObject.getTrimEnd(),
                            mediaObject.getTrimStart(), mediaObject.getTrimEnd(),
                            mediaObject.getTrimStart(), mediaObject.getTrimEnd(), ext, extPicInfo, 0));

    }

    /**
     * Handles the message posted when a drag ends: it clears draggedPosition, selects the drop
     * position (or redraws the whole list when the position is -1) and then asks the host to
     * refresh its timeline.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == scrollMessage) {
                draggedPosition = -1;
                int position = msg.arg1;
                if (position >= 0) {
                    dragAdapter.setSelectedPosition(position);
                    selectScene(position);
                } else {
                    dragAdapter.notifyDataSetChanged();
                }
                transitionHost.refreshTimeline();
            }
            return false;
        }
    });
    /**
     * Referenced by the handler callback at run time, so declaring it after the handler is fine.
     */
    private final int scrollMessage = 301;

    /**
     * 跳到选择图片或视频页面
     */
    private void openMediaPicker(boolean isVideo) {
        // Both pickers use request code 800, the same code onActivityResult checks.
        if (isVideo) {
            SelectMediaActivity.appendVideo(getContext(), false, 0, 800);
        } else {
            SelectMediaActivity.appendImage(getContext(), true, false, 0, 800);
        }
    }

    /**
     * Lighter than selectScene: marks the item and updates the button without pausing or seeking,
     * since seekToTime calls it while playback is already at that time.
     */
    private void updateSelection(int index) {
        currentIndex = index;
        dragAdapter.setSelectedPosition(currentIndex);
        updateAddTransitionEnabled(index);
    }

    /**
     * The adapter is given the host's own scene list, so the swaps done in onMove change the
     * host's data directly.
     */
    private void setupRecyclerView() {
        dragList.setItemAnimator(new DefaultItemAnimator());
        dragList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        dragAdapter = new DragRVAdapter(getContext(), sceneListHost.getScenes());
        dragAdapter.setListener(dragListener);
        CustomItemTouchHelper categoryTouchCallback = new CustomItemTouchHelper(new DragListener() {

            private boolean moved = false;
            private int targetPosition = -1;

            // Called when an item is picked up (holder non-null) and when it is released (holder
            // null, idle state).
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // Drops any pending post-drag message so a new drag is not overridden by the
                // previous one.
                handler.removeMessages(scrollMessage);
                // A release after the item really moved to a new position: leave dragging mode and
                // post the drop position with a 100 ms delay, returning early so draggedPosition
                // stays set until the handler runs.
                if (draggedPosition != -1 && draggedPosition != targetPosition && moved) {
                    if (viewHolder == null
                            && actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                        moved = false;
                        dragAdapter.setDragging(false);
                        Message message = new Message();
                        message.what = scrollMessage;
                        message.arg1 = targetPosition;
                        handler.sendMessageDelayed(message, 100);
                        return;
                    }
                }

                // Every other case resets the drag state; idle is true when a holder was picked
                // up, and it switches the adapter and each bound holder into or out of dragging
                // mode.
                moved = false;
                targetPosition = -1;
                boolean idle = false;
                if (viewHolder != null) {
                    draggedPosition = viewHolder.getAdapterPosition();
                    idle = true;
                } else {
                    draggedPosition = -1;
                }

                dragAdapter.setDragging(idle);
                int count = dragAdapter.getItemCount();
                // findViewHolderForAdapterPosition gives null for items not currently laid out,
                // and the instanceof check skips those.
                for (int i = 0; i < count; i++) {
                    RecyclerView.ViewHolder holder = dragList.findViewHolderForAdapterPosition(i);
                    if (holder instanceof DragRVAdapter.VH) {
                        ((DragRVAdapter.VH) holder).setDragging(idle);
                    }
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int actionState) {

            }

            // Each step of a drag pauses playback, swaps the two scenes in the shared list and
            // moves the item in the adapter, remembering the last target as the drop position.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                if (playbackController.isPlaying()) {
                    playbackController.pause();
                }
                moved = true;
                targetPosition = target.getAdapterPosition();
                Collections.swap(sceneListHost.getScenes(), source.getAdapterPosition(), target.getAdapterPosition());
                dragAdapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }
        });
        categoryTouchCallback.attachToRecyclerView(dragList);
        dragList.setAdapter(dragAdapter);
    }

    /**
     * Only removeRequestCode shows the dialog; "no" closes it and "yes" removes the scene stored
     * in currentIndex.
     */
    private void confirmRemove(int launcher) {
        if (launcher == removeRequestCode) {
            String content = getString(R.string.veliteuisdk_remove_item);
            DialogUtils.createAlertDialog(getContext(), "", content,
                    getString(R.string.veliteuisdk_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    },
                    getString(R.string.veliteuisdk_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeCurrentScene();
                        }
                    }).show();
        }
    }

    /**
     * dragList is assigned here, so this must run before setupRecyclerView; each scene's first
     * media is tagged with ext 0 before the adapter can call isExtPic, which requires every scene
     * to hold at least one media.
     */
    private void bindViews() {
        dragList = $(R.id.rvDrag);
        for (Scene s : sceneListHost.getScenes()) {
            ensureVideoTag(s.getAllMedia().get(0), 0, null);
        }
        $(R.id.tvAddImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMediaPicker(false);
            }
        });
        $(R.id.tvAddVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMediaPicker(true);
            }
        });
        $(R.id.tvAddText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openExtPhotoPicker();
            }
        });
        addTransitionButton = $(R.id.tvAddTransition);
        addTransitionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTransition();
            }
        });
    }

    /**
     * Disabled only when index is the last adapter position, e.g. with 4 items index 3 disables it
     * and 0 to 2 enable it.
     */
    private void updateAddTransitionEnabled(int index) {
        addTransitionButton.setEnabled(index != dragAdapter.getItemCount() - 1);
    }

    /**
     * Pauses playback and hands the current index to the host through setSelectedScene.
     */
    private void addTransition() {
        playbackController.pause();
        sceneListHost.setSelectedScene(currentIndex);
    }

    private void openExtPhotoPicker() {
        ExtPhotoActivity.startForResult(getContext(), 800);
    }

    /**
     * Removes the scene at currentIndex and clamps the index, e.g. removing index 3 of 4 scenes
     * leaves 3 and currentIndex becomes 2; the removed Scene is passed to the host.
     */
    private void removeCurrentScene() {
        playbackController.pause();
        Scene s = sceneListHost.getScenes().remove(currentIndex);
        int size = sceneListHost.getScenes().size();
        if (currentIndex >= size) {
            currentIndex = size - 1;
        }
        dragAdapter.setSelectedPosition(currentIndex);
        transitionHost.removeScene(s);
        updateAddTransitionEnabled(currentIndex);
    }

    /**
     * Adds up each scene's first-media duration and takes the first scene whose running total
     * exceeds f, e.g. durations 2, 3, 4 and f = 4 give totals 2 then 5, so index 1; a time at or
     * past the total keeps the current index and changes nothing.
     */
    public void seekToTime(float f) {
        int index = currentIndex;
        float duration = 0;
        for (int i = 0, size = sceneListHost.getScenes().size(); i < size; i++) {
            duration += sceneListHost.getScenes().get(i).getAllMedia().get(0).getDuration();
            if (f < duration) {
                index = i;
                break;
            }
        }
        if (index != currentIndex) {
            updateSelection(index);
            // Scrolls only when the target differs from the last scrolled position; moving
            // backward targets two positions earlier, e.g. index 5 after 8 scrolls to 3.
            if (lastScrollPosition != index) {
                if (index < lastScrollPosition) {
                    scrollToPosition(index - 2, dragList);
                } else {
                    scrollToPosition(index, dragList);
                }
                lastScrollPosition = index;
            }
        }
    }

    /**
     * Last position passed to scrollToPosition by seekToTime, starting at 0.
     */
    private int lastScrollPosition = 0;

    /**
     * Inserts into the shared list at position (which must lie between 0 and the list size),
     * redraws the whole adapter, then tags the media; extPicInfo is kept only when ext is 1.
     */
    public void insertScene(MediaObject mediaObject, int position, Scene scene, int ext, ExtPicInfo extPicInfo) {
        sceneListHost.getScenes().add(position, scene);
        dragAdapter.notifyDataSetChanged();
        if (ext == 1)
            ensureVideoTag(mediaObject, ext, extPicInfo);
        else
            ensureVideoTag(mediaObject, ext, null);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a picker started with code 800 returns OK, the button is recomputed for the
        // current index against the current item count.
        if (resultCode == Activity.RESULT_OK && requestCode == 800) {
            updateAddTransitionEnabled(currentIndex);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each cast throws ClassCastException if the activity lacks that interface.
        sceneListHost = (SceneListHost) context;
        playbackController = (PlaybackController) context;
        transitionHost = (TransitionHost) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // bindViews must precede setupRecyclerView because it assigns dragList and tags the scenes
        // the adapter reads.
        mRoot = inflater.inflate(R.layout.veliteuisdk_fragment_video_transition_layout, container, false);
        bindViews();
        setupRecyclerView();
        return mRoot;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the adapter release its resources when the view goes away.
        dragAdapter.recycle();
    }

    /**
     * Fragment和activity交互接口
     */
    public interface TransitionHost {
        void removeScene(Scene scene);

        void refreshTimeline();
    }

    /**
     * The fragment adds, removes and swaps entries in the list returned by getScenes and hands it
     * to the adapter, so the host sees these changes only if it returns its own list rather than a
     * copy.
     */
    public interface SceneListHost {
        void setSelectedScene(int index);

        void seekToScene(int index);

        ArrayList<Scene> getScenes();
    }
}
