package com.dalrivio.publik.picture.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A sticker put on a picture: its bitmap, its centre (normalized to the picture), its scale
 * (bitmap to picture pixels), its rotation in degrees and whether it is selected.
 */
public class Sticker {
    private Bitmap bitmap;
    private int pictureWidth;
    private int pictureHeight;
    private float centerX;
    private float centerY;
    private float scale = 1.0f;
    private float rotation;
    private boolean selected;

    /**
     * The sticker starts at most a third of the picture's shorter side large.
     */
    public Sticker(Bitmap bitmap, int pictureWidth, int pictureHeight) {
        this.bitmap = bitmap;
        this.pictureWidth = pictureWidth;
        this.pictureHeight = pictureHeight;
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > 0) {
            scale = Math.min(1.0f, Math.min(pictureWidth, pictureHeight) / 3.0f / side);
        }
    }

    protected Sticker(Sticker sticker) {
        bitmap = sticker.bitmap;
        pictureWidth = sticker.pictureWidth;
        pictureHeight = sticker.pictureHeight;
        centerX = sticker.centerX;
        centerY = sticker.centerY;
        scale = sticker.scale;
        rotation = sticker.rotation;
        selected = sticker.selected;
    }

    public Sticker copy() {
        return new Sticker(this);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap getDrawBitmap() {
        return bitmap;
    }

    /**
     * Places the bitmap on a surface showing the picture at viewScale (surface pixels per picture
     * pixel).
     */
    public Matrix getMatrix(float viewScale) {
        Matrix matrix = new Matrix();
        float s = scale * viewScale;
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postScale(s, s);
        matrix.postRotate(rotation);
        matrix.postTranslate(centerX * pictureWidth * viewScale, centerY * pictureHeight * viewScale);
        return matrix;
    }

    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public void setCenter(float centerX, float centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
