package com.alvaza.base.gallery;

import android.graphics.Bitmap;

/**
 * Picture filters worked out on the CPU.
 */
public class PhotoProcessing {

    /**
     * Colours a picture through a lookup table: a 512 x 512 (or any 8 x 8 tiled) picture of a 64
     * step colour cube, blue picking the tile and red / green the place in it.
     *
     * @param src       the picture
     * @param lut       the lookup table
     * @param intensity how much of the looked-up colour is used, 0 (none) .. 1 (all)
     * @return a new picture, or src when either is missing
     */
    public static Bitmap filterPhotoLookup(Bitmap src, Bitmap lut, float intensity) {
        if (src == null || lut == null || src.isRecycled() || lut.isRecycled()) {
            return src;
        }
        float mix = Math.max(0f, Math.min(1f, intensity));
        int lutWidth = lut.getWidth();
        int lutHeight = lut.getHeight();
        int[] table = new int[lutWidth * lutHeight];
        lut.getPixels(table, 0, lutWidth, 0, 0, lutWidth, lutHeight);
        int tileWidth = lutWidth / 8;
        int tileHeight = lutHeight / 8;

        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int a = color >>> 24;
            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = color & 0xFF;
            // 64 steps per channel; blue picks the tile.
            int blue = b >> 2;
            int tileX = blue % 8;
            int tileY = blue / 8;
            int x = tileX * tileWidth + (r >> 2) * tileWidth / 64;
            int y = tileY * tileHeight + (g >> 2) * tileHeight / 64;
            int mapped = table[Math.min(lutHeight - 1, y) * lutWidth + Math.min(lutWidth - 1, x)];
            int nr = (mapped >> 16) & 0xFF;
            int ng = (mapped >> 8) & 0xFF;
            int nb = mapped & 0xFF;
            r = Math.round(r + (nr - r) * mix);
            g = Math.round(g + (ng - g) * mix);
            b = Math.round(b + (nb - b) * mix);
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }
}
