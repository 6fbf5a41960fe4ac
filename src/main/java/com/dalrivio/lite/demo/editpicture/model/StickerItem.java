package com.dalrivio.lite.demo.editpicture.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A sticker put on the picture being edited: its bitmap, its position (centre, as fractions of the
 * picture), its scale (bitmap to picture pixels), its rotation in degrees and whether it is
 * selected.
 */
public class StickerItem {
    private Bitmap originalBitmap;
    private int imageWidth;
    private int imageHeight;
    private float x;
    private float y;
    private float scale = 1.0f;
    private float rotation;
    private boolean selected;

    /**
     * The sticker starts at most a third of the picture's shorter side large.
     */
    public StickerItem(Bitmap bitmap, int imageWidth, int imageHeight) {
        this.originalBitmap = bitmap;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > 0) {
            scale = Math.min(1.0f, Math.min(imageWidth, imageHeight) / 3.0f / side);
        }
    }

    private StickerItem(StickerItem item) {
        originalBitmap = item.originalBitmap;
        imageWidth = item.imageWidth;
        imageHeight = item.imageHeight;
        x = item.x;
        y = item.y;
        scale = item.scale;
        rotation = item.rotation;
        selected = item.selected;
    }

    public StickerItem copy() {
        return new StickerItem(this);
    }

    /**
     * The bitmap drawn for the sticker.
     */
    public Bitmap getBitmap() {
        return originalBitmap;
    }

    public Bitmap getOriginalBitmap() {
        return originalBitmap;
    }

    /**
     * Places the bitmap on a surface showing the picture at viewScale (surface pixels per picture
     * pixel).
     */
    public Matrix getMatrix(float viewScale) {
        Matrix matrix = new Matrix();
        float s = scale * viewScale;
        matrix.postTranslate(-originalBitmap.getWidth() / 2f, -originalBitmap.getHeight() / 2f);
        matrix.postScale(s, s);
        matrix.postRotate(rotation);
        matrix.postTranslate(x * imageWidth * viewScale, y * imageHeight * viewScale);
        return matrix;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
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
