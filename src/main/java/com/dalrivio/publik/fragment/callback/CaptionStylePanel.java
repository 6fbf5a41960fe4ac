/*
 * Drives a caption style editor whose radio tabs pick one property: text color, stroke, shadow,
 * label color or opacity. One shared color picker, a "no color" button and one shared slider edit
 * whichever property `currentMode` names. Changes go to a single optional `StyleChangeListener`.
 * Slider values are stored as 0–1 fractions and scaled on output (stroke ×5, shadow ×10, opacity
 * inverted), and the public setters apply the reverse mapping. `selectMode` shows the controls for
 * a tab and loads the stored value into the slider or picker. Five preset buttons send a whole
 * `StyleParams` to the listener and copy it into the panel.
 */
package com.dalrivio.publik.fragment.callback;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalrivio.publik.R;
import com.dalrivio.publik.ui.ColorDragView;
import com.dalrivio.publik.ui.ColorPicker;
import com.dalrivio.publik.ui.ExtSeekBar2;

import java.util.ArrayList;

/**
 * 字幕样式设置面板
 */
public class CaptionStylePanel {
    // 控件
    private RadioGroup modeGroup;
    private RadioButton textRadio;
    private RadioButton strokeRadio;
    private RadioButton shadowRadio;
    private RadioButton labelRadio;
    private RadioButton alphaRadio;
    private LinearLayout presetLayout;
    private LinearLayout colorLayout;
    private ImageView noneColorButton;
    private TextView boldButton;
    private TextView italicButton;
    private LinearLayout seekbarLayout;
    private TextView barValueText;
    private ExtSeekBar2 strokeSeekBar;
    private ColorDragView colorDragView;
    private StyleChangeListener styleListener;
    // style values
    private float strokeWidth;
    private int strokeColor;
    private int strokeScale = 5;

    /**
     * Shadow radius follows the same scheme with `shadowScale` 10, so fraction 0.3 is reported as
     * 3.0.
     */
    private int shadowColor;
    private float shadowRadius;
    private int shadowScale = 10;

    /**
     * Stored as 1 minus opacity, matching the inverted slider.
     */
    private float alpha;
    private int labelColor;
    private int textColor;

    private Context context;
    private View rootView;
    /**
     * Compared against radio button view ids in `selectMode`; the constructor starts it at
     * `modeText`.
     */
    private int checkedId;
    private final int modeText = 0;
    private final int modeStroke = 1;
    private final int modeShadow = 2;
    private final int modeLabel = 3;
    private final int modeAlpha = 4;
    /**
     * Chooses which field the shared picker, no-color button and slider write to.
     */
    private int currentMode = modeText;
    private Drawable promptDrawable;
    /**
     * Button N applies element N-1.
     */
    private ArrayList<StyleParams> presets;
    private boolean boldOn = false;
    private boolean italicOn = false;

    // 样式ValueObject
    public class StyleParams {
        private int textColor;
        private int strokeColor;
        private float strokeWidth;
        private int shadowColor;
        private float shadowRadius;
        private int labelColor;
        private float alpha;
        private boolean bold;
        private boolean italic;

        /**
         * 样式配置类
         * 存储各种样式的参数
         *
         * @param textColor    文字色
         * @param strokeColor  描边色
         * @param strokeWidth  描边宽度
         * @param shadowColor  阴影色
         * @param shadowRadius 阴影半径
         * @param labelColor   标签色
         * @param alpha        不透明度
         */
        public StyleParams(int textColor, int strokeColor, float strokeWidth, int shadowColor, float shadowRadius, int labelColor, float alpha, boolean bold, boolean italic) {
            // 初始化样式参数
            this.textColor = textColor;
            this.strokeColor = strokeColor;
            this.strokeWidth = strokeWidth;
            this.shadowColor = shadowColor;
            this.shadowRadius = shadowRadius;
            this.labelColor = labelColor;
            this.alpha = alpha;
            this.bold = bold;
            this.italic = italic;
        }

