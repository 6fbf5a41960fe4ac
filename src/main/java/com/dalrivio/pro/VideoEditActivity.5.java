package com.dalrivio.pro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.Transition;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.pro.scene.SceneEditor;
import com.dalrivio.pro.fragment.VideoEditFragment;
import com.dalrivio.publik.BaseExportActivity;
import com.dalrivio.publik.EditorCallback;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.edit.crop.CropApplier;
import com.dalrivio.publik.fragment.AudioFragment;
import com.dalrivio.publik.fragment.BackgroundNewFragment;
import com.dalrivio.publik.fragment.OSDFragment;
import com.dalrivio.publik.fragment.TransitionFragment;
import com.dalrivio.publik.fragment.callback.IndexListener;
import com.dalrivio.publik.fragment.callback.UpdateListener;
import com.dalrivio.publik.listener.EffectEditorCallback;
import com.dalrivio.publik.listener.IndexProvider;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.listener.VideoHandleListener;
import com.dalrivio.publik.model.ExtPicInfo;
import com.dalrivio.publik.model.ExtSceneParam;
import com.dalrivio.publik.model.RCInfo;
import com.dalrivio.publik.a.VideoReverser;
import com.dalrivio.publik.ui.edit.EditZoomRelativeLayout;
import com.dalrivio.publik.ui.edit.ThumbNailLineGrop;
import com.dalrivio.publik.ui.widgets.TimeHorizontalScrollView;
import com.dalrivio.publik.utils.CollageUtils;
import com.dalrivio.publik.utils.DisplayConfig;
import com.dalrivio.publik.utils.EditParams;
import com.dalrivio.publik.utils.EditorConfig;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.widgets.TimelineScrollListener;
import com.dalrivio.publik.widgets.TimelineTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑componet
 * 
 */
