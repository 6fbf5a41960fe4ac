/*
 * Holds the camera recorder's options as public mutable fields that the recorder screens read
 * directly. The Builder fills in one instance it makes up front, and get hands back that same
 * object, not a copy. Some fields have no Builder setter and can only be set on the fields. The
 * frame rate is private with only a getter.
 */
package com.dalrivio.api.manager;

import com.dalrivio.publik.model.CloudAuthorizationInfo;

/**
 * What the camera recorder offers and its limits (times in seconds, 0 for no limit).
 */
public class CameraConfiguration {
    public boolean hidePhoto = false;
    public boolean hideMV = false;
    public boolean hideRec = false;
    public boolean enableAlbum = true;
    public boolean enableAntiChange = false;
    public boolean audioMute = false;
    public int cameraMVMaxTime = 0;
    public int cameraMVMinTime = 0;
    /**
     * Layout of the recorder screen.
     */
    public int cameraUIType = 0;
    /**
     * The name is spelled as it stands, and setDefaultRearCamera writes it.
     */
    public boolean dafaultRearCamera = false;
    public boolean enableFaceU = false;
    public boolean pack = false;
    public boolean isSaveToAlbum = false;
    public int videoMaxTime = 0;
    public int videoMinTime = 0;
    public boolean enablePlayMusic = true;
    /**
     * The two URLs and the authorization info are set together by setCloudMusicUrl.
     */
    public String cloudMusicTypeUrl;
    public String cloudMusicUrl;
    public CloudAuthorizationInfo mCloudAuthorizationInfo;
    /**
     * Beauty filter and the mirrored front camera offered while recording.
     */
    public boolean enableBeauty = true;
    public boolean enableFrontMirror = false;
    /**
     * Several takes make one video.
     */
    public boolean useMultiShoot = true;
    /**
     * Orientation the video is recorded in, degrees (0 = follow the device).
     */
    public int orientation = 0;
    /**
     * Length of the opening and closing titles (OSD), seconds.
     */
    public float cameraOsdHeader = 0;
    public float cameraOsdEnd = 0;
    /**
     * Distance between key frames of the recorded video, seconds.
     */
    public int recordVideoKeyFrameTime = 1;
    /**
     * This class has no setter for it, so it stays 24 unless code elsewhere changes it.
     */
    private int recordVideoFrameRate = 24;

    public int getRecordVideoFrameRate() {
        return recordVideoFrameRate;
    }

    public static class Builder {
        /**
         * All setters write into this single instance.
         */
        private final CameraConfiguration mConfig = new CameraConfiguration();

        public Builder hidePhoto(boolean hide) {
            mConfig.hidePhoto = hide;
            return this;
        }

        public Builder hideMV(boolean hide) {
            mConfig.hideMV = hide;
            return this;
        }

        public Builder hideRec(boolean hide) {
            mConfig.hideRec = hide;
            return this;
        }

        public Builder enableAlbum(boolean enable) {
            mConfig.enableAlbum = enable;
            return this;
        }

        public Builder enableAntiChange(boolean enable) {
            mConfig.enableAntiChange = enable;
            return this;
        }

        /**
         * It is stored in audioMute.
         */
        public Builder setAudioMute(boolean mute) {
            mConfig.audioMute = mute;
            return this;
        }

        public Builder setCameraMVMaxTime(int time) {
            mConfig.cameraMVMaxTime = time;
            return this;
        }

        public Builder setCameraMVMinTime(int time) {
            mConfig.cameraMVMinTime = time;
            return this;
        }

        public Builder setCameraUIType(int type) {
            mConfig.cameraUIType = type;
            return this;
        }

        public Builder setDefaultRearCamera(boolean rear) {
            mConfig.dafaultRearCamera = rear;
            return this;
        }

        /**
         * Note the case: it writes enableFaceU.
         */
        public Builder enableFaceu(boolean enable) {
            mConfig.enableFaceU = enable;
            return this;
        }

        public Builder setPack(boolean pack) {
            mConfig.pack = pack;
            return this;
        }

        /**
         * It is stored in isSaveToAlbum.
         */
        public Builder setSingleCameraSaveToAlbum(boolean save) {
            mConfig.isSaveToAlbum = save;
            return this;
        }

        public Builder setVideoMaxTime(int time) {
            mConfig.videoMaxTime = time;
            return this;
        }

        public Builder setVideoMinTime(int time) {
            mConfig.videoMinTime = time;
            return this;
        }

        public Builder setCloudMusicUrl(String typeUrl, String url, CloudAuthorizationInfo authorizationInfo) {
            mConfig.cloudMusicTypeUrl = typeUrl;
            mConfig.cloudMusicUrl = url;
            mConfig.mCloudAuthorizationInfo = authorizationInfo;
            return this;
        }

        /**
         * This returns the object being built, so setter calls made after get still change it.
         */
        public CameraConfiguration get() {
            return mConfig;
        }
    }
}
