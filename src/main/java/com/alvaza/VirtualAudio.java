package com.alvaza;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alvaza.base.auth.AlvaZaAuth;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.exception.InitializeException;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.AudioConfig;
import com.alvaza.models.AudioWavePointInfo;
import com.alvaza.models.MusicFilterType;
import com.alvaza.models.VideoConfig;
import com.alvaza.utils.Log;
import com.alvaza.utils.aefragment.AudioObjectFactory;
import com.alvaza.utils.aefragment.CoreConfigStore;
import com.alvaza.utils.aefragment.MediaHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 音频处理类
 * <P>基于{@link EnhanceVideoEditor},功能：</P>
 *  <p>1.音频添加。</p>
 *  <p>2.音频处理(滤镜，混音，变速，时间编辑等...)。(具体参数config 看{@link AudioObject}</p>
 *  <p>3.音频导出。</p>
 *  <p>使用格式如下：</p>
 *  <P><code>VirtualAudio audio = new VirtualAudio(context);</code>  </P> 
 *  <P><code>Music music = audio.addMusic("xxxxxxxxxxx");<code>  </P> 
 *  <P><code>audio.setMusicMixFactor(int factor); <code>  </P> 
 *  <P><code>audio.build();<code>  </P> 
 *  <P>1.资源加载好, 会被回调{@link PlayerControl.PlayerListener#onPlayerPrepared()}
 *  如使用播放功能,需要先调用{@link VirtualAudio#build()}<br>
 *  </P> 
 *  
 */
public final class VirtualAudio implements PlayerControl {

	private Context context;

	private List<Music> musics;

	private List<AudioObject> audioObjects, musicAudios;

	private EnhanceVideoEditor exportEditor;

	private EnhanceVideoEditor playerEditor;

	private OnSeekCompleteListener seekCompleteListener;
	private OnInfoListener infoListener;
	private PlayerListener playerListener;
	private boolean autoRepeat;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * This runs on the main looper. While playing, it reports the position about every 16 ms. It
	 * stops rescheduling once playback stops or when no listener is set.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (playerListener != null) {
				playerListener.onGetCurrentPosition(getCurrentPosition());
				if (isPlaying()) {
					handler.postDelayed(this, 16);
				}
			}
		}
	};
	private float filterStrength;

	/**
	 * 构建
	 * @param context 上下文
	 */
	public VirtualAudio(Context context) {
		// If the core is not initialised, a config load is attempted. A failure is only logged,
		// and the object is still built.
		if (!AlvaZa.isInitialized()) {
			try {
				CoreConfigStore.initialize(context);
			} catch (InitializeException e) {
				e.printStackTrace();
				Log.e("VirtualAudio", "VirtualAudio : AlvaZa  not be initialized....");
			}
		}
		this.context = context;
		musics = new ArrayList<>();
		audioObjects = new ArrayList<>();
		musicAudios = new ArrayList<>();
	}

	private Music buildMusic(String path, float startTime, float endTime, float timelineStartTime,
			float timelineEndTime, int mixFactor, float speed, MusicFilterType filterType, float weight, boolean isOriginal) throws InvalidArgumentException {
		// All settings are applied before addMusic, because the AudioObject is created from the
		// Music at that point and an invalid timeline makes the add fail.
		Music music = VirtualVideo.createMusic(path);
		music.setTimeRange(startTime, endTime);
		music.setTimelineRange(timelineStartTime, timelineEndTime);
		music.setMixFactor(mixFactor);
		music.setSpeed(speed);
		music.setMusicFilter(filterType, weight);
		addMusic(music, isOriginal);
		return music;
	}

	private void releaseExportEditor() {
		if (exportEditor != null) {
			exportEditor.cleanUp();
			exportEditor.release();
			exportEditor = null;
		}
	}


	/**
	 * 添加音乐,该方法不会立即生效,需{@link #build()}方法调用后生效
	 * @param music 音乐
	 * @param original 是否为原音
	 * @return  添加的对象
	 * @throws InvalidArgumentException 异常
	 */
	public VirtualAudio addMusic(Music music, boolean original) throws InvalidArgumentException {
		addMusicInternal(music, original, audioObjects, musicAudios, musics, "VirtualAudio");
		return this;
	}
	
	/**
	 * 添加音频
	 * @param music 音乐
	 * @return  添加的对象
	 * @throws InvalidArgumentException 异常
	 */
	public VirtualAudio addMusic(Music music) throws InvalidArgumentException {
		addMusic(music, false);
		return this;
	}
	
	/**
	 * Shared by other callers through the tag. A null music throws. Adding the same music again
	 * only logs a warning. If no AudioObject can be created, nothing is added. Original tracks go
	 * to audioObjects, other music to musicAudios, and both go into musics.
	 */
	static void addMusicInternal(Music music, boolean original, List<AudioObject> audioObjects,
								 List<AudioObject> musicAudios, List<Music> musics, String tag) throws InvalidArgumentException {
		if (music == null) {
			throw new InvalidArgumentException("Invalid Music object.");
		}
		if (musics.contains(music)) {
			Log.w(tag, "Duplicate add music,path:" + music.getMusicPath());
			return;
		}
		AudioObject audio = AudioObjectFactory.createAudioObject(music);
		if (audio != null) {
			music.setAudioObject(audio);
			music.original = original;
			if (original) {
				audioObjects.add(audio);
			} else {
				musicAudios.add(audio);
			}
			musics.add(music);
		} else {
			Log.e(tag,
					"addMusic invalid timeline: " + music.getTimelineStart() + "," + music.getTimelineEnd());
		}
	}

	/**
	 * 创建
	 * @param musicPath 路径
	 * @return music 的对象
	 */
	public Music createMusic(String musicPath) {
		return new Music(musicPath);
	}

	/**
	 * 添加音频 ,该方法不会立即生效,需{@link #build()}方法调用后生效
	 * @param musicPath  音频文件路径
	 * @return 添加的音频对象
	 * @throws InvalidArgumentException
	 */
	public Music addMusic(String musicPath) throws InvalidArgumentException {
		return addMusic(musicPath, 0, 0, 100);
	}

	/**
	 * 添加音频 ,该方法不会立即生效,需{@link #build()}方法调用后生效</P>
	 * @param musicPath 音频路径
	 * @param isOriginalAudio 是否为原音
	 * @return  添加的音频对象
	 * @throws InvalidArgumentException 异常
	 */
	public Music addMusic(String musicPath, boolean isOriginalAudio) throws InvalidArgumentException {
		return addMusic(musicPath, 0, 0, 100, 1, MusicFilterType.MUSIC_FILTER_NORMAL, isOriginalAudio);
	}

	/**
	 * 添加音频 ,该方法不会立即生效,需{@link #build()}方法调用后生效</P>
	 * @param musicPath 音频路径
	 * @param startTime 添加音频 的开始时间 (秒)
	 * @param endTime 添加音频 的结束时间(秒)
	 * @param mixFactor  混音系数
	 * @return 添加的音频对象
	 * @throws InvalidArgumentException 异常
	 */
	public Music addMusic(String musicPath, float startTime, float endTime, int mixFactor)
			throws InvalidArgumentException {
		return addMusic(musicPath, startTime, endTime, mixFactor, MusicFilterType.MUSIC_FILTER_NORMAL);
	}

	/**
	 * 添加音频 ,该方法不会立即生效,需{@link #build()}方法调用后生效</P>
	 * @param musicPath  音频路径
	 * @param startTime 音频选择区域开始时间(秒)
	 * @param endTime 音频选择区域结束时间(秒)
	 * @param timelineStartTime  添加音频 的开始时间(秒)
	 * @param timelineEndTime 添加音频 的结束时间(秒)
	 * @param mixFactor 混音系数
	 * @param speed 音频速度
	 * @param isOriginalAudio 是否为原音
	 * @return 添加的音频对象
	 * @throws InvalidArgumentException 异常
	 */
	public Music addMusic(String musicPath, float startTime, float endTime, float timelineStartTime,
			float timelineEndTime, int mixFactor, float speed, boolean isOriginalAudio)
			throws InvalidArgumentException {
		return buildMusic(musicPath, startTime, endTime, timelineStartTime, timelineEndTime, mixFactor, speed,
				MusicFilterType.MUSIC_FILTER_NORMAL, 0, isOriginalAudio);
	}

	/**
	 * 添加音频 ,该方法不会立即生效,需{@link #build()}方法调用后生效</P>
	 * @param musicPath  音频路径
	 * @param startTime 音频开始应用时间(秒)
	 * @param endTime 音频结束应用时间(秒)
	 * @param mixFactor 混音系数
	 * @param speed 音频速度
	 * @param isOriginalAudio 是否为原音
	 * @return 添加的音频对象
	 * @throws InvalidArgumentException 异常
	 */
	public Music addMusic(String musicPath, float startTime, float endTime, int mixFactor, float speed,
			boolean isOriginalAudio) throws InvalidArgumentException {
		return addMusic(musicPath, startTime, endTime, mixFactor, speed, MusicFilterType.MUSIC_FILTER_NORMAL,
				isOriginalAudio);
	}

	/**
	 * 添加音频 ,该方法不会立即生效,需{@link #build()}方法调用后生效</P>
	 * @param musicPath  音频路径
	 * @param startTime 音频选择区域开始时间(秒)
	 * @param endTime 音频选择区域结束时间(秒)
	 * @param mixFactor 混音系数
	 * @param filterType 音频滤镜
	 * @return 添加的音频对象
	 * @throws InvalidArgumentException 异常
	 */
	public Music addMusic(String musicPath, float startTime, float endTime,
						  int mixFactor, MusicFilterType filterType) throws InvalidArgumentException {
		return buildMusic(musicPath, startTime, endTime, 0, 0, mixFactor, 1, filterType, 0, false);
	}


	/**
	 * 添加音频 ,该方法不会立即生效,需{@link #build()}方法调用后生效</P>
	 * @param musicPath  音频路径
	 * @param startTime 音频选择区域开始时间(秒)
	 * @param endTime 音频选择区域结束时间(秒)
	 * @param mixFactor 混音系数
	 * @param filterType 音频滤镜
	 * @param weight 音频滤镜为自定义的时候起作用
	 * @return 添加的音频对象
	 * @throws InvalidArgumentException 异常
	 */
	public Music addMusic(String musicPath, float startTime, float endTime, int mixFactor, MusicFilterType filterType,
			float weight) throws InvalidArgumentException {
		return buildMusic(musicPath, startTime, endTime, 0, 0, mixFactor, 1, filterType, weight, false);
	}

	/**
	 * 添加音频 ,该方法不会立即生效,需{@link #build()}方法调用后生效</P>
	 * @param musicPath  音频路径
	 * @param startTime 音频开始应用时间(秒)
	 * @param endTime 音频结束应用时间(秒)
	 * @param mixFactor 混音系数
	 * @param speed 音频速度
	 * @param filterType 音频滤镜
	 * @param isOriginalAudio 是否为原音
	 * @return 添加的音频对象
	 * @throws InvalidArgumentException 异常
	 */
	public Music addMusic(String musicPath, float startTime, float endTime, int mixFactor, float speed,
			MusicFilterType filterType, boolean isOriginalAudio) throws InvalidArgumentException {
		// Here startTime and endTime set the timeline range. The source range is left at 0, 0.
		return buildMusic(musicPath, 0, 0, startTime, endTime, mixFactor, speed, filterType, 0, isOriginalAudio);
	}

	@Override
	public void build() {
		// Each build replaces the player, so changes made after the last build only take effect on
		// the next build().
		if (playerEditor != null) {
			playerEditor.release();
		}
		playerEditor = new EnhanceVideoEditor();
		playerEditor.setOnPreparedListener(new EnhanceVideoEditor.PreparedListener() {
			@Override
			public void onPrepared(EnhanceVideoEditor editor) {
				if (playerListener != null) {
					playerListener.onPlayerPrepared();
				}
			}
		});
		playerEditor.setOnErrorListener(new EnhanceVideoEditor.ErrorListener() {

			@Override
			public boolean onError(EnhanceVideoEditor mp, int what, int extra) {
				if (playerListener != null) {
					return playerListener.onPlayerError(what, extra);
				}
				return false;
			}
		});
		playerEditor.setOnCompletionListener(new EnhanceVideoEditor.CompletionListener() {
			@Override
			public void onCompletion(EnhanceVideoEditor editor) {
				if (playerListener != null) {
					playerListener.onPlayerCompletion();
				}
			}
		});
		playerEditor.setOnInfoListener(new EnhanceVideoEditor.InfoListener() {
			@Override
			public boolean onInfo(EnhanceVideoEditor editor, int arg1, int arg2, Object dbs) {
				if (infoListener != null) {
					infoListener.onInfo(arg1, arg2, dbs);
				}
				return false;
			}
		});
		playerEditor.setOnSeekCompleteListener(new EnhanceVideoEditor.SeekCompleteListener() {

			@Override
			public void onSeekComplete(EnhanceVideoEditor editor, int curPosition) {
				if (seekCompleteListener != null) {
					// The editor reports milliseconds. Listeners receive seconds.
					seekCompleteListener.onSeekComplete(curPosition / 1000f);
				}
			}
		});

		// Original audio is added before music tracks. export() keeps the same order.
		for (AudioObject object : audioObjects) {
			playerEditor.addAudio(object);
		}
		for (AudioObject audio : musicAudios) {
			playerEditor.addAudio(audio);
		}

		// Looping is set before prepare(). onPlayerPrepared is reported from the prepared
		// callback, not from this method.
		playerEditor.setLooping(autoRepeat);
		playerEditor.prepare();
	}

	@Override
	public void start() {
		if (playerEditor != null) {
			playerEditor.start();
			handler.post(progressRunnable);
		} else {
			Log.e("VirtualAudio", "Please build first.");
		}
	}

	@Override
	public void stop() {
		if (playerEditor != null) {
			playerEditor.stop();
			handler.removeCallbacks(progressRunnable);
		} else {
			Log.e("VirtualAudio", "Please build first.");
		}
	}

	@Override
	public void pause() {
		if (playerEditor != null) {
			playerEditor.pause();
			handler.removeCallbacks(progressRunnable);
		} else {
			Log.e("VirtualAudio", "Please build first.");
		}
	}

	@Override
	public void start(float startTime) {
		seekTo(startTime);
		start();
	}

	@Override
	public void seekTo(float timeMS) {
		if (playerEditor != null) {
			playerEditor.seekTo((int) (timeMS * 1000));
		} else {
			Log.e("VirtualAudio", "Please build first.");
		}
	}

	@Override
	public float getCurrentPosition() {
		// Returns -1 before build(). getDuration behaves the same way.
		if (playerEditor != null)
			return playerEditor.getCurrentPosition() / 1000f;
		return -1f;
	}

	@Override
	public float getDuration() {
		if (playerEditor != null)
			return playerEditor.getDuration() / 1000f;
		return -1f;
	}

	@Override
	public boolean isPlaying() {
		if (playerEditor != null)
			return playerEditor.isPlaying();
		return false;
	}

	@Override
	public synchronized void reset() {
		// The original tracks are released and then cleared. Music tracks are removed one by one
		// as they are released. Each Music also loses its AudioObject, so it can be added again.
		int i = 0, size = audioObjects.size();
		AudioObject audio;
		while (i < size) {
			audio = audioObjects.get(i);
			audio.release();
			i++;
		}
		audioObjects.clear();

		i = 0;
		size = musicAudios.size();
		while (i < size) {
			audio = musicAudios.remove(0);
			audio.release();
			i++;
		}

		i = 0;
		size = musics.size();
		while (i < size) {
			musics.get(i).setAudioObject(null);
			i++;
		}
		musics.clear();
		if (exportEditor != null) {
			exportEditor.release();
			exportEditor = null;
		}
		// The stored custom filter strength also goes back to 0.
		filterStrength = 0;
		if (playerEditor != null) {
			// Progress updates are stopped before the player is released, so the runnable does not
			// query a released editor.
			handler.removeCallbacks(progressRunnable);
			playerEditor.release();
			playerEditor = null;
		}
		System.gc();
	}

	/**
	 *
	 * <P>   清理资源</P> 
	 *
	 */
	public void cleanUp() {
		// Unlike reset(), this also drops every listener.
		reset();
		playerListener = null;
		infoListener = null;
		seekCompleteListener = null;
	}
	
	@Override
	public void setOnPlaybackListener(PlayerListener playerListener) {
		this.playerListener = playerListener;
	}


	/**
	 * @param context
	 *            上下文
	 * @param outputPath
	 *            导出的音频路径
	 * @param audioConfig
	 *            导出的音频参数配置 {@link AudioConfig}
	 * @param listener
	 *            导出状态监听
	 * @return 当前对象
	 */
	public VirtualAudio export(Context context, String outputPath, AudioConfig audioConfig,
			final ExportListener listener) {
		// An uninitialised core is reported through the listener as -10, while an empty path
		// throws instead.
		if (!AlvaZa.isInitialized()) {
			LogUtil.e("AlvaZa not be initialized.................");
			if (listener != null) {
				listener.onExportEnd(VirtualVideo.WHAT_EDITOR_NO_INITIALIZED, 0, "AlvaZa not be initialized");
			}
			return this;
		}

		if (TextUtils.isEmpty(outputPath)) {
			throw new IllegalArgumentException("Export file path is null.");
		}

		// Missing parent directories of the output file are created before exporting.
		File f = new File(outputPath).getParentFile();
		if(f!=null) {
			if (!f.exists()) {
				f.mkdirs();
			}
		}

		// A non-null exportEditor means an export is already running. A second call reports -2 and
		// returns without starting anything.
		if (exportEditor != null) {
			Log.e("VirtualAudio", "Exporting.");
			if (listener != null) {
				listener.onExportEnd(VirtualVideo.WHAT_INVALID_OPERATION, 0, "Exporting");
			}
			return this;
		}
		exportEditor = new EnhanceVideoEditor();
		AlvaZaAuth.checkExport();

		for (AudioObject audioObject : audioObjects) {
			exportEditor.addAudio(audioObject.copy());
		}
		for (AudioObject audioObject : musicAudios) {
			exportEditor.addAudio(audioObject.copy());
		}

		// Every clip is copied into the export editor, so an export works on its own snapshot and
		// later edits do not touch a running export. reset() may release the export editor.
		int result = exportEditor.export(outputPath, null, null, audioConfig.getAudioConfiguration(), false, new EnhanceVideoEditor.EditorListener() {
			private boolean cancelled;
			@Override
			public void onStart(EnhanceVideoEditor editor) {
				if (listener != null) {
					listener.onExportStart();
				}
			}

			@Override
			public void onEnd(EnhanceVideoEditor editor, int errorStatus) {
				// The editor is released before the listener runs, so a listener may start a new
				// export from inside onExportEnd.
				releaseExportEditor();
				// When AlvaZaAuth refuses export, the result is always reported as -401 with its
				// message, whatever errorStatus was.
				if (AlvaZaAuth.exportEnable()) {
					if (listener != null) {
						if (MediaHelper.isPublicResult(errorStatus)) {
							listener.onExportEnd(errorStatus, 0, null);
						} else {
							// Codes that MediaHelper does not recognise are reported as -101, with
							// the raw code passed as the second argument.
							listener.onExportEnd(-101, errorStatus, null);
						}
					}
				} else {
					Log.e("VirtualAudio", "onSavePost: " + AlvaZaAuth.exportFailedMsg());
					if (listener != null) {
						listener.onExportEnd(-401, 0,AlvaZaAuth.exportFailedMsg());
					}
				}
			}

			@Override
			public void onProgress(EnhanceVideoEditor editor, int err, int curPosition) {
				// Once a cancel has been requested, later progress callbacks are dropped, so
				// cancel() is called at most once from here.
				if (cancelled) {
					return;
				}
				if (listener != null) {
					// If the listener returns false from onExporting, the export is cancelled.
					if (!listener.onExporting(err, curPosition)) {
						cancelled = true;
						if (exportEditor != null) {
							exportEditor.cancel();
						}
					}
				}

				if (!AlvaZaAuth.exportEnable()) {
					cancelled = true;
					if (exportEditor != null) {
						exportEditor.cancel();
					}
				}
			}
		});

		// A result below RESULT_SUCCESS means the export never started, so no onEnd will run. The
		// editor is released here and the failure is reported directly.
		if (result < VirtualVideo.RESULT_SUCCESS) {
			releaseExportEditor();

			if (listener != null) {
				if (MediaHelper.isPublicResult(result)) {
					listener.onExportEnd(result, 0, null);
				} else {
					listener.onExportEnd(VirtualVideo.WHAT_CODE_CORE_INTERNAL, result,null);
				}

			}
		}
		return this;
	}

	/**
	 *
	 * <P>取消导出</P>
	 * 
	 * @return 当前对象
	 */
	public VirtualAudio cancelExport() {
		if (exportEditor != null) {
			exportEditor.cancel();
		}
		return this;
	}

	/**
	 * 原音混音系数
	 * 
	 * @param mixFactor
	 *            混音系数
	 */
	public void setOriginalMixFactor(int mixFactor) {
		// The track's AudioObject and its Music record are both updated, so the two stay in step.
		// Music entries are picked by their original flag.
		int i = 0, size = audioObjects.size();
		while (i < size) {
			audioObjects.get(i).setMixFactor(mixFactor);
			i++;
		}

		i = 0;
		size = musics.size();
		while (i < size) {
			Music music = musics.get(i);
			if (music.original) {
				music.setMixFactor(mixFactor);
			}
			i++;
		}
	}

	/**
	 * 配乐混音系数
	 * 
	 * @param mixFactor
	 *            配音系数
	 */
	public void setMusicMixFactor(int mixFactor) {
		int i = 0, size = musicAudios.size();
		while (i < size) {
			musicAudios.get(i).setMixFactor(mixFactor);
			i++;
		}

		i = 0;
		size = musics.size();
		while (i < size) {
			Music audioObject = musics.get(i);
			if (!audioObject.original) {
				audioObject.setMixFactor(mixFactor);
			}
			i++;
		}
	}

	/**
	 * 指定 原音配音系数
	 * @param path 路径
	 * @param mixFactor 系数
	 */
	public void setOriginalMixFactor(String path, int mixFactor) {
		// An empty or null path changes nothing. Every original track whose path matches is
		// updated.
		if (!TextUtils.isEmpty(path)) {
			int i = 0, size = audioObjects.size();
			while (i < size) {
				AudioObject audioObject = audioObjects.get(i);
				if (path.equals(audioObject.getPath())) {
					audioObject.setMixFactor(mixFactor);
				}
				i++;
			}

			i = 0;
			size = musics.size();
			while (i < size) {
				Music audioObject = musics.get(i);
				if (audioObject.original && path.equals(audioObject.getMusicPath())) {
					audioObject.setMixFactor(mixFactor);
				}
				i++;
			}
		}
	}

	/**
	 * 设置原视音配频滤镜
	 * @param filterType 音频滤镜
	 * @return 当前对象
	 */
	public VirtualAudio setMusicFilter(MusicFilterType filterType) {
		setMusicFilter(filterType, 0);
		return this;
	}

	/**
	 * 设置原视音配频滤镜
	 * @param filterType 音频滤镜
	 * @param weight 滤镜权重
	 * @return 当前对象
	 */
	public VirtualAudio setMusicFilter(MusicFilterType filterType, float weight) {
		return setMusicFilter(filterType,weight, null, null);
	}

	/**
	 * 设置全部音频滤镜
	 * @param filterType 音频滤镜
	 * @param weight 滤镜权重,自定义滤镜时限制在[0,1]
	 * @param flangerOption 自定义滤镜参数
	 * @param reverbOption 自定义混响参数
	 * @return 当前对象
	 */
	public VirtualAudio setMusicFilter(MusicFilterType filterType, float weight,
									   MusicFilterType.MusicReverbOption[] flangerOption, MusicFilterType.MusicReverbOption[] reverbOption) {
		if (filterType == null) {
			filterType = MusicFilterType.MUSIC_FILTER_NORMAL;
		}
		boolean isMusicFilterCustom = filterType == MusicFilterType.MUSIC_FILTER_CUSTOM;
		// The weight is clamped to [0,1] and stored only for the custom filter. For example, 1.7
		// becomes 1. Other filter types keep the last stored filterStrength, which is also written
		// into each Music.
		if (isMusicFilterCustom) {
			filterStrength = Math.min(1, Math.max(0, weight));
		}

		for (int i = 0; i <audioObjects.size(); i++) {
			audioObjects.get(i).setMusicFilter(filterType.ordinal(),
					isMusicFilterCustom ? AudioObjectFactory.createFilterConfig(filterStrength,flangerOption, reverbOption) : null);

		}

		for (int i = 0; i<musicAudios.size(); i++) {
			musicAudios.get(i).setMusicFilter(filterType.ordinal(),
					isMusicFilterCustom ? AudioObjectFactory.createFilterConfig(filterStrength,flangerOption, reverbOption) : null);
		}

		for (int i = 0; i<musics.size(); i++) {
			musics.get(i).setMusicFilter(filterType,filterStrength);
		}

		return this;
	}

	/**
	 * 设置指定路径音频滤镜
	 * @param musicPath 音频路径
	 * @param filterType 音频滤镜
	 * @return 当前对象
	 */
	public VirtualAudio setMusicFilter(String musicPath, MusicFilterType filterType) {
		setMusicFilter(musicPath, filterType, 0);
		return this;
	}

	/**
	 * 设置指定路径音频滤镜
	 * @param musicPath 音频路径
	 * @param filterType 音频滤镜
	 * @param weight 滤镜权重
	 * @return 当前对象
	 */
	public VirtualAudio setMusicFilter(String musicPath, MusicFilterType filterType,float weight) {
		return setMusicFilter(musicPath,filterType,weight,null,null);
	}

	/**
	 * 设置指定路径音频滤镜
	 * @param musicPath 音频路径
	 * @param filterType 音频滤镜
	 * @param weight 滤镜权重
	 * @param flangerOption 自定义滤镜参数
	 * @param reverbOption 自定义混响参数
	 * @return 当前对象
	 */
	public VirtualAudio setMusicFilter(String musicPath, MusicFilterType filterType,float weight,
									   MusicFilterType.MusicReverbOption[] flangerOption,MusicFilterType.MusicReverbOption[] reverbOption) {
		if(!TextUtils.isEmpty(musicPath)) {

			if (filterType == null) {
				filterType = MusicFilterType.MUSIC_FILTER_NORMAL;
			}
			// A NaN weight leaves the custom type in place but passes no filter config. Unlike the
			// method for all tracks, this weight is not clamped.
			boolean isMusicFilterCustom = filterType == MusicFilterType.MUSIC_FILTER_CUSTOM && !Float.isNaN(weight);


			for (int i = 0; i < musicAudios.size(); i++) {
				AudioObject audio = musicAudios.get(i);
				if (musicPath.equals(audio.getPath())) {
					audio.setMusicFilter(filterType.ordinal(),
							isMusicFilterCustom ? AudioObjectFactory.createFilterConfig(weight, flangerOption, reverbOption) : null);
				}
			}

			for (int i = 0; i <audioObjects.size(); i++) {
				AudioObject audio = audioObjects.get(i);
				if (musicPath.equals(audio.getPath())) {
					audio.setMusicFilter(filterType.ordinal(),
							isMusicFilterCustom ? AudioObjectFactory.createFilterConfig(weight, flangerOption, reverbOption) : null);
				}
			}

			for (int i = 0; i < musics.size(); i++) {
				Music audioObject = musics.get(i);
				if (musicPath.equals(audioObject.getMusicPath())) {
					audioObject.setMusicFilter(filterType, weight);
				}
			}
		}

		return this;
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		infoListener = listener;
	}

	/**
	 * 获取视频的相关信息
	 *
	 * @param videoPath
	 *            原始视频文件
	 * @param audioConfig
	 *            用于接收音频参数,可为null
	 */
	public static float getMediaInfo(String videoPath, AudioConfig audioConfig) {
		VideoConfig videoConfiguration = new VideoConfig();
		try {
			return MediaHelper.getMediaInfo(videoPath, videoConfiguration, true);
		} finally {
			if (audioConfig != null) {
				audioConfig.setAudioEncodingParameters(videoConfiguration.getAudioNumChannels(),
						videoConfiguration.getAudioSampleRate(), videoConfiguration.getAudioConfiguration().getBitrate());
			}
		}
	}

	/**
	 * 获取音频波形图需要的数据
	 * 
	 * @param audioPath
	 *            音频文件路径
	 * @param startTime
	 *            起始时间
	 * @param duration
	 *            音频时长
	 * @param pointCount
	 *            波形图需要的点数
	 * @return 返回按照波形图需求显示的点
	 */
	public static AudioWavePointInfo getWavePointInfo(String audioPath, float startTime, float duration,
			int pointCount) {
		// Seconds are truncated to whole milliseconds. For example, 1.2345 s becomes 1234.
		return EnhanceVideoEditor.getWavePointInfo(audioPath, (int) (startTime * 1000), (int) (duration * 1000),
				pointCount);
	}
	
	
	/**
	 * 根据是否需要加速获取音乐节奏时间序列
	 * @param musics 音效列表
	 * @param speed 引入的加速度
	 * @param callback 回调
	 */
	static void fetchCadenceTimes(List<Music> musics,final float speed,final CadenceTimeCallback callback) {
		// The times are collected in the background and the callback receives them in onEnd. An
		// empty list means no clip returned cadence times.
		final List<Music> musicList = new ArrayList<>(musics);
		ThreadPoolUtils.executeEx(new ThreadPoolUtils.ThreadPoolRunnable() {
			private final List<Float> times = new ArrayList<>();
			@Override
			public void onBackground() {
				for(Music music : musicList) {
					AudioObject audio = music.getAudio();
					if(audio!=null) {
						int[] cadenceTimes = audio.getCadenceTimes(speed);
						if(cadenceTimes!=null) {
							for(int cadenceTime : cadenceTimes) {
								// Cadence times are in source milliseconds. They are scaled by the
								// clip speed, then shifted onto the timeline and turned into
								// seconds. Example: 2000 ms at speed 2 with timeline start 500
								// gives (1000 + 500) / 1000 = 1.5 s.
								int offset = (int) (cadenceTime/audio.getSpeed());
								times.add((offset+audio.getTimelineStart())/1000f);
							}
						}
					}
				}
				// Times from all musics are merged into one list, so they are sorted before being
				// handed to the callback.
				Collections.sort(times);
			}

			@Override
			public void onEnd() {
				callback.onGetCadenceTime(times);
			}
		});
	}
	
	/**
	 * 获取音乐的节拍时间序列
	 * @param callback 结果回调
	 */
	public void getCadenceTime(CadenceTimeCallback callback) {
		// Uses a speed scale of 0.5 by default.
		getCadenceTime(0.5f,callback);
	}
	
	/**
	 * * 根据速率获取音乐节拍时间序列
	 * @param speedScale 调速比例
	 * @param callback 结果回调
	 */
	public void getCadenceTime(float speedScale,CadenceTimeCallback callback) {
		fetchCadenceTimes(musics,speedScale,callback);
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener seekCompleteListener) {
		this.seekCompleteListener = seekCompleteListener;
	}


	/** 设置循环播放, 生效时间在 调用{@link #build()}后 */
	public void setAutoRepeat(boolean repeat) {
		// The flag is always stored for the next build(). Once built, it also goes straight to
		// the player.
		this.autoRepeat = repeat;
		if (playerEditor != null) {
			playerEditor.setLooping(repeat);
		}
	}
	/**
	 * 回调音乐卡点时间序列
	 */
	public interface CadenceTimeCallback {
		void onGetCadenceTime(List<Float> cadenceTime);
	}

}
