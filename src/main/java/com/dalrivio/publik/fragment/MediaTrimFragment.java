/*
 * Shows a trim screen for one MediaObject passed in through the fragment arguments. onAttach reads
 * the clip, and onCreateView inflates the layout, binds the views in initViews and then sets up
 * the range seek bar and thumbnail strip in initSeekBar. Touches and drags on the seek bar are
 * passed to the OnTrimListener as seek start, progress and range updates. The start, end and
 * length labels are refreshed from the bar's selected values. Confirm reports the final range, and
 * cancel or back reports onCancel; initViews must run before initSeekBar, since initSeekBar uses
 * the views it assigns.
 */
package com.dalrivio.publik.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alvaza.VirtualVideo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.dalrivio.publik.R;
import com.dalrivio.publik.ui.VideoThumbNailAlterView;
import com.dalrivio.publik.ui.extrangseekbar.RangSeekBarBase;
import com.dalrivio.publik.ui.extrangseekbar.TrimRangeSeekbarPlus;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.utils.TimeUtils;

/**
 * @brief 时间线上的视频长度裁剪
 */
public class MediaTrimFragment extends BaseFragment {
    /**
     * Read from the arguments in onAttach; when it is null, initSeekBar closes the screen at once.
     */
    private MediaObject mediaObject;
    private VideoThumbNailAlterView thumbnailView;
    private TrimRangeSeekbarPlus rangeSeekBar;
    private TextView startTimeView, endTimeView, durationView;
    private OnTrimListener listener;
    /**
     * Maximum of the seek bar, computed in initSeekBar from the clip's intrinsic duration divided
     * by its speed and passed through TimeUtils.s2ms.
     */
    private int duration = 0;
    /**
     * Range bounds in the units of getTrimStart/getTrimEnd; they are converted with s2ms for the
     * bar and back with ms2s on confirm.
     */
    private float trimStart = 0, trimEnd = 0;
    private boolean dragging;

