/*
 * Plays a media file in step with the recording clock. The constructor adds the visual as a layer,
 * opens the file and starts a looping player. If opening fails, it detaches and frees everything,
 * then rethrows. Both update and seek run through updatePosition, which maps recording time onto
 * the clip inside the range set by setTimeRange. It corrects drift by seeking. seek also works
 * while paused and leaves the player paused. release drops the player, after which every player
 * call is skipped.
 */
package com.alvaza.recorder;

import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.internal.FlexibleTimeUtil;
import com.alvaza.recorder.modal.PreviewVisual;
import com.alvaza.internal.editor.utils.LogUtil;

import java.io.IOException;

/**
 * 录制时跟随录制时间同步播放的媒体
 */
class RecordPlaybackController implements PlaybackControl {
	/*
	 * 是否可见。
	 */
	private boolean visible = true;
	/*
	 * 当前是否暂停。
	 */
	private boolean paused;
	private final PreviewVisual playbackState;
	private RecordMediaPlayer player;
	/*
	 * 日志标签
	 */
	private final String sourcePath;
	/*
	 * 当前时间
	 */
	private long currentTime;
	/**
	 * 开始偏移时间
	 */
	private long startOffset;
	private long endTime;
	private AEFragmentInfo.FlexibleTimeParam timeParam;

	/**
	 * @param sourcePath
	 *            日志标签
	 * @param manager
	 *            画面
	 * @param path
	 *            播放文件路径
	 * @param visual
	 *            可视化消息
	 * @param seq
	 *            序列
	 * @param mute
	 *            true 时不播放音频
	 */
	public RecordPlaybackController(String sourcePath, RecorderPreviewUtil manager, String path,
			PreviewVisual visual, int seq, boolean mute) throws IOException {
		this.sourcePath = sourcePath;
		this.playbackState = visual;
		// The visual stays hidden until the first update that finds the player prepared.
		this.playbackState.getVisual().setAvailable(false);
		manager.addLayer(this.playbackState, seq);
		player = new RecordMediaPlayer(manager);
		try {
			player.setDataSource(path);
		} catch (IOException e) {
			// Undo in reverse order so the layer is not left pointing at a player that failed to
			// open.
			playbackState.detach();
			player.release();
			player = null;
			playbackState.releaseVisual();
			throw e;
		}
		player.setAudioEnabled(!mute);
		player.setVisual(this.playbackState);
		player.setAutoRepeat(true);
		player.start();
	}

	private void updatePosition(long time, boolean force) {
		// Only a forced seek may move the clock while paused.
		if (paused && !force) {
			return;
		}
		currentTime = time;

		if (visible && player != null && player.isPrepared()) {
			if (!playbackState.isAvailable()) {
				playbackState.getVisual().setAvailable(true);
				player.start();
				// Without synchronised start, clip time counts from this first visible update
				// instead of from recording time zero.
				if (!RecorderManager.getInstance().isSyncStartEnabled()) {
					player.startPosition = time;
				}
			} else {
				// Elapsed time since the clip's start point. With startOffset 1000, endTime 5000
				// and 3500 elapsed, duration 2000 gives (3500-1000)%2000 = 500 ms into the loop.
				long delta = (int) (currentTime - player.startPosition);
				if (delta >= startOffset && delta <= endTime) {
					delta -= startOffset;
					delta = delta % player.getDuration();

					if (player.isPlaying()) {
						// Drift under 200 ms is tolerated to avoid constant seeking, while a
						// forced seek always jumps.
						if (force || Math.abs(player.getCurrentPosition() - delta) >= 200) {
							LogUtil.debug(sourcePath, "Player seek, current:" + player.getCurrentPosition() + ", update pts:" + delta
									+ ",speed:" + player.getSpeed() + ",duration:" + player.getDuration());
							player.seekTo((int) delta);
						}
					} else {
						player.start();
					}

					// A forced seek shows the frame at the new position but must not keep playing.
					if (force && player.isPlaying()) {
						player.pause();
					}
				} else if (!player.isPlaying()) {
					player.start();
				}
			}
			// With a time parameter and an infinite scale, the clip position comes from
			// FlexibleTimeUtil, scaled by duration. A seek happens only when it is more than 500
			// ms off.
			if (timeParam != null && Float.isInfinite(getScale())) {
				int time2 = (int) (FlexibleTimeUtil.computeFragmentTime(timeParam, player.getDuration()/1000F, getScale(), (currentTime - startOffset)/1000F) * player.getDuration());
				if(Math.abs(time2 - player.getCurrentPosition()) > 500) {
					player.seekTo(time2);

				}
			}
		} else if (playbackState.isAvailable()) {
			// Hidden or unprepared but still shown, the visual is hidden and the player restarted
			// so a later update re-syncs it.
			play();
		}
	}

	private float getScale() {
		return scale;
	}

	private float scale;

	public RecordPlaybackController setScale(float scale) {
		this.scale = scale;
		return this;
	}

	public RecordPlaybackController setTimeParam(AEFragmentInfo.FlexibleTimeParam timeParam) {
		this.timeParam = timeParam;
		return this;
	}

	@Override
	public void release() {
		if (player != null) {
			playbackState.detach();
			player.stop();
			player.release();
			player = null;
			playbackState.releaseVisual();
		}
	}

	@Override
	public void setSpeed(double speed) {
		if (player != null) {
			// The player takes the reciprocal, so speed 2 becomes 0.5.
			player.setSpeed(1 / speed);
		}
	}

	public void setTimeRange(float start, float end) {
		// Seconds become milliseconds, for example 1.5 becomes 1500. An end of zero or less means
		// no upper bound.
		this.startOffset = (int) (start * 1000);
		this.endTime = (int) (end * 1000);
		if (this.endTime <= 0)
			this.endTime = Long.MAX_VALUE;
	}

	@Override
	public void update(long time) {
		updatePosition(time, false);
	}

	@Override
	public void seek(long time) {
		updatePosition(time, true);
	}

	@Override
	public void setPaused(boolean pause, boolean seek) {
		paused = pause;

		if (player != null && player.isPrepared()) {
			if (seek) {
				// Resetting the start point makes elapsed time equal the absolute recording
				// position.
				player.startPosition = 0;
				player.start();
				updatePosition(RecorderManager.getInstance().getPosition(), false);
			}
			if (pause) {
				player.pause();
			} else {
				player.start();
			}
		}
	}

	@Override
	public boolean isVisibility() {
		return visible;
	}

	public void play() {
		if (player != null && !player.isPlaying()) {
			playbackState.getVisual().setAvailable(false);
			player.start();
		}
	}

	@Override
	public void setVisibility(boolean visible) {
		this.visible = visible;
		if (!this.visible) {
			playbackState.getVisual().setAvailable(false);
		}
	}

	@Override
	public void reset() {
		// Back to time zero, unpaused and hidden, with the player parked at its first frame.
		playbackState.getVisual().setAvailable(false);
		currentTime = 0;
		paused = false;
		if (player != null) {
			player.seekTo(0);
			player.pause();
		}
	}
}
