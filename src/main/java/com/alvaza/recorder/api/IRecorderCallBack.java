package com.alvaza.recorder.api;

/**
 * Events of a camera recording session. Codes of 1 or more mean success; negative codes are
 * errors (-401: not authorised).
 */
public interface IRecorderCallBack {
    /**
     * The camera preview is ready (result 1) or could not be set up.
     */
    void onPrepared(int result, String resultInfo);

    /**
     * CAMERA or RECORD_AUDIO is not granted (-101).
     */
    void onPermissionFailed(int result, String resultInfo);

    void onRecordBegin(int result, String resultInfo);

    void onRecordEnd(int result, String resultInfo);

    void onRecordFailed(int result, String resultInfo);

    /**
     * Progress of the recording, in ms.
     */
    void onGetRecordStatus(int position, int recordFPS, int delayed);

    /**
     * Camera opened (1) or failed (-2).
     */
    void onCamera(int result, String resultInfo);
}
