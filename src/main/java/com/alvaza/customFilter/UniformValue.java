package com.alvaza.customFilter;

/**
 * One key of a custom filter uniform: the values it takes from the given time (in seconds).
 */
public class UniformValue {

    private final float mTime;
    private final float[] mValues;

    public UniformValue(float time, float... values) {
        mTime = time;
        mValues = values;
    }

    public float getTime() {
        return mTime;
    }

    public float[] getValues() {
        return mValues;
    }
}
