/*
 * Panel that puts a two-keyframe entrance animation on every media of a scene. The list choice and
 * the duration bar set animType and duration. preview writes the animation onto the live scene
 * through applyToScene, marks it changed and asks the listener to play the first duration ms. Sure
 * writes it again, hands the scene over, and signals apply-all only if the box is checked. Back
 * hands over the copy taken in setScene when a preview altered the scene, and otherwise only
 * closes. Without a scene, preview and sure do nothing.
 */
package com.dalrivio.publik.fragment;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.models.AnimationObject;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.dalrivio.publik.R;
import com.dalrivio.publik.adapter.AnimDataAdapter;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.AnimInfo;

import java.util.ArrayList;

/**
 * The entrance animation of a scene's media: none, fade, zoom, slides and rotation, over a chosen
 * length (0.2..3 s) from the media's start. A choice is put on the editor's scene and previewed;
 * sure hands the scene back, "apply to all" lets the editor put the animation on every media, and
 * back hands back the scene as it was.
 */
public class AnimFragment extends BaseFragment {
    /**
     * Each value equals the position of its entry in the list built in onCreateView, because the
     * adapter's position is stored directly as animType.
     */
    private static final int ANIM_NONE = 0;
    private static final int ANIM_FADE = 1;
    private static final int ANIM_ZOOM = 2;
    private static final int ANIM_LEFT = 3;
    private static final int ANIM_RIGHT = 4;
    private static final int ANIM_UP = 5;
    private static final int ANIM_ROTATE = 6;
    /**
     * Bounds of the duration in ms. The bar's progress is the offset from MIN_DURATION.
     */
    private static final int MIN_DURATION = 200;
    private static final int MAX_DURATION = 3000;

    private Listener listener;
    private Scene scene;
    /**
     * The scene as it was given, for back.
     */
    private Scene original;
    /**
     * Set only by preview; it decides whether back sends the original scene back.
     */
    private boolean changed = false;
    /**
     * Start at 1 and are clamped to at least 1, so startRect never divides by zero.
     */
    private int videoWidth = 1, videoHeight = 1;
    private int animType = ANIM_NONE;
    /**
     * In ms; 1000 shows as progress 800 on the bar.
     */
    private int duration = 1000;
    private AnimDataAdapter adapter;
    private CheckBox applyAllBox;
    private SeekBar durationBar;

