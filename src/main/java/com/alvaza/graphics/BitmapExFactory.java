package com.alvaza.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.InputStream;

/**
 * Decodes images into {@link BitmapEx}, as android.graphics.BitmapFactory does into Bitmap.
 * Returns null when the data can't be decoded.
 */
public class BitmapExFactory {

    public static BitmapEx decodeFile(String pathName) {
        return wrap(BitmapFactory.decodeFile(pathName));
    }

    public static BitmapEx decodeStream(InputStream is, Rect outPadding, Options opts) {
        return wrap(BitmapFactory.decodeStream(is, outPadding, opts));
    }

    private static BitmapEx wrap(Bitmap bitmap) {
        return bitmap != null ? new BitmapEx(bitmap) : null;
    }

    /**
     * Decoding options (inScaled, inDensity ...), as BitmapFactory.Options.
     */
    public static class Options extends BitmapFactory.Options {
    }
}
