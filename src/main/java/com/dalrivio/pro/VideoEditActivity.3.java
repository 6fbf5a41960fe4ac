package com.dalrivio.pro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alvaza.Music;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.Scene;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.utils.Log;
import com.alvaza.utils.MiscUtils;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.pro.api.SdkEntry;
import com.dalrivio.pro.api.VEAPI;
import com.dalrivio.pro.scene.SceneEditor;
import com.dalrivio.pro.fragment.VideoEditFragment;
import com.dalrivio.pro.helper.DraftExporter;
import com.dalrivio.pro.helper.VideoLoader;
import com.dalrivio.publik.BaseExportActivity;
import com.dalrivio.publik.EditorCallback2;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.cache.DraftDbManager;
import com.dalrivio.publik.filtersort.ProportionModel;
import com.dalrivio.publik.fragment.AudioFragment;
import com.dalrivio.publik.fragment.AudioInfo;
import com.dalrivio.publik.fragment.BaseFragment;
import com.dalrivio.publik.fragment.EffectsFragment;
import com.dalrivio.publik.fragment.VolumeFragment;
import com.dalrivio.publik.fragment.WatermarkFragment;
import com.dalrivio.publik.fragment.callback.IndexListener;
import com.dalrivio.publik.listener.ActionListener;
import com.dalrivio.publik.listener.EffectEditorCallback;
import com.dalrivio.publik.listener.IndexProvider;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.listener.TimelineListener;
import com.dalrivio.publik.model.CollageInfo;
import com.dalrivio.publik.model.ShortVideoInfoImp;
import com.dalrivio.publik.model.SoundInfo;
import com.dalrivio.publik.model.VideoOb;
import com.dalrivio.publik.ui.ProgressView;
import com.dalrivio.publik.ui.edit.ThumbNailLineGrop;
import com.dalrivio.publik.ui.widgets.TimeHorizontalScrollView;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.EditParams;
import com.dalrivio.publik.utils.EditorConfig;
import com.dalrivio.publik.utils.SoundMixer;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class VideoEditActivity extends BaseExportActivity implements VideoEditFragment.EditCallback,
        EditorCallback2, EditorHost, IndexListener, EffectEditorCallback,
        IndexProvider, TimelineListener, SceneProvider, EditorConfig {
    private VolumeFragment volumeFragment;
    private EffectsFragment effectsFragment;
    private AudioFragment audioFragment;
    private ProgressView progressView;
    private VirtualVideoView videoView;
    private VirtualVideo virtualVideo;
    private ShortVideoInfoImp shortVideoInfo;
    private VideoEditFragment videoEditFragment;
    private VirtualVideo.Size videoSize; // current export size
    private Handler handler;
    private RelativeLayout bottomLayout;
    private ImageView fullScreenButton;
    private boolean fullscreenMode;
    private ImageView backgroundImage;
    private TextView timeText;
    private TextView durationText;
    private int totalDuration;
    private int exportParamOne;
    private int exportParamTwo;
    private Fragment currentMenuFragment;
    private BaseFragment currentFragment;
    private ThumbNailLineGrop thumbnailLine;
    private TimeHorizontalScrollView timeScrollView;
    private Scene currentScene; // current scene
    private DraftExporter exportHelper;
    private ArrayList<EffectInfo> effectInfos;
    private PreviewFrameLayout previewFrame;
    private TextView titleText;
    private final int inputWidth;
    private final int defaultDuration;
    private SceneEditor sceneEditor;
    private List<Scene> scenes;
    private float proportion;   // aspect ratio
    private boolean hasChanged;
    private int currentPosition;
    private boolean hasRemovedScene;
    private ExportConfiguration exportConfig;
    private UIConfiguration uiConfig;
    private EditParams audioConfig;
    private int musicFilterType;
    private ArrayList<CollageInfo> collageInfos; // collage list
    private int currentIndex;
    private boolean isEditMode;
    private List<CaptionLiteObject> captionList; // caption list
    private boolean hasWatermark;
    private boolean isLoading;
    private boolean isExportRunning;

    private void applyAspectRatio(float previousAspect) {
        float srcRatio = getAudioConfig().getProportionAsp();
        int width;
        int height;
        // A positive proportion fits a rectangle of that aspect inside the view. Zero or a
        // negative value falls back to the full view size.
        if (srcRatio > 0) {
            Rect dstRect = new Rect();
            MiscUtils.fixClipRect(
                    srcRatio,
                    videoView.getWidth(),
                    videoView.getHeight(),
                    dstRect);
            width = dstRect.width();
            height = dstRect.height();
        } else {
            width = videoView.getWidth();
            height = videoView.getHeight();
        }

        //prepare videosize
        calcPreviewSize();
        prepareVideoSize();
        // The 0.0f forces float division, so a 1280x720 size gives about 1.78 rather than 1.
        float ratio = videoSize.width / (videoSize.height + 0.0f);
        // Wide outputs keep the fitted width and derive the height. Square or tall outputs keep
        // the height and derive the width. For example, width 1080 at ratio 1.78 gives height 607
        // after truncation.
        if (ratio > 1) {
            height = (int) (width / ratio);
        } else {
            width = (int) (height * ratio);
        }
        // This is an exact float comparison. Scenes and collages are re-fitted only when the ratio
        // differs. Message 22 is sent either way, but on a change only after fixCollageRatio calls
        // back.
        if (ratio != previousAspect) {
            //process video size
            ProportionModel proportionModel = new ProportionModel();
            for (Scene scene : scenes) {
                proportionModel.applyProportion(VideoEditActivity.this, scene, ratio);
            }
            TimeUtils.fixCollageRatio(previousAspect, videoSize.width, videoSize.height, collageInfos, new ActionListener() {
                @Override
                public void onAction() {
                    handler.sendEmptyMessage(22);
                }
            }, width, height, virtualVideo, videoView, audioConfig.getWatermark());
        } else {
            handler.sendEmptyMessage(22);
        }
    }

    private void onExportEnd(int errorCode, int errorExtra, String path) {
        // This is cleared first, so every branch, including the retry, sees no export running.
        isExportRunning = false;
        // Any result at or above RESULT_SUCCESS counts as success.
        if (errorCode >= VirtualVideo.RESULT_SUCCESS) {
            exportHelper = null;
            // While loading, success only switches mode. The draft is deleted only on the other
            // path, and only when a watermark is set and shortVideoInfo exists.
            if (isLoading) {
                switchMode(true);
            } else {
                resetExportState();
                if (null != shortVideoInfo && hasWatermark) {
                    SdkEntry.deleteDraft(this, shortVideoInfo);
                }
            }
        } else {
            if (errorCode == VirtualVideo.WHAT_EXPORT_CANCEL) {
                exportHelper = null;
            } else if (errorCode == -401) {
                onToast(getString(R.string.export_failed));
                String errorTip = getString(R.string.export_failed_by_appverify);
                Log.e(TAG, "onExportEndImp:" + errorTip + ",result:" + errorCode);
                exportHelper = null;
            } else if ((errorExtra == -264 || errorExtra == -260) && exportHelper.canRetry()) {
                // retry the export once
                exportHelper.setCanRetry(false);
                retryExport();
                return;
            } else {
                exportHelper = null;
                String errorTip = getString(R.string.export_failed);
                // Extra -281 replaces the generic message with the no-free-space one.
                if (errorExtra == -281) {
                    errorTip = getString(R.string.export_failed_no_free_space);
                }
                onToast(errorTip);
                Log.e(TAG, "onExportEndImp:" + errorTip + ",result:" + errorCode + ",extra:" + errorExtra);
            }
            // This runs after a cancel and after every failure except the retry.
            rebuildVideo(false);
            pausePlayback();
        }
    }

    private void seekToPosition(int time, boolean force) {
        if (isEditMode) thumbnailLine.refreshThumbs();
        // The time is clamped to zero and the duration in milliseconds. An unknown duration of 0
        // or less leaves only the lower bound. For example, 12000 on a 10000 ms video becomes
        // 10000.
        time = Math.max(time, 0);
        int durationMS = TimeUtils.s2ms(videoView.getDuration());
        if (durationMS > 0) {
            time = Math.min(durationMS, time);
        }
        if (time != getSceneCount() || force) {
            // The player seeks in seconds, while currentPosition stays in milliseconds.
            videoView.seekTo(TimeUtils.ms2s(time));
            currentPosition = time;
            if (isEditMode) {
                timeScrollView.setProgress(currentPosition);
            }
        }
        // The bar and the label update even when no seek is issued.
        progressView.setProgress(time);
        String time2 = getTime(time);
        timeText.setText(time2);
    }

    //replace with album media, create new scene
    private void replaceMediaFromAlbum(Intent data) {
        // The method returns quietly on a missing intent, a missing list, or a path MediaObject
        // rejects. Only the first path is used.
        if (data == null) return;
        ArrayList<String> patharrays = data.getStringArrayListExtra("album_result");
        if (patharrays == null) return;
        String path = patharrays.get(0);
        MediaObject sourceMedia2 = null;
        try {
            sourceMedia2 = new MediaObject(path);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
        if (sourceMedia2 == null) return;
        // An out-of-range index leaves the scenes untouched.
        if (currentIndex >= 0 && currentIndex < scenes.size()) {
            MediaObject sourceMedia = scenes.get(currentIndex).getAllMedia().get(0);
            boolean oldIsImage = sourceMedia.getMediaType() == MediaType.MEDIA_IMAGE_TYPE;
            // The replacement takes over the effects, alpha, mix factor, speed, display rect and
            // angle of the clip it replaces.
            sourceMedia2.setEffectInfos(sourceMedia.getEffectInfos());
            sourceMedia2.setAlpha(sourceMedia.getAlpha());
            sourceMedia2.setMixFactor(sourceMedia.getMixFactor());
            sourceMedia2.setSpeed(sourceMedia.getSpeed());
            sourceMedia2.setShowRectF(sourceMedia.getShowRectF());
            sourceMedia2.setShowAngle(sourceMedia.getShowAngle());
            // Replacing an image keeps its intrinsic duration and a range from 0 to its duration,
            // so the scene length stays the same.
            if (oldIsImage) {
                sourceMedia2.setIntrinsicDuration(sourceMedia.getIntrinsicDuration());
                sourceMedia2.setTimeRange(0, sourceMedia.getDuration());
            }

            Scene tmpScene = scenes.get(currentIndex);
            Scene newScene = VirtualVideo.createScene();

            // If the old background came from the same file as the clip, a keep-aspect background
            // is built from the new file with the old filters. Otherwise the old background object
            // is reused.
            if (null != tmpScene.getBackground() && tmpScene.getBackground().getMediaPath().equals(sourceMedia.getMediaPath())) {
                try {
                    MediaObject sourceMedia3 = new MediaObject(sourceMedia2.getMediaPath());
                    sourceMedia3.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO);
                    sourceMedia3.changeFilterList(tmpScene.getBackground().getFilterList());
                    sourceMedia3.setShowAngle(sourceMedia2.getShowAngle());
                    newScene.setBackground(sourceMedia3);
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }
            } else {
                newScene.setBackground(tmpScene.getBackground());
            }
            newScene.setBackground(tmpScene.getBackgroundColor());
            newScene.addMedia(sourceMedia2);
            // The new scene is stored before it is tagged, thumbnailed and sought to. The list is
            // saved to the draft last.
            scenes.set(currentIndex, newScene);
            sceneEditor.initVideoTag((MediaObject) newScene.getAllMedia().get(0), 0, null);
            thumbnailLine.replaceScene(currentIndex, newScene);
            refreshEditorState();
            pauseAndSeek(true, getSegmentRange(currentIndex)[0]);
            saveSceneList();
        }
    }

    private void recycleBitmap(Bitmap mAeffect) {
        // Null and already-recycled bitmaps are ignored.
        if (mAeffect != null && !mAeffect.isRecycled())
            mAeffect.recycle();
    }

    private void showMenuFragment(Fragment fragment) {
        int menuContainer = R.id.fragment_menu;
        super.changeFragment(menuContainer, fragment);
        currentMenuFragment = fragment;
        // The container is made visible before the fade-in starts.
        $(menuContainer).setVisibility(View.VISIBLE);
        Animation bottomInAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_in);
        $(menuContainer).startAnimation(bottomInAnim);
    }

    private void applyBackgroundMusic(VirtualVideo virtualVideo) {
        // Cleared first so repeated calls do not stack music.
        virtualVideo.clearMusic();

        List<Music> musicList = new ArrayList<>();
        // With the audio tab checked, the audio fragment's list is used, or nothing if that
        // fragment does not exist yet. Otherwise the timeline audios at the cursor are used.
        if (videoEditFragment.getCheckedId() == R.id.rb_audio) {
            if (null != audioFragment) {
                for (Music music : audioFragment.getMusicList()) {
                    musicList.add(music);
                }

            }
        } else {
            ArrayList<AudioInfo> audioInfoArrayList = Timeline.getInstance().getAudiosAtCursor();
            int size = audioInfoArrayList.size();
            for (int i = 0; i < size; i++) {
                musicList.add(audioInfoArrayList.get(i).getAudio());
            }
        }

        List<SoundInfo> soundInfoList = Timeline.getInstance().getSoundsAtCursor();
        for (SoundInfo soundInfo : soundInfoList) {
            musicList.add(soundInfo.getmMusic());
        }
        List<SoundInfo> secondarySoundInfoList = Timeline.getInstance().getSecondarySoundsAtCursor();
        for (SoundInfo soundInfo : secondarySoundInfoList) {
            musicList.add(soundInfo.getmMusic());
        }

        audioConfig.setSoundEffectId(musicFilterType);
        Music music = Timeline.getInstance().getMusic();
        if (null != music) {
            // The copy keeps this trimming off the music stored in Timeline.
            music = music.copy();
            float timelineStart = music.getTimelineStart();
            // Music that starts after the video end is dropped. Otherwise its end is capped at the
            // video length. For example, a 10000 ms video with music at 2–15 s keeps 2–10 s.
            if (TimeUtils.s2ms(timelineStart) > totalDuration) {
                music = null;
            } else {
                // clip the music to the video duration
                float timelineEnd = Math.min(TimeUtils.ms2s(totalDuration),
                        music.getTimelineEnd());

                music.setTimelineRange(timelineStart, timelineEnd);
            }
        }


        // The music flag is set when either the main music or any other audio entry remains.
        if (null == music && musicList.size() <= 0) {
            videoEditFragment.setHasMusic(false);
        } else {
            videoEditFragment.setHasMusic(true);
        }
        SoundMixer.applyMusic(virtualVideo, music, musicList, audioConfig.getMusicMixFactor(), audioConfig);
    }

    private void applyScenesToVideo(VirtualVideo video, List<Scene> scenes) {
        // Scene durations are in seconds, while totalDuration is in milliseconds. For example,
        // scenes of 3.5 s and 2 s give 5500.
        float dur = 0;
        for (Scene scene : scenes) {
            dur += scene.getDuration();
        }
        totalDuration = TimeUtils.s2ms(dur);
        audioConfig.setDuration(totalDuration);
        Timeline.getInstance().setDuration(totalDuration);
        int count = captionList.size();
        List<CaptionLiteObject> cloneList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            CaptionLiteObject captionObject = captionList.get(i);
            // Captions starting at or after the end are dropped, and those crossing it are cut to
            // end there. The cut changes the objects held in captionList itself; only the list is
            // new.
            if (captionObject.getTimelineStart() < dur) {
                if (captionObject.getTimelineEnd() > dur) {
                    captionObject.setTimelineRange(captionObject.getTimelineStart(), dur);
                }
                cloneList.add(captionObject);
            }
        }

        ArrayList<CollageInfo> collageInfos = new ArrayList<>();
        for (CollageInfo collageInfo : this.collageInfos) {
            if (collageInfo.getStart() < totalDuration) {
                if (collageInfo.getEnd() > totalDuration) {
                    // clip to the video duration
                    collageInfo.fixMediaLine(
                            TimeUtils.ms2s(collageInfo.getStart()),
                            dur
                    );
                }
                collageInfos.add(collageInfo);
            }
        }

        // The watermark always spans the whole video, but it is left out while the watermark
        // fragment is current.
        if (audioConfig.getWatermark() != null) {
            if (!(currentFragment instanceof WatermarkFragment)) {
                CollageInfo watermark = audioConfig.getWatermark();
                watermark.fixMediaLine(0, dur);
                collageInfos.add(watermark);
            }

        }


        ArrayList<EffectInfo> effectInfos = new ArrayList<>();
        for (EffectInfo effectInfo : this.effectInfos) {
            // Effects follow the same drop-or-cut rule, in seconds.
            if (effectInfo.getStartTime() < dur) {
                if (effectInfo.getEndTime() > dur) {
                    effectInfo.setTimelineRange(effectInfo.getStartTime(), dur);
                }
                effectInfos.add(effectInfo);
            }
        }

        VideoLoader.load(video, scenes,
                effectInfos,
                audioConfig.getFilterInfo(),
                uiConfig.enableTitlingAndSpecialEffectOuter,
                Timeline.getInstance().getSubtitleList(),
                cloneList,
                Timeline.getInstance().getStickerList(),
                collageInfos,
                audioConfig);
    }

    //modify media defaults
    private void applyMediaDefaults(Scene scene) {
        for (MediaObject mediaObject : scene.getAllMedia()) {
            // The default image animation is cleared exactly when image animation is disabled.
            if (getAudioConfig().isEnableImageAnimation()) {
                mediaObject.setClearImageDefaultAnimation(false);
            } else {
                mediaObject.setClearImageDefaultAnimation(true);
            }
        }
        // Every media in the scene fits with its aspect ratio kept.
        for (MediaObject media : scene.getAllMedia()) {
            media.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO);
        }
    }

    private void setCurrentFragment(BaseFragment fragment) {
        this.currentFragment = fragment;
        // Auto repeat is on only for the edit fragment and only when enabled in the UI config.
        // Every other fragment turns it off.
        if (uiConfig.enableAutoRepeat &&
                currentFragment instanceof VideoEditFragment) {
            videoView.setAutoRepeat(true);
        } else {
            videoView.setAutoRepeat(false);
        }
    }

    private void switchFragment(final BaseFragment targetFragment, boolean showAnimation) {
        // In fullscreen the button's visibility is left as it is.
        if (!fullscreenMode) {
            fullScreenButton.setVisibility((targetFragment == videoEditFragment && videoEditFragment != null) ? View.VISIBLE : View.GONE);
        }
        backgroundImage.setVisibility(View.VISIBLE);
        // Reselecting the current fragment re-applies the auto-repeat rule without any
        // transaction.
        if (currentFragment == targetFragment) {
            setCurrentFragment(targetFragment);
            return;
        }

        isEditMode = true;
        FragmentTransaction transaction;
        try {
            if (!showAnimation) {
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fl_fragment_container, targetFragment);
                transaction.commit();
                setCurrentFragment(targetFragment);
            } else {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.editor_preview_slide_out);
                $(R.id.rlEditorMenuAndSubLayout).startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fl_fragment_container, targetFragment);
                        transaction.commit();
                        Animation animationIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.editor_preview_slide_in);
                        $(R.id.rlEditorMenuAndSubLayout).startAnimation(animationIn);
                        setCurrentFragment(targetFragment);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setCoverCaption2(String coverStr) {
        try {
            // The caption covers the whole frame, from 0,0 to 1,1, for the first 0.3 s. The same
            // object is set on audioConfig and on the shared video info, then written to the
            // database.
            CaptionLiteObject caption = new CaptionLiteObject(null, coverStr);
            caption.setShowRectF(new RectF(0f, 0f, 1f, 1f));
            caption.setTimelineRange(0, 0.3f);
            audioConfig.setCoverCaption(caption);
            VEAPI.getInstance().getShortVideoInfo().setCoverCaption(caption);
            syncDraftToDb();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillScenes(List<Scene> scenes) {
        // Image animation is applied to the field list before it is copied into the caller's list.
        // The media section refresh is skipped while the sticker tab is checked.
        sceneEditor.setImageAnimation(this.scenes, getAudioConfig().isEnableImageAnimation());
        scenes.addAll(this.scenes);
        if (videoEditFragment.getCheckedId() != R.id.rb_sticker) {
            refreshMediaSection();
        }
    }

    private void saveDraft(final boolean saveOnly, final boolean sendResult) {
        pausePlayback();
        DialogUtils.showProgressDialog(this, R.string.isDrafting);
        DraftDbManager.getInstance().init(this);
        // The draft export runs on a pool thread, and its result goes back through handler.
        // Message 58 carries saveOnly as its object. Otherwise the activity finishes with
        // RESULT_CANCELED on the handler's thread.
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                sceneEditor.exportDraft(VideoEditActivity.this, shortVideoInfo,
                        totalDuration,
                        scenes, exportConfig, uiConfig,
                        effectInfos, audioConfig,
                        proportion, exportParamOne,
                        exportParamTwo);

                if (sendResult) {
                    handler.obtainMessage(58, saveOnly).sendToTarget();
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
                }
            }
        });
    }

    private float getCurrentSceneDuration() {
        return getSceneStartTime(currentIndex);
    }

    //update attributes: status, button
    private void updateEditMenu() {
        if (currentScene == null) {
            Log.e(TAG, "onListViewItemSelected:  mCurrentScene is null");
            return;
        }
        List<MediaObject> medias = currentScene.getAllMedia();
        // Only the first media decides between the video and image menus.
        MediaObject currentMedia = medias.get(0);
        if (currentMedia.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
            videoEditFragment.showVideoMenu();
            if (videoEditFragment.isMenuExpanded()) {
                videoEditFragment.refreshMenu(true);
            }
        } else { //image
            VideoOb info = (VideoOb) currentMedia.getTag();
            // The image menu is shown only when the media carries a tag.
            if (info != null) {
                videoEditFragment.showImageMenu(info.isExtPic == 1, currentMedia.isMotionImage());
                if (videoEditFragment.isMenuExpanded()) {
                    videoEditFragment.setExtPic(info.isExtPic == 1);
                    videoEditFragment.setMotionImage(currentMedia.isMotionImage());
                    videoEditFragment.refreshMenu(false);
                }
            }
        }
        videoEditFragment.setMultiScene(scenes.size() > 1);
        // A next scene exists unless the current index is the last one.
        if (scenes.size() > 1) {
            videoEditFragment.setHasNextScene(scenes.size() - 1 != currentIndex);
        } else {
            videoEditFragment.setHasNextScene(false);
        }
    }

    private void saveSceneList() {
        // The shared info is updated first, so the database sync writes the new list.
        VEAPI.getInstance().getShortVideoInfo().setSceneList(scenes);
        syncDraftToDb();
    }

    private void syncDraftToDb() {
        VEAPI.getInstance().syncToDB();
    }
}
