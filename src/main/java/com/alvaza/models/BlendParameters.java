/*
 * Represents a blend mode as one int code kept in the base class, with one subclass per mode whose
 * constructor supplies that code. marshall writes just the code into a Parcel's bytes, and
 * unmarshall reads it back and maps it through create to a fresh subclass instance. Equality and
 * hashing use only the code, so any two objects of the same mode compare equal, and toString gives
 * the subclass's simple name.
 */
package com.alvaza.models;

import android.os.Parcel;

/**
 * 混合模式: how a media is blended with what lies under it. Each mode is a subclass; two
 * parameters are equal when they are the same mode.
 */
public class BlendParameters {
    /**
     * Codes written by marshall and matched by create. Changing a value breaks bytes already
     * marshalled, because unmarshall maps codes to classes by number alone.
     */
    private static final int MODE_SCREEN = 1;
    private static final int MODE_DARKEN = 2;
    private static final int MODE_OVERLAY = 3;
    private static final int MODE_MULTIPLY = 4;
    private static final int MODE_LIGHTEN = 5;
    private static final int MODE_HARD_LIGHT = 6;
    private static final int MODE_SOFT_LIGHT = 7;
    private static final int MODE_LINEAR_BURN = 8;
    private static final int MODE_COLOR_BURN = 9;
    private static final int MODE_COLOR_DODGE = 10;

    private final int mMode;

    /**
     * Package-private, so modes are made through the subclasses below or from within this package.
     */
    BlendParameters(int mode) {
        mMode = mode;
    }

    /**
     * Reads parameters written by {@link #marshall()}; null for data of no known mode.
     */
    public static BlendParameters unmarshall(byte[] data, int offset, int length) {
        // The parcel comes from the pool and is recycled in finally, even when reading throws.
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, offset, length);
            // Moves the read position back to the start before readInt, so the mode code is read
            // from the beginning of the loaded bytes.
            parcel.setDataPosition(0);
            return create(parcel.readInt());
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Maps a code to a new instance of its subclass. An unknown code such as 0 or 11 gives null,
     * which unmarshall passes straight to its caller.
     */
    private static BlendParameters create(int mode) {
        switch (mode) {
            case MODE_SCREEN:
                return new Screen();
            case MODE_DARKEN:
                return new Darken();
            case MODE_OVERLAY:
                return new Overlay();
            case MODE_MULTIPLY:
                return new Multiply();
            case MODE_LIGHTEN:
                return new Lighten();
            case MODE_HARD_LIGHT:
                return new HardLight();
            case MODE_SOFT_LIGHT:
                return new SoftLight();
            case MODE_LINEAR_BURN:
                return new LinearBurn();
            case MODE_COLOR_BURN:
                return new ColorBurn();
            case MODE_COLOR_DODGE:
                return new ColorDodge();
            default:
                return null;
        }
    }

    /**
     * The parameters as bytes, to be read back with {@link #unmarshall(byte[], int, int)}.
     */
    public byte[] marshall() {
        Parcel parcel = Parcel.obtain();
        try {
            // Only the mode code is written; for example, a Screen marshalls to the bytes of the
            // int 1.
            parcel.writeInt(mMode);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BlendParameters)) return false;
        // Compares mode codes rather than classes, so two separately created Screen objects are
        // equal.
        return mMode == ((BlendParameters) o).mMode;
    }

    @Override
    public int hashCode() {
        // The hash is the code itself, which keeps it consistent with equals.
        return mMode;
    }

    @Override
    public String toString() {
        // Gives the runtime class name, for example Screen, rather than the mode code.
        return getClass().getSimpleName();
    }

    /**
     * 滤色
     */
    public static class Screen extends BlendParameters {
        public Screen() {
            super(MODE_SCREEN);
        }
    }

    /**
     * 变暗
     */
    public static class Darken extends BlendParameters {
        public Darken() {
            super(MODE_DARKEN);
        }
    }

    /**
     * 叠加
     */
    public static class Overlay extends BlendParameters {
        public Overlay() {
            super(MODE_OVERLAY);
        }
    }

    /**
     * 正片叠底
     */
    public static class Multiply extends BlendParameters {
        public Multiply() {
            super(MODE_MULTIPLY);
        }
    }

    /**
     * 变亮
     */
    public static class Lighten extends BlendParameters {
        public Lighten() {
            super(MODE_LIGHTEN);
        }
    }

    /**
     * 强光
     */
    public static class HardLight extends BlendParameters {
        public HardLight() {
            super(MODE_HARD_LIGHT);
        }
    }

    /**
     * 柔光
     */
    public static class SoftLight extends BlendParameters {
        public SoftLight() {
            super(MODE_SOFT_LIGHT);
        }
    }

    /**
     * 线性加深
     */
    public static class LinearBurn extends BlendParameters {
        public LinearBurn() {
            super(MODE_LINEAR_BURN);
        }
    }

    /**
     * 颜色加深
     */
    public static class ColorBurn extends BlendParameters {
        public ColorBurn() {
            super(MODE_COLOR_BURN);
        }
    }

    /**
     * 颜色减淡
     */
    public static class ColorDodge extends BlendParameters {
        public ColorDodge() {
            super(MODE_COLOR_DODGE);
        }
    }
}
