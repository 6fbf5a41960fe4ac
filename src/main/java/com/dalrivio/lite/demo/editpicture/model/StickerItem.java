package com.dalrivio.lite.demo.editpicture.model;

import android.graphics.Bitmap;

import com.dalrivio.publik.picture.model.Sticker;

/**
 * A sticker put on the picture being edited: a Sticker, under the names the lite picture editor
 * uses for its position (centre, as fractions of the picture) and its bitmap.
 */
public class StickerItem extends Sticker {

    public StickerItem(Bitmap bitmap, int imageWidth, int imageHeight) {
        super(bitmap, imageWidth, imageHeight);
    }

    private StickerItem(StickerItem item) {
        super(item);
    }

    @Override
    public StickerItem copy() {
        return new StickerItem(this);
    }

    public Bitmap getOriginalBitmap() {
        return getDrawBitmap();
    }

    public float getX() {
        return getCenterX();
    }

    public void setX(float x) {
        setCenterX(x);
    }

    public float getY() {
        return getCenterY();
    }

    public void setY(float y) {
        setCenterY(y);
    }

    public void setPosition(float x, float y) {
        setCenter(x, y);
    }
}
