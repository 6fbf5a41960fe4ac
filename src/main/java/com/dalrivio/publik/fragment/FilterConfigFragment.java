/*
 * Hosts a color-adjustment panel that keeps six float parameters (brightness, contrast,
 * saturation, sharpen, white balance, vignette) plus a vignette id in fields, with NaN meaning not
 * adjusted. A seek bar, a row of radio buttons and a scale view paired with a color-selector row
 * all turn a position into a 0..1 value. updateModeValue maps that value into the range of the
 * current mode, and applyValue copies every field into the ToningController's media param and asks
 * it to update the preview. Holding the diff button backs the param up, blanks all fields and
 * restores them on release, while the reset and cancel dialogs either blank the fields or reload
 * them from the param given to setMediaParam. The controller must be set before onStart, and the
 * listener and the all-toning flag before onCreateView, because those methods read them.
 */
package com.dalrivio.publik.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dalrivio.publik.R;
import com.dalrivio.publik.ui.ExtFilterSeekBar;
import com.dalrivio.publik.ui.edit.ColorMatchingViewGroup;
import com.dalrivio.publik.ui.edit.HorizontalScaleView;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.IMediaParamImp;
import com.dalrivio.publik.utils.ToningController;

import java.text.DecimalFormat;

/**
 * 调色功能fragment
 */
public class FilterConfigFragment extends BaseFragment implements View.OnClickListener {


    private RadioGroup radioGroup;
    private RadioButton brightnessButton;
    private RadioButton contrastButton;

    /**
     * Each adjustment field holds NaN until the user sets it and goes back to NaN on reset; NaN is
     * written through to the media param as is. The neutral value differs per field: 0 for
     * brightness, sharpen, white balance and vignette, 1 for contrast and saturation.
     */
    private float brightness = Float.NaN;
    private float contrast = Float.NaN;
    private float saturation = Float.NaN;
    private float sharpen = Float.NaN;
    private float whiteBalance = Float.NaN;
    private float vignette = Float.NaN; //渐晕0~1
    private int vignetteId = -1; //渐晕id 为-1时代表无渐晕

    /**
     * Codes stored in currentMode. Only the first six have a value mapping in updateModeValue and
     * a branch in checkCurrentMode, while tone, highlight and fade are only recorded by onClick.
     */
    private final int modeBrightness = 0;
    private final int modeContrast = 1;
    private final int modeSaturation = 2;
    private final int modeSharpen = 3;
    private final int modeTemperature = 4;
    private final int modeVignette = 5;
    private final int modeTone = 6; //色调
    private final int modeHighlight = 7; //亮部调色
    private final int modeFade = 8;

    /**
     * Sentinel for no selected item; onStart sets it, and checkCurrentMode sets it briefly so the
     * following onClick is not taken as a repeat click on the active item.
     */
    private final int modeNone = 100;
    private int currentMode = modeNone;

    private HorizontalScaleView scaleView;
    private ColorMatchingViewGroup colorGroup;
    private TextView progressText;
    private ExtFilterSeekBar seekBar;
    private ImageView brightnessIcon; //亮度操作提示
    private ImageView contrastIcon; //对比度操作提示
    private ImageView saturationIcon; //饱和度操作提示
    private ImageView sharpenIcon; //锐化操作提示
    private ImageView temperatureIcon; //白平衡操作提示
    private ImageView vignetteIcon; //渐晕操作提示
    private ImageView highlightIcon; //亮部操作提示
    private ImageView toneIcon; //色调操作提示
    private ImageView fadeIcon; //褪色操作提示

    private TextView resetButton;

    private RadioButton saturationButton;
    private RadioButton sharpenButton;
    private RadioButton temperatureButton;
    private RadioButton toneButton; //色调
    private RadioButton highlightButton; //亮部调色
    private RadioButton fadeButton; //褪色
    private RadioButton vignetteButton; //渐晕

    /**
     * Time of the last item click, compared with resetIntervalMs to detect a double click on the
     * already-active item, which resets that one parameter.
     */
    private long lastClickTime = 0;
    /**
     * Window for that double click in milliseconds: a second click at 1300 after one at 1000
     * differs by 300, under 400, so it resets.
     */
    private static int resetIntervalMs = 400;
    /**
     * Gates the reset button and the diff button; every applyValue sets it, onStart derives it
     * from whether any field is non-NaN, and only the reset confirmation clears it.
     */
    private boolean hasAdjustments = false;

