/*
 * Success listener for a face-detection task. It appends one FaceAdjustment per detected face to
 * the given filter list, each carrying the shared big-eye and face-lift amounts and landmark
 * points computed against the bitmap's size with no rotation. It then passes the list to the
 * callback.
 */
package com.dalrivio.lite;

import android.graphics.Bitmap;
import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.face.Face;
import com.alvaza.models.VisualFilterConfig;
import com.dalrivio.lite.segmentation.FaceDetectorHelper;

import java.util.List;

class FaceSuccessHandler implements OnSuccessListener {
    private final Bitmap bitmap;
    private final PointF faceOffset;
    private final List<VisualFilterConfig> filters;
    private final FilterListCallback callback;

    public FaceSuccessHandler(Bitmap bitmap, PointF faceOffset, List<VisualFilterConfig> filters, FilterListCallback callback) {
        this.bitmap = bitmap;
        this.callback = callback;
        this.faceOffset = faceOffset;
        this.filters = filters;
    }

    public void handleFaces(@NonNull List<Face> list) {
        if (callback != null) {
            // With no faces or no offset, the list is passed on as received, with no face
            // adjustments added.
            if (list.size() > 0 && faceOffset != null) {
                for (Face face : list) {
                    // Adds to the list given at construction, in place.
                    filters.add(
                            new VisualFilterConfig.FaceAdjustment()
                                    .setBigEyes(faceOffset.x)
                                    .setFaceLift(faceOffset.y)
                                    .setFacePoints(FaceDetectorHelper.getInstance().computeLandmarks(face, bitmap.getWidth(), bitmap.getHeight(), 0))
                    );
                }
            }
            callback.onFiltersReady(filters);
        }
    }

    @Override
    public void onSuccess(@NonNull Object obj) {
        handleFaces((List<Face>) obj);
    }

}
