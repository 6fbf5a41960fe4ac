/*
 * Caches one playback holder per source object, keyed by the object's hashCode, and passes speed,
 * time updates, pause state, reset and release on to each holder's PlaybackSource. Subclasses
 * supply createControl. getOrCreate stores the result both as the returned control and as a
 * holder, so that result must implement both types. Two objects with equal hashCode values share
 * one entry.
 */
package com.alvaza.recorder;

import android.util.SparseArray;

import com.alvaza.recorder.modal.PlaybackListener;

import java.io.IOException;

abstract class EffectGroupBase<T, HOLDER extends PlaybackSource.Owner, CTRL> implements PlaybackListener {

    private SparseArray<HOLDER> controls;
    final RecorderPreviewUtil previewUtil;

    EffectGroupBase(RecorderPreviewUtil previewUtil) {
        this.previewUtil = previewUtil;
        controls = new SparseArray<HOLDER>();
    }


    protected abstract CTRL createControl(T object) throws IOException;

    @Override
    public void setSpeed(double speed) {
        for (int i = 0; i < controls.size(); i++) {
            controls.valueAt(i).getPlaybackSource().setSpeed(speed);
        }
    }

    synchronized void update(long time) {
        for (int i = 0; i < controls.size(); i++) {
            PlaybackSource.Owner holder = controls.valueAt(i);
            if (holder != null) {
                holder.getPlaybackSource().update(time);
            }
        }
    }

    @Override
    public void onRecordStateChange(boolean recording, boolean restart) {
        for (int i = 0; i < controls.size(); i++) {
            controls.valueAt(i).getPlaybackSource().setPaused(recording, restart);
        }
    }

    protected synchronized boolean releaseAll() {
        // Reports whether anything was released, so an empty group returns false.
        boolean result = controls.size() > 0;
        for (int i = 0; i < controls.size(); i++) {
            controls.valueAt(i).getPlaybackSource().release();
        }
        controls.clear();
        return result;
    }

    protected synchronized boolean removeObject(T object) {
        if (object == null) {
            return false;
        }
        HOLDER holder = controls.get(object.hashCode());
        if (holder != null) {
            controls.remove(object.hashCode());
            holder.getPlaybackSource().release();
            return true;
        }
        return false;
    }

    protected synchronized CTRL getOrCreate(T object) {
        if (object == null) {
            return null;
        }
        // An existing holder is returned as is, even if a different object with the same hashCode
        // created it.
        PlaybackSource.Owner controlHolder = controls.get(object.hashCode());
        if (controlHolder != null) {
            return (CTRL) controlHolder;
        }
        CTRL control;
        try {
            control = createControl(object);
            controls.put(object.hashCode(), (HOLDER) control);
            return control;
        } catch (IOException e) {
            return null;
        }
    }

    public void reset() {
        for (int i = 0; i < controls.size(); i++) {
            controls.valueAt(i).getPlaybackSource().reset();
        }
    }


}