    private ActionListener listener; //操作监听
    /**
     * Set by applyValue and cleared by setMediaParam; while true, the cancel button asks for
     * confirmation before listener.onCancel.
     */
    private boolean modified = false; //参数是否发生改变
    /**
     * showCancelDialog reloads the fields from this param, and when it is null the cancel path
     * falls back to resetAllValues.
     */
    private IMediaParamImp mediaParam; //外部传入的参数值
    private ToningController controller; //内部参数映射到底层效果
    private CheckBox toningAllCheckBox; //调色作用到所有
    /**
     * Read only in initViews, so it must be set before onCreateView to hide the check box and its
     * divider.
     */
    private boolean allToningVisible = true; //调色作用到所有视频可用
    private LinearLayout bottomMenu;

    public static FilterConfigFragment newInstance() {
        return new FilterConfigFragment();
    }


    /**
     * All fields are pushed into the controller's media param before controller.onValueChanged runs,
     * so the preview sees the state just written, including a NaN reset. This also marks the
     * session as modified and adjusted, so a caller that wants hasAdjustments false must clear it
     * after this call.
     */
    private void applyValue(float selected) {
        applyParams();
        modified = true;
        updateIndicatorVisibility();
        hasAdjustments = true;
        controller.onValueChanged(selected);
    }

    /**
     * 更新参数
     * @param selected 百分比 0~1
     */
    private int updateModeValue(float selected) {
        // Checks currentMode and writes only that mode's field, returning the string resource used
        // for the progress label.
        if (currentMode == modeBrightness) {
            // Maps 0..1 to -1..1 with 0 at the middle: 0.75 gives 0.5.
            brightness = selected * 2 - 1f;
            return R.string.filter_config_brightness;
        } else if (currentMode == modeContrast) {
            // Maps 0..1 to 0..4, so neutral contrast 1 sits at a quarter of the range: 0.25 gives
            // 1.
            contrast = selected * 4;
            return R.string.filter_config_contrast;
        } else if (currentMode == modeSaturation) {
            // Maps 0..1 to 0..2 with neutral 1 at the middle: 0.5 gives 1.
            this.saturation = selected * 2;
            return R.string.filter_config_saturation;
        } else if (currentMode == modeSharpen) {
            this.sharpen = selected;
            return R.string.filter_config_sharpness;
        } else if (currentMode == modeTemperature) {
            this.whiteBalance = selected;
            return R.string.filter_config_white_balance;
        } else if (currentMode == modeVignette) {
            setVignetteValue(selected);
            return R.string.filter_config_vignette;
        }

        // Tone, highlight, fade and none fall through here, changing no field and labelling the
        // value as brightness.
        return R.string.filter_config_brightness;
    }

    /**
     * Stores the vignette strength and derives the id written to the media param with it. Any
     * value in (0, 1] gets the fixed id, while 0, negatives, values above 1 and NaN (every
     * comparison with NaN is false) give -1, meaning no vignette.
     */
    private void setVignetteValue(float selected) {
        this.vignette = selected;

        if (this.vignette > 0 && this.vignette <= 1) {
            vignetteId = 0x00010011;
        } else {
            vignetteId = -1;
        }
    }

