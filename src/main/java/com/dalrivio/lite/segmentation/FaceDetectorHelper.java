/*
 * Lazily created, process-wide wrapper around an ML Kit face detector that turns a face's contours
 * into twelve normalized landmark points. detect returns a task only after initDetector; before
 * that and after release it returns null, and callers treat null as no result. computeLandmarks
 * does not use the detector and works on any Face: it divides contour coordinates by the image
 * size and rotates them about the centre of the unit square.
 */
package com.dalrivio.lite.segmentation;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.List;

/**
 * 人脸检测
 */
public class FaceDetectorHelper {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object.
     */
    private static volatile FaceDetectorHelper instance;
    /**
     * Null until initDetector and again after release.
     */
    private FaceDetector detector;

    private FaceDetectorHelper() {
    }

    /**
     * 单例模式
     */
    public static FaceDetectorHelper getInstance() {
        if (instance == null) {
            synchronized (FaceDetectorHelper.class) {
                if (instance == null) {
                    instance = new FaceDetectorHelper();
                }
            }
        }

        return instance;
    }

    public Task<List<Face>> detect(Bitmap bitmap) {
        // Wraps the bitmap with rotation 0, so faces are detected in the bitmap's own orientation.
        return detect(InputImage.fromBitmap(bitmap, 0));
    }

    /**
     * 开始人脸检测
     */
    public Task<List<Face>> detect(InputImage image) {
        if (detector != null) {
            return detector.process(image);
        }
        return null;
    }

    /**
     * 获取人脸特征点位坐标
     */
    public PointF[] computeLandmarks(Face face, float width, float height, float rotation) {
        // Twelve x,y pairs, point n at floats 2n and 2n+1. Points 0-2 and 6-11 come from the face
        // outline, point 3 from the nose bridge, and points 4 and 5 from the eyes; any point whose
        // contour is absent stays at 0 before rotation.
        float[] fPoints = new float[24];
        if (face != null) {
            FaceContour faceContour = face.getContour(FaceContour.FACE);

            if (faceContour != null) {
                List<PointF> list = faceContour.getPoints();
                PointF point0 = list.get(26);
                // Division by the image size puts coordinates in 0..1; for example, x 540 in a
                // 1080-wide image becomes 0.5.
                fPoints[0] = point0.x / width;
                fPoints[1] = point0.y / height;

                PointF point1 = list.get(18);
                fPoints[2] = point1.x / width;
                fPoints[3] = point1.y / height;

                PointF point2 = list.get(10);
                fPoints[4] = point2.x / width;
                fPoints[5] = point2.y / height;

                PointF point6 = list.get(29);
                fPoints[12] = point6.x / width;
                fPoints[13] = point6.y / height;

                PointF point7 = list.get(7);
                fPoints[14] = point7.x / width;
                fPoints[15] = point7.y / height;

                PointF point8 = list.get(25);
                fPoints[16] = point8.x / width;
                fPoints[17] = point8.y / height;

                PointF point9 = list.get(11);
                fPoints[18] = point9.x / width;
                fPoints[19] = point9.y / height;

                PointF point10 = list.get(22);
                fPoints[20] = point10.x / width;
                fPoints[21] = point10.y / height;

                PointF point11 = list.get(14);
                fPoints[22] = point11.x / width;
                fPoints[23] = point11.y / height;
            }

            FaceContour oFaceContour = face.getContour(FaceContour.NOSE_BRIDGE);
            if (oFaceContour != null) {
                List<PointF> listObject = oFaceContour.getPoints();
                PointF pointObject = listObject.get(1);
                fPoints[6] = pointObject.x / width;
                fPoints[7] = pointObject.y / height;
            }

            FaceContour leftEye = face.getContour(FaceContour.LEFT_EYE);
            if (leftEye != null) {
                List<PointF> tmpList = leftEye.getPoints();
                PointF tmpPoint0 = tmpList.get(4);
                PointF tmpPoint1 = tmpList.get(12);
                // The eye point is the midpoint of contour points 4 and 12, then normalized like
                // the others.
                fPoints[8] = (tmpPoint0.x + tmpPoint1.x) / 2 / width;
                fPoints[9] = (tmpPoint0.y + tmpPoint1.y) / 2 / height;
            }

            FaceContour rightEye = face.getContour(FaceContour.RIGHT_EYE);
            if (rightEye != null) {
                List<PointF> tmpList = rightEye.getPoints();
                PointF tmpPoint0 = tmpList.get(4);
                PointF tmpPoint1 = tmpList.get(12);
                fPoints[10] = (tmpPoint0.x + tmpPoint1.x) / 2 / width;
                fPoints[11] = (tmpPoint0.y + tmpPoint1.y) / 2 / height;
            }
        }

        Matrix matrix = new Matrix();
        // Rotates every pair by -rotation degrees about (0.5, 0.5), in place; with rotation 90,
        // (1, 0.5) maps to (0.5, 0), and with rotation 0 nothing moves.
        matrix.postRotate(-rotation, 0.5f, 0.5f);
        matrix.mapPoints(fPoints, fPoints);
        PointF[] facePoints = new PointF[12];
        int i, j;
        // Each consecutive float pair becomes one PointF, so the result always has twelve entries,
        // also when face is null.
        for (i = 0, j = 0; i < fPoints.length; i += 2, j++) {
            PointF point = new PointF(fPoints[i], fPoints[i + 1]);
            facePoints[j] = point;
        }
        return facePoints;
    }

    /**
     * 初始化人脸检测
     */
    public FaceDetectorHelper initDetector() {
        // Closes any existing detector first, so repeated calls leave only the new client open.
        release();
        // Fast mode with all contours and no landmarks or classification; computeLandmarks reads
        // only contours, so contour mode is what gives it data. Faces smaller than 0.2 relative to
        // the image are not reported.
        FaceDetectorOptions realTimeOpts =
                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                        .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                        .setMinFaceSize(0.2f)
                        .build();
        detector = FaceDetection.getClient(realTimeOpts);
        return this;
    }

    /**
     * 释放
     */
    public void release() {
        if (detector != null) {
            // After closing, detect returns null until initDetector runs again.
            detector.close();
            detector = null;
        }
    }
}
