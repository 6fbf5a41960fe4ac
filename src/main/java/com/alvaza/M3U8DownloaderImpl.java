/*
 * Bridges a native M3U8 downloader to Java: the constructor creates a native context and keeps its
 * handle, and each public method forwards to a static native method with that handle. Native code
 * reports events through notifyFromNative, which reaches this object through the weak reference
 * given at init. Those events go to the listener set with setOnDownloadListener. finalize releases
 * the native context once.
 */
package com.alvaza;

import java.lang.ref.WeakReference;

class M3U8DownloaderImpl implements AlvaZaHelper.M3U8Downloader {

    /**
     * Native context handle from nativeInit, passed into every native call; finalize sets it to 0
     * after the native release.
     */
    private long m_lNativeContext;
    private AlvaZaHelper.DownloadListener downloadListener;


    public M3U8DownloaderImpl() {
        // A weak reference lets native code call back without keeping this object reachable.
        m_lNativeContext = nativeInit(new WeakReference<>(this));
    }

    private static native long nativeInit(Object o);

    @Override
    public void CloseM3U8() {
        CloseM3U8(m_lNativeContext);
    }

    private static native void CloseM3U8(long pNativeContext);

    @Override
    public double Duration(int i) {
        return Duration(m_lNativeContext, i);
    }

    private static native double Duration(long pNativeContext, int i);

    @Override
    public boolean IsOpened() {
        return IsOpened(m_lNativeContext);
    }

    private static native boolean IsOpened(long pNativeContext);

    @Override
    public boolean OpenM3U8(String s) {
        return OpenM3U8(m_lNativeContext, s);
    }

    private static native boolean OpenM3U8(long pNativeContext, String s);

    @Override
    public boolean PlaylistEof() {
        return PlaylistEof(m_lNativeContext);
    }

    private static native boolean PlaylistEof(long pNativeContext);

    @Override
    public boolean StartDownload(String s, double v, double v1) {
        return StartDownload(m_lNativeContext, s, v, v1);
    }

    private static native boolean StartDownload(long pNativeContext, String s, double v, double v1);

    @Override
    public void StopDownload() {
        StopDownload(m_lNativeContext);
    }

    private static native void StopDownload(long pNativeContext);

    /**
     * native finalize
     */
    private static native void nativeFinalize(long pNativeContext);

    @Override
    protected void finalize() throws Throwable {
        try {
            // The 0 check makes a second finalize skip the native release.
            if (this.m_lNativeContext != 0) {
                nativeFinalize(m_lNativeContext);
                m_lNativeContext = 0;
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    public void setOnDownloadListener(AlvaZaHelper.DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * @param obj1  WeakReference object
     * @param event
     */
    public static void notifyFromNative(Object obj1, int event) {
        WeakReference weakRef = (WeakReference) obj1;

        // The referent is null once this object has been collected, and the event is then dropped
        // without reaching any listener.
        M3U8DownloaderImpl impl = weakRef != null ? (M3U8DownloaderImpl) weakRef.get() : null;
        if (impl != null) {
            if (impl.downloadListener != null) {
                impl.downloadListener.onDownload(event);
            }
        }
    }


}
