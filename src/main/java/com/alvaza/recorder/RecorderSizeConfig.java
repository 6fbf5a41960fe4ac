/*
 * Holds the recording size and reports it from the inherited video configuration. The audio and
 * video config getters and applyChange only pass through to the superclass.
 */
package com.alvaza.recorder;

import com.alvaza.recorder.api.RecorderConfig;
import com.alvaza.recorder.modal.AudioParams;
import com.alvaza.recorder.modal.VideoConfiguration;

/**
 * 设置录制尺寸
 */
class RecorderSizeConfig extends RecorderConfig {
	void setSize(int width, int height) {
		// Width and height are written into the shared video configuration, which getVideoWidth
		// and getVideoHeight read back.
		getVideoConfiguration().setSize(width, height);
	}

	/**
	 * 外接编码器输出的视频宽度
	 * @hide
	 */
	@Override
	public int getVideoWidth() {
		return getVideoConfiguration().getWidth();
	}

	/**
	 * 外接编码器输出的视频高度
	 * @hide
	 */
	@Override
	public int getVideoHeight() {
		return getVideoConfiguration().getHeight();
	}

	public int getMinSide() {
		return getVideoConfiguration().getBitrate();
	}

	public int getMaxSide() {
		// The larger of width and height, for example 1280 for 1280x720.
		return Math.max(getVideoWidth(), getVideoHeight());
	}

	public int getPrimarySide() {
		return getVideoConfiguration().getFrameRate();
	}

	/**
	 * 外接编码器输出的音频配置
	 * @hide
	 */
	@Override
	public AudioParams getAudioConfig() {
		return super.getAudioConfig();
	}

	/**
	 * 返回外接编码器输出的视频配置
	 * @hide
	 */
	@Override
	public VideoConfiguration getVideoConfiguration() {
		return super.getVideoConfiguration();
	}

	@Override
	public void applyChange(RecorderConfig config) {
		super.applyChange(config);
	}

	public int getMaxDimension() {
		return Math.max(getPrimarySide(), getMinSide());
	}

	public float getScale() {
		// Read live from the video configuration, so it reflects any applyChange.
		return getVideoConfiguration().getScale();
	}

}
