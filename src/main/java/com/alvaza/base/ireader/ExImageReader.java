package com.alvaza.base.ireader;

/**
 * Java side of the engine's image reader, which reads frames from a Surface for the native
 * recorder. Its work is the native library's.
 */
public class ExImageReader {

    /**
     * Registers the class with the native library; called once from RecorderManager.init.
     */
    public static native void native_init();
}
