/*
 * Lets the user reorder, delete and add scenes in a four-column drag grid, then hands the edited
 * list back. The scene list always ends with a null entry that the adapter shows as the add item.
 * Tapping the add item opens SelectMediaActivity with the number of items still allowed.
 * onActivityResult wraps each returned MediaObject in a new scene inserted just before that slot.
 * Confirming drops the slot, puts the list in DataCache under "intent_extra_scene" and finishes
 * with RESULT_OK.
 */
package com.dalrivio.publik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.VirtualVideo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.publik.adapter.SortMediaAdapter;
import com.dalrivio.publik.listener.RecycItemTouchHelperCallback;
import com.dalrivio.publik.model.ExtPicInfo;
import com.dalrivio.publik.model.VideoOb;
import com.dalrivio.publik.utils.DataCache;

import java.util.ArrayList;
import java.util.List;

public class SortMediaActivity extends BaseActivity {
    /**
     * The working list, refilled from sortAdapter.getScenes() before adding results and before
     * confirming, so the order held by the adapter is the one kept.
     */
    private List<Scene> scenes;

    private RecyclerView sortRecycler;
    private SortMediaAdapter sortAdapter;
    /**
     * Passed as the last argument to every SelectMediaActivity launch.
     */
    private final int fixedType = 1;
    /**
     * Taken from the "only_album" extra. The values 0, 1 and 2 choose how the picker is launched;
     * any other value makes the add action do nothing except hide the prompt.
     */
    private int onlyAlbum = 0;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled. A null data Intent or a missing list extra would throw
        // here.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            ArrayList<MediaObject> results =
                    data.getParcelableArrayListExtra("extra_media_list");
            // When this flag is 1, the same ExtPicInfo extra is attached to every returned item;
            // otherwise each tag gets null.
            int extVideoItem = data.getIntExtra("extra_media_objects_ext_isextpic", 0);
            final int resultSize = results.size();
            scenes.clear();
            scenes.addAll(sortAdapter.getScenes());
            for (int i = 0; i < resultSize; i++) {
                MediaObject mediaObject = results.get(i);
                final Scene scene = VirtualVideo.createScene();
                scene.addMedia(mediaObject);
                // Inserting at size - 1 keeps the null slot last and keeps the results in order.
                // For example, [A, B, null] with results X and Y becomes [A, B, X, null] and then
                // [A, B, X, Y, null].
                scenes.add(scenes.size() - 1, scene);
                if (extVideoItem == 1) {
                    tagMedia(mediaObject, extVideoItem, data.getParcelableExtra("extra_ext_pic_info"));
                } else {
                    tagMedia(mediaObject, extVideoItem, null);
                }
            }
            sortAdapter.setScenes(scenes);
        }
    }

    private void setupRecycler() {
        sortRecycler.setItemAnimator(new DefaultItemAnimator());
        sortRecycler.setLayoutManager(new GridLayoutManager(this, 4));
        sortAdapter = new SortMediaAdapter();
        sortAdapter.setScenes(scenes);
        sortAdapter.setListener(new SortMediaAdapter.OnSceneActionListener() {
            @Override
            public void onItemDelete(int position) {
                // More than two entries means at least two real scenes plus the slot, and the
                // position must be a real scene, not the slot. For example, [A, null] has size 2,
                // so the delete is refused with a toast.
                boolean canDelete = scenes.size() > 2 && position >= 0 && position < scenes.size() - 1;
                if (canDelete) {
                    scenes.remove(position);
                    sortAdapter.removeScene(position);
                } else {
                    onToast(getString(R.string.just_only_one_scene));
                }
                // Every scene action hides the sort prompt, whether or not it succeeded.
                $(R.id.sort_prompt).setVisibility(View.GONE);
            }

            @Override
            public void onAddMedia(int position) {
                int limitNums = BaseSdkEntry.getSdkService().getUIConfig().mediaCountLimit;
                // A limit of 0 or less means unlimited and is passed on as -1. The count leaves
                // out the add slot: a limit of 10 with 3 scenes plus the slot gives 7.
                int remainNums = limitNums > 0 ? (limitNums - (scenes.size() - 1)) : -1;
                // Only a remainder of exactly 0 blocks adding. The unlimited value -1 is passed
                // straight to the picker.
                if (remainNums == 0) {
                    onToast(getString(R.string.media_un_exceed_num, limitNums));
                } else {
                    if (onlyAlbum == 0) {
                        SelectMediaActivity.appendMedia(SortMediaActivity.this, false, remainNums, fixedType);
                    } else if (onlyAlbum == 1) {
                        SelectMediaActivity.startForResult(SortMediaActivity.this, false,
                                false, 1, remainNums, fixedType);
                    } else if (onlyAlbum == 2) {
                        SelectMediaActivity.startForResult(SortMediaActivity.this, true,
                                false, 2, remainNums, fixedType);
                    }
                }
                $(R.id.sort_prompt).setVisibility(View.GONE);
            }

            @Override
            public void onDragStarted() {
                $(R.id.sort_prompt).setVisibility(View.GONE);
            }

            @Override
            public void onDragEnded() {
            }
        });
        sortRecycler.setAdapter(sortAdapter);
        RecycItemTouchHelperCallback callback =
                new RecycItemTouchHelperCallback(sortAdapter, false);
        // Locking the last item keeps the trailing add slot out of drag reordering, so the slot
        // stays at the end.
        callback.setLastItemLocked(true);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(sortRecycler);
    }

    private void tagMedia(MediaObject media, int extVideoItem, ExtPicInfo cInfo) {
        // The trim start and end are copied into all three start/end pairs of the tag, along with
        // the flag and the optional picture info.
        VideoOb videoOb = new VideoOb(media.getTrimStart(), media.getTrimEnd(),
                media.getTrimStart(), media.getTrimEnd(), media.getTrimStart(),
                media.getTrimEnd(), extVideoItem, cInfo, 0);
        media.setTag(videoOb);
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tvBottomTitle)).setText(mStrActivityPageName);
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel result is set before finishing, and onBackPressed here finishes
                // without overriding it.
                setResult(Activity.RESULT_CANCELED);
                onBackPressed();
            }
        });
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                // Resync from the adapter first, then drop the trailing add slot so only real
                // scenes reach the cache. The result Intent itself carries only "extra_ext_index"
                // = 0; the scenes travel through DataCache.
                scenes.clear();
                scenes.addAll(sortAdapter.getScenes());
                scenes.remove(scenes.size() - 1);
                DataCache.getInstance().put("intent_extra_scene", scenes);

                intent.putExtra("extra_ext_index", 0);
                setResult(Activity.RESULT_OK, intent);
                onBackPressed();
            }
        });
        $(R.id.sort_prompt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                $(R.id.sort_prompt).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Finishes with a fade instead of calling super, so any result set just before is the one
        // delivered.
        finish();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initViews, which shows this name in the bottom title.
        mStrActivityPageName = getString(R.string.preview_sort);
        setContentView(R.layout.vepub_activity_sort_media);
        onlyAlbum = getIntent().getIntExtra("only_album", 0);
        // Scenes come from the intent first, then from DataCache. One of them must supply a list,
        // or a NullPointerException follows.
        scenes = getIntent().getParcelableArrayListExtra("intent_extra_scene");
        if (scenes == null) {
            // The cached list is the editor's own: a copy keeps the add slot and the edits here
            // until they are confirmed.
            scenes = new ArrayList<>(DataCache.getInstance().<List<Scene>>get("intent_extra_scene"));
        }
        // trailing null slot is the adapter's "add" item
        scenes.add(null);
        sortRecycler = $(R.id.rvDrag);
        initViews();
        setupRecycler();
    }

    @Override
    protected void onDestroy() {
        // The adapter's pending tasks are cleared before the activity tears down.
        sortAdapter.clearPendingTasks();
        super.onDestroy();
    }
}