@SuppressLint("HandlerLeak")
public class VideoEditActivity extends BaseExportActivity implements
		VideoEditFragment.Callback, EditorCallback, EditorHost,
		IndexListener, EffectEditorCallback, IndexProvider,
		VideoHandleListener, SceneProvider, EditorConfig {

	private UIConfiguration uiConfig;
	private VirtualVideo mVirtualVideo;
	private VirtualVideoView videoView;
	private int minDuration;

	// fragment
	private VideoEditFragment videoEditFragment;

	private OSDFragment osdFragment;
	private AudioFragment audioFragment;
	private TransitionFragment transitionFragment;

	private BackgroundNewFragment backgroundFragment;

	private ArrayList<Scene> insertedScenes;

	private boolean customAlbum;
	private ArrayList<Transition> transitions;
	private boolean fullscreenMode;

	private VideoReverser videoReverser;
	private EditParams audioConfig;

	private boolean isEditShown;
	private SparseArray<EditorHost.PlayerListener> listeners;
	private Handler handler;
	private float aspectRatio;

    private SceneEditor draftManager;
	private CropApplier cropState;

	private int currentPosition;
	private View contentView;
	private ThumbNailLineGrop mThumbnailLine;
	private TimeHorizontalScrollView timeScrollView;
	private RelativeLayout bottomLayout, editorBar;
	private ImageView fullScreenButton, fullScreenButton2;
	private TextView durationText;
	private TextView titleText;
	private LinearLayout addLayout;
	private LinearLayout timelineLayout, rlEditorMenuAndSub;
	private PreviewFrameLayout previewFrame;
	private int currentIndex;
	private long clickTime;
	private float progressPosition;
	private boolean isPlayerReady;

	private boolean activeSceneSelected;
	private int currentIndexHint;
	private UpdateListener osdListener;
	private Scene currentScene;
	private TimelineScrollListener scrollListener;
	private TimelineTouchListener scrollActionListener;

	private final int inputWidth;
	private final int inputHeight;
	private List<Scene> scenes;
	private final int defaultDuration;
	private final int defaultSpeed;
	private int totalDuration;
	private boolean isFirstLoad;
	private boolean hasChanged;

	private float lastSpeed;
	private boolean isSpeedUpdated;

	private void initTimeline() {
		timelineLayout = (LinearLayout) $(R.id.rl_timeline);
		timeScrollView = (TimeHorizontalScrollView) $(R.id.hsv_timeline);
		mThumbnailLine = (ThumbNailLineGrop) $(R.id.thumbnail);
		mThumbnailLine.setCallBack(this);
		updateTimelineWidth(totalDuration);
		initScrollListeners();
		timeScrollView.addScrollListener(scrollListener);
		timeScrollView.setViewTouchListener(scrollActionListener);
		((EditZoomRelativeLayout) $(R.id.ed_thumbnail))
				.setListener(new EditZoomRelativeLayout.ZoomListener() {
					float scale = 1.0f;
					int position = 0;

					@Override
					public void onZoomStart() {
						pausePlayback();
						// The scale and playhead are captured once per gesture, so each onZoom
						// multiplies the starting scale and returns to the same time instead of
						// compounding.
						scale = DisplayConfig.zoomScale;
						position = getProgress();
					}

					@Override
					public void onZoom(double size) {
						// Example: a starting scale of 2.0 with a gesture size of 1.5 gives 3.0,
						// and a size of 8 gives 16, which is clamped to 10 below.
						float newScale = (float) (scale * size);
						if (lastSpeed != newScale) {
							mThumbnailLine.setMoveLong(false);
							newScale = Math.max(0.1f,
									Math.min(10.0f, newScale));
							DisplayConfig.setZoomScale(newScale);
							mThumbnailLine.hideAll();
							// The width is rebuilt for the new scale before seeking, so the saved
							// position maps to the new pixel scale.
							updateTimelineWidth(totalDuration);
							seekToPosition(position);
							invalidateThumbnails();
							lastSpeed = newScale;
							isSpeedUpdated = true;
						} else {
							isSpeedUpdated = false;
							// Setting -1 makes the next zoom event always count as a change.
							lastSpeed = -1;
							mThumbnailLine.setMoveLong(true);
						}
					}

					@Override
					public void onZoomEnd() {
						if (!isSpeedUpdated)
							mThumbnailLine.setMoveLong(true);
						mThumbnailLine.setHideHandle(false);
					}
				});
		mThumbnailLine.setVideoHandleListener(this);
		mThumbnailLine
				.setListener(new ThumbNailLineGrop.ThumbNailListener() {
					@Override
					public void onScrollTo(int position) {
						pausePlayback();
						progressPosition = videoView
								.getCurrentPosition();
						currentIndexHint = position;
						// Both scenes on either side of the boundary need at least 0.5 s before
						// the transition panel opens, so position must be a boundary index below
						// scenes.size() - 1.
						if (scenes.get(position).getDuration() < 0.5f || scenes.get(position + 1).getDuration() < 0.5f) {
							onToast(getString(R.string.video_duration_too_short_to_transition, 0.5f));
						} else {
							openTransitionPanel(position);
						}
					}

					@Override
					public void onSelectTransition(boolean left,
							int index) {
						isPlayerReady = true;
						currentIndex = index;
						int[] range = getSegmentRange(currentIndex);
						// Seeks 50 ms inside the chosen edge, so the preview shows the scene on
						// that side of the transition rather than the blend.
						pauseAndSeek(true, left ? range[0] + 50
								: range[1] - 50);
						if (index != -1) {
							activeSceneSelected = true;
						}
						mThumbnailLine.setIndex(index);
						currentIndex = index;
					}

					@Override
					public void onItemSelected(int index) {
						pausePlayback();
						// Clamps to the last scene, and -1 still passes through unchanged as "no
						// selection".
						currentIndex = Math.min(index, scenes.size() - 1);
						activeSceneSelected = false;
						if (index != -1) {
							clickTime = System.currentTimeMillis();
							currentScene = scenes.get(currentIndex);
							for (Scene scene : scenes) {
								// Every scene's first media gets its tag reset with type 0 and no
								// picture info, not only the selected one.
								draftManager.initVideoTag(scene.getAllMedia().get(0), 0, null);
							}
							updateEditMenu();
							applySettings(mVirtualVideo);
							videoEditFragment.switchMenu(4);
							mThumbnailLine.setMoveLong(true);
							addLayout.setVisibility(View.GONE);
							adjustScrollPosition();
						} else {
							videoEditFragment.onBackPressed();
							addLayout.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onDragEnd() {
						if (currentIndex != -1) {
							currentScene = scenes.get(currentIndex);
							// The player is rebuilt with the selected scene alone, its first media
							// widened to the full intrinsic duration, so the whole source can be
							// scrubbed during trimming.
							mVirtualVideo.reset();
							isPlayerReady = false;
							MediaObject media = currentScene
									.getAllMedia().get(0).copy();
							media.setTimeRange(0, media.getIntrinsicDuration());
							Scene scene = VirtualVideo.createScene();
							scene.setBackground(currentScene
									.getBackgroundColor());
							scene.setBackground(currentScene.getBackground());
							scene.addMedia(media);
							mVirtualVideo.addScene(scene);
							try {
								mVirtualVideo.build(videoView);
							} catch (InvalidStateException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public TimeHorizontalScrollView getScrollView() {
						return timeScrollView;
					}

					@Override
					public void onItemMoved(int marginLeft) {
						// A non-positive margin is applied directly. A positive one also shifts
						// the scroll by the same amount once layout has run, so the content stays
						// in place.
						if (marginLeft <= 0) {
							FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) timelineLayout
									.getLayoutParams();
							lp.leftMargin = marginLeft;
							timelineLayout.setLayoutParams(lp);
						} else {
							// Read before the margin change, because the new layout can alter
							// getScrollX().
							final int temp = timeScrollView.getScrollX()
									+ marginLeft;
							FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) timelineLayout
									.getLayoutParams();
							lp.leftMargin = marginLeft;
							timelineLayout.setLayoutParams(lp);
							timelineLayout.post(new Runnable() {
								@Override
								public void run() {
									timeScrollView.scrollTo(temp, 0);
								}
							});
						}
					}

					@Override
					public boolean isInterceptBlocked() {
						return false;
					}

					@Override
					public List<Scene> getScenes() {
						return scenes;
					}

					@Override
					public void onTrimChanged(int newTrim) {
						if (videoView != null) {
							// newTrim is in milliseconds, and the player seeks in seconds.
							videoView.seekTo(TimeUtils.ms2s(newTrim));
						}
					}
				});
	}

	private void adjustScrollPosition() {
		if (fullscreenMode) {
			return;
		}

		int position = currentIndex;

		int[] range = getSegmentRange(position);
		// If the playhead lies outside the selected scene, it moves 50 ms times the scale factor
		// inside the nearest edge. With a scale factor of 2, that is 100 ms.
		if (getProgress() < range[0]) {
			seekToPosition(range[0]
					+ (int) (50f * DisplayConfig
							.getScaleFactor()));
		} else if (getProgress() > range[1]) {
			seekToPosition(range[1]
					- (int) (50f * DisplayConfig
							.getScaleFactor()));
		}
		currentIndexHint = currentIndex;
	}

	private void invalidateThumbnails() {
		mThumbnailLine.invalidate();
	}

	private void deleteCurrentScene() {
		pausePlayback();
        // The last remaining scene is never deleted.
        if (scenes.size() <= 1) {
            return;
        }
		float needSeekDuration;

		final Scene scene = scenes.remove(currentIndex);

		mVirtualVideo.removeScene(scene);
		// Durations are recomputed from the player before positions are read, so getSegmentRange
		// reflects the shortened list.
		totalDuration = TimeUtils.s2ms(mVirtualVideo.getDuration());
		audioConfig.setDuration(totalDuration);
		Timeline.getInstance().setDuration(totalDuration);
		int position = 0;
		// The playhead moves to the start of the scene that took the deleted one's index. If the
		// last scene was removed, it moves to the end of the new last scene; for example, deleting
		// index 2 of 3 lands at the end of index 1.
		if (currentIndex < scenes.size()) {
			position = getSegmentRange(currentIndex)[0];
		} else {
			position = getSegmentRange(scenes.size() - 1)[1];
		}

		needSeekDuration = TimeUtils.ms2s(position);
		progressPosition = needSeekDuration;

		rebuildVideo(false);
		seekTo(needSeekDuration);
		scrollToPosition(position);
		currentIndex = -1;
		videoEditFragment.switchMenu(2);
		saveSceneList();
	}

	// Returns a snapped position when the given time lies outside the scene's range, otherwise -1
	private int computeSnapPosition(int position, int index) {
		int[] range = getSegmentRange(index);
		if (range != null) {
			// The last scene uses a 400 ms end margin instead of 50. With a range of 5000–8000 ms,
			// a position of 7700 is past 7600 and gets snapped.
			if (position > range[1] - (index == scenes.size() - 1 ? 400 : 50)) {
				return getFadeOffset(range);
			} else if (position < range[0]) {
				return getFadeOffset(range);
			}
		}
		return -1;
	}

	private void addMediaFromIntent(Intent data) {
		ArrayList<Parcelable> mediaList = data
				.getParcelableArrayListExtra("extra_media_list");

        // A result without a media list changes nothing.
        if(mediaList == null)
            return;

		int num = mediaList.size();
		int position = scenes.size();
		ArrayList<Scene> addList = new ArrayList<Scene>();
		for (int i = 0; i < num; i++) {
			MediaObject media = (MediaObject) mediaList.get(i);
			Scene scene = VirtualVideo.createScene();
			scene.addMedia(media);
			applySettings(scene);
			addList.add(scene);

			scenes.add(scene);
			// position + i equals the index the scene just took in scenes, keeping both lists in
			// the same order.
			mVirtualVideo.addScene(scene, position + i);
			// The picture flag is read once from the intent and applies to every item in this
			// batch.
			int isExtPic = data.
					getIntExtra("extra_media_objects_ext_isextpic", 0);
			if (isExtPic == 1) {

				ExtPicInfo param = data.getParcelableExtra("extra_ext_pic_info");
				draftManager.initVideoTag(scene.getAllMedia().get(0), isExtPic, param);
			} else {

				draftManager.initVideoTag(scene.getAllMedia().get(0), isExtPic, null);
			}
		}
		mThumbnailLine.addScenes(addList);
		updateDuration();

		// scenes.size() - mediaList.size() is the index of the first appended scene. The seek is
		// posted so it runs after updateDuration has resized the timeline.
		currentPosition = getSegmentRange(scenes.size() - mediaList.size())[0];
		timeScrollView.post(new Runnable() {
			@Override
			public void run() {
				seekToPosition(currentPosition);
			}
		});
	}

	private void openSceneEditor(final Scene input) {
		isFirstLoad = true;
		videoReverser = new VideoReverser(VideoEditActivity.this);

		videoReverser.reverse(input, new VideoReverser.ReverseResultListener() {
			@Override
			public void onReversed(Scene result) {
				if (result != null) {
					final MediaObject media1 = input.getAllMedia().get(0);
					float d = result.getDuration();
					draftManager.copySceneParams(VideoEditActivity.this, input, result);
					// The trim is mirrored into the reversed clip. For a 10 s duration trimmed
					// 2–5, the result uses 5–8.
					final float start = (float) (d - media1.getTrimEnd());
					final float end = (float) (d - media1.getTrimStart());
					result.getAllMedia().get(0).setTimeRange(start, end);
					// The result replaces whichever scene currentIndex points to when the callback
					// runs. A null result leaves the list untouched.
					scenes.set(currentIndex, result);
					int position = getSegmentRange(currentIndex)[0];
					pauseAndSeek(true, position);
					refreshPreviewState();
					saveSceneList();
				}
			}

		});
	}

	private void seekTo(float needSeekDuration) {
		if (videoView != null) {
			videoView.seekTo(needSeekDuration);
		}
	}

	private void handleEditResult(Intent data) {
		if (data != null) {
			boolean result = data.getBooleanExtra("intent_to_all_part", false);

			if (result) {

				RCInfo rcInfo = data.getParcelableExtra("intent_to_all_part_param");
				if (rcInfo != null) {
					if (cropState == null) {
						cropState = new CropApplier();
					}
					// "Apply to all" only takes effect when crop info came with it. Otherwise
					// result falls back to false and only the current scene is handled.
					cropState.applyToAll(rcInfo, scenes);
				} else {
					result = false;
				}

			}

			// The intent is expected to carry this scene, because its first media is read
			// immediately.
			Scene resultScene = data
					.getParcelableExtra("intent_extra_scene");

			TimeUtils.fixMediaRatio(resultScene.getAllMedia().get(0),
					aspectRatio);
			if (result) {

				for (Scene scene : scenes) {
					CollageUtils.fitScene(VideoEditActivity.this,
							scene, videoView.getVideoWidth(), videoView.getVideoHeight());
					Object extSceneParam = scene.getTag();
					if (extSceneParam instanceof ExtSceneParam) {
						ExtSceneParam sceneParam = (ExtSceneParam) extSceneParam;
						MediaObject background = scene.getBackground();
						float bgBlur = sceneParam.getBgBlur();
						if (bgBlur != -1 && background != null) {
							TimeUtils.fixMediaRatio(background, aspectRatio
							);
							try {
								background.changeFilter(65548, bgBlur);
							} catch (InvalidArgumentException e) {
								e.printStackTrace();
							}
							scene.setBackground(background);
						}
					}
				}
			} else {
				if (currentIndex >= 0) {
					CollageUtils.fitScene(
							VideoEditActivity.this,
							scenes.get(currentIndex),
							videoView.getVideoWidth(), videoView.getVideoHeight());
					Object extSceneParam = resultScene.getTag();
					if (extSceneParam instanceof ExtSceneParam) {
						ExtSceneParam sceneParam = (ExtSceneParam) extSceneParam;
						MediaObject background = resultScene.getBackground();
						float bgBlur = sceneParam.getBgBlur();
						if (bgBlur != -1 && background != null) {
							MediaObject media = resultScene.getAllMedia().get(0);
							background.setClipRectF(media.getClipRectF());
							background.setFlipType(media.getFlipType());
							// Reduces the angle to 0–359 and then, in integer arithmetic, down to
							// a multiple of 90. For example, 450 becomes 90 and 135 becomes 90.
							background.setShowAngle(media.getShowAngle() % 360 / 90 * 90);
							resultScene.setBackground(background);
						}
					}
				}
			}

			if (currentIndex >= 0) {
				scenes.set(currentIndex, resultScene);
			}

			mThumbnailLine.setSceneList(scenes);
			float seekValue = data.getFloatExtra(
					"extra_ext_progress", 0.1f);
			// Resumes seekValue seconds into the edited scene, 0.1 s by default.
			progressPosition = getDurationBefore(currentIndex)
					+ seekValue;
		}

		if (currentIndex >= 0) {
			selectScene(currentIndex);
		}

		refreshPreviewState();
		saveSceneList();
	}

	private void notifyListenersTime(int ms) {
		for (int i = 0; i < listeners.size(); i++) {
			EditorHost.PlayerListener listener = listeners.valueAt(i);
			listener.onProgress(ms, totalDuration);
		}
	}

	private void switchMode(boolean fullScreen) {
		saveDraft(fullScreen, true);
	}

	private void seekToScene(int index) {
		Scene needSeekScene = null;
		float seekTime = 0;
		// Sums the durations of the scenes before index, then subtracts the preceding scene's
		// transition. With durations 3 and 4 and a 1 s transition on the second, index 2 seeks to
		// 6 s; index 0 seeks to 0.
		for (int i = 0; i < index; i++) {
			needSeekScene = scenes.get(i);
			seekTime += needSeekScene.getDuration();
		}
		if (needSeekScene != null) {
			Transition transition = needSeekScene.getTransition();
			if (transition != null) {
				seekTime -= transition.getDuration();
			}
		}
        seekTo(seekTime);
	}

	private void beginExport(boolean mode) {
		setEditorBarVisible(true);
		pausePlayback();
		// Keeps the screen on while the export runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		handler.obtainMessage(56, mode ? 1 : 0, 1)
				.sendToTarget();
	}

	private void openTransitionPanel(int position) {
		if (transitionFragment == null) {
			transitionFragment = new TransitionFragment();
		}
		transitionFragment.setUrls(uiConfig.mResTypeUrl,
				uiConfig.transitionUrl);
		if (transitions == null) {
			transitions = new ArrayList<Transition>();
		}
		// Rebuilt on every open with one entry per scene, including null transitions, so the
		// indexes match scenes.
		transitions.clear();
		for (Scene scene : scenes) {
			transitions.add(scene.getTransition());
		}

		transitionFragment.setTransitionCount(scenes.size());
		transitionFragment.setTransition(scenes.get(position).getTransition());
		prepareFragmentPanel();
		switchFragment(transitionFragment, false);
	}

	private void openMediaSelector(boolean imageOnly) {
		// Does nothing with a custom album. When no slots remain, a toast states the limit instead
		// of opening the picker.
		if (!customAlbum) {
			int count = getMediaCountRemain();
			if (count == 0) {
				onToast(getString(R.string.media_un_exceed_num, uiConfig.mediaCountLimit));
			} else {
				SelectMediaActivity.launch(VideoEditActivity.this,
						!imageOnly, false, count, true,
						500);
			}
		}
	}

	private Scene getSceneAt(int index) {
		if (index >= 0 && index < scenes.size()) {
			return scenes.get(index);
		}
		return null;
	}

	private void setFullscreen(boolean fullscreen) {

		if (backgroundFragment != null) {
			backgroundFragment.setDragControl(!fullscreen);
		}

		if (fullscreen) {
			editorBar.setVisibility(View.GONE);

			if (CoreUtils.hasIceCreamSandwich()) {
				contentView
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}

			 $(R.id.tmp).setVisibility(View.GONE);
            $(R.id.rlEditorMenuAndSubLayout).setVisibility(View.GONE);
			fullscreenMode = true;
			// Wider-than-tall video goes to sensor landscape and all others to portrait. On exit,
			// only sensor landscape is reverted to portrait.
			if (videoView.getVideoWidth() > videoView.getVideoHeight()) {
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			bottomLayout.setVisibility(View.GONE);
			fullScreenButton
					.setBackgroundResource(R.drawable.vepub_edit_intercept_revert);
			fullScreenButton2
					.setBackgroundResource(R.drawable.vepub_edit_intercept_revert);

			$(R.id.frameBarLayout).setVisibility(View.VISIBLE);

			 $(R.id.tv_progress).setVisibility(View.GONE);
            $(R.id.tv_line).setVisibility(View.GONE);
            $(R.id.tv_total_duration).setVisibility(View.GONE);
			$(R.id.iv_player).setVisibility(View.GONE);
			if (mWatermarkHandler!=null){
				mWatermarkHandler.setFullscreenMode(true);
			}
		} else {
			if (mWatermarkHandler!=null){
				mWatermarkHandler.setFullscreenMode(false);
			}
			bottomLayout.setVisibility(View.VISIBLE);
			$(R.id.frameBarLayout).setVisibility(View.GONE);

			$(R.id.tv_progress).setVisibility(View.VISIBLE);
            $(R.id.tv_line).setVisibility(View.VISIBLE);
            $(R.id.tv_total_duration).setVisibility(View.VISIBLE);

			$(R.id.iv_player).setVisibility(View.VISIBLE);
			editorBar.setVisibility(View.VISIBLE);

			if (CoreUtils.hasIceCreamSandwich()) {
				contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}
			$(R.id.tmp).setVisibility(View.VISIBLE);
            $(R.id.rlEditorMenuAndSubLayout).setVisibility(View.VISIBLE);

			fullscreenMode = false;
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomLayout
					.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			lp.bottomMargin = 0;
			fullScreenButton
					.setBackgroundResource(R.drawable.vepub_edit_intercept_fullscreen);
			fullScreenButton2
					.setBackgroundResource(R.drawable.vepub_edit_intercept_fullscreen);

		}
		videoView.refresh();
	}

	private void updateTimelineWidth(int duration) {
		// minDuration acts as a floor only when it is positive.
		if (duration < minDuration && minDuration > 0) {
			duration = minDuration;
		}
		int viewWidth = CoreUtils.getMetrics().widthPixels;
		// Pixels = ceil(seconds / zoomScale × itemWidth). For 12000 ms at zoom 2 with itemWidth
		// 100, that is 600 px, and one screen width is added to lineWidth.
		int thumbnailWidth = (int) Math
				.ceil(TimeUtils.ms2s(duration)
						/ DisplayConfig.zoomScale
						* DisplayConfig.itemWidth);

		int lineWidth = thumbnailWidth + viewWidth;
		timeScrollView.setDuration(duration);
		timeScrollView.setLineWidth(thumbnailWidth);

		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) timelineLayout
				.getLayoutParams();
		flp.width = lineWidth;
		timelineLayout.setLayoutParams(flp);

		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) mThumbnailLine
				.getLayoutParams();
		llp.width = lineWidth;
		mThumbnailLine.setLayoutParams(llp);
	}

	private void setEditorBarVisible(boolean edit) {
		editorBar.setVisibility(edit ? View.VISIBLE : View.INVISIBLE);
	}

	private void scrollToPosition(int position) {
		// Clamped to 0..totalDuration before being converted to a scroll offset.
		position = Math.max(0, Math.min(position, totalDuration));
		refreshTimeline(position);
		timeScrollView.scrollToX(timeScrollView.timeToScrollX(position),
				true);
	}

	private void openOsdPanel(boolean isWatermarkMode) {

		prepareFragmentPanel();

		// Auto-repeat is turned off while the overlay panel is open.
		videoView.setAutoRepeat(false);
		pausePlayback();
		if (osdFragment == null) {
			osdFragment = OSDFragment.newInstance(false,
					false);
		}
		osdFragment.setWatermarkMode(isWatermarkMode);

		osdFragment.setUpdateListener(osdListener);
		osdFragment.resetData();
		switchFragment(osdFragment, false);
		isEditShown = false;
	}


}
