/*
 * Keeps a working list of mosaic, blur and watermark removal areas, built from the Timeline by
 * resetData. Add and delete change that list and the editor preview at once, without touching the
 * Timeline. Sure writes the list to the Timeline and asks the update listener to rebuild the
 * preview. Cancel or back rebuilds the list from the Timeline, if anything changed, before leaving
 * the panel. The radio group picks which kind of area the next add creates.
 */
package com.dalrivio.publik.fragment;

import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.DewatermarkObject;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.R;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.fragment.callback.UpdateListener;
import com.dalrivio.publik.model.MOInfo;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.ArrayList;

/**
 * The mosaic panel of the full editor: areas of the frame covered by a mosaic, a blur or a
 * watermark removal, each over a time range. Add covers the middle of the frame from the play
 * position for three seconds; delete takes away the area shown at the play position. Sure keeps
 * the areas on the timeline; cancel drops the changes. The update listener rebuilds the preview.
 */
public class OSDFragment extends BaseFragment {
    /**
     * Length of a new area, in the same units as the host's play position and duration.
     */
    private static final int AREA_DURATION = 3000;

    private EditorHost host;
    private UpdateListener updateListener;
    private boolean watermarkMode = false;
    private final ArrayList<MOInfo> infos = new ArrayList<>();
    /**
     * True when the working list differs from the Timeline; cancel rebuilds the list only then.
     */
    private boolean changed = false;
    private RadioGroup styleGroup;

    /**
     * @param goneBottomMenu true hides the panel's sure/cancel bar
     * @param smallFunction  true for the one-tool screens
     */
    public static OSDFragment newInstance(boolean goneBottomMenu, boolean smallFunction) {
        OSDFragment fragment = new OSDFragment();
        Bundle args = new Bundle();
        args.putBoolean("param_gone_bottom_menu", goneBottomMenu);
        args.putBoolean("Small_function", smallFunction);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Watermark mode starts with the watermark removal; otherwise with the mosaic.
     */
    public void setWatermarkMode(boolean watermarkMode) {
        this.watermarkMode = watermarkMode;
        // The radio group exists only after onCreateView, which reads watermarkMode itself, so an
        // earlier call is still honoured.
        if (styleGroup != null) {
            styleGroup.check(watermarkMode ? R.id.editor12_rb_watermark : R.id.editor12_rb_mosaic);
        }
    }

    public void setUpdateListener(UpdateListener listener) {
        updateListener = listener;
    }

    /**
     * Takes the areas on the timeline as the panel's starting point.
     */
    public void resetData() {
        infos.clear();
        for (MOInfo info : Timeline.getInstance().getMoInfosAtCursor()) {
            // Works on copies, so add and delete leave the Timeline's areas alone until sure.
            infos.add(info.copy());
        }
        changed = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (EditorHost) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.editor12_fragment_osd, container, false);
        ((TextView) $(R.id.tvBottomTitle)).setText(R.string.editor12_osd_title);
        // The title bar is shown unless the arguments ask to hide it; with no arguments at all it
        // is shown.
        setViewVisibility(R.id.editor12_panel_title, getArguments() == null
                || !getArguments().getBoolean("param_gone_bottom_menu"));
        styleGroup = $(R.id.editor12_rg_style);
        styleGroup.check(watermarkMode ? R.id.editor12_rb_watermark : R.id.editor12_rb_mosaic);
        $(R.id.editor12_btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addArea();
            }
        });
        $(R.id.editor12_btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAtPosition();
            }
        });
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timeline.getInstance().setMoInfos(infos);
                changed = false;
                if (updateListener != null) {
                    updateListener.onUpdate();
                }
                host.onSure();
            }
        });
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        return mRoot;
    }

    private DewatermarkObject.Type checkedType() {
        int id = styleGroup.getCheckedRadioButtonId();
        if (id == R.id.editor12_rb_blur) {
            return DewatermarkObject.Type.blur;
        } else if (id == R.id.editor12_rb_watermark) {
            return DewatermarkObject.Type.watermark;
        }
        // Any checked button other than blur or watermark, or none at all, gives a mosaic.
        return DewatermarkObject.Type.mosaic;
    }

    private void addArea() {
        host.pause();
        int start = host.getCurrentPosition();
        // Near the end an area is cut short: at 9000 with a duration of 10000 it covers 9000 to
        // 10000. At the very end, end equals start and nothing is added.
        int end = Math.min(host.getDuration(), start + AREA_DURATION);
        if (end <= start) {
            return;
        }
        DewatermarkObject.Type type = checkedType();
        MOInfo info = new MOInfo();
        info.setId(TimeUtils.nextId());
        // The style id is the position of the type in DewatermarkObject.Type.
        info.setStyleId(type.ordinal());
        FrameLayout container = host.getContainer();
        try {
            info.getObject().setMOType(type);
            if (container != null) {
                info.getObject().setParentSize(container.getWidth(), container.getHeight());
            }
            // The area covers the middle 30 percent of the frame in each direction, as fractions
            // of the frame.
            info.setShowRectF(new RectF(0.35f, 0.35f, 0.65f, 0.65f));
            info.setValue(0.5f);
            info.setTimelineRange(start, end, false);
            info.getObject().setVirtualVideo(host.getVirtualVideo(), host.getEditor());
            info.getObject().apply();
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            return;
        }
        infos.add(info);
        changed = true;
        host.getEditor().refresh();
    }

    private void deleteAtPosition() {
        int position = host.getCurrentPosition();
        // Scanning from the end finds the most recently added area first; only one area is removed
        // per press, even when several cover the position.
        for (int i = infos.size() - 1; i >= 0; i--) {
            MOInfo info = infos.get(i);
            // Both ends are inclusive, so a position equal to an area's start or end counts as
            // inside it.
            if (info.getStart() <= position && position <= info.getEnd()) {
                info.getObject().remove();
                infos.remove(i);
                changed = true;
                host.getEditor().refresh();
                return;
            }
        }
    }

    /**
     * Leaves the panel; the areas of the timeline come back into the preview.
     */
    public void onCancel() {
        // With no changes, the working list already matches the Timeline, and the preview is not
        // rebuilt.
        if (changed) {
            resetData();
            if (updateListener != null) {
                updateListener.onUpdate();
            }
        }
        host.onBack();
    }

    @Override
    public int onBackPressed() {
        onCancel();
        return 1;
    }
}