    /**
     * Stores the clip under the "object" key, which onAttach reads back with getParcelable.
     */
    public static MediaTrimFragment newInstance(MediaObject mediaObject) {
        Bundle args = new Bundle();
        MediaTrimFragment fragment = new MediaTrimFragment();
        args.putParcelable("object", mediaObject);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Negative values are clamped to zero before formatting, so a length computed as end - start,
     * for example 2000 - 3000, shows the zero time instead of a negative one.
     */
    private String formatTime(long ms) {
        return TimeFormatter.formatTime(Math.max(0L, ms), true, true);
    }

    /**
     * Moves the bar's progress marker, but only once the views exist and while isRunning is true.
     */
    public void setPreviewProgress(int progress) {
        if (rangeSeekBar != null && isRunning) {
            rangeSeekBar.setProgress(progress);
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        ((TextView) $(R.id.tvBottomTitle)).setText(getString(R.string.preview_trim));
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The bar's selected values are converted back with ms2s, so the confirmed
                    // range uses the same units as getTrimStart/getTrimEnd.
                    trimStart = TimeUtils.ms2s(rangeSeekBar.getSelectedMinValue());
                    trimEnd = TimeUtils.ms2s(rangeSeekBar.getSelectedMaxValue());
                    listener.onTrimConfirmed(trimStart, trimEnd);
                }
            }
        });
        startTimeView = $(R.id.tv_start);
        endTimeView = $(R.id.tv_end);
        durationView = $(R.id.tv_duration);
        thumbnailView = $(R.id.split_videoview);
        rangeSeekBar = $(R.id.m_extRangeSeekBar);
    }

    private void initSeekBar() {
        // Without a clip there is nothing to trim, so the screen closes through onBackPressed,
        // which also sends onCancel.
        if (null == mediaObject) {
            onBackPressed();
            return;
        }
        //set time and progress
        trimStart = mediaObject.getTrimStart();
        trimEnd = mediaObject.getTrimEnd();
        // Thumbnail loading is posted so that it runs after the view hierarchy built in
        // onCreateView is attached.
        thumbnailView.post(new Runnable() {
            @Override
            public void run() {
                loadPreview(mediaObject);
            }
        });
        updateTimeLabels(TimeUtils.s2ms(trimStart), TimeUtils.s2ms(trimEnd));
        // Speed scales the visible length: an intrinsic length of 10 at speed 2 gives 5 before
        // conversion to the bar's units.
        duration = TimeUtils.s2ms(mediaObject.getIntrinsicDuration() / mediaObject.getSpeed());
        rangeSeekBar.setHorizontalFadingEdgeEnabled(false);
        rangeSeekBar.setMoveMode(true);
        // handle records which part the current touch grabbed, and every callback below branches
        // on it; onRangeChanged resets it to 0 when the gesture ends.
        rangeSeekBar.setOnRangSeekBarChangeListener(new RangSeekBarBase.OnRangSeekBarChangeListener() {

            // 1: 左滑块, 2: 右滑块, 3: 进度指针
            private int handle;

            @Override
            public void onSingleValueChanged(long value) {
                // Cases 1 and 2 share one block: moving either end updates progress, labels and
                // the reported range, while moving the pointer only updates progress.
                switch (handle) {
                    case 1:
                    case 2: {
                        if (listener != null) {
                            listener.onProgressChanged((int) value);
                        }
                        long start = rangeSeekBar.getSelectedMinValue();
                        long end = rangeSeekBar.getSelectedMaxValue();
                        updateTimeLabels(start, end);
                        if (listener != null) {
                            listener.onTrimRangeChanged(start, end);
                        }
                    }
                    break;
                    case 3: {
                        if (listener != null) {
                            listener.onProgressChanged((int) value);
                        }
                    }
                    break;
                    default:
                        break;
                }
            }

            @Override
            public void onRangeChanged(long min, long max, long pointer) {

                // The dragged handle's value is reported as progress, so releasing the left handle
                // seeks the preview to the new start and releasing the right one seeks to the new
                // end.
                switch (handle) {
                    case 1: {
                        if (listener != null) {
                            listener.onProgressChanged((int) min);
                        }
                        updateTimeLabels(rangeSeekBar.getSelectedMinValue(), rangeSeekBar.getSelectedMaxValue());
                    }

                    break;

                    case 2: {
                        dragging = true;
                        if (listener != null) {
                            listener.onProgressChanged((int) max);
                        }
                        updateTimeLabels(rangeSeekBar.getSelectedMinValue(), rangeSeekBar.getSelectedMaxValue());
                    }

                    break;
                    case 3: {
                        dragging = false;
                        if (listener != null) {
                            listener.onProgressChanged((int) pointer);
                        }
                    }
                    break;
                    default:
                        break;
                }
                // Reset so that later value events without a fresh onHandleTouched fall into the
                // default case and are ignored.
                handle = 0;
            }

            @Override
            public boolean onHandleTouched(int handle) {
                this.handle = handle;
                if (listener != null) {
                    listener.onSeekStart();
                }
                // Returning false for handle 0 tells the bar that no handle was grabbed;
                // onSeekStart is sent in either case.
                return this.handle != 0;
            }
        });
        // Posted to run after creation, once the bar is attached; the duration is set first so
        // that the range and progress are applied against the new maximum.
        rangeSeekBar.post(new Runnable() {
            @Override
            public void run() {
                rangeSeekBar.setDuration(duration);// set the max SeekBar
                rangeSeekBar.setSeekBarRangeValues(TimeUtils.s2ms(trimStart), TimeUtils.s2ms(trimEnd));
                rangeSeekBar.setProgress(TimeUtils.s2ms(trimStart));// set the progress marker
            }
        });
    }

    /**
     * Wraps the single clip in a one-scene VirtualVideo for the thumbnail strip to render; the
     * strip is put into its loading state before thumbnails are requested.
     */
    private void loadPreview(MediaObject video) {
        thumbnailView.setLoading(true);
        VirtualVideo virtualVideo = new VirtualVideo();
        Scene scene = VirtualVideo.createScene();
        scene.addMedia(video);
        virtualVideo.addScene(scene);
        thumbnailView.loadThumbnails(1.0f, virtualVideo);
        thumbnailView.setStartThumb();
    }

    /**
     * Takes values in the bar's units, for example 1000 and 4500, and shows start, end and their
     * difference 3500, each passed through formatTime.
     */
    public void updateTimeLabels(long start, long end) {
        startTimeView.setText(formatTime(start));
        endTimeView.setText(formatTime(end));
        durationView.setText(formatTime(end - start));
    }

    public void setOnTrimListener(OnTrimListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Arguments are read here so that mediaObject is set before onCreateView calls
        // initSeekBar.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mediaObject = bundle.getParcelable("object");
        }
    }

    @Override
    public int onBackPressed() {
        // The listener is notified before the base class handles the back action.
        if (listener != null) {
            listener.onCancel();
        }
        return super.onBackPressed();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.vepub_fragment_media_trim, container, false);
        initViews();
        initSeekBar();
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // thumbnailView is recycled and then set to null, so the null check keeps a second call
        // from recycling it again.
        if (thumbnailView != null) {
            thumbnailView.recycle();
            thumbnailView = null;
        }
    }

    /**
     * 裁剪回调事件
     */
    public interface OnTrimListener {
        /**
         * Sent on every handle touch, before any progress or range callback of that gesture.
         */
        void onSeekStart();

        /**
         * 完成裁剪
         *
         * @param start 开始时间点
         * @param end   结束点
         */
        void onTrimConfirmed(float start, float end);

        /**
         * seekBar 拖动
         */
        void onProgressChanged(int progress);

        void onCancel();

        /**
         * Called with the seek bar's selected min and max values while either end handle moves.
         */
        void onTrimRangeChanged(float start, float end);
    }
}
