// Stand-in for ML Kit face detection (com.google.mlkit:face-detection, not served here):
// a detected face. The stand-in detector finds no faces, so none is ever made.
package com.google.mlkit.vision.face;

public class Face {
    Face() {
    }

    /**
     * @return the contour of the given type, or null when it was not detected
     */
    public FaceContour getContour(int contourType) {
        return null;
    }
}