    /**
     * Wires the scale view and the color-selector row as a second control path alongside the radio
     * buttons and the seek bar. The selector's listener repeats onClick's per-item logic,
     * including the double-click reset, and also sets the scale view's range and position.
     */
    private void bindScaleAndColorViews() {
        scaleView = $(R.id.hsView);
        colorGroup = $(R.id.colorViewGroup);
        scaleView.setOnScrollListener(new HorizontalScaleView.ScrollListener() {
            int labelRes = R.string.filter_config_brightness;
            float value = 0;

            @Override
            public void onScaleChanged(int scale) {
                // Scale units are hundredths: scale 50 becomes 0.5 and is applied to the current
                // mode the same way as a seek bar position.
                value = (scale * 1.0f / 100);
                labelRes = updateModeValue(value);
                //预览效果
                applyValue(value);

                // Keeps the selector's displayed number in step with the scale the user scrolled
                // to.
                colorGroup.setCurrentNumber(scale);
            }
        });
        colorGroup.setOnClickListenner(new ColorMatchingViewGroup.SelectListener() {
            @Override
            public void onSelected(int position, int number) {
                // Positions follow the order brightness, contrast, saturation, sharpen, white
                // balance, vignette; number is passed on to the scale view at the end.
                if (position == 0) {
                    // Bipolar items give the scale view a range of -100..100; sharpen, white
                    // balance and vignette use 0..100.
                    scaleView.setNumber(100, -100);
                    if (currentMode == modeBrightness) {
                        // Tapping the active item again only matters when its value is set and not
                        // neutral; otherwise the tap is ignored entirely, including the scale
                        // update at the end.
                        if (Float.isNaN(brightness)||brightness==0) return;
                        // A second tap within resetIntervalMs clears this parameter and previews
                        // the change. It then falls through to reselect the item, which moves the
                        // seek bar to the neutral position; a slower tap only records its time.
                        if (System.currentTimeMillis() - lastClickTime < resetIntervalMs) {
                            brightness=Float.NaN;
                            applyValue(brightness);
                            onToast(getString(R.string.toning_reset) + getString(R.string.filter_config_brightness));
                        } else {
                            lastClickTime = System.currentTimeMillis();
                            return;
                        }
                    }
                    lastClickTime = System.currentTimeMillis();
                    currentMode = modeBrightness;
                    seekBar.setDefaultValue(50);
                    // Inverts the brightness mapping: with a max of 100 and brightness 0.5,
                    // progress is 100 * 1.5 / 2 = 75. A NaN brightness makes the result NaN, which
                    // the next check catches.
                    float progress = seekBar.getMax() * (brightness - -1) / 2f;
                    // An unset value puts the thumb at the middle and tells the seek bar the
                    // position was not chosen by hand.
                    if(Float.isNaN(progress)){
                        progress = seekBar.getMax() / 2f;
                        seekBar.setChangedByHand(false);
                    }else {
                        seekBar.setChangedByHand(true);
                    }
                    seekBar.setProgress((int) progress);
                } else if (position == 1) {
                    scaleView.setNumber(100, -100);
                    if (currentMode == modeContrast) {
                        if (Float.isNaN(contrast)||contrast==1) return;
                        if (System.currentTimeMillis() - lastClickTime < resetIntervalMs) {
                            contrast=Float.NaN;
                            applyValue(contrast);
                            onToast(getString(R.string.toning_reset) + getString(R.string.filter_config_contrast));
                        } else {
                            lastClickTime = System.currentTimeMillis();
                            return;
                        }
                    }
                    lastClickTime = System.currentTimeMillis();
                    currentMode = modeContrast;
                    // This default marks a quarter of the bar, which matches contrast 1 under the
                    // x4 mapping.
                    seekBar.setDefaultValue(25);

                    if(Float.isNaN(contrast)){
                        seekBar.setChangedByHand(false);
                        seekBar.setProgress((int) ((seekBar.getMax() * 1f) / 4));
                    }else {
                        seekBar.setChangedByHand(true);
                        seekBar.setProgress((int) ((seekBar.getMax() * contrast) / 4));
                    }
                } else if (position == 2) {
                    if (currentMode == modeSaturation) {
                        if (Float.isNaN(saturation)||saturation==1) return;
                        if (System.currentTimeMillis() - lastClickTime < resetIntervalMs) {
                            saturation=Float.NaN;
                            applyValue(saturation);
                            onToast(getString(R.string.toning_reset) + getString(R.string.filter_config_saturation));
                        } else {
                            lastClickTime = System.currentTimeMillis();
                            return;
                        }
                    }
                    lastClickTime = System.currentTimeMillis();
                    currentMode = modeSaturation;
                    seekBar.setDefaultValue(50);
                    if(Float.isNaN(saturation)){
                        seekBar.setChangedByHand(false);
                        seekBar.setProgress((int) ((seekBar.getMax() * 1) / 2f));
                    }else {
                        seekBar.setChangedByHand(true);
                        seekBar.setProgress((int) ((seekBar.getMax() * saturation) / 2f));
                    }
                    scaleView.setNumber(100, -100);
                } else if (position == 3) {
                    if (currentMode == modeSharpen) {
                        if (Float.isNaN(sharpen)||sharpen==0) return;
                        if (System.currentTimeMillis() - lastClickTime < resetIntervalMs) {
                            sharpen=Float.NaN;
                            applyValue(sharpen);
                            onToast(getString(R.string.toning_reset) + getString(R.string.filter_config_sharpness));
                        } else {
                            lastClickTime = System.currentTimeMillis();
                            return;
                        }
                    }
                    lastClickTime = System.currentTimeMillis();
                    currentMode = modeSharpen;
                    // Sharpen, white balance and vignette default to the start of the bar because
                    // their neutral value is 0.
                    seekBar.setDefaultValue(0);
                    if(Float.isNaN(sharpen)){
                        seekBar.setChangedByHand(false);
                    }else {
                        seekBar.setChangedByHand(true);
                    }
                    // With NaN sharpen the product is NaN, and Java casts NaN to int 0, so the
                    // thumb lands at the start.
                    seekBar.setProgress((int) (seekBar.getMax() * sharpen));
                    scaleView.setNumber(100, 0);
                } else if (position == 4) {
                    if (currentMode == modeTemperature) {
                        if (Float.isNaN(whiteBalance)||whiteBalance==0) return;
                        if (System.currentTimeMillis() - lastClickTime < resetIntervalMs) {
                            whiteBalance=Float.NaN;
                            applyValue(whiteBalance);
                            onToast(getString(R.string.toning_reset) + getString(R.string.filter_config_white_balance));
                        } else {
                            lastClickTime = System.currentTimeMillis();
                            return;
                        }
                    }
                    lastClickTime = System.currentTimeMillis();
                    currentMode = modeTemperature;
                    seekBar.setDefaultValue(0);
                    if(Float.isNaN(whiteBalance)){
                        seekBar.setChangedByHand(false);
                    }else {
                        seekBar.setChangedByHand(true);
                    }
                    seekBar.setProgress((int) (seekBar.getMax() * whiteBalance));
                    scaleView.setNumber(100, 0);
                } else if (position == 5) {
                    if (currentMode == modeVignette) {
                        if (Float.isNaN(vignette)||vignette==0) return;
                        if (System.currentTimeMillis() - lastClickTime < resetIntervalMs) {
                            vignetteId=-1;
                            vignette=Float.NaN;
                            applyValue(vignette);
                            onToast(getString(R.string.toning_reset) + getString(R.string.filter_config_vignette));
                        } else {
                            lastClickTime = System.currentTimeMillis();
                            return;
                        }
                    }
                    lastClickTime = System.currentTimeMillis();
                    currentMode = modeVignette;
                    seekBar.setDefaultValue(0);
                    // Vignette decides the by-hand flag from the id rather than from NaN, so a
                    // stored 0 with id -1 counts as untouched.
                    if(-1 != vignetteId){
                        seekBar.setChangedByHand(true);
                    }else {
                        seekBar.setChangedByHand(false);
                    }
                    seekBar.setProgress((int) (seekBar.getMax() * vignette));
                    scaleView.setNumber(100, 0);
                }
                // Runs for every position that did not return early, so a double-click reset also
                // moves the scale view to the number passed in.
                scaleView.setCurScale(number);
            }
        });
    }


