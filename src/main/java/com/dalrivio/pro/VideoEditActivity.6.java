package com.dalrivio.pro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.ExtButton;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.Scene;
import com.alvaza.models.Transition;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.utils.Log;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.pro.scene.SceneEditor;
import com.dalrivio.pro.fragment.VideoEditFragment;
import com.dalrivio.publik.BaseExportActivity;
import com.dalrivio.publik.EditorCallback2;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.fragment.BackgroundNewFragment;
import com.dalrivio.publik.fragment.BaseFragment;
import com.dalrivio.publik.fragment.CollageFragment;
import com.dalrivio.publik.fragment.EffectFreezeFragment;
import com.dalrivio.publik.fragment.MusicFragmentEx;
import com.dalrivio.publik.fragment.MusicManyFragment;
import com.dalrivio.publik.fragment.OSDFragment;
import com.dalrivio.publik.fragment.SoundFragment;
import com.dalrivio.publik.fragment.SubtitleFragment;
import com.dalrivio.publik.fragment.VolumeFragment;
import com.dalrivio.publik.fragment.WatermarkFragment;
import com.dalrivio.publik.fragment.callback.IndexListener;
import com.dalrivio.publik.listener.EffectEditorCallback;
import com.dalrivio.publik.listener.IndexProvider;
import com.dalrivio.publik.listener.ProgressListener;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.model.ExtPicInfo;
import com.dalrivio.publik.model.MediaCoverInfo;
import com.dalrivio.publik.model.VideoOb;
import com.dalrivio.publik.ui.ProgressView;
import com.dalrivio.publik.ui.edit.ThumbNailLineGrop;
import com.dalrivio.publik.utils.CommonStyleUtils;
import com.dalrivio.publik.utils.DataCache;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.EditParams;
import com.dalrivio.publik.utils.EditorConfig;
import com.dalrivio.publik.utils.EffectUtils;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("HandlerLeak")
public class VideoEditActivity extends BaseExportActivity implements VideoEditFragment.EditHost,
        EditorCallback2, EditorHost, IndexListener, EffectEditorCallback,
        IndexProvider, ProgressListener, SceneProvider, EditorConfig {

    private List<Scene> scenes;
    private int currentIndex;
    private int effectIndex;
    private int currentIndexHint;
    private int pendingIndex;
    private List<Scene> scenes2;

    private boolean isEditable;
    private boolean isSpeedMode;
    private boolean hasInitialized;
    private boolean previewReady;

    private FrameLayout fragmentContainer;
    private LinearLayout addLayout;
    private TextView durationText;
    private ImageView backgroundImage;
    private ThumbNailLineGrop thumbnailLine;
    private TextView timeText;
    private VirtualVideoView videoView;
    private VirtualVideo cachedVirtualVideo;
    private VirtualVideo virtualVideo;
    private PreviewFrameLayout videoViewContainer;

    private BackgroundNewFragment backgroundFragm;
    private VideoEditFragment videoEditFragm;
    private VolumeFragment volumeFrag;
    private WatermarkFragment watermarkFragm;
    private OSDFragment osdFrag;
    private SubtitleFragment subtitleFrag;
    private EffectFreezeFragment effectFragm;

    private SoundFragment soundFragm;
    private MusicFragmentEx musicFragm;
    private MusicManyFragment musicManyFrag;
    private CollageFragment collageFragm;
    private int totalDuration;

    private SparseArray<EditorHost.PlayerListener> listeners;

    private float proportion;
    private boolean firstPrepare;
    private int currentPosition;
    private int aspectWidth;
    private int aspectHeight;
    private float aspectRatio;
    private int animationOffset;
    private boolean hasPendingSeek;
    private long clickTime;
    private float progressPosition;
    private boolean hasWatermark;
    private int exportMode;
    private int editMode;

    private EditParams audioConfig;
    private ExportConfiguration exportConfig;
    private UIConfiguration uiConfig;
    private float currentSeconds;
    private ArrayList<EffectInfo> effectInfos;
    private MediaObject currentMedia;
    private BaseFragment currentFragment;
    private VideoEditFragment.StateProvider editCallback;
    private Scene currentScene;
    private ExtButton backButton;
    private TextView titleText;
    private ImageView bottomPlayButton;
    private ProgressView progressView;
    private SceneEditor sceneEditor;

    private final int msgPrepare;
    private final int msgProgress;
    private final int msgRefresh;
    private final int msgSeek;
    private final int msgReset;

    private Handler handler;

    //计时器
    private void refreshTimeline(int elapsedSecond) {
        // The menu follows the first media of the current scene. The image menu is shown only when
        // that media carries a VideoOb tag.
        if (currentIndex > -1) {
            MediaObject mediaObject = (MediaObject) scenes
                    .get(currentIndex).getAllMedia().get(0);

            VideoOb videoOb = (VideoOb) mediaObject.getTag();

            if (mediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                videoEditFragm.showVideoMenu();
            } else if (videoOb != null) {
                videoEditFragm.showImageMenu(videoOb.isExtPic == 1,
                        mediaObject.isMotionImage());
            }
        }
        // Displayed time is clamped to [0, totalDuration]: -20 shows 0, and 12000 with a total of
        // 10000 shows 10000.
        int progress = Math.max(0, Math.min(elapsedSecond, totalDuration));
        String formattedTime = getTime(progress);
        timeText.setText(formattedTime);
        thumbnailLine.refreshThumbs();
        if (videoEditFragm.getCheckedId() == R.id.preview_dg_effect) {
            currentIndex = getCurrentSceneIndex();
            thumbnailLine.setIndex(currentIndex);
        } else if (sceneEditor.getIndex() == 8) {
            int[] sceneRange = getSegmentRange(currentIndex);
            if (elapsedSecond < sceneRange[0] || elapsedSecond > sceneRange[1]) {
                getCurrentSceneIndex();
                backgroundFragm.resetScene(currentIndex,
                        scenes.get(currentIndex), sceneEditor.getSceneStartTime(scenes, currentIndex));
                thumbnailLine.setIndex(currentIndex);
            }
        } else {
            int[] sceneRange = getSegmentRange(currentIndex);
            if (progress >= sceneRange[0] && progress <= sceneRange[1]) {
                thumbnailLine.setIndex(currentIndex);
                addLayout.setVisibility(View.VISIBLE);
            } else if (!isSpeedMode) {
                // The index follows playback only when no effect scene is set and the fragment is
                // in scene edit mode.
                if (effectIndex < 0 && videoEditFragm.isSceneEditMode()) {
                    currentIndex = getCurrentSceneIndex();
                    thumbnailLine.setIndex(currentIndex);
                    currentScene = scenes.get(currentIndex);
                }
            } else {
                isSpeedMode = false;
            }
        }
    }

    /**
     * 音乐（多音频）
     */
    private void openMusicManyFragment(boolean canEdit) {
        prepareFragmentSwitch();
        progressView.setScroll(true);
        titleText.setText(R.string.music_many);
        if (musicManyFrag == null) {
            musicManyFrag = MusicManyFragment.newInstance();
        }
        musicManyFrag.setCanEdit(canEdit);
        // Sound URLs are used only when both are set. Otherwise the new cloud music URL is used,
        // or the older one with the flag false.
        if (TextUtils.isEmpty(uiConfig.soundTypeUrl) || TextUtils.isEmpty(uiConfig.soundUrl)) {
            String cloudMusicUrl = uiConfig.newCloudMusicUrl;
            boolean isNewCloudMusic = true;
            if (TextUtils.isEmpty(cloudMusicUrl)) {
                isNewCloudMusic = false;
                cloudMusicUrl = uiConfig.cloudMusicUrl;
            }
            musicManyFrag.setCloudParams("",
                    cloudMusicUrl, isNewCloudMusic, uiConfig.mCloudAuthorizationInfo);
        } else {
            musicManyFrag.setCloudParams(uiConfig.soundTypeUrl,
                    uiConfig.soundUrl, true, uiConfig.mCloudAuthorizationInfo);
        }
        musicManyFrag.setPendingRefresh();
        switchFragment(musicManyFrag, false);
        // Playback is paused after the switch, not before.
        if (isPlaying()) {
            pausePlayback();
        }
    }

    private int[] getSegmentRange(int index) {
        return sceneEditor.getSceneRange(index, scenes);
    }

    private void seekToScene2(int progress) {
        seekToTime(progress);
        scrollToPosition(progress);
    }

    /**
     * Offset of progressPosition into the scene at index, in Scene.getDuration() units, never
     * negative. With durations 3 and 4 and a position of 5, scene 1 gives 2 and scene 0 gives 5.
     */
    private float getSceneStartTime(int index) {
        if (index < 0 || index >= scenes.size()) {
            return 0.0f;
        }

        if (index == 0) {
            return progressPosition;
        } else {
            float previousTime = getDurationBefore(index);
            return Math.max(progressPosition - previousTime, 0f);
        }
    }

    /**
     * Sum of the durations before index. An out-of-range index, including index == size, gives 0.
     * Durations 3, 4, 5 and index 2 give 7.
     */
    private float getDurationBefore(int index) {
        if (index < 0 || index >= scenes.size()) {
            return 0.0f;
        }

        float duration = 0;
        for (int i = 0; i < index; i++) {
            duration += scenes.get(i).getDuration();
        }
        return duration;
    }

    /**
     * index must be valid; scenes.get throws otherwise.
     */
    private void selectScene(int index) {
        currentScene = scenes.get(index);
        if (pendingIndex >= scenes.size()) {
            pendingIndex = scenes.size() - 1;
        }
        setCurrentIndex(index);
    }

    private void setCurrentIndex(int index) {
        currentIndex = index;
        // -1 means no pending index. The edit menu is refreshed for the new index.
        pendingIndex = -1;
        updateEditMenu();
    }

    @Override
    public MediaObject getMediaObject() {
        // A media object is returned only for a single scene holding one video. Anything else
        // gives null.
        if (scenes.size() == 1 && scenes.get(0).getAllMedia().size() == 1) {
            MediaObject mediaObject = (MediaObject) scenes.get(0).getAllMedia().get(0);
            if (mediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                return mediaObject;
            }
        }
        return null;
    }

    public int getCurrentSceneIndex() {
        // The cached index is reused only while it is in range and less than 100 ms have passed
        // since the last lookup. Otherwise it is looked up again from the player position, which
        // getSceneCount() returns in milliseconds.
        if ((currentIndex < 0 || currentIndex >= scenes.size()) || System.currentTimeMillis() - clickTime > 100) {
            clickTime = System.currentTimeMillis();
            currentIndex = sceneEditor.findSceneIndexAt(scenes, getSceneCount());
            return currentIndex;
        }
        return currentIndex;
    }

    public EditParams getAudioConfig() {
        return audioConfig;
    }

    @Override
    public int[] getPreviewViewSize() {
        return thumbnailLine.getViewSize();
    }

    @Override
    public int getExportMode() {
        return exportMode;
    }

    @Override
    public ExportConfiguration getExportConfiguration() {
        return exportConfig;
    }

    @Override
    public void applyTransitionDuration(float duration, boolean applyToAll) {
        pausePlayback();
        if (applyToAll) {
            for (Scene scene : scenes) {
                if (scene.getTransition() != null) {
                    scene.getTransition().setDuration(duration);
                    virtualVideo.updateScene(scene, false);
                }
            }
        } else {
            // Falls back to the hint when there is no current index; the index used must be valid.
            if (currentIndex == -1) {
                currentIndex = currentIndexHint;
            }

            Scene scene1 = scenes.get(currentIndex);
            Transition transition = scene1.getTransition();
            if (transition != null) {
                transition.setDuration(duration);
                virtualVideo.updateScene(scene1, false);
            }
        }
        // Applying to all seeks to the first scene; otherwise it seeks to index currentIndex + 1.
        int targetIndex;
        if (applyToAll) {
            targetIndex = 0;
        } else {
            targetIndex = currentIndex + 1;
        }
        seekToScene(targetIndex);
        refreshTransitionViews();
    }

    @Override
    public void seekToTime(int time) {
        seekToPosition(time, false);
    }

    protected void setPreviewAspect(int width, int height) {
        // height must be nonzero. 1080x1920 gives 0.5625.
        aspectRatio = (width + 0.0F) / height;
        videoViewContainer.setAspectRatio(aspectRatio);
        // Posted so the container size is read after the new ratio has been handed to the view.
        videoViewContainer.post(new Runnable() {
            @Override
            public void run() {
                CommonStyleUtils.setPreviewSize(videoViewContainer.getWidth(), videoViewContainer.getHeight());
            }
        });
        videoViewContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void registerListener(EditorHost.PlayerListener playerListener) {
        // Listeners are keyed by hashCode, so a second listener with an equal hash replaces the
        // first, and registering one twice keeps a single entry.
        listeners.append(playerListener.hashCode(), playerListener);
    }

    @Override
    public void setEffects(ArrayList<EffectInfo> arrayList) {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        effectInfos = arrayList;
        // Order matters: existing effects are cleared before the new list is applied, and only
        // then pushed to the view.
        virtualVideo.clearEffects(videoView);
        EffectUtils.applyEffects(virtualVideo, effectInfos);
        virtualVideo.updateEffects(videoView);
    }

    @Override
    public void insertEffects(ArrayList<EffectInfo> arrayList, int seekTime) {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        effectInfos = arrayList;
        // Inserting effects rebuilds the whole preview, then restores the seek time.
        rebuildVideo(false);
        seekToTime(seekTime);
    }

    @Override
    public void applyTransitions(ArrayList<Transition> transitions, boolean onlyElementChanged) {
        pausePlayback();
        handler.removeMessages(23);
        animationOffset = 0;
        // With several transitions, they pair with scenes by index up to the shorter list. A
        // single transition goes only to the scene at currentIndexHint, which must be a valid
        // index.
        if (transitions.size() > 1) {
            for (int i = 0; i < transitions.size() && i < scenes.size(); i++) {
                Transition transition = transitions.get(i);
                Scene scene = scenes.get(i);

                // A transition may take at most half of its scene, so a 2 s transition on a 3 s
                // scene becomes 1.5 s.
                float minDuration = Math.min(transition.getDuration(), scene.getDuration() / 2);
                transition.setDuration(minDuration);
                scene.setTransition(transitions.get(i));
                // The seek offset comes from the transition of the scene at currentIndexHint;
                // other scenes leave it unchanged.
                animationOffset = (i == currentIndexHint) ? TimeUtils.secondsToMs(transition.getDuration()) : animationOffset;
                virtualVideo.updateScene(scene, false);
            }
        } else {
            Transition transition = transitions.get(0);
            if (currentIndexHint < 0 || currentIndexHint >= scenes.size()) {
                clickTime = 0;
            }
            clickTime = 0;
            Scene scene = scenes.get(currentIndexHint);

            float minDuration = Math.min(transition.getDuration(), scene.getDuration() / 2);
            transition.setDuration(minDuration);
            scene.setTransition(transitions.get(0));
            animationOffset = TimeUtils.secondsToMs(transition.getDuration());
            virtualVideo.updateScene(scene, false);
        }
        // Offset is never below 1500 ms, even when the transition is shorter or absent.
        animationOffset = Math.max(1500, animationOffset);
        // Records that a seek is owed; when only an element changed, the seek is left pending
        // here.
        hasPendingSeek = true;
        if (!onlyElementChanged) {
            seekToPendingPosition();
        }
    }

    @Override
    public void rebuildVideo(boolean param) {
        // true updates only the music on the existing build; false resets the view and rebuilds
        // scenes, music and background.
        if (param) {
            if (videoView.isPlaying()) {
                videoView.pause();
            }
            applyBackgroundMusic(virtualVideo);
            virtualVideo.updateMusic(videoView);
        } else {
            if (videoView == null) {
                return;
            }
            videoView.reset();
            virtualVideo.reset();
            resetPlaybackState();
            // The loading dialog is shown once per editable cycle, never on the sticker tab.
            if (videoEditFragm.getCheckedId() != R.id.rb_sticker && isEditable) {
                isEditable = false;
                showLoadingDialog();
            }
            if (audioConfig.hasBackgroundColor()) {
                videoView.setBackgroundColor(audioConfig.getBackgroundColor());
            } else {
                videoView.setBackgroundColor(Color.BLACK);
            }
            ArrayList<Scene> list = new ArrayList<>();
            fillScenes(list);
            applyScenesToVideo(virtualVideo, list);
            applyBackgroundMusic(virtualVideo);
            // A build failure is only printed, leaving the view reset with nothing built.
            try {
                virtualVideo.build(videoView);
            } catch (InvalidStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPreviewSeek(float newProportion) {
        // Ratio is taken before any state changes; aspectHeight 0 gives an infinite ratio.
        float ratio = aspectWidth / (aspectHeight + 0.0F);
        onPause();
        proportion = newProportion;
        firstPrepare = true;
        videoView.reset();
        getAudioConfig().setProportion(newProportion);
        applyAspectRatio(ratio);
        if (videoEditFragm != null && editCallback != null) {
            videoEditFragm.applyState(editCallback.getState());
        }
    }

    @Override
    public void onTrackIndexChanged(int i) {
    }

    @Override
    public void unregisterListener(EditorHost.PlayerListener playerListener) {
        listeners.remove(playerListener.hashCode());
    }

    @Override
    public void updateEffects(ArrayList<EffectInfo> arrayList) {
        effectInfos = arrayList;
        sendRefreshMessage(false);
    }

    @Override
    public void setMvMusicEnabled(boolean enabled) {
        // Stored in the audio config and applied to the live video when one exists.
        audioConfig.setRemoveMVMusic(enabled);
        VirtualVideo video = getVirtualVideo();
        if (video != null) {
            video.removeMVMusic(enabled);
        }
    }

    @Override
    public void onIndexChanged(int factor) {
        // The factor goes to every media of every scene, read back from the config so all use the
        // stored value.
        audioConfig.setMixFactor(factor);
        Iterator<Scene> iterator = scenes.iterator();
        while (iterator.hasNext()) {
            for (MediaObject media : iterator.next().getAllMedia()) {
                media.setMixFactor(audioConfig.getMixFactor());
            }
        }
    }

    @Override
    public void setExportModeValue(int mode) {
        exportMode = mode;
    }

    public void sendRefreshMessage(boolean fromResetList) {
        // Message 55: arg1 is 1 only when called from a list reset; arg2 is always 1.
        handler.obtainMessage(55,
                fromResetList ? 1 : 0, 1).sendToTarget();
    }

    @Override
    public void changeFilterLookup(VisualFilterConfig config, int source, String path) {
        if (editMode == 1 && collageFragm != null) {
            collageFragm.setFilter(config);
            pausePlayback();
        } else if (videoView != null) {
            try {
                if (!videoEditFragm.isSceneEditMode()) {
                    virtualVideo.changeFilter(config);
                } else {
                    // In scene edit mode the filter affects only the first media of the current
                    // scene; an invalid index ignores the change.
                    if (currentIndex < 0 || currentIndex >= scenes.size()) {
                        return;
                    }
                    Scene scene = scenes.get(currentIndex);
                    MediaObject mediaObject = (MediaObject) scene.getAllMedia().get(0);
                    sceneEditor.setLookupFilter(mediaObject, config);
                }
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void changeFragment(int id, Fragment fragment) {
        super.changeFragment(id, fragment);
        $(id).setVisibility(View.VISIBLE);
        Animation alpha2 = AnimationUtils.loadAnimation(this, R.anim.alpha_in);
        $(id).startAnimation(alpha2);
    }

    @Override
    public VirtualVideo getVirtualVideo() {
        return virtualVideo != null ? virtualVideo : null;
    }


    public void rebuildPreview(boolean isReset) {
        rebuildVideo(false);
    }

    @Override
    public Scene getScene() {
        return getSceneAt(getCurrentSceneIndex());
    }

    @Override
    public List<Scene> getScenes() {
        return scenes;
    }

    @Override
    public void finish() {
        // Resources are released after the base finish runs.
        super.finish();
        releaseResources();
    }

    @Override
    public FrameLayout getPreviewContainer() {
        return fragmentContainer;
    }

    @Override
    public VirtualVideo getExportVirtualVideo() {
        // Built on the first call and returned as the same instance while the field stays set.
        if (cachedVirtualVideo == null) {
            cachedVirtualVideo = sceneEditor.buildVirtualVideo(scenes);
        }
        return cachedVirtualVideo;
    }


    @Override
    public void resetEditState() {
        DialogUtils.dismissDialog();
    }


    @Override
    public void play() {
        if (videoView == null) {
            return;
        }

        float currentPosition = videoView.getCurrentPosition();
        // Restart from the beginning when the last start position is at the end
        if (this.totalDuration > 0 && this.currentPosition >= this.totalDuration - 30) {
            this.currentPosition = 0;
        }

        // effectIndex -1 means no effect scene. While the effect scene is current, playback is
        // held to its range, which is in ms. A range of [2000, 5000] gives start 2.05 s and end
        // 5.0 s, and a position outside it seeks to 2.05 s.
        if (effectIndex != -1 && effectIndex == currentIndex) {
            float seconds = videoView.getCurrentPosition();
            int[] range = getSegmentRange(effectIndex);
            float start = (range[0] + 50) / 1000.0F;
            float end = range[1] / 1000.0F;
            if (seconds < start || seconds > end) {
                videoView.seekTo(start);
            }
        } else if (currentPosition >= (this.totalDuration - 30) / 1000f) {
            videoView.seekTo(this.currentPosition);
        }
        videoView.start();

        backgroundImage.setImageResource(R.drawable.vepub_btn_edit_pause);
        bottomPlayButton.setImageResource(R.drawable.vepub_btn_edit_pause);
    }

    @Override
    public void pausePlayback() {
        if (videoView == null) return;

        if (videoView.isPlaying()) {
            videoView.pause();
        }
        backgroundImage.setImageResource(R.drawable.vepub_btn_edit_play);
        bottomPlayButton.setImageResource(R.drawable.vepub_btn_edit_play);
    }

    @Override
    public void stopPlayback() {
        backgroundImage.setImageResource(R.drawable.vepub_btn_edit_play);
        bottomPlayButton.setImageResource(R.drawable.vepub_btn_edit_play);
        videoView.stop();
        currentSeconds = -1;
    }

    @Override
    public boolean isPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    @Override
    public void onEditReady() {
        hasWatermark = false;
        reloadPreview();
    }


    @Override
    public int getDurationSeconds() {
        // The value is in milliseconds: 1 without a view, and totalDuration while the player still
        // reports a duration of 0.
        return videoView == null ? 1 : (videoView.getDuration() == 0 ? totalDuration : TimeUtils.secondsToMs(videoView.getDuration()));
    }

    @Override
    public VirtualVideoView getVideoView2() {
        return videoView != null ? videoView : null;
    }

    @Override
    public int getSceneCount() {
        // Returns the player position in milliseconds, or 0 when there is no video view.
        int count = 0;
        if (videoView != null) {
            float currentPosition = videoView.getCurrentPosition();
            count = TimeUtils.secondsToMs(currentPosition);
        }

        return count;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 300) {
            if (videoEditFragm != null && videoEditFragm.getCheckedId() == R.id.rb_collage) {
                if (collageFragm != null) {
                    collageFragm.onActivityResult(requestCode, resultCode, data);
                }
            }
        } else if (requestCode == 676) {
            if (currentFragment instanceof WatermarkFragment) {
                if (watermarkFragm != null) {
                    watermarkFragm.onActivityResult(requestCode, resultCode, data);
                }
            }
        } else if (requestCode == 1000) {
            if (musicFragm != null) {
                if (resultCode == Activity.RESULT_OK) {
                    // A successful pick clears currentSeconds to -1; the fragment still sees every
                    // result.
                    currentSeconds = -1;
                }
                musicFragm.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 1001) {
            if (soundFragm != null) {
                if (resultCode == Activity.RESULT_OK) {
                    videoView.reset();
                    currentSeconds = -1;
                }
                soundFragm.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 1002) {
            if (musicManyFrag != null) {
                if (resultCode == Activity.RESULT_OK) {
                    videoView.reset();
                    currentSeconds = -1;
                }
                musicManyFrag.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 500 && data != null) {
            if (isPlaying()) {
                pausePlayback();
            }
            addMediaFromIntent(data);
            saveSceneList();
        } else if (backgroundFragm != null && requestCode == 878) {
            backgroundFragm.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 615) {
            videoEditFragm.onCoverReturned();
            // The cover is applied only on success with data; the fragment is notified in every
            // case.
            if (resultCode == Activity.RESULT_OK && data != null) {
                applyCover(((MediaCoverInfo) data.getParcelableExtra("extra_cover")).getBitmap());
            }
        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1003) {
                handleEditResult(data);
            } else if (requestCode == 2003) {
                if (collageFragm != null && currentMedia != null) {
                    Scene scene = data.getParcelableExtra("intent_extra_scene");
                    MediaObject mediaObject = (MediaObject) scene.getAllMedia().get(0);

                    currentMedia.setClipRectF(mediaObject.getClipRectF());
                    RectF oldClipRectF = mediaObject.getClipRectF();
                    RectF showRectF = currentMedia.getShowRectF();
                    // When the returned clip's aspect differs from the current show rectangle, a
                    // new one is built: 0.3 of the container width, with the height set so the
                    // clip keeps its aspect on screen, then centred. For a 1080x1920 container and
                    // a 16:9 clip the height is 1080*0.3/1.778/1920 ≈ 0.095, giving left 0.35, top
                    // ≈ 0.4525, right 0.65, bottom ≈ 0.5475.
                    float clipRatio = oldClipRectF.width() / oldClipRectF.height();
                    float showRatio = showRectF.width() / showRectF.height();
                    // Exact float comparison, so ratios that differ only by rounding still cause
                    // the show rectangle to be rebuilt.
                    if (clipRatio != showRatio) {
                        RectF rect = new RectF(0.0F, 0.0F, 0.3F, 0.3F);
                        rect.bottom = fragmentContainer.getWidth() * rect.width()
                                / (oldClipRectF.width() / (oldClipRectF.height() + 0.0F))
                                / fragmentContainer.getHeight();
                        float width = rect.width();
                        float height = rect.height();
                        rect.set((1.0F - width) / 2.0F, (1.0F - height) / 2.0F,
                                (width + 1.0F) / 2.0F, (height + 1.0F) / 2.0F);
                        currentMedia.setShowRectF(rect);
                    }
                    collageFragm.resetPlayback();
                }
            } else if (requestCode == 1005 && collageFragm != null) {
                Scene scene = data.getParcelableExtra("intent_extra_scene");
                MediaObject mediaObject = (MediaObject) scene.getAllMedia().get(0);
                collageFragm.setTrim(mediaObject.getTrimStart(), mediaObject.getTrimEnd());
            } else if (requestCode == 1006 && collageFragm != null) {
                ArrayList<String> stringArrayListExtra = data.getStringArrayListExtra("album_result");
                MediaObject mediaObject = null;
                try {
                    mediaObject = new MediaObject(stringArrayListExtra.get(0));
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }
                collageFragm.replaceMedia(mediaObject);
            } else if (requestCode == 1006) {
                replaceMediaFromAlbum(data);
            } else if (requestCode == 12) {
                MediaObject mediaObject = data.getParcelableExtra("extra_media_objects");

                ExtPicInfo extPicInfo = data.getParcelableExtra("extra_ext_pic_info");
                VideoOb videoOb = new VideoOb(mediaObject.getTrimStart(), mediaObject.getTrimEnd(), mediaObject.getTrimStart(), mediaObject.getTrimEnd(), mediaObject.getTrimStart(), mediaObject.getTrimEnd(), 1, extPicInfo, 0);
                Scene scene = VirtualVideo.createScene();
                mediaObject.setTag(videoOb);
                scene.addMedia(mediaObject);
                // Replaces the scene at currentIndex, which must be valid, with a new single-media
                // scene.
                scenes.set(currentIndex, scene);
                selectScene(currentIndex);
                onScenesChanged();
            } else if (requestCode == 13) {
                // The whole scene list is replaced from DataCache and the mix factor is reapplied
                // to the first media of each scene.
                scenes = DataCache.getInstance().get("intent_extra_scene");
                int size = scenes.size();

                for (int i = 0; i < size; i++) {
                    Scene scene = scenes.get(i);
                    MediaObject mediaObject = (MediaObject) scene.getAllMedia().get(0);
                    mediaObject.setMixFactor(audioConfig.getMixFactor());
                }

                // The index defaults to 0. Scenes are reported changed before the index is
                // selected and the list saved.
                currentIndex = data.getIntExtra("extra_ext_index", 0);
                pendingIndex = -1;
                onScenesChanged();
                selectScene(currentIndex);
                saveSceneList();
            }
        } else if (requestCode == 1003) {
            Log.e(TAG, "==>退出");
        }
    }

}
