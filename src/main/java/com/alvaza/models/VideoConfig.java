package com.alvaza.models;

import android.annotation.SuppressLint;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.alvaza.AlvaZa;
import com.alvaza.internal.editor.modal.VideoConfiguration;
import com.alvaza.utils.aefragment.ConfigUtils;

/**
 * Video export configuration, such as aspect ratio, bit rate, image size, etc.
 */
public class VideoConfig extends AudioConfig {
    /**
     * -1 means the ratio is taken from the explicit width and height. A value of 0 or more is a
     * ratio requested through setAspectRatio, which stores the width with height 0.
     */
    private float aspectRatio = -1;
    private boolean calcSquareSize = false;

    private VideoConfiguration videoConfiguration;

    private String videoDescription;

    /**
     * Order matters. setAspectRatio(0) stores a 640x0 size, and setEncoderType also picks a
     * profile on API 21+. validate then runs on the finished configuration.
     */
    public VideoConfig() {
        videoConfiguration = new VideoConfiguration();
        videoConfiguration.setEnableHWDecoder(!AlvaZa.isForceSWDecoder());
        setAspectRatio(0);
        setEncoderType(ENCODER_TYPE_H264_AVC);
        ConfigUtils.validate(videoConfiguration);
    }

    /**
     * Use software to handle video.不用硬件解码
     *
     * @param useSoftDecoder true 使用软件解码
     */
    public VideoConfig(boolean useSoftDecoder) {
        // Applied after the default constructor, so only the soft-decoder flag changes.
        this();
        videoConfiguration.setSoftDecoder(useSoftDecoder);
    }

    /**
     * H264
     */
    public static final int ENCODER_TYPE_H264_AVC = 0;
    /**
     * H265
     */
    public static final int ENCODER_TYPE_H265_HEVC = 2;

    public static final int ENCODER_PROFILE_BASELINE = 1;
    public static final int ENCODER_PROFILE_MAIN = 2;
    public static final int ENCODER_PROFILE_HIGH = 3;

    /**
     * Returns the last entry whose profile matches, or null if none does. profiles must be
     * non-null. setEncoderProfile passes codecProfileLevels, which only checkEncoderProfile fills.
     */
    @SuppressLint("NewApi")
    private MediaCodecInfo.CodecProfileLevel findProfileLevel(MediaCodecInfo.CodecProfileLevel[] profiles, int profile) {
        MediaCodecInfo.CodecProfileLevel result = null;
        for (MediaCodecInfo.CodecProfileLevel p : profiles) {
            if (p.profile == profile) {
                result = p;
            }
        }
        return result;
    }

    /**
     * AVC encoder profile levels. They stay null below API 21 or when no encoder lists video/avc.
     */
    private static MediaCodecInfo.CodecProfileLevel[] codecProfileLevels;