        public int getTextColor() {
            return textColor;
        }

        public int getStrokeColor() {
            return strokeColor;
        }

        public float getStrokeWidth() {
            return strokeWidth;
        }

        public int getShadowColor() {
            return shadowColor;
        }

        public float getShadowRadius() {
            return shadowRadius;
        }

        public int getLabelColor() {
            return labelColor;
        }

        public float getAlpha() {
            return alpha;
        }

        public boolean isBold() {// 返回是否加粗
            return bold;
        }

        public boolean isItalic() {// 返回是否斜体
            return italic;
        }
    }

    /**
     * 字幕样式配置面板
     * 包含文字、描边、阴影、透明度等样式控制
     *
     * @param context  上下文,用于获取资源
     * @param rootView 面板根视图,包含所有控件
     */
    public CaptionStylePanel(final Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;

        // 初始化提示点图标
        promptDrawable = this.context.getResources().getDrawable(R.drawable.vepub_prompt_point_white);
        // 设置图标大小
        promptDrawable.setBounds(0, 0,
                promptDrawable.getMinimumWidth(),
                promptDrawable.getMinimumHeight());

        // 初始化单选组
        modeGroup = rootView.findViewById(R.id.rg_menu);
        textRadio = rootView.findViewById(R.id.rb_text);
        strokeRadio = rootView.findViewById(R.id.rb_stroke);
        shadowRadio = rootView.findViewById(R.id.rb_shadow);
        labelRadio = rootView.findViewById(R.id.rb_label);
        alphaRadio = rootView.findViewById(R.id.rb_alpha);

        // 默认选中文字模式
        textRadio.setChecked(true);
        // The bottom drawable is the marker for the active tab.
        textRadio.setCompoundDrawables(null, null, null, promptDrawable);
        checkedId = modeText;
        // The group reports the checked button's view id, which `selectMode` compares with the
        // `R.id` values; a repeat call with the id already stored returns at its first check.
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectMode(checkedId);
            }
        });

        // init color config
        presetLayout = rootView.findViewById(R.id.ll_preset);
        colorLayout = rootView.findViewById(R.id.ll_color);
        noneColorButton = rootView.findViewById(R.id.btn_color_none);
        // Clears the color of the active property to transparent. Opacity mode has no color, so
        // nothing happens there.
        noneColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 无色
                if (currentMode == modeText) {// 文字色
                    textColor = Color.TRANSPARENT;
                    if (styleListener != null) {
                        styleListener.onTextColorChanged(textColor);
                    }
                } else if (currentMode == modeStroke) {// 描边色
                    strokeColor = Color.TRANSPARENT;
                    if (styleListener != null) {
                        // Stroke and shadow callbacks always carry their scaled size along with
                        // the color.
                        styleListener.onStrokeChanged(strokeColor, strokeWidth * strokeScale);
                    }
                } else if (currentMode == modeShadow) {// 阴影色
                    shadowColor = Color.TRANSPARENT;
                    if (styleListener != null) {
                        styleListener.onShadowChanged(shadowColor, shadowRadius * shadowScale);
                    }
                } else if (currentMode == modeLabel) {// 标签色
                    labelColor = Color.TRANSPARENT;
                    if (styleListener != null) {
                        styleListener.onLabelColorChanged(labelColor);
                    }
                }
            }
        });

        // 初始化预设按钮
        rootView.findViewById(R.id.btn_preset_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyPreset(1);
            }
        });
        rootView.findViewById(R.id.btn_preset_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyPreset(2);
            }
        });
        rootView.findViewById(R.id.btn_preset_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyPreset(3);
            }
        });
        rootView.findViewById(R.id.btn_preset_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyPreset(4);
            }
        });
        rootView.findViewById(R.id.btn_preset_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyPreset(5);
            }
        });


        boldButton = rootView.findViewById(R.id.btn_bold);
        italicButton = rootView.findViewById(R.id.btn_italic);
        boldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles local state, tints the button orange when on and white when off, then
                // reports the new state.
                boldOn = !boldOn;
                boldButton.setTextColor(ContextCompat.getColor(CaptionStylePanel.this.context, boldOn ? R.color.vepub_main_orange : R.color.white));
                if (styleListener != null) {
                    styleListener.onBoldChanged(boldOn);
                }
            }
        });
        italicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                italicOn = !italicOn;
                italicButton.setTextColor(ContextCompat.getColor(CaptionStylePanel.this.context, italicOn ? R.color.vepub_main_orange : R.color.white));
                if (styleListener != null) {
                    styleListener.onItalicChanged(italicOn);
                }
            }
        });

        // config seekbar var
        seekbarLayout = rootView.findViewById(R.id.ll_seekbar);
        barValueText = rootView.findViewById(R.id.tv_bar_value);
        strokeSeekBar = rootView.findViewById(R.id.seekbar);
        strokeSeekBar.setIsShowPrompt(false);
        strokeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The percent label updates for every change, including `setProgress` calls made
                // by `selectMode`. State changes and callbacks happen only for user drags, so
                // switching tabs emits nothing.
                barValueText.setText(progress + "%");
                if (fromUser) {
                    // Progress 40 gives 0.4; in stroke mode the listener then gets 0.4 × 5 = 2.0.
                    float progressCompat = progress / 100f;
                    if (currentMode == modeStroke) {// 描边
                        strokeWidth = progressCompat;
                        // Progress 0 is stored as 0.0001, so the reported width is 0.0005 rather
                        // than 0.
                        strokeWidth = strokeWidth == 0 ? 0.0001f : strokeWidth;
                        if (styleListener != null) {
                            styleListener.onStrokeChanged(strokeColor, strokeWidth * strokeScale);
                        }
                    } else if (currentMode == modeShadow) {// 阴影半径
                        // Progress 30 gives 0.3, reported as radius 3.0.
                        shadowRadius = progressCompat;
                        if (styleListener != null) {
                            styleListener.onShadowChanged(shadowColor, shadowRadius * shadowScale);
                        }
                    } else if (currentMode == modeAlpha) {// 不透明
                        // The slider is inverted here. Dragging to 30% stores 0.3 and reports an
                        // opacity of 0.7.
                        alpha = progressCompat;
                        if (styleListener != null) {
                            styleListener.onAlphaChanged(1 - alpha);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // config main color picker
        colorDragView = rootView.findViewById(R.id.color);
        // Sends the picked color to the active property, the same routing the no-color button
        // uses; opacity mode ignores it.
        colorDragView.setColorChangedListener(new ColorPicker.ColorChangeListener() {
            @Override
            public void onColorChanged(int color, int position) {
                if (currentMode == modeText) {// 文字色
                    textColor = color;
                    if (styleListener != null) {
                        styleListener.onTextColorChanged(textColor);
                    }
                } else if (currentMode == modeStroke) {// 描边色
                    strokeColor = color;
                    if (styleListener != null) {
                        styleListener.onStrokeChanged(strokeColor, strokeWidth * strokeScale);
                    }
                } else if (currentMode == modeShadow) {// 阴影色
                    shadowColor = color;
                    if (styleListener != null) {
                        styleListener.onShadowChanged(shadowColor, shadowRadius * shadowScale);
                    }
                } else if (currentMode == modeLabel) {// 标签色
                    labelColor = color;
                    if (styleListener != null) {
                        styleListener.onLabelColorChanged(labelColor);
                    }
                }
            }
        });

        // 初始化预设样式列表
        presets = new ArrayList<>();
        // Preset stroke widths are in reported units. `setStrokeWidth(2f)` stores 0.4, which shows
        // as 40% on the slider.
        presets.add(new StyleParams(Color.WHITE, Color.TRANSPARENT, 0f, Color.TRANSPARENT, 0f, Color.TRANSPARENT, 1f, false, false));// 白字
        presets.add(new StyleParams(Color.BLACK, Color.WHITE, 2f, Color.TRANSPARENT, 0f, Color.TRANSPARENT, 1f, false, false));// 白边黑字样式 - 白边黑字
        presets.add(new StyleParams(Color.WHITE, 0xffff0016, 2f, Color.TRANSPARENT, 0f, Color.TRANSPARENT, 1f, false, false));// 红边白字样式 - 红边白字
        presets.add(new StyleParams(Color.BLACK, Color.TRANSPARENT, 0f, Color.TRANSPARENT, 0f, 0xfffee969, 1f, false, false));// 黑字黄色标签
        presets.add(new StyleParams(0xff17b49f, Color.TRANSPARENT, 0f, Color.TRANSPARENT, 0f, Color.WHITE, 1f, false, false));// 青色文字白色标签
    }

    /**
     * Accepts 1 through `presets.size()` and ignores any other index. Nothing changes when no
     * listener is set. Otherwise the listener gets the whole preset first, then the setters copy
     * it in without further callbacks. Bold and italic tints update at once, but the slider and
     * picker show the new values only on the next `selectMode`.
     */
    private void applyPreset(int index) {
        if (index <= 0 || index > this.presets.size()) return;
        if (styleListener != null) {
            StyleParams params = presets.get(index - 1);
            styleListener.onPresetApplied(params);
            setTextColor(params.getTextColor());
            setStrokeColor(params.getStrokeColor());
            setStrokeWidth(params.getStrokeWidth());
            setShadowColor(params.getShadowColor());
            setShadowRadius(params.getShadowRadius());
            setLabelColor(params.getLabelColor());
            setAlpha(params.getAlpha());
            setBold(params.isBold());
            setItalic(params.isItalic());
        }
    }

    /**
     * Returns the last id stored by `selectMode`, or `modeText` before any tab change.
     */
    public int getCheckedId() {
        return checkedId;
    }

    /**
     * Reverse of the ×5 output scaling: 2f becomes 0.4.
     */
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth / strokeScale;
    }

    /**
     * Clears every tab, marker and control row, then restores the ones for the chosen id: text
     * shows color and presets, stroke and shadow show color and the slider, label shows color
     * only, and opacity shows the slider only. An id that matches no branch leaves everything
     * hidden and `currentMode` unchanged.
     */
    public void selectMode(int id) {
        if (checkedId == id) return;
        checkedId = id;

        // 清除所有选中状态
        textRadio.setChecked(false);
        strokeRadio.setChecked(false);
        shadowRadio.setChecked(false);
        labelRadio.setChecked(false);
        alphaRadio.setChecked(false);

        textRadio.setCompoundDrawables(null, null, null, null);
        strokeRadio.setCompoundDrawables(null, null, null, null);
        shadowRadio.setCompoundDrawables(null, null, null, null);
        labelRadio.setCompoundDrawables(null, null, null, null);
        alphaRadio.setCompoundDrawables(null, null, null, null);

        colorLayout.setVisibility(View.GONE);
        presetLayout.setVisibility(View.GONE);
        seekbarLayout.setVisibility(View.GONE);

        if (id == R.id.rb_text) {// 文字模式
            currentMode = modeText;
            colorLayout.setVisibility(View.VISIBLE);
            presetLayout.setVisibility(View.VISIBLE);
            textRadio.setChecked(true);
            textRadio.setCompoundDrawables(null, null, null, promptDrawable);
            // A transparent stored color leaves the picker where it was instead of moving it.
            if (textColor != Color.TRANSPARENT) {
                colorDragView.setColor(textColor);
            }
        } else if (id == R.id.rb_stroke) {// 描边模式
            currentMode = modeStroke;
            colorLayout.setVisibility(View.VISIBLE);
            seekbarLayout.setVisibility(View.VISIBLE);
            strokeSeekBar.setProgress((int) (strokeWidth * 100));
            strokeRadio.setChecked(true);
            strokeRadio.setCompoundDrawables(null, null, null, promptDrawable);
            if (strokeColor != Color.TRANSPARENT) {
                colorDragView.setColor(strokeColor);
            }
        } else if (id == R.id.rb_shadow) {// 阴影模式
            currentMode = modeShadow;
            colorLayout.setVisibility(View.VISIBLE);
            seekbarLayout.setVisibility(View.VISIBLE);
            strokeSeekBar.setProgress((int) (shadowRadius * 100));
            shadowRadio.setChecked(true);
            shadowRadio.setCompoundDrawables(null, null, null, promptDrawable);
            if (shadowColor != Color.TRANSPARENT) {
                colorDragView.setColor(shadowColor);
            }
        } else if (id == R.id.rb_label) {// 标签/背景模式
            currentMode = modeLabel;
            colorLayout.setVisibility(View.VISIBLE);
            labelRadio.setChecked(true);
            labelRadio.setCompoundDrawables(null, null, null, promptDrawable);
            if (labelColor != Color.TRANSPARENT) {
                colorDragView.setColor(labelColor);
            }
        } else if (id == R.id.rb_alpha) {// 不透明模式
            currentMode = modeAlpha;
            seekbarLayout.setVisibility(View.VISIBLE);
            // An opacity of 0.7 is stored as 0.3, so the slider shows 30%.
            strokeSeekBar.setProgress((int) (alpha * 100));
            alphaRadio.setChecked(true);
            alphaRadio.setCompoundDrawables(null, null, null, promptDrawable);
        }
    }

    // listener
    public interface StyleChangeListener {
        /**
         * 当文字颜色改变时回调
         *
         * @param color 新的文字颜色，ARGB格式
         */
        void onTextColorChanged(int color);

        /**
         * 当描边参数改变时回调
         *
         * @param color 描边颜色，ARGB格式
         * @param width 描边宽度
         */
        void onStrokeChanged(int color, float width);

        /**
         * 当阴影参数改变时回调
         *
         * @param color  阴影颜色，ARGB格式
         * @param radius 阴影半径
         */
        void onShadowChanged(int color, float radius);

        /**
         * 当标签背景颜色改变时回调
         *
         * @param color 标签背景颜色，ARGB格式
         */
        void onLabelColorChanged(int color);

        /**
         * 当文字透明度改变时回调
         *
         * @param alpha 透明度
         */
        void onAlphaChanged(float alpha);

        /**
         * 当文字加粗状态改变时回调
         *
         * @param bold true加粗 false不加粗
         */
        void onBoldChanged(boolean bold);

        /**
         * 当文字倾斜状态改变时回调
         *
         * @param italic true倾斜 false不倾斜
         */
        void onItalicChanged(boolean italic);

        /**
         * 当应用预设样式时回调
         *
         * @param params 包含字幕所有样式的预设参数
         */
        void onPresetApplied(StyleParams params);
    }

    /**
     * May be left null; every callback site checks for it.
     */
    public void setStyleListener(StyleChangeListener listener) {
        styleListener = listener;
    }

    /**
     * Updates the tint only and sends no `onBoldChanged`.
     */
    public void setBold(boolean bold) {
        this.boldOn = bold;
        this.boldButton.setTextColor(ContextCompat.getColor(context, boldOn ? R.color.vepub_main_orange : R.color.white));
    }

    /**
     * A reported radius of 3 is stored as 0.3.
     */
    public void setShadowRadius(float radius) {
        this.shadowRadius = radius / shadowScale;
    }

    /**
     * The color setters only store a value; the picker shows it when its tab is next selected.
     */
    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setItalic(boolean italic) {
        this.italicOn = italic;
        this.italicButton.setTextColor(ContextCompat.getColor(context, italicOn ? R.color.vepub_main_orange : R.color.white));
    }

    /**
     * Opacity 0.7 is stored as 0.3, the inverse of the `1 - alpha` sent by the slider callback.
     */
    public void setAlpha(float alpha) {
        this.alpha = 1 - alpha;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public void setShadowColor(int color) {
        this.shadowColor = color;
    }

    public void setLabelColor(int color) {
        this.labelColor = color;
    }
}
