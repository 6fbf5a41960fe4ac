/*
 * Builds the background list: two plain items for none and album, then one item per gradient
 * picture. Each picture is drawn once as a PNG in the asset folder and reused from there
 * afterwards. A gradient whose file can't be written is left out, so later positions shift down.
 */
package com.dalrivio.publik.filtersort;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.dalrivio.publik.model.BackgroundStyleItem;
import com.dalrivio.publik.utils.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The background pictures of the background panel: position 0 is "none", 1 "from the album",
 * then the built-in pictures (gradients, made once as files in the asset folder).
 */
public class BackgroundStyleProvider {

    private static final int[][] GRADIENTS = {
            {0xFF2B5876, 0xFF4E4376},
            {0xFFEE9CA7, 0xFFFFDDE1},
            {0xFF43CEA2, 0xFF185A9D},
            {0xFFF7971E, 0xFFFFD200},
    };

    public ArrayList<BackgroundStyleItem> getStyles() {
        ArrayList<BackgroundStyleItem> list = new ArrayList<>();
        // Positions 0 and 1 use the empty constructor and carry no path.
        list.add(new BackgroundStyleItem());
        list.add(new BackgroundStyleItem());
        for (int i = 0; i < GRADIENTS.length; i++) {
            String path = makePicture(i);
            if (path != null) {
                list.add(new BackgroundStyleItem(path, path));
            }
        }
        return list;
    }

    private static String makePicture(int index) {
        // The file name carries the gradient index, so an existing file is reused without
        // redrawing, even if the colours here change.
        File file = new File(StoragePaths.getAssetDir(), "background_" + index + ".png");
        if (file.exists()) {
            return file.getPath();
        }
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // The gradient runs corner to corner, top left to bottom right, over the 360 by 640
        // bitmap.
        paint.setShader(new LinearGradient(0, 0, 360, 640, GRADIENTS[index][0], GRADIENTS[index][1],
                Shader.TileMode.CLAMP));
        new Canvas(bitmap).drawRect(0, 0, 360, 640, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The bitmap is recycled whether the write succeeded or failed.
            bitmap.recycle();
        }
    }
}