    /**
     * The first encoder listing the MIME type wins, compared case-insensitively. Returns null
     * below API 16 or when none matches.
     */
    private static MediaCodecInfo.CodecProfileLevel[] loadCodecProfileLevels(String mineType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
                if (mediaCodecInfo.isEncoder()) {
                    String[] strings = mediaCodecInfo.getSupportedTypes();
                    for (String string : strings) {
                        if (mineType.equalsIgnoreCase(string)) {
                            return mediaCodecInfo.getCapabilitiesForType(mineType).profileLevels;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static void checkEncoderProfile() {
        // Loads once. A null result leaves the cache empty, so a later call queries the codec list
        // again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && codecProfileLevels == null) {
            codecProfileLevels = loadCodecProfileLevels("video/avc");
        }
    }

    /**
     * Capabilities of the first encoder for the MIME type. Returns null below API 21 or when none
     * matches.
     */
    public static MediaCodecInfo.VideoCapabilities getEncoderVideoCapabilities(String mineType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
                if (mediaCodecInfo.isEncoder()) {
                    String[] strings = mediaCodecInfo.getSupportedTypes();
                    for (String string : strings) {
                        if (mineType.equalsIgnoreCase(string)) {
                            return mediaCodecInfo.getCapabilitiesForType(mineType).getVideoCapabilities();
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Whether H.265 is supported
     *
     * @return true: support
     */
    public static boolean isSupportH265() {
        // Only encoders count. An HEVC decoder alone gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int n = MediaCodecList.getCodecCount();
            for (int i = 0; i < n; i++) {
                MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
                if (mediaCodecInfo.isEncoder()) {
                    final String[] s = mediaCodecInfo.getSupportedTypes();
                    for (String k : s) {
                        if ("video/hevc".equalsIgnoreCase(k)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Enable hardware decoding
     *
     * @param enable true: Open, false: Off
     * @return VideoConfig itself, you can set the chain
     */

    public VideoConfig enableHWDecoder(boolean enable) {
        videoConfiguration.setEnableHWDecoder(enable);
        return this;
    }

    /**
     * 是否开启硬件编码
     *
     * @param enable true、开启硬件编码；false关闭硬件编码
     */
    public VideoConfig enableHWEncoder(boolean enable) {
        videoConfiguration.setEnableHWEncoder(enable);
        return this;
    }


    /**
     * Aspect ratio of the video, video width / video height
     *
     * @return Width / height, for example, 16: 9, 9/16, 3: 4 and so on.
     */

    public float getAspectRatio() {
        // With no usable size and no requested ratio, the ratio is fixed at 0 so the division
        // below is skipped. For example, 1280x720 with ratio -1 returns 1280/720 ≈ 1.78.
        if ((videoConfiguration.getVideoWidth() <= 0 || videoConfiguration.getVideoHeight() <= 0) && aspectRatio < 0) {
            this.aspectRatio = 0;
        }
        return aspectRatio >= 0 ? aspectRatio : (float) videoConfiguration.getVideoWidth() / videoConfiguration.getVideoHeight();
    }

    public int getBackgroundColor() {
        return videoConfiguration.getBackgroundColor();
    }

    public int getKeyFrameTime() {
        return videoConfiguration.getKeyFrameTime();
    }

    /**
     * @return internal video configuration
     */
    public VideoConfiguration getVideoConfiguration() {
        return videoConfiguration;
    }

    /**
     * Video description information
     *
     * @return the video description
     */
    public String getVideoDescription() {
        return videoDescription;
    }

    /**
     * Video bit rate
     *
     * @return the video bit rate
     */

    public int getVideoEncodingBitRate() {
        return videoConfiguration.getBitRate();
    }

    /**
     * Acquisition of video frame rate
     *
     * @return Integer video frame rate
     */

    public int getVideoFrameRate() {
        return videoConfiguration.getFrameRate();
    }

    /**
     * Video image height
     *
     * @return video image height
     */

    public int getVideoHeight() {
        return videoConfiguration.getVideoHeight();
    }

    /**
     * Video image width
     *
     * @return the video image width
     */

    public int getVideoWidth() {
        return videoConfiguration.getVideoWidth();
    }

    public boolean isCalcSquareSize() {
        return calcSquareSize;
    }

    public boolean isEnableHWDecoder() {
        return videoConfiguration.isEnableHWDecoder();
    }

    /**
     * 是否开启硬件编码
     *
     * @return true 已开启
     */
    public boolean isEnableHWEncoder() {
        return videoConfiguration.isEnableHWEncoder();
    }

    public boolean isOptimizeForNet() {
        return videoConfiguration.isOptimizeForNet();
    }

    public VideoConfig setAspectRatio(float aspectRatio) {
        // Width defaults to 640.
        return setAspectRatio(640, aspectRatio);
    }

    /**
     * 根据宽度、视频比例确定尺寸
     *
     * @param width       宽度
     * @param aspectRatio 视频比例
     * @return 当前的VideoConfig
     */
    public VideoConfig setAspectRatio(int width, float aspectRatio) {
        // A negative ratio changes nothing. Height 0 makes setVideoSize store the size unclamped
        // and keep the ratio. For example, (1, 0.5f) stores 2x0 with ratio 0.5.
        if (aspectRatio >= 0) {
            this.aspectRatio = aspectRatio;
            setVideoSize(Math.max(width, 2), 0);
        }
        return this;
    }

    /**
     * 设置背景颜色
     *
     * @param color 背景色
     */
    public void setBackgroundColor(int color) {
        videoConfiguration.setBackgroundColor(color);
    }

    /**
     * Set the export video is square
     *
     * @param calcSquareSize true：Calculate the square video
     * @return the video configuration
     */
    @Deprecated
    public VideoConfig setCalcSquareSize(boolean calcSquareSize) {
        this.calcSquareSize = calcSquareSize;
        return this;
    }

    /**
     * {@link #ENCODER_PROFILE_HIGH}, {@link #ENCODER_PROFILE_MAIN},{@link #ENCODER_PROFILE_BASELINE}
     *
     * @param encoderProfile encoder profile
     */
    public void setEncoderProfile(int encoderProfile) {
        // Does nothing below API 16. Only H.264 is mapped. Other encoder types leave profile 0 and
        // fall through to validate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int profile = 0;
            int level = 0;
            switch (videoConfiguration.getEncoderType()) {
                case ENCODER_TYPE_H264_AVC: /*H264*/
                    if (encoderProfile == ENCODER_PROFILE_MAIN)
                        profile = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
                    else if (encoderProfile == ENCODER_PROFILE_HIGH)
                        profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
                    else
                        profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
                    // If the requested profile is not reported by the encoder, falls back to
                    // Baseline at AVCLevel1.
                    MediaCodecInfo.CodecProfileLevel profileLevel = codecProfileLevels == null ? null : findProfileLevel(codecProfileLevels, profile);
                    if (profileLevel == null) {
                        profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
                        level = MediaCodecInfo.CodecProfileLevel.AVCLevel1;
                    } else {
                        level = profileLevel.level;
                    }
                    break;
                default:
                    break;
            }
            // A zero profile or level means no mapping was found, so the configuration is
            // validated instead of set.
            if (profile == 0 || level == 0)
                ConfigUtils.validate(videoConfiguration);
            else
                videoConfiguration.setProfile(profile, level);
        }
    }

    /**
     * 目前可设置ENCODER_TYPE_H264_AVC与ENCODER_TYPE_H265_HEVC
     *
     * @param type encoder type
     * @return true if the type was applied
     */
    public boolean setEncoderType(int type) {
        // Returns false and leaves the type unchanged below API 21 or outside 0..2. The value 1
        // passes this check and is stored, but no profile is set for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && type >= ENCODER_TYPE_H264_AVC && type <= ENCODER_TYPE_H265_HEVC) {
            // HEVC falls back to H.264 when no HEVC encoder exists. The method still returns true.
            if (type == ENCODER_TYPE_H265_HEVC && !isSupportH265())
                type = ENCODER_TYPE_H264_AVC;
            videoConfiguration.setEncoderType(type);
            // Changing the type resets the profile: Baseline for H.264 and Main for HEVC. HEVC
            // then ends in validate, since setEncoderProfile maps only H.264.
            if (type == ENCODER_TYPE_H264_AVC)
                setEncoderProfile(ENCODER_PROFILE_BASELINE);
            else if (type == ENCODER_TYPE_H265_HEVC)
                setEncoderProfile(ENCODER_PROFILE_MAIN);
            return true;
        } else
            return false;
    }

    /**
     * Set keyframe interval.
     *
     * @param keyFrameTime keyframe interval
     * @return VideoConfig itself, you can continue to set the chain
     */
    public VideoConfig setKeyFrameTime(int keyFrameTime) {
        videoConfiguration.setKeyFrameTime(keyFrameTime);
        return this;
    }

    public VideoConfig setOptimizeForNet(boolean optimizeForNet) {
        videoConfiguration.setOptimizeForNet(optimizeForNet);
        return this;
    }

    /**
     * Set the video description information
     *
     * @param description the video description
     */
    public void setVideoDescription(String description) {
        this.videoDescription = description;
    }

    /**
     * Sets the video bit rate.
     * <p>Note: can not be more than 500Mbps</p>
     *
     * @param encodingBitRate the video bit rate
     */

    public VideoConfig setVideoEncodingBitRate(int encodingBitRate) {
        // Capped at 500,000,000 bps. There is no lower bound.
        videoConfiguration.setBitRate(Math.min(500000000, encodingBitRate));
        return this;
    }

    /**
     * Set the video FPS, at most 60
     *
     * @param frameRate video frame rate
     */

    public VideoConfig setVideoFrameRate(int frameRate) {
        // Capped at 60. There is no lower bound.
        videoConfiguration.setFrameRate(Math.min(60, frameRate));
        return this;
    }

    /**
     * 设置视频画幅宽高
     * <p>两边均大于0时，每边限制在2到3840之间</p>
     *
     * @param width  Width of the video image
     * @param height Video image height
     */
    public VideoConfig setVideoSize(int width, int height) {
        // When both sides are positive, each is clamped to 2..3840 and the explicit size replaces
        // any requested ratio. For example, 5000x1 becomes 3840x2. Otherwise the values are stored
        // as given and the ratio is kept.
        if (width > 0 && height > 0) {
            int w = Math.max(2, Math.min(3840, width));
            int h = Math.max(2, Math.min(3840, height));
            videoConfiguration.setSize(w, h);
            this.aspectRatio = -1;
        } else {
            videoConfiguration.setSize(width, height);
        }
        return this;
    }

    @Override
    public String toString() {
        return super.toString() + " video:" + aspectRatio + " vc:" + videoConfiguration + " ,audio:" + getAudioConfiguration();
    }
}
