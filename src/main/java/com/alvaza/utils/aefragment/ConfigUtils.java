package com.alvaza.utils.aefragment;

import android.media.MediaCodecInfo;

import com.alvaza.internal.editor.modal.VideoConfiguration;

/**
 * Fills in an encoder profile and level for a video configuration that has none.
 */
public class ConfigUtils {

    /**
     * Sets the H.264 baseline profile with the lowest level that covers the output size and frame
     * rate (macroblocks per second), e.g. 1280x720 at 30 fps gives level 3.1.
     */
    public static void validate(VideoConfiguration configuration) {
        if (configuration == null) {
            return;
        }
        int width = Math.max(0, configuration.getVideoWidth());
        int height = Math.max(0, configuration.getVideoHeight());
        int frameRate = configuration.getFrameRate() > 0 ? configuration.getFrameRate() : 30;
        long macroBlocks = (long) ((width + 15) / 16) * ((height + 15) / 16);
        long macroBlocksPerSecond = macroBlocks * frameRate;
        int level;
        if (macroBlocks <= 396 && macroBlocksPerSecond <= 11880) {
            level = MediaCodecInfo.CodecProfileLevel.AVCLevel2;
        } else if (macroBlocks <= 1620 && macroBlocksPerSecond <= 40500) {
            level = MediaCodecInfo.CodecProfileLevel.AVCLevel3;
        } else if (macroBlocks <= 3600 && macroBlocksPerSecond <= 108000) {
            level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        } else if (macroBlocks <= 5120 && macroBlocksPerSecond <= 216000) {
            level = MediaCodecInfo.CodecProfileLevel.AVCLevel32;
        } else if (macroBlocks <= 8192 && macroBlocksPerSecond <= 245760) {
            level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        } else if (macroBlocks <= 8704 && macroBlocksPerSecond <= 522240) {
            level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        } else if (macroBlocks <= 22080 && macroBlocksPerSecond <= 589824) {
            level = MediaCodecInfo.CodecProfileLevel.AVCLevel5;
        } else {
            level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        }
        configuration.setProfile(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, level);
    }
}
