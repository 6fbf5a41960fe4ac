/*
 * Paces video frames from the capture SurfaceTexture: the first ten frames are latched into the
 * texture without being queued, and each later frame sets the owner's frameReady and posts a
 * segment event so that onSegmentReady queues it.
 */
package com.welnelin.screen;

import android.graphics.SurfaceTexture;

class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
    int frameCount;
    final RecordEventHandler owner;

    FrameAvailableListener(RecordEventHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (frameCount < 10) {
            frameCount++;
            owner.surfaceTexture.updateTexImage();
            owner.surfaceTexture.getTransformMatrix(owner.transformMatrix);
        } else {
            synchronized (owner.screenRecorder) {
                owner.frameReady = true;
            }
            owner.screenRecorder.recorder.postSegmentReady();
        }
    }
}
