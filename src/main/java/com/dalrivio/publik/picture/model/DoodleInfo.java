package com.dalrivio.publik.picture.model;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One stroke of a drawing on a picture: its path (in picture pixels) and the paint it is drawn
 * with.
 */
public class DoodleInfo {
    private Path path;
    private Paint paint;

    public DoodleInfo(Path path, Paint paint) {
        this.path = path;
        this.paint = paint;
    }

    public DoodleInfo(DoodleInfo info) {
        this(new Path(info.path), new Paint(info.paint));
    }

    public Path getPath() {
        return path;
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * Empties the stroke.
     */
    public void release() {
        path.reset();
    }

    public void recycle() {
        release();
    }
}