    /**
     * Formats the 0..1 value for the progress label with two decimals, so 0.5 shows as 0.50.
     */
    private DecimalFormat formatter = new DecimalFormat("0.00");

    /**
     * Shows a parameter's icon only when the value is set and differs from neutral; contrast 1 or
     * brightness 0 keep their icons hidden. Only the six adjustable parameters are synced here,
     * and the tone, highlight and fade icons are left untouched.
     */
    private void updateIndicatorVisibility() {
        //同步参数操作提示图标是否显示
        if (!Float.isNaN(brightness) && brightness != 0) {
            brightnessIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the layout.
            brightnessIcon.setVisibility(View.INVISIBLE);
        }

        if (!Float.isNaN(contrast) && contrast != 1) {
            contrastIcon.setVisibility(View.VISIBLE);
        } else {
            contrastIcon.setVisibility(View.INVISIBLE);
        }

        if (!Float.isNaN(saturation) && saturation != 1) {
            saturationIcon.setVisibility(View.VISIBLE);
        } else {
            saturationIcon.setVisibility(View.INVISIBLE);
        }

        if (!Float.isNaN(sharpen) && sharpen != 0) {
            sharpenIcon.setVisibility(View.VISIBLE);
        } else {
            sharpenIcon.setVisibility(View.INVISIBLE);
        }

        if (!Float.isNaN(whiteBalance) && whiteBalance != 0) {
            temperatureIcon.setVisibility(View.VISIBLE);
        } else {
            temperatureIcon.setVisibility(View.INVISIBLE);
        }

        if (!Float.isNaN(vignette) && vignette != 0) {
            vignetteIcon.setVisibility(View.VISIBLE);
        } else {
            vignetteIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Used when an edit finishes, at the end of a drag or of the diff preview: it writes the
     * fields into the media param, then calls controller.onReset instead of onValueChanged.
     */
    private void commitChanges() {
        applyParams();
        controller.onReset();
    }

    /**
     * 应用参数到controller
     */
    private void applyParams() {
        // Writes straight into the controller's own param object, so the controller must be set
        // first; if it has no param, nothing is written and the fields stay local.
        IMediaParamImp imp = controller.getMediaParam();
        if (imp != null) {
            imp.setBrightness(brightness);
            imp.setContrast(contrast);
            imp.setSaturation(saturation);
            imp.setSharpen(sharpen);
            imp.setWhite(whiteBalance);
            imp.setVignette(vignette);
            imp.setVignetteId(vignetteId);
        }
    }

    /**
     * 重置所有调色参数
     */
    private void resetAllValues() {
        // Puts every field back into the unset NaN state, with the vignette id at -1.
        brightness = Float.NaN;
        contrast = Float.NaN;
        saturation = Float.NaN;
        sharpen = Float.NaN;
        vignette = Float.NaN;
        whiteBalance = Float.NaN;
        vignetteId = -1;
        //重置完成后触发对应效果
        checkCurrentMode();
        // Pushes the NaN fields to the controller and refreshes the icons; the 0 only reaches
        // controller.onValueChanged. This also sets hasAdjustments, which the reset dialog clears
        // afterwards.
        applyValue(0);
    }

    /**
     * Re-enters the active item so the seek bar reflects the current fields; used after values are
     * reset or restored. The other modes are left as they are.
     */
    private void checkCurrentMode() {
        if (currentMode == modeBrightness) {
            // Clearing the mode first keeps onClick from treating this as a second tap on the
            // active item, which could reset the value or return early. setChecked then syncs the
            // radio button, since onClick itself never checks it.
            currentMode = modeNone;
            this.onClick(brightnessButton);
            brightnessButton.setChecked(true);
        } else if (currentMode == modeContrast) {
            currentMode = modeNone;
            this.onClick(contrastButton);
            contrastButton.setChecked(true);
        } else if (currentMode == modeSaturation) {
            currentMode = modeNone;
            this.onClick(saturationButton);
            saturationButton.setChecked(true);
        } else if (currentMode == modeSharpen) {
            currentMode = modeNone;
            this.onClick(sharpenButton);
            sharpenButton.setChecked(true);
        } else if (currentMode == modeTemperature) {
            currentMode = modeNone;
            this.onClick(temperatureButton);
            temperatureButton.setChecked(true);
        } else if (currentMode == modeVignette) {
            currentMode = modeNone;
            this.onClick(vignetteButton);
            vignetteButton.setChecked(true);
        }
    }

    /**
     * 弹出提示是否确定重置对话框
     */
    private void showResetConfirm() {
        String msg = getString(R.string.toning_reset_msg);

        DialogUtils.showDialog(this.getContext(), "", msg,
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining still resyncs the seek bar with the active item.
                        checkCurrentMode();
                    }
                }, getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetAllValues();
                        // Cleared after resetAllValues because that method's applyValue call sets
                        // the flag to true.
                        hasAdjustments = false;
                    }
                });
    }

    /**
     * Finds the views, attaches the seek bar, diff-button, item and bottom-menu listeners, and
     * decides which optional parts to show from allToningVisible and listener.
     */
    private void initViews() {
        toningAllCheckBox = $(R.id.cbToningAll);
        if (!allToningVisible) {
            $(R.id.line).setVisibility(View.GONE);
            toningAllCheckBox.setVisibility(View.GONE);
        }
        progressText = $(R.id.tv_progress);
        resetButton = $(R.id.btnReset);
        seekBar = $(R.id.sbar_range);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int labelRes = R.string.filter_config_brightness;
            float value = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values change only on user drags. Programmatic setProgress calls, such as those
                // in onClick, just refresh the label with the value and label this listener kept
                // from before.
                if (fromUser) {
                    value = progress * 1.0f / seekBar.getMax();
                    labelRes = updateModeValue(value);
                    //预览效果
                    applyValue(value);
                }
                progressText.setText(getText(labelRes) + " " + formatter.format(value));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Any drag marks the bar as changed by hand, even one that starts at the default
                // position.
                FilterConfigFragment.this.seekBar.setChangedByHand(true);
                value = seekBar.getProgress() * 1.0f / seekBar.getMax();
                labelRes = updateModeValue(value);
                // Tells the controller which item is being dragged and its start value before
                // applyValue runs on later progress changes.
                controller.onItemValueChanged(labelRes, value);
                progressText.setVisibility(View.VISIBLE);
                progressText.setText(getText(labelRes) + " " + formatter.format(value));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                value = seekBar.getProgress() * 1.0f / seekBar.getMax();
                labelRes = updateModeValue(value);
                // Releasing the thumb commits through commitChanges instead of applyValue, so the
                // controller receives onReset at the end of each drag.
                commitChanges();
                progressText.setVisibility(View.INVISIBLE);
            }
        });

        brightnessIcon = $(R.id.iv_brightness);
        contrastIcon = $(R.id.iv_contrast);
        fadeIcon = $(R.id.iv_fade);
        highlightIcon = $(R.id.iv_hightlight);
        saturationIcon = $(R.id.iv_saturation);
        sharpenIcon = $(R.id.iv_sharpen);
        temperatureIcon = $(R.id.iv_temperature);
        toneIcon = $(R.id.iv_tone);
        vignetteIcon = $(R.id.iv_vignette);

        radioGroup = $(R.id.btn_radio_group);

        brightnessButton = $(R.id.btn_brightness);
        contrastButton = $(R.id.btn_contrast);
        fadeButton = $(R.id.btn_fade);
        highlightButton = $(R.id.btn_hightlight);
        saturationButton = $(R.id.btn_saturation);
        sharpenButton = $(R.id.btn_sharpen);
        temperatureButton = $(R.id.btn_temperature);
        toneButton = $(R.id.btn_tone);
        vignetteButton = $(R.id.btn_vignette);

        // Press-and-hold compare button: while it is held the preview shows no adjustments, and on
        // release the saved values come back.
        $(R.id.btnDiff).setOnTouchListener(new View.OnTouchListener() { //初始值按钮
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With nothing adjusted there is nothing to compare, so events are consumed and
                // ignored.
                if (!hasAdjustments) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startDiffPreview();

                    progressText.setVisibility(View.VISIBLE);
                    progressText.setText(getText(R.string.toning_diff_msg));
                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {
                    endDiffPreview();

                    progressText.setVisibility(View.INVISIBLE);
                }

                // Returning true for the down event keeps the later up or cancel event coming to
                // this listener.
                return true;
            }
        });

        brightnessButton.setOnClickListener(this);
        contrastButton.setOnClickListener(this);
        fadeButton.setOnClickListener(this);
        highlightButton.setOnClickListener(this);
        saturationButton.setOnClickListener(this);
        sharpenButton.setOnClickListener(this);
        temperatureButton.setOnClickListener(this);
        toneButton.setOnClickListener(this);
        vignetteButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        bottomMenu = $(R.id.bottom_menu);
        // The confirm/cancel bar only appears when setListener was called before the view was
        // created.
        if (listener == null) {
            bottomMenu.setVisibility(View.GONE);
        } else {
            bottomMenu.setVisibility(View.VISIBLE);
            $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unsaved changes need confirmation before the caller is told to cancel.
                    if (modified) {
                        showCancelDialog();
                    } else {
                        listener.onCancel();
                    }
                }
            });

            $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onConfirm();
                }
            });

            ((TextView) $(R.id.tvBottomTitle)).setText(getString(R.string.toning));
        }
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Also clears modified, so a cancel right after opening calls listener.onCancel without a
     * dialog.
     */
    public void setMediaParam(IMediaParamImp param) {
        this.mediaParam = param;
        modified = false;
    }

    /**
     * 设置用于实时预览的controller
     */
    public void setController(ToningController controller) {
        this.controller = controller;
    }

    /**
     * 设置调色功能是否作用到所有轨道
     */
    public void setAllToningVisible(boolean enable) {
        this.allToningVisible = enable;
    }

    /**
     * toningAll是否勾选, 注意这里会调用applyParams方法，调用前需要先setController
     */
    public boolean isToningAllChecked() {
        // Pushes the fields first so the controller's param holds the current state when the
        // caller reads this choice.
        applyParams();
        return toningAllCheckBox.isChecked();
    }

    /**
     * 弹出参数变化提示是否取消的对话框
     */
    public void showCancelDialog() {
        // Only the confirm button acts; the negative button's handler is empty.
        DialogUtils.createDialog(mContext, mContext.getString(R.string.dialog_tips), mContext.getString(R.string.cancel_all_changed),
                mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, mContext.getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //恢复以前调色参数，若没有当前为进入页面时为无调色状态，重置为无调色
                        if (mediaParam != null) {
                            // Restores the values captured by setMediaParam and re-enters the
                            // active item so the seek bar and preview follow.
                            brightness = mediaParam.getBrightness();
                            contrast = mediaParam.getContrast();
                            saturation = mediaParam.getSaturation();
                            sharpen = mediaParam.getSharpen();
                            vignette = mediaParam.getVignette();
                            whiteBalance = mediaParam.getWhite();
                            vignetteId = mediaParam.getVignetteId();
                            checkCurrentMode();
                            applyValue(0);
                        } else {
                            // Without a saved param, cancelling returns to the no-adjustment
                            // state.
                            resetAllValues();
                        }
                        // The caller is told to cancel only after the restored values have been
                        // pushed to the controller.
                        listener.onCancel();
                        dialog.dismiss();
                    }
                }, false,null).show();
    }

    /**
     * Snapshot of the controller's param taken when the diff button is pressed and read back on
     * release; it is not cleared afterwards.
     */
    private IMediaParamImp backupParam = null;

    public void startDiffPreview() {
        // The copy must be taken before resetAllValues, because that writes NaN into the
        // controller's own param object.
        backupParam = controller.getMediaParam().copy();

        resetAllValues();
    }

    public void endDiffPreview() {
        // With no backup the fields keep the blank state the preview set.
        if (backupParam != null) {
            brightness = backupParam.getBrightness();
            contrast = backupParam.getContrast();
            saturation = backupParam.getSaturation();
            sharpen = backupParam.getSharpen();
            vignette = backupParam.getVignette();
            whiteBalance = backupParam.getWhite();
            vignetteId = backupParam.getVignetteId();
        }
        // Resyncs the seek bar and the icons before commitChanges sends the restored values.
        checkCurrentMode();
        updateIndicatorVisibility();

        commitChanges();
    }

    /**
     * Handles the reset button and the nine item buttons; the item branches mirror the
     * color-selector listener but leave the scale view alone.
     */
    @Override
    public void onClick(View view) {
         int i = view.getId();
         if (i == R.id.btnReset) {
            // Reset does nothing when there is nothing to reset; otherwise the all-toning box is
            // unticked before the confirm dialog opens.
            if (!hasAdjustments) {
                return;
            }
            toningAllCheckBox.setChecked(false);
            showResetConfirm();
        } else {
            // Any item click reveals the seek bar that onStart hid.
            seekBar.setVisibility(View.VISIBLE);

            if (i == R.id.btn_brightness) {
                if (currentMode == modeBrightness) {
                    if (Float.isNaN(brightness)||brightness==0) return;
                    if (System.currentTimeMillis() - lastClickTime < resetIntervalMs) {
                        brightness=Float.NaN;
                        applyValue(brightness);
                        onToast(getString(R.string.toning_reset) + getString(R.string.filter_config_brightness));
                    } else {
                        lastClickTime = System.currentTimeMillis();
                        return;
                    }
                }
                lastClickTime = System.currentTimeMillis();
                currentMode = modeBrightness;
                seekBar.setDefaultValue(50);
                // Same inverse mapping as the selector: brightness -0.5 with a max of 100 gives
                // 100 * 0.5 / 2 = 25.
                float progress = seekBar.getMax() * (brightness - -1) / 2f;
                if(Float.isNaN(progress)){
                    progress = seekBar.getMax() / 2f;
                    seekBar.setChangedByHand(false);
                }else {
                    seekBar.setChangedByHand(true);
                }
                seekBar.setProgress((int) progress);
            } else if (i == R.id.btn_contrast) {
                if (currentMode == modeContrast) {
                    if (Float.isNaN(contrast)||contrast==1) return;
                    if (System.currentTimeMillis() - lastClickTime < resetIntervalMs) {
                        contrast=Float.NaN;
                        applyValue(contrast);
                        onToast(getString(R.string.toning_reset) + getString(R.string.filter_config_contrast));
                    } else {
                        lastClickTime = System.currentTimeMillis();
                        return;
                    }
                }
                lastClickTime = System.currentTimeMillis();
                currentMode = modeContrast;
                seekBar.setDefaultValue(25);
                if(Float.isNaN(contrast)){
                    seekBar.setChangedByHand(false);
                    seekBar.setProgress((int) ((seekBar.getMax() * 1f) / 4));
                }else {
                    seekBar.setChangedByHand(true);
                    seekBar.setProgress((int) ((seekBar.getMax() * contrast) / 4));
                }
            } else if (i == R.id.btn_saturation) {
                if (currentMode == modeSaturation) {
                    if (Float.isNaN(saturation)||saturation==1) return;
                    if (System.currentTimeMillis() - lastClickTime < resetIntervalMs) {
                        saturation=Float.NaN;
                        applyValue(saturation);
                        onToast(getString(R.string.toning_reset) + getString(R.string.filter_config_saturation));
                    } else {
                        lastClickTime = System.currentTimeMillis();
                        return;
                    }
                }
                lastClickTime = System.currentTimeMillis();
                currentMode = modeSaturation;
                seekBar.setDefaultValue(50);
                if(Float.isNaN(saturation)){
                    seekBar.setChangedByHand(false);
                    seekBar.setProgress((int) ((seekBar.getMax() * 1) / 2f));
                }else {
                    seekBar.setChangedByHand(true);
                    seekBar.setProgress((int) ((seekBar.getMax() * saturation) / 2f));
                }
            } else if (i == R.id.btn_sharpen) {
                if (currentMode == modeSharpen) {
                    if (Float.isNaN(sharpen)||sharpen==0) return;
                    if (System.currentTimeMillis() - lastClickTime < resetIntervalMs) {
                        sharpen=Float.NaN;
                        applyValue(sharpen);
                        onToast(getString(R.string.toning_reset) + getString(R.string.filter_config_sharpness));
                    } else {
                        lastClickTime = System.currentTimeMillis();
                        return;
                    }
                }
                lastClickTime = System.currentTimeMillis();
                currentMode = modeSharpen;
                seekBar.setDefaultValue(0);
                if(Float.isNaN(sharpen)){
                    seekBar.setChangedByHand(false);
                }else {
                    seekBar.setChangedByHand(true);
                }
                seekBar.setProgress((int) (seekBar.getMax() * sharpen));
            } else if (i == R.id.btn_temperature) {
                if (currentMode == modeTemperature) {
                    if (Float.isNaN(whiteBalance)||whiteBalance==0) return;
                    if (System.currentTimeMillis() - lastClickTime < resetIntervalMs) {
                        whiteBalance=Float.NaN;
                        applyValue(whiteBalance);
                        onToast(getString(R.string.toning_reset) + getString(R.string.filter_config_white_balance));
                    } else {
                        lastClickTime = System.currentTimeMillis();
                        return;
                    }
                }
                lastClickTime = System.currentTimeMillis();
                currentMode = modeTemperature;
                seekBar.setDefaultValue(0);
                if(Float.isNaN(whiteBalance)){
                    seekBar.setChangedByHand(false);
                }else {
                    seekBar.setChangedByHand(true);
                }
                seekBar.setProgress((int) (seekBar.getMax() * whiteBalance));
            } else if (i == R.id.btn_vignette) {
                if (currentMode == modeVignette) {
                    if (Float.isNaN(vignette)||vignette==0) return;
                    if (System.currentTimeMillis() - lastClickTime < resetIntervalMs) {
                        vignetteId=-1;
                        vignette=Float.NaN;
                        applyValue(vignette);
                        onToast(getString(R.string.toning_reset) + getString(R.string.filter_config_vignette));
                    } else {
                        lastClickTime = System.currentTimeMillis();
                        return;
                    }
                }
                lastClickTime = System.currentTimeMillis();
                currentMode = modeVignette;
                seekBar.setDefaultValue(0);
                if(-1 != vignetteId){
                    seekBar.setChangedByHand(true);
                }else {
                    seekBar.setChangedByHand(false);
                }
                seekBar.setProgress((int) (seekBar.getMax() * vignette));
            } else if (i == R.id.btn_fade) {
                // These three items only record the mode; the bar keeps its previous position, and
                // later drags change no field.
                currentMode = modeFade;
            } else if (i == R.id.btn_hightlight) {
                currentMode = modeHighlight;
            } else if (i == R.id.btn_tone) {
                currentMode = modeTone;
            }
        }
    }


    /**
     * Inflates the layout and wires listeners; initViews runs first because the callbacks set up
     * by bindScaleAndColorViews use the seek bar it finds.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.vepub_fragment_fiter_config_layout, container, false);
        initViews();
        bindScaleAndColorViews();

        return mRoot;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the controller without a null check, so setController must be called before the
        // fragment starts.
        IMediaParamImp param = controller.getMediaParam();
        if (param != null) {
            brightness = param.getBrightness();
            contrast = param.getContrast();
            saturation = param.getSaturation();
            sharpen = param.getSharpen();
            vignette = param.getVignette();
            whiteBalance = param.getWhite();
            vignetteId = param.getVignetteId();

            // Any set field counts as an adjustment, even a neutral one such as contrast 1, which
            // enables reset and diff while its icon stays hidden.
            hasAdjustments = !Float.isNaN(brightness) || !Float.isNaN(contrast) || !Float.isNaN(saturation) || !Float.isNaN(sharpen) || !Float.isNaN(whiteBalance) || !Float.isNaN(vignette);
        }

        // Each start returns the panel to no selected item, with the seek bar hidden until an item
        // is clicked.
        seekBar.setVisibility(View.INVISIBLE);

        radioGroup.clearCheck();

        toningAllCheckBox.setChecked(false);

        currentMode = modeNone;

        updateIndicatorVisibility();
    }

    /**
     * Callbacks for the bottom bar: onConfirm from the confirm button, and onCancel from the
     * cancel button, either directly or after the discard dialog.
     */
    public interface ActionListener {
        void onCancel();

        void onConfirm();
    }
}
