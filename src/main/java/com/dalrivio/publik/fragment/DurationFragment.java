/*
 * Lets the user set how long a picture scene lasts, using a ruler seek bar mapped to 0.1–8
 * seconds. setScene must come before onCreateView, which reads the scene's duration after
 * initViews. A posted runnable then shows that duration and places the bar. Dragging only updates
 * the label until the drag ends, which stores the duration and marks it changed. Confirming writes
 * the duration to image scenes, reloads the host player, seeks back to the matching spot and
 * closes the menu. Cancelling closes the menu without writing anything.
 */
package com.dalrivio.publik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.Scene;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.R;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.ui.RulerSeekbar;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

public class DurationFragment extends BaseFragment {

    private String TAG = "DurationFragment";

    private Scene scene;

    private CheckBox applyAllBox;
    private TextView durationText;
    private RulerSeekbar rulerSeekbar;
    private TextView titleText;
    private ImageView cancelButton;
    private ImageView sureButton;

    private float duration;
    /**
     * Set only when a drag ends, so confirming without a drag changes nothing.
     */
    private boolean changed = false;

    /**
     * Linear map from bar progress to seconds: with max 100, progress 0 gives 0.1, 50 gives
     * 7.9*50/100+0.1 = 4.05, and 100 gives 8.0.
     */
    private float progressToDuration(float progress, int max){

        return  maxDuration*progress/max+minDuration;
    }

    /**
     * Start and move only refresh the label; the value is kept and marked changed only at the end
     * of a drag.
     */
    private RulerSeekbar.OnSeekListener seekListener=new RulerSeekbar.OnSeekListener() {

        @Override
        public void onSeekStart(float value, int max) {
            showDuration(progressToDuration(value,max));
        }

        @Override
        public void onSeeking(float value, int max) {
            showDuration(progressToDuration(value,max));
        }

        @Override
        public void onSeekEnd(float value, int max) {
            duration = progressToDuration(value,max);
            changed = true;
        }
    };

    private final float minDuration=0.1f;
    /**
     * This is the width of the range, not its top: 0.1 plus 7.9 puts the top at 8.0 seconds.
     */
    private final float maxDuration = 8f-0.1f;

    public static DurationFragment newInstance(){
        Bundle bundle=new Bundle();
        DurationFragment fragment=new DurationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Always two decimals, so 0.1 shows as "0.10" and 4.05 as "4.05".
     */
    private final DecimalFormat durationFormat = new DecimalFormat("##0.00");

    private void showDuration(float duration) {
        durationText.setText(durationFormat.format((duration))+"秒");
    }

    /**
     * Inverse of progressToDuration: with max 100, 4.05 seconds gives 100*3.95/7.9 = 50.
     */
    private float durationToProgress(float duration,int max){
        return  max*(duration-minDuration)/maxDuration;
    }

    private void initViews(){
        applyAllBox=$(R.id.cbDurationApplyToAll);
        durationText=$(R.id.tvCurDuration);
        rulerSeekbar=$(R.id.dragViewDuration);
        rulerSeekbar.setOnSeekListener(seekListener);
        rulerSeekbar.setMax(100);
        // Posted so it runs after onCreateView has read the scene's duration, which happens only
        // after initViews returns.
        rulerSeekbar.post(new Runnable() {
            @Override
            public void run() {
                showDuration(duration);
                rulerSeekbar.setProgress(durationToProgress(duration,rulerSeekbar.getMax()));
            }
        });
        titleText = $(R.id.tvBottomTitle);
        titleText.setText(R.string.photo_duration);
        cancelButton = $(R.id.ivCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditorHost) mContext).onBack();
            }
        });
        sureButton = $(R.id.ivSure);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changed) {
                    // The picture, or with the box ticked every picture, takes the new length.
                    List<Scene> scenes = applyAllBox.isChecked() ? ((SceneProvider) mContext).getSceneList()
                            : Collections.singletonList(scene);
                    // Only pictures ahead of the current scene add to shift. For example, with
                    // pictures of 3 s and 2 s before the current one and a new length of 4 s,
                    // shift = 1 + 2 = 3, so the seek goes 3000 ms later.
                    float shift = 0;
                    boolean before = true;
                    for (Scene item : scenes) {
                        // The current scene turns off "before" ahead of its own check, so its own
                        // change never counts.
                        if (item == scene) {
                            before = false;
                        }
                        // Only the first media of each scene is checked and changed, and only when
                        // it is an image.
                        MediaObject media = item.getAllMedia().get(0);
                        if (media.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
                            if (before) {
                                shift += duration - item.getDuration();
                            }
                            media.setIntrinsicDuration(duration);
                            media.setTimeRange(0, duration);
                        }
                    }
                    // The rebuilt player goes back to the picture the menu is on, moved by the
                    // change in length of the pictures before it
                    int position = ((EditorHost) mContext).getCurrentPosition() + Math.round(shift * 1000);
                    ((EditorHost) mContext).reload(false);
                    ((EditorHost) mContext).seekTo(position);
                }
                ((EditorHost) mContext).onSure();
            }
        });
    }
    
    public void setScene(Scene scene){
        this.scene=scene;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.vepub_fragment_duration, container, false);
        initViews();
        // Read here and not in initViews; the posted runnable sees this value because it runs
        // later.
        duration=scene.getDuration();
        
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
