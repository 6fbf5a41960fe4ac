package com.alvaza.recorder.modal;

/**
 * Video parameters of the camera recorder: the editor's configuration plus a fallback size,
 * the camera facing, and the array handed to the native encoder.
 */
public class VideoConfiguration extends com.alvaza.internal.editor.modal.VideoConfiguration {
    private int defaultWidth = 1280;
    private int defaultHeight = 720;
    private boolean frontFacing;

    public void setDefaultSize(int width, int height) {
        defaultWidth = width;
        defaultHeight = height;
    }

    /**
     * A size with a side of 0 or less falls back to the default size.
     */
    @Override
    public void setSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            super.setSize(defaultWidth, defaultHeight);
        } else {
            super.setSize(width, height);
        }
    }

    public int getFrameWidth() {
        return getWidth() > 0 ? getWidth() : defaultWidth;
    }

    public int getFrameHeight() {
        return getHeight() > 0 ? getHeight() : defaultHeight;
    }

    /**
     * Width to height ratio of the frame.
     */
    public float getScale() {
        return (float) getFrameWidth() / getFrameHeight();
    }

    public void setFrontFacing(boolean frontFacing) {
        this.frontFacing = frontFacing;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }

    /**
     * Width, height, bit rate, frame rate, key frame interval, encoder, profile and level, in
     * that order.
     */
    public int[] toNative() {
        return new int[]{getFrameWidth(), getFrameHeight(), getBitRate(), getFrameRate(),
                getKeyFrameTime(), getEncoderType(), getProfile(), getLevel()};
    }
}
