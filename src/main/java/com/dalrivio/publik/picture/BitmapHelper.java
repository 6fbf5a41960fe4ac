/*
 * Decodes image files scaled down toward a requested size and saves bitmaps as PNG files.
 * decodeSampledBitmap reads the image twice through MediaUtils.decodeBitmap. A bounds-only pass
 * fills in the dimensions, calculateSampleSize turns them into an inSampleSize, and a second pass
 * decodes the pixels at that size.
 */
package com.dalrivio.publik.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalrivio.publik.utils.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapHelper {
    // Takes the smaller of the two ratios; ratios from 3 up to 8 are snapped to 4 or 8.
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            // Example: a 4000x3000 image with a 1000x1000 request gives ratios 3 and 4. The
            // smaller one, 3, is then snapped to 4. A ratio of 7 becomes 8, and 8 or more is
            // returned unchanged.
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            if (heightRatio > widthRatio)
                heightRatio = widthRatio;
            if (heightRatio >= 3) {
                if (heightRatio < 6.5)
                    heightRatio = 4;
                else if (heightRatio < 8) {
                    heightRatio = 8;
                }
            }
            return heightRatio;
        } else
            return 1;
    }

    public static Bitmap decodeSampledBitmap(Context context, String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options params = new BitmapFactory.Options();
        params.inJustDecodeBounds = true;
        params.inPreferredConfig = Bitmap.Config.RGB_565;
        MediaUtils.decodeBitmap(context, path, params);
        params.inSampleSize = calculateSampleSize(params, reqWidth, reqHeight);
        // Must be cleared before the second decode, which would otherwise again fill in only the
        // dimensions.
        params.inJustDecodeBounds = false;
        return MediaUtils.decodeBitmap(context, path, params);
    }

    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null)
            return false;
        File file = new File(path);
        // An existing file is deleted first and the bitmap is then written losslessly; any stream
        // error returns false.
        if (file.exists())
            file.delete();
        try {
            FileOutputStream os = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
            os.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