    public static AnimFragment newInstance() {
        return new AnimFragment();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setVideoSize(int width, int height) {
        videoWidth = Math.max(1, width);
        videoHeight = Math.max(1, height);
    }

    public void setScene(Scene scene) {
        this.scene = scene;
        // The copy is taken before any preview edits the live scene, so back can restore it.
        original = scene == null ? null : scene.copy();
        changed = false;
        // A new scene starts with no animation; the list selection is reset only once the view
        // exists.
        animType = ANIM_NONE;
        if (adapter != null) {
            adapter.selectItem(ANIM_NONE);
        }
    }

    /**
     * Puts the chosen animation on the media, from its start on the timeline.
     */
    public void applyAnim(MediaObject media) {
        // With ANIM_NONE the list stays empty, which clears any earlier animation on the media.
        ArrayList<AnimationObject> list = new ArrayList<>();
        if (animType != ANIM_NONE) {
            // A media without a show rect is taken to fill the whole frame, 0..1.
            RectF end = media.getShowRectF() == null ? new RectF(0, 0, 1, 1) : new RectF(media.getShowRectF());
            // Clamped to the media's length: 3000 ms on a 1.5 s clip gives 1.5 s.
            float seconds = Math.min(duration / 1000f, media.getDuration());
            // Both keyframes carry a rect. For fade and rotate the start equals the end, so only
            // the alpha or the angle changes.
            AnimationObject from = new AnimationObject(0).setRectPosition(startRect(end));
            AnimationObject to = new AnimationObject(seconds).setRectPosition(end);
            if (animType == ANIM_FADE) {
                from.setAlpha(0f);
                to.setAlpha(1f);
            } else if (animType == ANIM_ROTATE) {
                from.setRotate(-90);
                to.setRotate(0);
            }
            list.add(from);
            list.add(to);
        }
        media.setAnimationList(list);
    }

    /**
     * Where the media is at the start of the animation; end is where it rests.
     */
    private RectF startRect(RectF end) {
        RectF start = new RectF(end);
        switch (animType) {
            case ANIM_ZOOM: {
                // From a fifth of its size, keeping the frame's proportion.
                float w = end.width() * 0.2f;
                // This works out to a fifth of the end height; the 0.0001 floor guards a
                // zero-width end. For example, an end 0.5 wide and 0.4 high starts 0.1 by 0.08, on
                // the same centre.
                float h = w * videoWidth / videoHeight * end.height() / Math.max(0.0001f, end.width() * videoWidth / videoHeight);
                start.set(end.centerX() - w / 2, end.centerY() - h / 2, end.centerX() + w / 2, end.centerY() + h / 2);
                break;
            }
            case ANIM_LEFT:
                // Shifting by -right puts the right edge at 0, just off the left side. For
                // example, an end spanning 0.2..0.6 starts at -0.6..-0.2.
                start.offset(-end.right, 0);
                break;
            case ANIM_RIGHT:
                // Puts the left edge at 1, just past the right side, so the media slides in
                // leftward.
                start.offset(1 - end.left, 0);
                break;
            case ANIM_UP:
                // Puts the top edge at 1, below the frame, so the media rises into place.
                start.offset(0, 1 - end.top);
                break;
            // Fade, rotate and none keep the start equal to the end.
            default:
                break;
        }
        return start;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.editor12_fragment_anim, container, false);
        ((TextView) $(R.id.tvBottomTitle)).setText(R.string.editor12_anim_title);
        applyAllBox = $(R.id.editor12_cb_apply_all);
        durationBar = $(R.id.editor12_sb_duration);
        // A bar of 0..2800 maps onto 200..3000 ms.
        durationBar.setMax(MAX_DURATION - MIN_DURATION);
        durationBar.setProgress(duration - MIN_DURATION);
        durationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The duration follows the drag, but preview runs only on release, so one drag
                // plays once.
                duration = MIN_DURATION + progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                preview();
            }
        });
        RecyclerView recyclerView = $(R.id.editor12_rv_data);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new AnimDataAdapter(getContext());
        ArrayList<AnimInfo> items = new ArrayList<>();
        // The first cover is a resource id, the way the adapter reads it.
        items.add(new AnimInfo(getString(R.string.editor12_anim_none), String.valueOf(android.R.drawable.ic_menu_close_clear_cancel)));
        items.add(new AnimInfo(getString(R.string.editor12_anim_fade), null));
        items.add(new AnimInfo(getString(R.string.editor12_anim_zoom), null));
        items.add(new AnimInfo(getString(R.string.editor12_anim_left), null));
        items.add(new AnimInfo(getString(R.string.editor12_anim_right), null));
        items.add(new AnimInfo(getString(R.string.editor12_anim_up), null));
        items.add(new AnimInfo(getString(R.string.editor12_anim_rotate), null));
        adapter.setData(items, animType);
        adapter.setListener(new ValueListener() {
            @Override
            public void onValueChanged(int position, Object value) {
                // The position becomes animType, so the entries must stay in the order of the
                // ANIM_ constants.
                animType = position;
                preview();
            }
        });
        recyclerView.setAdapter(adapter);
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null || scene == null) {
                    return;
                }
                // Written again before handing over, so the scene carries the current choice and
                // duration.
                applyToScene();
                listener.onSure(scene);
                if (applyAllBox.isChecked()) {
                    // onApply(true) follows onSure, and only when the box is checked; otherwise
                    // sure sends no onApply.
                    listener.onApply(true);
                }
            }
        });
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        return mRoot;
    }

    private void applyToScene() {
        for (MediaObject media : scene.getAllMedia()) {
            applyAnim(media);
        }
    }

    /**
     * The scene with the animation is handed over and its first part played.
     */
    private void preview() {
        if (listener == null || scene == null) {
            return;
        }
        // The listener hears of the preview before the scene is changed.
        listener.onStartPreview();
        applyToScene();
        changed = true;
        // Zero for none; otherwise the chosen length in ms.
        listener.onPreview(animType == ANIM_NONE ? 0 : duration);
    }

    @Override
    public int onBackPressed() {
        if (listener == null) {
            return 1;
        }
        // The copy goes back only after a preview wrote the live scene; otherwise onApply(false)
        // just leaves. 1 is returned either way, so the host treats back as handled.
        if (changed && original != null) {
            listener.onSure(original);
        } else {
            listener.onApply(false);
        }
        return 1;
    }

    public interface Listener {
        void onStartPreview();

        /**
         * Play the scene's first duration ms.
         */
        void onPreview(int duration);

        void onSure(Scene scene);

        /**
         * Leaving the panel; applyAll puts the animation on every media.
         */
        void onApply(boolean applyAll);
    }
}
