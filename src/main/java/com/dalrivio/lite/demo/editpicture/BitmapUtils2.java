package com.dalrivio.lite.demo.editpicture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalrivio.publik.utils.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap 降采样工具Bitmap down sampling tool
 *
 */
public class BitmapUtils2 {
    /**
     * options must already hold outWidth and outHeight. Returns 1 when both sides fit. Otherwise
     * it takes the smaller rounded ratio, raises 3 to 6 up to 4 and 7 up to 8, and passes 1, 2 and
     * 8 or more through. Example: 4000x3000 for 1000x1000 gives ratios 4 and 3, min 3, result 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Every path below replaces this value.
        int inSampleSize = 8;

        if (height > reqHeight || width > reqWidth) {
            // If one side is far smaller than requested, its ratio can round to 0. The decoder
            // treats values below 1 as 1.
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            if (inSampleSize >= 3) {
                // inSampleSize is an int, so this branch covers 3 to 6.
                if (inSampleSize < 6.5) {
                    inSampleSize = 4;
                } else if (inSampleSize < 8) {
                    inSampleSize = 8;
                }
            }
        } else {
            inSampleSize = 1;
        }

        return inSampleSize;
    }

    /**
     * 根据所需的宽高比进行位图降采样。
     * 它利用BitmapFactory ' s InSampleSize 选项对解码图像进行降采样。
     * <p/>
     * Downsamples the bitmap according to the desired width-height rate.
     * It utilizes BitmapFactory's InSampleSize option to downsample the decoded image.
     *
     * @param con       上下文。Context
     * @param pathName  位图文件路径。The bitmap file path
     * @param reqWidth  所需的位图宽度。The desired width of the bitmap
     * @param reqHeight 所需的位图高度。The desired height of the bitmap
     * @return {@link android.graphics.Bitmap}
     */
    public static Bitmap decodeSampledBitmap(Context con, String pathName, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        // RGB_565 has no alpha and uses 2 bytes per pixel. The same options object carries it into
        // the second decode.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        MediaUtils.decodeBitmap(con, pathName, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return MediaUtils.decodeBitmap(con, pathName, options);
    }

    /**
     * 保存 Bitmap 对象为一个文件
     *
     * @param srcBmp 位图对象。Bitmap object
     * @param output 保存文件路径。Save file path
     */
    public static boolean saveBitmap(Bitmap srcBmp, String output) {

        if (srcBmp == null)
            return false;

        // Any existing file at the path is deleted before writing.
        File f = new File(output);
        if (f.exists()) {
            f.delete();
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            srcBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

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
