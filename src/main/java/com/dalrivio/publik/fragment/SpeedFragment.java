/*
 * Bottom panel for changing playback speed with a ruler seekbar from 0 to 100, mapped piecewise
 * onto 0.25x to 4x. The caller sets the starting speed with setSpeed and a listener. Each drag
 * updates currentSpeed and the label and reports live and final values. Confirm reports
 * currentSpeed; cancel reports originalSpeed, through a discard dialog when the speed has changed.
 */
package com.dalrivio.publik.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dalrivio.publik.R;
import com.dalrivio.publik.ui.RulerSeekbar;
import com.dalrivio.publik.utils.DialogUtils;

import java.text.DecimalFormat;

/**
 * 播放速度调节界面，用于修改视频播放速度
 */
public class SpeedFragment extends BaseFragment {

    private TextView speedText;
    private RulerSeekbar rulerSeekbar;
    /**
     * Changes with every seek; confirm reports it.
     */
    private float currentSpeed;
    /**
     * Fixed by setSpeed; cancel reports it, and it is compared with currentSpeed to decide whether
     * to ask before discarding.
     */
    private float originalSpeed;
    private SpeedChangeListener speedListener;

    public static SpeedFragment newInstance() {
        Bundle args = new Bundle();
        SpeedFragment fragment = new SpeedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Splits the range into four equal quarters, each mapped linearly. Example with max 100:
     * progress 60 lies in the third quarter, giving 1.0 + 10 × 1.0 / 25 = 1.4; progress 10 gives
     * 0.25 + 10 × 0.25 / 25 = 0.35. quarter uses integer division before turning into a float.
     */
    private float progressToSpeed(float progress, int max) {
        float speed;
        float quarter = max / 4;

        if (progress < quarter) {
            // [0,25] -> [0.25,0.5]
            speed = 0.25f + (progress * (0.5f - 0.25f) / quarter);
        } else {
            float half = max / 2;
            if (progress < half) {
                // [25,50] -> [0.5,1.0]
                speed = 0.5f + ((progress - quarter) * (1.0f - 0.5f) / quarter);
            } else {
                float threeQuarters = max * 3 / 4;
                if (progress < threeQuarters) {
                    // [50,75] -> [1.0,2.0]
                    speed = 1.0f + ((progress - half) * (2.0f - 1.0f) / quarter);
                } else {
                    // [75,100] -> [2.0,4.0]
                    speed = 2.0f + ((progress - threeQuarters) * (4.0f - 2.0f) / quarter);
                }
            }
        }

        return speed;
    }

    /**
     * Inverse of progressToSpeed: 1.4 gives 50 + 0.4 × 25 = 60. Speeds below 0.25 or above 4.0
     * fall outside 0 to max because the end segments are extended.
     */
    private float speedToProgress(float speed, int max) {
        float progress;
        int quarter = max / 4;

        if (speed < 0.5f) {
            // [0.25,0.5] -> [0,25]
            progress = (speed - 0.25f) * quarter / (0.5f - 0.25f);
        } else if (speed < 1.0f) {
            // [0.5,1.0] -> [25,50]
            progress = quarter + (speed - 0.5f) * quarter / (1.0f - 0.5f);
        } else if (speed < 2.0f) {
            // [1.0,2.0] -> [50,75]
            progress = max / 2 + (speed - 1.0f) * quarter / (2.0f - 1.0f);
        } else {
            // [2.0,4.0] -> [75,100]
            progress = max * 3 / 4 + (speed - 2.0f) * quarter / (4.0f - 2.0f);
        }

        return progress;
    }

    private void initSeekbar() {
        // Must match the 100 passed to speedToProgress, or the first thumb position would not
        // match originalSpeed.
        rulerSeekbar.setMax(100);
        // Places the thumb after a 200 ms delay and reads originalSpeed when it runs, so a
        // setSpeed call made before the view existed still takes effect.
        rulerSeekbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSpeedText();
                rulerSeekbar.setProgress(speedToProgress(originalSpeed, 100));
            }
        }, 200);
        rulerSeekbar.setOnSeekListener(new RulerSeekbar.OnSeekListener() {
            @Override
            public void onSeekStart(float progress, int max) {
                // Starting a drag only updates the label; the listener hears nothing until the
                // thumb moves.
                currentSpeed = progressToSpeed(progress, max);
                updateSpeedText();
            }

            @Override
            public void onSeeking(float progress, int max) {
                currentSpeed = progressToSpeed(progress, max);
                updateSpeedText();
                if (speedListener != null) {
                    // false marks a live value while dragging continues.
                    speedListener.onSpeedChanged(currentSpeed, false);
                }
            }

            @Override
            public void onSeekEnd(float progress, int max) {
                currentSpeed = progressToSpeed(progress, max);
                updateSpeedText();
                if (speedListener != null) {
                    // true marks the value where the drag ended.
                    speedListener.onSpeedChanged(currentSpeed, true);
                }
            }
        });
    }

    private void initButtons() {
        rulerSeekbar = $(R.id.rs_speed);
        speedText = $(R.id.tv_speed);
        ((TextView) $(R.id.tvBottomTitle)).setText(getString(R.string.preview_speed));
        // 设置取消按钮点击事件
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exact float comparison: any drag that moved the thumb opens the discard dialog,
                // even if it ends near the start.
                if (originalSpeed != currentSpeed) {
                    confirmDiscard();
                } else if (speedListener != null) {
                    speedListener.onSpeedCancelled(originalSpeed);
                }
            }
        });

        // 设置确认按钮点击事件
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speedListener != null) {
                    speedListener.onSpeedConfirmed(currentSpeed);
                }
            }
        });
    }

    /**
     * 更新播放速度显示文本
     */
    private void updateSpeedText() {
        // Always two decimals: 1.4 shows as "x1.40", 0.35 as "x0.35".
        DecimalFormat decimalFormat = new DecimalFormat("##0.00");

        speedText.setText("x" + decimalFormat.format(currentSpeed));
    }

    /**
     * 设置初始播放速度
     *
     * @param currentSpeed 要设置的播放速度
     */
    public void setSpeed(float currentSpeed) {
        this.originalSpeed = currentSpeed;
        this.currentSpeed = currentSpeed;

        // Before the view exists only the fields are stored, and the delayed runnable in
        // initSeekbar applies them.
        if (rulerSeekbar != null) {
            rulerSeekbar.setProgress(speedToProgress(originalSpeed, 100));
            updateSpeedText();
        }
    }

    /**
     * 设置速度变化监听器
     *
     * @param listener 要设置的监听器
     */
    public void setSpeedChangeListener(SpeedChangeListener listener) {
        this.speedListener = listener;
    }

    /**
     * The negative button does nothing itself; the positive button reports originalSpeed and then
     * dismisses the dialog.
     */
    public void confirmDiscard() {
        DialogUtils.createAlertDialog(mContext, mContext.getString(R.string.dialog_tips),
                mContext.getString(R.string.cancel_all_changed),
                mContext.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                },
                mContext.getString(R.string.sure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (speedListener != null) {
                            speedListener.onSpeedCancelled(originalSpeed);
                        }
                        dialog.dismiss();
                    }
                }, false, null).show();
    }

    /**
     * 调用者可以实现以处理播放速度的确认，取消和改变。
     */
    public interface SpeedChangeListener {
        // 不修改速度退出该界面，建议采用之前的速度
        void onSpeedCancelled(float originalSpeed);

        // 速度发生变化时调用，finished 表示拖动是否结束
        void onSpeedChanged(float speed, boolean finished);

        // 修改速度并退出该界面，建议使用当前速度
        void onSpeedConfirmed(float currentSpeed);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // initButtons must run first because initSeekbar uses the rulerSeekbar and speedText it
        // looks up.
        mRoot = inflater.inflate(R.layout.vepub_fragment_speed, container, false);
        initButtons();
        initSeekbar();
        return mRoot;
    }
}
