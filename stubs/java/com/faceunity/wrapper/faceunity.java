// Stand-in for the FaceUnity Nama wrapper (com.faceunity.wrapper.faceunity, not served here):
// the beauty filter. It is never authorised, loads no model or item, and draws nothing: frames
// pass through as the camera gave them.
package com.faceunity.wrapper;

public class faceunity {

    public static void loadLibrary() {
    }

    public static void fuSetLogLevel(int level) {
    }

    public static int fuSetup(byte[] v3, byte[] authData) {
        return 0;
    }

    /**
     * @return 0: the library is not authorised
     */
    public static int fuIsLibraryInit() {
        return 0;
    }

    public static int fuSetMaxFaces(int maxFaces) {
        return 0;
    }

    /**
     * @return 0: not loaded
     */
    public static int fuLoadAIModelFromPackage(byte[] data, int type) {
        return 0;
    }

    public static int fuIsAIModelLoaded(int type) {
        return 0;
    }

    public static int fuReleaseAIModel(int type) {
        return 0;
    }

    /**
     * @return 0: no item was made
     */
    public static int fuCreateItemFromPackage(byte[] data) {
        return 0;
    }

    public static void fuDestroyItem(int item) {
    }

    public static void fuDestroyAllItems() {
    }

    public static void fuDone() {
    }

    public static void fuOnDeviceLost() {
    }

    public static void fuSetDefaultRotationMode(int mode) {
    }

    public static void fuOnCameraChange() {
    }

    public static int fuItemSetParam(int item, String name, double value) {
        return 0;
    }

    public static void fuHumanProcessorSetMaxHumans(int maxHumans) {
    }

    /**
     * @return the input texture: nothing is drawn on it
     */
    public static int fuDualInputToTexture(byte[] img, int texId, int flags, int w, int h, int frameId, int[] items) {
        return texId;
    }
}
