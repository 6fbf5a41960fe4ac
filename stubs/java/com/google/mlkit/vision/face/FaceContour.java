// Stand-in for ML Kit face detection (com.google.mlkit:face-detection, not served here):
// a contour of a detected face.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import java.util.Collections;
import java.util.List;

public class FaceContour {
    public static final int FACE = 1;
    public static final int LEFT_EYE = 6;
    public static final int RIGHT_EYE = 7;
    public static final int NOSE_BRIDGE = 12;

    FaceContour() {
    }

    public List<PointF> getPoints() {
        return Collections.emptyList();
    }
}
