/*
 * Runs the editing screen for one image watermark laid over the editor preview. On view creation
 * it takes the stored watermark out of the editor, shows it as a DragView in the supplied
 * container, and lets size, angle, opacity and position change through seek bars, anchor and nudge
 * buttons or direct drags. Picking an image goes through the album activity, and a worker thread
 * builds a thumbnail before posting back to the handler, which shows it. Saving writes the
 * DragView's geometry into watermarkInfo, stores it in the holder and reinserts the holder's
 * watermark into the editor. setContainer must run before the view is created, because loading and
 * clearing both use the container.
 */
package com.dalrivio.publik.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.Nullable;

import com.alvaza.base.lib.ui.ExtButton;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.dalrivio.publik.R;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.model.CollageInfo;
import com.dalrivio.publik.ui.DragView;
import com.dalrivio.publik.ui.ExtSeekBar2;
import com.dalrivio.publik.ui.SubInfo;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.CollageUtils;
import com.dalrivio.publik.utils.GraffitiListHolder;
import com.dalrivio.publik.utils.EditorConfig;

import java.util.ArrayList;

public class WatermarkFragment extends RBaseFragment {

    private LinearLayout baseLayout, positionLayout;
    private FrameLayout container;
    private View maskView;
    private GraffitiListHolder dataStore;
    private EditorHost editor;
    protected CollageInfo watermarkInfo;
    private ExtButton replaceButton, alphaButton, positionButton, deleteButton;
    private ExtSeekBar2 sizeSeekBar, angleSeekBar, alphaSeekBar;
    /**
     * Message code sent by the thumbnail worker; the handler only redraws for this code and only
     * while watermarkInfo is set.
     */
    private final int refreshMessage = 122;
    /**
     * The size slider maps linearly onto minSize..maxSize, a span of 2.8: progress 50 of 100 gives
     * 0.5 * 2.8 + 0.2 = 1.6. Starting at minSize puts the slider at 0.
     */
    private float minSize = 0.2f, maxSize = 3f, sizeRange = maxSize - minSize, watermarkSize = minSize;
    private int angle = 0;
    private float alpha = 1f;
    /**
     * Set by an alpha drag, an anchor or nudge press, a new image or a delete; when true, back
     * asks for confirmation before discarding.
     */
    private boolean changed = false;
    /**
     * Cleared once a stored watermark is loaded, so only a watermark added fresh on this screen
     * gets the default centring and size.
     */
    private boolean isfirst = true;
    /**
     * Feeds the angle slider's starting position in initViews; updated on save and on delete.
     */
    private int savedAngle = 0;
    /**
     * Non-null exactly while a watermark is shown in the container; most paths test it to tell
     * whether there is anything to save.
     */
    private DragView dragView;

    public void setContainer(FrameLayout container) {
        this.container = container;
    }

    /**
     * A tap on the preview: the watermark's frame and handles hide until it is touched again.
     */
    public void setPreviewClicked(boolean clicked) {
        if (dragView != null) {
            dragView.setControl(!clicked);
        }
    }

    /**
     * Runs a full save, which also calls editor.onSure, only for an export and only when a
     * watermark is on screen.
     */
    public void saveIfVisible(boolean isExport) {
        if (dragView != null && isExport) {
            save();
        }
    }

    /**
     * Built without a looper argument, so it handles messages on the looper of the thread that
     * creates the fragment. The worker in addWatermarkMedia goes through it so displayWatermark
     * touches views off the worker thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == refreshMessage && watermarkInfo != null) {
                displayWatermark(watermarkInfo);
            }
            return false;
        }
    });

    /**
     * With unsaved changes, the confirmation dialog decides and -1 is returned. Otherwise the
     * holder's watermark, still the one loaded at start, goes back into the editor before the host
     * is told to go back.
     */
    @Override
    public int onBackPressed() {
        if (changed) {
            confirmDiscard();
        } else {
            persistAndClear();
            editor.onBack();
            return super.onBackPressed();
        }
        return -1;
    }

