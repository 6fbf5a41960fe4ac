package com.alvaza.graphics;

import android.graphics.MaskFilter;

import com.alvaza.internal.editor.modal.VisualM;

/**
 * A mask filter of the engine's renderer, chosen by type id, with the parameters of that type
 * (e.g. a chroma key's colour and thresholds).
 */
public class TypedMaskFilter extends MaskFilter {
    private final int mType;
    private final VisualM.EffectParams mParams;

    public TypedMaskFilter(int type) {
        this(type, null);
    }

    public TypedMaskFilter(int type, VisualM.EffectParams params) {
        mType = type;
        mParams = params;
    }
}