    /**
     * The order matters: saveAndRemoveView copies the DragView state into watermarkInfo before it
     * is stored, and storing must come before persistAndClear, which inserts whatever the holder
     * holds. With no DragView the holder is set to null, so nothing is reinserted.
     */
    @Override
    public void save() {
        if (dragView != null) {
            saveAndRemoveView(watermarkInfo);
            dataStore.setWatermark(watermarkInfo);
        } else {
            dataStore.setWatermark(null);
        }
        savedAngle = angle;
        persistAndClear();
        editor.onSure();
    }


    @Override
    public void goBack() {
        onBackPressed();
    }

    /**
     * Wires the title, confirm and cancel buttons, the three mode buttons, the position pad and
     * the three sliders. Each slider writes its field on any progress change but pushes to the
     * DragView only for user moves.
     */
    private void
    initViews() {
        timeBar = $(R.id.tvTitle);
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        replaceButton = $(R.id.rb_replace);
        replaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMode(R.id.rb_replace);
            }
        });
        alphaButton = $(R.id.rb_alpha);
        alphaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label decides the action: showing the watermark string means one exists, so
                // only the slider panel opens; any other label starts an album pick to add one.
                final String label = alphaButton.getText().toString();
                if (label.equals(mContext.getString(R.string.watermark))) {
                    selectMode(R.id.rb_alpha);
                } else {
                    // The root stays hidden until onActivityResult makes it visible again.
                    mRoot.setVisibility(View.INVISIBLE);
                    SelectMediaActivity.openAlbum(getContext(), 2, false, 676);
                }
            }
        });
        positionButton = $(R.id.rb_position);
        positionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMode(R.id.rb_position);
            }
        });
        deleteButton = $(R.id.btn_del_item);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteWatermark();
            }
        });
        maskView = $(R.id.mask);

        baseLayout = $(R.id.ll_base);
        sizeSeekBar = $(R.id.sb_size);
        angleSeekBar = $(R.id.sb_angle);
        alphaSeekBar = $(R.id.sb_alpha);
        positionLayout = $(R.id.ll_position);
        $(R.id.btn_left_top).setOnClickListener(anchorClickListener);
        $(R.id.btn_right_top).setOnClickListener(anchorClickListener);
        $(R.id.btn_left_bottom).setOnClickListener(anchorClickListener);
        $(R.id.btn_left_center).setOnClickListener(anchorClickListener);
        $(R.id.btn_right_center).setOnClickListener(anchorClickListener);
        $(R.id.btn_right_bottom).setOnClickListener(anchorClickListener);
        $(R.id.btn_center_top).setOnClickListener(anchorClickListener);
        $(R.id.btn_center_bottom).setOnClickListener(anchorClickListener);
        $(R.id.btn_center).setOnClickListener(anchorClickListener);
        $(R.id.btn_move_top).setOnClickListener(nudgeClickListener);
        $(R.id.btn_move_bottom).setOnClickListener(nudgeClickListener);
        $(R.id.btn_move_left).setOnClickListener(nudgeClickListener);
        $(R.id.btn_move_right).setOnClickListener(nudgeClickListener);
        $(R.id.tv_aligned).setVisibility(View.GONE);
        $(R.id.tv_nudge).setVisibility(View.GONE);

        sizeSeekBar.setIsShowPrompt(false);
        // Maps the current size back to progress; with watermarkSize at minSize this is 0.
        sizeSeekBar.setProgress((int) (((watermarkSize - minSize) / sizeRange) * 100f));
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                watermarkSize = (float) progress / (float) seekBar.getMax() * sizeRange + minSize;
                if (fromUser && dragView != null) {
                    dragView.setSize(watermarkSize);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        angleSeekBar.setIsShowPrompt(false);
        // savedAngle 90 gives progress 25.
        angleSeekBar.setProgress((int) (((float) savedAngle / 360f) * 100f));
        angleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 25 of 100 gives 25 / 100 * 360 = 90 degrees, cut down to an int.
                angle = (int) ((float) progress / (float) seekBar.getMax() * 360f);
                if (fromUser && dragView != null) {
                    dragView.setAngle(angle);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        alphaSeekBar.setIsShowPrompt(false);
        alphaSeekBar.setProgress((int) (alpha * 100f));
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Opacity runs from 0 at progress 0 to 1 at the slider's maximum.
                alpha = (float) progress / (float) seekBar.getMax();
                if (fromUser && dragView != null) {
                    dragView.setAlpha(alpha);
                    changed = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Moves the watermark so its edge touches the chosen side of the preview, using coordinates on
     * a 0..1 scale. The box keeps its size; only its centre is set. Nothing happens with no
     * DragView or an empty box.
     */
    private View.OnClickListener anchorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dragView == null || dragView.getShowRectF().isEmpty())
                return;
            changed = true;
            RectF dstRectF = dragView.getShowRectF();
            PointF pf = new PointF();
            if (v.getId() == R.id.btn_left_top) {
                // centerX - left is half the width, so the new left edge lands at 0: a box from
                // 0.2 to 0.6 gets centre 0.2.
                pf.set(dstRectF.centerX() - dstRectF.left,
                        dstRectF.centerY() - dstRectF.top);
            } else if (v.getId() == R.id.btn_right_top) {
                // Centre becomes 1 minus half the width, putting the right edge at 1: a box from
                // 0.2 to 0.6 gets centre 0.4 + 1 - 0.6 = 0.8.
                pf.set(dstRectF.centerX() + 1f - dstRectF.right,
                        dstRectF.centerY() - dstRectF.top);
            } else if (v.getId() == R.id.btn_left_center) {
                pf.set(dstRectF.centerX() - dstRectF.left, 0.5f);
            } else if (v.getId() == R.id.btn_right_center) {
                pf.set(dstRectF.centerX() + 1f - dstRectF.right, 0.5f);
            } else if (v.getId() == R.id.btn_left_bottom) {
                pf.set(dstRectF.centerX() - dstRectF.left,
                        dstRectF.centerY() + 1f - dstRectF.bottom);
            } else if (v.getId() == R.id.btn_right_bottom) {
                pf.set(dstRectF.centerX() + 1f - dstRectF.right,
                        dstRectF.centerY() + 1f - dstRectF.bottom);
            } else if (v.getId() == R.id.btn_center_top) {
                pf.set(0.5f, dstRectF.centerY() - dstRectF.top);
            } else if (v.getId() == R.id.btn_center_bottom) {
                pf.set(0.5f, dstRectF.centerY() + 1f - dstRectF.bottom);
            } else if (v.getId() == R.id.btn_center) {
                pf.set(0.5f, 0.5f);
            }

            dragView.setCenter(pf);
        }
    };

    /**
     * Shifts the centre by one step in the pressed direction, without clamping to the preview.
     */
    private View.OnClickListener nudgeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dragView == null || dragView.getShowRectF().isEmpty())
                return;
            changed = true;
            RectF dstRectF = dragView.getShowRectF();
            PointF pf = new PointF();
            // A step of 0.01 is one hundredth of the preview; a centre at 0.5 moves up to 0.49.
            float d = 0.01f;
            if (v.getId() == R.id.btn_move_top) {
                pf.set(dstRectF.centerX(), dstRectF.centerY() - d);
            } else if (v.getId() == R.id.btn_move_bottom) {
                pf.set(dstRectF.centerX(), dstRectF.centerY() + d);
            } else if (v.getId() == R.id.btn_move_left) {
                pf.set(dstRectF.centerX() - d, dstRectF.centerY());
            } else if (v.getId() == R.id.btn_move_right) {
                pf.set(dstRectF.centerX() + d, dstRectF.centerY());
            }
            dragView.setCenter(pf);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The same request code is used by the add path in the alpha button and by the replace
        // mode, so both come back here.
        if (requestCode == 676) {
            mRoot.setVisibility(View.VISIBLE);
            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<String> pathList = data.getStringArrayListExtra("album_result");
                try {
                    // Only the first chosen path is used. If the MediaObject constructor throws,
                    // the exception is printed and the buttons and mask stay as they were.
                    MediaObject mediaObject = new MediaObject(pathList.get(0));
                    maskView.setVisibility(View.GONE);
                    alphaButton.setText(R.string.watermark);
                    deleteButton.setEnabled(true);
                    positionButton.setEnabled(true);
                    replaceButton.setEnabled(true);
                    changed = true;
                    addWatermarkMedia(mediaObject);
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }

            } else if (watermarkInfo == null) {
                // A cancelled pick with no watermark yet leaves the screen through the normal back
                // path.
                onBackPressed();
            }
        }
    }

    /**
     * Runs off the main thread because the thumbnail is generated there. isRunning is checked
     * again after the work, since the fragment may have stopped meanwhile.
     */
    private void addWatermarkMedia(final MediaObject media) {
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                // The thumbnail width is capped at the screen width and never exceeds the image's
                // own width.
                final String thumbPathZip = TimeUtils.createThumbnail(getContext(), media, Math.min(media.getWidth(), CoreUtils.getMetrics().widthPixels));
                if (isRunning && !TextUtils.isEmpty(thumbPathZip)) {
                    RectF dstRectF = new RectF(0, 0, 0.5f, 0.5f);
                    float ratio = media.getWidth() / (media.getHeight() + 0.0f);
                    // The box starts half the preview wide, and its height follows the image
                    // ratio: a 1000 x 500 image gives ratio 2 and a bottom of 0.25.
                    dstRectF.bottom = dstRectF.width() / ratio;
                    media.setShowRectF(dstRectF);
                    float workspaceDuration = TimeUtils.ms2s(editor.getDuration());
                    // The clip is cut to the shorter of its own length and the project length, and
                    // is placed from the current play position to the project end.
                    media.setTimeRange(0, Math.min(media.getIntrinsicDuration(), workspaceDuration));
                    if (media.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
                        media.setClearImageDefaultAnimation(true);
                    }
                    media.setTimelineRange(TimeUtils.ms2s(editor.getCurrentPosition()), workspaceDuration);
                    // A replace keeps the existing CollageInfo and its SubInfo id and only swaps
                    // the media; a first add builds a SubInfo from the timeline range in
                    // milliseconds.
                    if (watermarkInfo == null) {
                        watermarkInfo = new CollageInfo(media, thumbPathZip,
                                new SubInfo(TimeUtils.s2ms(media.getTimelineFrom()), TimeUtils.s2ms(media.getTimelineTo()), media.hashCode()));
                    } else {
                        watermarkInfo.setMedia(media, thumbPathZip);
                    }
                    // If the fragment stopped after the thumbnail was built, the new info is
                    // dropped instead of shown.
                    if (isRunning) {
                        handler.sendEmptyMessage(refreshMessage);
                    } else {
                        watermarkInfo = null;
                    }
                } else {
                    Log.e(TAG, "onMixItemAdd->run: " + thumbPathZip + " isRunning:" + isRunning);
                    // On failure an already shown watermark keeps its info; it is only cleared
                    // when nothing is on screen.
                    if (dragView == null) {
                        watermarkInfo = null;
                    }
                }

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement both EditorConfig and EditorHost, or these casts throw
        // ClassCastException.
        dataStore = ((EditorConfig) context).getGraffitiListHolder();
        editor = (EditorHost) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.vepub_fragment_watermark, container, false);
        initViews();
        return mRoot;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading waits until the view exists, because it uses views found in initViews and the
        // container set by setContainer.
        loadWatermark();
    }


    private void loadWatermark() {
        timeBar.setText(getString(R.string.watermark));
        CollageInfo collageInfo = dataStore.getWatermark();
        watermarkInfo = null;
        if (collageInfo != null) {
            // The stored watermark is taken out of the editor while it is edited here, so the
            // preview does not show it twice. persistAndClear puts the holder's copy back on exit.
            CollageUtils.removeCollage(collageInfo);
            editor.getEditor().refresh();
            // Edits go to a copy, so the holder keeps the loaded watermark until a save or delete
            // replaces it.
            watermarkInfo = new CollageInfo(collageInfo);
            watermarkInfo.setMedia(collageInfo.getMediaObject(), collageInfo.getThumbPath());
        }
        if (this.watermarkInfo != null) {
            isfirst = false;
            displayWatermark(watermarkInfo);
        } else {
            maskView.setVisibility(View.VISIBLE);
            deleteButton.setEnabled(false);
            positionButton.setEnabled(false);
            replaceButton.setEnabled(false);
        }
    }

    /**
     * Shows the watermark in the container, reusing the DragView when one exists. After a replace,
     * the size, angle and opacity backed up in selectMode are reapplied to the new image;
     * otherwise they are read from the media.
     */
    private void displayWatermark(final CollageInfo watermarkInfo) {
        MediaObject watermarkObject = watermarkInfo.getMediaObject();
        final int[] size = {container.getWidth(), container.getHeight()};
        RectF dstRectF = watermarkObject.getShowRectF();
        if (backupSize == -1 || backupAlpha == -1 || backupAngle == -1) {
            alpha = watermarkObject.getAlpha();
            watermarkSize = watermarkInfo.getDisf();
            angle = watermarkObject.getShowAngle();
        } else {
            watermarkSize = backupSize;
            alpha = backupAlpha;
            angle = backupAngle;
            watermarkObject.setAlpha(alpha);
            watermarkObject.setAngle(angle);
            watermarkInfo.setDisf(watermarkSize);
        }
        // Slider updates are posted to the view queue so they run after the current work. The
        // angle slider uses the DragView's rotation if one exists by then.
        sizeSeekBar.post(new Runnable() {
            @Override
            public void run() {
                sizeSeekBar.setProgress((int) ((watermarkSize - minSize) / sizeRange * 100f));
            }
        });
        angleSeekBar.post(new Runnable() {
            @Override
            public void run() {
                // The rotation is normalised into 0..359 before scaling: -30 becomes 330, which
                // gives progress 91.
                int rotate = dragView != null ? dragView.getRotateAngle() : -angle;
                angleSeekBar.setProgress((int) (((rotate % 360 + 360) % 360) / 360f * 100f));
            }
        });
        alphaSeekBar.post(new Runnable() {
            @Override
            public void run() {
                alphaSeekBar.setProgress((int) (alpha * 100f));
            }
        });
        // A missing or empty box falls back to the top-left quarter of the preview.
        if (dstRectF == null || dstRectF.isEmpty()) {
            dstRectF = new RectF(0, 0, 0.5f, 0.5f);
        }
        // For an existing view only the flip and the image change, so a replaced image keeps the
        // current position, size and rotation.
        if (dragView != null) {
            dragView.setFlipType(watermarkObject.getFlipType());
            dragView.setImageStyle(watermarkInfo.getThumbPath(), true);
        } else {
            // The view gets the negated show angle; saveAndRemoveView negates its rotation again
            // when writing back, so the two use opposite signs.
            dragView = new DragView(container.getContext(), -watermarkObject.getShowAngle(),
                    watermarkInfo.getDisf(), size,
                    new PointF(dstRectF.centerX(), dstRectF.centerY()), watermarkInfo.getThumbPath(), watermarkObject.getFlipType());
            dragView.setControl(true);
            dragView.setAlpha(alpha);
            dragView.setDelListener(new DragView.OnDelListener() {
                @Override
                public void onDelete(DragView dragView) {
                    deleteWatermark();
                }
            });
            dragView.setMirrorListener(new DragView.OnMirrorListener() {
                @Override
                public void onMirror(DragView dragView, FlipType flipType) {
                    if (WatermarkFragment.this.watermarkInfo != null) {
                        WatermarkFragment.this.watermarkInfo.getMediaObject().setFlipType(flipType);
                    }
                }
            });
            dragView.setTouchListener(new DragView.TouchListener() {
                @Override
                public void onTouchUp(DragView dragView) {
                }

                @Override
                public void onChanged(DragView dragView) {
                    // A drag gesture updates the angle and size and moves both sliders to match.
                    angle = (dragView.getRotateAngle() % 360 + 360) % 360;
                    watermarkSize = dragView.getDisf();
                    angleSeekBar.setProgress(Math.abs((int) (angle / 360f * 100f)));
                    sizeSeekBar.setProgress((int) ((watermarkSize - minSize) / sizeRange * 100f));
                }
            });
            // The view id comes from the SubInfo id, which is media.hashCode() for a watermark
            // added here.
            dragView.setId(watermarkInfo.getSubInfo().getId());
            container.addView(dragView);
            // A fresh watermark starts centred at size 0.9, which puts the slider at (0.9 - 0.2) /
            // 2.8 * 100 = 25.
            if (isfirst) {
                isfirst = false;
                watermarkSize = 0.9f;
                sizeSeekBar.setProgress((int) ((watermarkSize - minSize) / sizeRange * 100f));
                dragView.setSize(watermarkSize);
                PointF pf = new PointF();
                pf.set(0.5f, 0.5f);
                dragView.setCenter(pf);
            }
        }
    }



    /**
     * Switches between the slider panel and the position pad. Replace also backs up the current
     * size, angle and opacity, so displayWatermark can reapply them to the new image.
     */
    private void selectMode(int id) {

        if (id == R.id.rb_replace) {
            backupSize = watermarkSize;
            backupAngle = angle;
            backupAlpha = alpha;
            positionLayout.setVisibility(View.GONE);
            baseLayout.setVisibility(View.VISIBLE);
            SelectMediaActivity.openAlbum(getContext(), 2, true, 676);
        } else if (id == R.id.rb_alpha) {
            positionLayout.setVisibility(View.GONE);
            baseLayout.setVisibility(View.VISIBLE);
        } else if (id == R.id.rb_position) {
            positionLayout.setVisibility(View.VISIBLE);
            baseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Cancel only closes the dialog. Confirm reinserts the holder's watermark and leaves without
     * saving the edits on screen.
     */
    private void confirmDiscard() {
        DialogUtils.createAlertDialog(getActivity(), mContext.getString(R.string.dialog_tips),
                mContext.getString(R.string.cancel_all_changed),
                mContext.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, mContext.getString(R.string.sure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        persistAndClear();
                        editor.onBack();
                        dialog.dismiss();
                    }
                }, false, null).show();
    }

    // Values kept while the watermark image is being replaced; -1 means unset
    private float backupSize = -1l;
    private int backupAngle = -1;
    private float backupAlpha = -1;

    /**
     * Removes the watermark from the screen and writes null to the holder at once. After this, a
     * later discard finds nothing in the holder to reinsert.
     */
    private void deleteWatermark() {
        alphaButton.setText(R.string.add_watermark);
        maskView.setVisibility(View.VISIBLE);
        deleteButton.setEnabled(false);
        positionButton.setEnabled(false);
        replaceButton.setEnabled(false);
        changed = true;
        if (dragView != null) {
            container.removeView(dragView);
            dragView.recycle();
            dragView = null;
        }
        if (dragView != null) {
            saveAndRemoveView(watermarkInfo);
            dataStore.setWatermark(watermarkInfo);
        } else {
            dataStore.setWatermark(null);
        }
        savedAngle = angle;
        persistAndClear();
    }

    /**
     * Reads from the holder, not from the field, so only a saved or originally loaded watermark
     * goes back into the editor. Its media line is fitted to the project length first.
     */
    private void persistAndClear() {
        final CollageInfo watermarkInfo = dataStore.getWatermark();
        if (watermarkInfo != null) {
            watermarkInfo.fixMediaLine(0, TimeUtils.ms2s(editor.getDuration()));
            CollageUtils.insertCollage(watermarkInfo);
        }
        // Clears every child of the container, not just the DragView, then recycles the view if
        // one is still held.
        container.removeAllViews();
        if (dragView != null) {
            dragView.recycle();
            dragView = null;
        }
    }

    /**
     * Returns false and changes nothing when no DragView is shown. Otherwise it copies the view's
     * geometry into the given info, if any, and always removes and recycles the view.
     */
    private boolean saveAndRemoveView(CollageInfo collageInfo) {
        if (dragView == null) {
            return false;
        }
        int rotateAngle = dragView.getRotateAngle();
        if (collageInfo != null) {
            MediaObject mediaObject = collageInfo.getMediaObject();
            // Opacity comes from the alpha field kept in step by the slider; the box, flip and
            // size come from the view.
            mediaObject.setShowRectF(dragView.getSrcRectF());
            mediaObject.setAlpha(alpha);
            // The stored show angle is the negated view rotation, matching the negation used when
            // the view is built.
            mediaObject.setShowAngle(-rotateAngle);
            mediaObject.setFlipType(dragView.getFlipType());
            collageInfo.setDisf(dragView.getDisf());
        }
        container.removeView(dragView);
        dragView.recycle();
        dragView = null;
        return true;
    }
}
