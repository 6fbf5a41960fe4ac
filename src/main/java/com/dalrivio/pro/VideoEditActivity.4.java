package com.dalrivio.pro;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.ExtTextView;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.models.DewatermarkObject;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.models.caption.CaptionObject;
import com.alvaza.utils.Log;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.pro.api.VEAPI;
import com.dalrivio.pro.scene.SceneEditor;
import com.dalrivio.pro.export.DraftExporter;
import com.dalrivio.pro.fragment.VideoEditFragment;
import com.dalrivio.publik.BaseExportActivity;
import com.dalrivio.publik.EditorCallback2;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.fragment.AudioFragment;
import com.dalrivio.publik.fragment.BaseFragment;
import com.dalrivio.publik.fragment.BeautyFragment;
import com.dalrivio.publik.fragment.CollageFragment;
import com.dalrivio.publik.fragment.CutoutFragment;
import com.dalrivio.publik.fragment.FilterFragmentLookup;
import com.dalrivio.publik.fragment.GraffitiFragment;
import com.dalrivio.publik.fragment.PreviewMenuFragment;
import com.dalrivio.publik.fragment.SoundFragment;
import com.dalrivio.publik.fragment.WatermarkFragment;
import com.dalrivio.publik.fragment.callback.IndexListener;
import com.dalrivio.publik.listener.EditorListener;
import com.dalrivio.publik.listener.IndexProvider;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.listener.EffectEditorCallback;
import com.dalrivio.publik.model.CollageInfo;
import com.dalrivio.publik.model.StickerInfo;
import com.dalrivio.publik.ui.ColorpickerView;
import com.dalrivio.publik.ui.PaintView;
import com.dalrivio.publik.ui.ProgressView;
import com.dalrivio.publik.ui.edit.ThumbNailLineGrop;
import com.dalrivio.publik.ui.widgets.TimeHorizontalScrollView;
import com.dalrivio.publik.utils.EditorConfig;
import com.dalrivio.publik.utils.EditParams;
import com.dalrivio.publik.utils.ExportTask;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.IMediaParamImp;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频编辑主界面
 */
@SuppressLint("HandlerLeak")
public class VideoEditActivity extends BaseExportActivity implements VideoEditFragment.Callback, EditorCallback2, EditorHost, IndexListener,
        EffectEditorCallback, IndexProvider, EditorListener, SceneProvider, EditorConfig {

  private CollageFragment collageFragment;
  private BeautyFragment beautyFragment;
  private SoundFragment soundFragment;
  private AudioFragment audioFragment;
  private ProgressView progressView;
  private VirtualVideoView videoView;
  private VirtualVideo virtualVideo;
  private VideoEditFragment videoEditFragment;
  private MediaObject currentMedia;
  private PreviewMenuFragment previewMenuFragment;
  private CutoutFragment cutoutFragment;
  private ColorpickerView colorPicker;
  private FrameLayout fragmentContainer;
  private ViewGroup container;
  private ViewGroup secondaryContainer;
  private PreviewFrameLayout playerContainer;
  private VirtualVideo.Size videoSize;
  private Handler handler;
  private RelativeLayout bottomLayout;
  private ImageView addImage;
  private boolean fullscreenMode;
  private RelativeLayout editorBar;
  private View contentView;
  private LinearLayout addLayout;
  private ImageView backgroundImage;
  private ImageView fullScreenButton2;
  private TextView timeText;
  private TextView durationText;
  private LinearLayout bottomLayout2;
  private int totalDuration;
  private FilterFragmentLookup lookupFragment;
  private Fragment currentMenuFragment;
  private GraffitiFragment graffitiFragment;
  private BaseFragment currentFragment;
  private ThumbNailLineGrop thumbnailLine;
  private TimeHorizontalScrollView timeScrollView;
  private Scene currentScene;
  private ExtTextView maskButton;
  private DraftExporter exportHelper;
  private ExportTask exportTask;
  private String editResult;
  private VirtualVideo cachedVirtualVideo;
  private ArrayList<EffectInfo> effectInfos;
  private PreviewFrameLayout previewFrame;
  private float currentSeconds;
  private TextView titleText;
  private TextView bottomLabel;
  private final int inputWidth;
  private final int inputHeight;
  private final int defaultDuration;
  private final int defaultSpeed;
  private final int defaultFrameRate;
  private SceneEditor draftManager;
  private List<Scene> scenes;
  private boolean dirty;
  private boolean isEditShown;
  private float proportion;
  private boolean hasInitialized;
  private ArrayList<Scene> insertedScenes;
  private int currentPosition;
  private boolean hasChanged;
  private ExportConfiguration exportConfig;
  private UIConfiguration uiConfig;
  private EditParams audioConfig;
  private int editMode;
  private float lastCheckedTime;
  private boolean isEditable;
  private ArrayList<CollageInfo> collageInfos;
  private int currentIndex;
  private List<CaptionLiteObject> captionList;
  private int maxSceneCount;
  private boolean isFirstLoad;
  private float progressPosition;

  private void showCutoutEditor() {
    if (cutoutFragment == null) {
      cutoutFragment = CutoutFragment.newInstance();
    }
    cutoutFragment.setCallback(new CutoutFragment.Callback() {
      private boolean keepMatched;

      @Override
      public void onClose() {
        colorPicker.setVisibility(View.GONE);
        collageFragment.openGallery();
        hideMenuFragment();
      }

      @Override
      public void onKeyChanged(boolean enabled, float upper, float lower) {
        pausePlayback();
        VisualFilterConfig.ChromaKey chromaKey = new VisualFilterConfig.ChromaKey(cutoutFragment.getKeyColor());
        // Remembers the chosen mode, so onKeyConfirmed rebuilds the key with the same mode. If
        // onKeyChanged never ran, keepMatched is false and confirming uses mode 2.
        keepMatched = enabled;
        if (enabled) {
          chromaKey.setMode(1);
        } else {
          chromaKey.setMode(2);
        }
        chromaKey.setThresholdUpper(upper);
        chromaKey.setThresholdLower(lower);
        collageFragment.applyFilter(chromaKey);
      }

      @Override
      public void onKeyConfirmed(boolean hasKey, int color, float upper,
          float lower) {
        if (!hasKey) {
          collageFragment.initThumbNails();
        } else {
          VisualFilterConfig.ChromaKey chromaKey = new VisualFilterConfig.ChromaKey(color);
          if (keepMatched) {
            chromaKey.setMode(1);
          } else {
            chromaKey.setMode(2);
          }
          chromaKey.setThresholdUpper(upper);
          chromaKey.setThresholdLower(lower);
          collageFragment.applyFilter(chromaKey);
        }
        collageFragment.openGallery();
        colorPicker.setVisibility(View.GONE);
        hideMenuFragment();
      }

      @Override
      public void onKeyCancelled() {
        collageFragment.initThumbNails();
      }
    });
    // The loop leaves c equal to count only when no ChromaKey filter was found. That includes a
    // null list, where both are 0. Otherwise the first ChromaKey found seeds the colour,
    // thresholds and mode.
    List<VisualFilterConfig> list = currentMedia.getFilterList();
    int c = 0;
    int count = list != null ? list.size() : 0;
    if (list != null) {
      for (; c < list.size(); c++) {
        VisualFilterConfig con = list.get(c);
        if (con instanceof VisualFilterConfig.ChromaKey) {
          cutoutFragment.setKeyColor(((VisualFilterConfig.ChromaKey) con).getColor());
          cutoutFragment.setThresholds( ((VisualFilterConfig.ChromaKey) con).getThresholdUpper(),
              ((VisualFilterConfig.ChromaKey) con).getThresholdLower(),
              ((VisualFilterConfig.ChromaKey) con).getMode());
          break;
        }
      }
    }
    // no chroma key on the media yet: start from the default thresholds
    if (c == count) {
      cutoutFragment.setThresholds(0.5f, 0.5f, 1);
    }
    // The key starts enabled only when the media already carries a ChromaKey.
    cutoutFragment.setKeyEnabled(c == count ? false : true);
    colorPicker
        .setListener(new ColorpickerView.OnColorPickListener() {

          @Override
          public void onColorPicked(int color) {
            cutoutFragment.setPickedColor(color);
            // A freshly picked colour is previewed with the fragment's current thresholds, so
            // picking does not reset the sliders.
            VisualFilterConfig.ChromaKey key = new VisualFilterConfig.ChromaKey(color);
            key.setThresholdUpper(cutoutFragment.getThresholdUpper());
            key.setThresholdLower(cutoutFragment.getThresholdLower());
            collageFragment.applyFilter(key);

          }
        });
    // The snapshot is rendered off the UI thread. If getSnapshot fails, the colour picker and menu
    // are not shown at all.
    ThreadPoolUtils.executeEx(new Runnable() {

      @Override
      public void run() {
        // A throwaway single-media video is used so the frame shows the whole source. Its timeline
        // starts at 0 and it has no show rect.
        VirtualVideo compositeVideo = new VirtualVideo();
        Scene compositeScene = VirtualVideo.createScene();
        MediaObject media = currentMedia.copy();
        media.setTimelineRange(0f, media.getDuration());
        media.setShowRectF(null);
        compositeScene.addMedia(media);
        compositeVideo.addScene(compositeScene);
        // The bitmap matches the media's on-screen area. For example, a show rect 0.5 wide in a
        // 1080 px container gives a 540 px wide bitmap.
        final Bitmap result = Bitmap.createBitmap((int) (currentMedia
            .getShowRectF().width() * fragmentContainer.getWidth()),
            (int) (currentMedia.getShowRectF().height() * fragmentContainer.getHeight()),
            Bitmap.Config.ARGB_8888);
        // The time inside the media is the converted current value minus where the media starts on
        // the timeline, clamped at 0. For example, 5000 gives 5 s, and with the media starting at
        // 3.2 s the snapshot is taken at 1.8 s.
        float time = Math.max(0,
            TimeUtils.toSeconds(getSceneCount()) - currentMedia.getTimelineFrom());
        if (compositeVideo.getSnapshot(VideoEditActivity.this, time,
            result)) {
          // Views are touched only on the UI thread. The bitmap is handed over after the
          // background work is done.
          runOnUiThread(new Runnable() {

            @Override
            public void run() {
              colorPicker.setOriginalDrawable(result,
                  currentMedia.getShowAngle(),
                  currentMedia.getShowRectF(), fragmentContainer.getWidth(),
                  fragmentContainer.getHeight());
              colorPicker.setVisibility(View.VISIBLE);
              collageFragment.setupClickListeners();
              showMenuFragment(cutoutFragment);
            }
          });
        }
        // The temporary video is released whether or not the snapshot succeeded.
        compositeVideo.release();
      }
    });
  }

  /**
   * Uses commitAllowingStateLoss so hiding still works after the state has been saved. It also
   * resets editMode to 0 and clears the preview menu selection.
   */
  private void hideMenuFragment() {
    editMode = 0;
    if (currentMenuFragment != null) {
      getSupportFragmentManager().beginTransaction()
          .remove(currentMenuFragment).commitAllowingStateLoss();
      currentMenuFragment = null;
    }
    $(R.id.fragment_menu).setVisibility(View.GONE);
    maskButton.setVisibility(View.GONE);
    if (previewMenuFragment != null) {
      previewMenuFragment.resetSelection();
    }
  }

  private void resetPreviewMode() {
    hideEditButtons();
    isEditShown = false;
    videoView.setAutoRepeat(false);
  }

  private void showGraffitiEditor() {
    hideEditButtons();
    progressView.setScroll(false);
    progressView.setVisibility(View.GONE);
    if (graffitiFragment == null) {
      graffitiFragment = GraffitiFragment
          .newInstance(false, false);
    }
    graffitiFragment.setPaintView((PaintView) $(R.id.paintView));
    graffitiFragment.setCaptionChangeListener(new GraffitiFragment.CaptionChangeListener() {

      @Override
      public void onCaptionRemoved(CaptionLiteObject caption) {
        virtualVideo.deleteSubtitleObject(caption);
        videoView.refresh();
      }

      @Override
      public void onCaptionAdded(CaptionLiteObject caption) {
        virtualVideo.updateSubtitleObject(caption);
        videoView.refresh();
      }
    });
    pausePlayback();
    graffitiFragment.markForceExit();
    switchFragment(graffitiFragment, false);
  }

  private void hideEditButtons() {
    bottomLayout2.setVisibility(View.INVISIBLE);
    editorBar.setVisibility(View.INVISIBLE);
  }

  /**
   * Rebuilds captionList from scratch. Null sticker lists, null entries and empty caption lists
   * are skipped.
   */
  private void loadCaptionList() {
    captionList.clear();
    List stickers = Timeline.getInstance().getFinishedStickers();
    if (stickers != null) {
      int size = stickers.size();
      if (size > 0) {
        for (int i = 0; i < size; i++) {
          StickerInfo info = (StickerInfo) stickers.get(i);
          if (info != null) {
            ArrayList<CaptionLiteObject> captions = info.getList();
            if (captions != null && captions.size() > 0) {
              captionList.addAll(captions);
            }
          }
        }
      }
    }
  }

  private void closeAudioFragment() {
    if (audioFragment != null && audioFragment.isVisible()) {
      audioFragment.close();
      refreshEditor();
    }
  }

  private void handleEditToggle() {
    if (isEditShown) {
      returnToMainState();
    } else {
      showEditFragment();
    }
  }

  /**
   * A non-null exportHelper marks an export in progress, so a second call only logs and returns.
   * Playback is paused and stopped before the exporter is created.
   */
  private void startExport() {
    if (exportHelper != null) {
      Log.e(TAG, "is exporting....");
      return;
    }
    pausePlayback();
    videoView.stop();
    exportHelper = new DraftExporter(this);
    startExportTask();
  }

  /**
   * Everything handed to the export is cut to totalDuration. Collage times are compared in ms, but
   * captions and effects are compared in seconds. Items that start at or after the end are
   * dropped, and items that run past it are shortened in place, which changes the shared objects
   * too.
   */
  private void startExportTask() {

    ArrayList<Scene> scenes = new ArrayList<>();
    fillScenes(scenes);
    // A non-positive total is rebuilt as the sum of the scene durations in ms. The cursor and the
    // audio total are then set to match.
    if (totalDuration <= 0) {
      totalDuration = 0;
      for (Scene scene : scenes) {
        totalDuration += TimeUtils.toMillis(scene.getDuration());
      }
      Timeline.getInstance().setCursorTime(totalDuration);
      audioConfig.setTotalTime(totalDuration);
    }
    float duration = TimeUtils.toSeconds(totalDuration);
    ArrayList<CaptionObject> captions = Timeline.getInstance()
        .getCaptions();
    ArrayList<DewatermarkObject> mDewatermarkObjects = Timeline.getInstance()
        .getDewatermarkObjects();
    ArrayList<CollageInfo> collageInfos = new ArrayList<CollageInfo>();
    for (CollageInfo ci : this.collageInfos) {
      if (ci.getStart() < totalDuration) {
        if (ci.getEnd() > totalDuration) {
          ci.fixMediaLine(TimeUtils.toSeconds(ci.getStart()), duration);
        }
        collageInfos.add(ci);
      }
    }
    // The watermark covers the whole output unless the watermark fragment is currently open.
    if (audioConfig.getWatermark() != null
        && !(currentFragment instanceof WatermarkFragment)) {
      CollageInfo ci = audioConfig.getWatermark();
      ci.fixMediaLine(0f, duration);
      collageInfos.add(ci);
    }
    List<CaptionLiteObject> captionLiteObjects = new ArrayList<CaptionLiteObject>();
    int size = captionList.size();
    for (int i = 0; i < size; i++) {
      CaptionLiteObject co = captionList.get(i);
      // With totalDuration 10000, duration is 10 s. A caption at 8–12 s becomes 8–10 s, and one
      // starting at 10 s is left out.
      if (co.getTimelineStart() < duration) {
        if (co.getTimelineEnd() > duration) {
          co.setTimelineRange(co.getTimelineStart(), duration);
        }
        captionLiteObjects.add(co);
      }
    }
    ArrayList<EffectInfo> eis = new ArrayList<>();
    for (EffectInfo info : effectInfos) {
      if (info.getStartTime() < duration) {
        if (info.getEndTime() > duration) {
          info.setTimelineRange(info.getStartTime(), duration);
        }
        eis.add(info);
      }
    }
    exportTask = new ExportTask(this, new ExportTask.Listener() {

      @Override
      public void onExportEnd(int what, final int rate, final String info,
          final String outputPath) {
        // The output path is stored before the shared end handling runs, so finishWithResult can
        // return it under "edit_result".
        editResult = outputPath;
        VideoEditActivity.this.onExportEnd(what, rate, info);
      }
    });
    exportTask.start(exportHelper.createExportConfig(scenes, audioConfig,
            uiConfig, captions, captionLiteObjects, Timeline.getInstance().getMusic(),
            Timeline
                .getInstance().getAudiosAtCursor(),
            Timeline.getInstance().getSoundsAtCursor(), Timeline
                .getInstance().getSecondarySoundsAtCursor(), exportConfig,
            (float) videoView.getVideoWidth()
                / videoView.getVideoHeight(), exportTask,
            exportHandler, eis, mDewatermarkObjects, collageInfos, videoView.getBackgroundColor(), audioConfig));
  }

  /**
   * The edit video is deleted through VEAPI before the result is returned.
   */
  private void finishWithResult() {
    VEAPI.getInstance().deleteEditVideo();
    Intent data = new Intent();
    data.putExtra("edit_result", editResult);
    setResult(RESULT_OK, data);
    finish();
  }

  private void createMessageHandler() {
    // Bound to the main looper, so every branch may touch views directly.
    handler = new Handler(getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        // msg.obj must be a non-null Boolean. True returns the edit result, and false finishes
        // with RESULT_CANCELED.
        if (msg.what == 58) {
          LocalBroadcastManager.getInstance(VideoEditActivity.this)
              .sendBroadcast(new Intent("add_draft"));
          DialogUtils.dismissDialog();
          onToast(R.string.main_save_draft);
          if ((Boolean) msg.obj) {
            finishWithResult();
          } else {
            setResult(RESULT_CANCELED);
            finish();
          }
        } else if (msg.what == 55) {
          isEditable = false;
          showEditFragment();
          setViewVisibility(R.id.edit_video_layout, true);
          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          if (msg.arg1 == 1) {
            play();
          }
        } else if (msg.what == 56) {
          isEditable = false;
          showEditFragment();
          setViewVisibility(R.id.edit_video_layout, true);
          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          if (msg.arg1 == 1) {
            play();
          }
        } else if (msg.what == 7) {
          // The immersive flags are applied only while the bottom layout is visible.
          if (VideoEditActivity.this.bottomLayout.getVisibility() == View.VISIBLE && CoreUtils.hasIceCreamSandwich()) {
            VideoEditActivity.this.contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
          }
        } else if (msg.what == maxSceneCount) {
          recreate();
        } else if (msg.what == 22) {
          rebuildVideo(false);
          seekToPosition(currentPosition, true);
        } else if (msg.what == 23) {
          bottomLabel.setVisibility(View.GONE);
        } else if (msg.what == 24) {
          setFullscreen(true);
        }
      }
    };
  }

  private void showFilterPanel() {
    hideEditButtons();
    if (lookupFragment == null) {
      lookupFragment = FilterFragmentLookup.newInstance(
          uiConfig.filterUrl, false);
    }
    // Filter state is loaded only for a valid selected scene, and it is read from that scene's
    // first media.
    if (currentIndex >= 0 && currentIndex < scenes.size()) {
      MediaObject media = (MediaObject) scenes.get(currentIndex).getAllMedia().get(0);
      IMediaParamImp mediaInfo = draftManager.getMediaParam(media);
      lookupFragment.setMediaParam(mediaInfo);
      lookupFragment.onSortChanged(mediaInfo.getFilterIndex(),
          mediaInfo.getFilterSortId());
    }
    lookupFragment.setSortInfo(uiConfig.mResTypeUrl,
        uiConfig.filterUrl);
    switchFragment(lookupFragment, false);
    isEditShown = false;
    if (isPlaying()) {
      pausePlayback();
    }
    titleText.setText(R.string.filter);
  }

  /**
   * Splits only when the scene is at least 60 ms long and both parts keep at least 30 ms. The
   * offset is measured from the segment start index[0] to the current value, and the rest runs up
   * to index[1]. With a segment of 1000–1500 and a current value of 1020, the first part would be
   * 20 ms, so the split is refused.
   */
  private boolean splitSceneAtCursor() {
    int[] index = getSegmentRange(currentIndex);
    int ms = getSceneCount() - index[0];
    if (TimeUtils.toMillis(currentScene.getDuration()) < 60) {
      thumbnailLine.setIndex(currentIndex);
      onToast(
          getString(R.string.error_split_no, 60));
      return false;
    }
    // both resulting parts must keep a minimum length
    if (ms < 30 || index[1] - getSceneCount() < 30) {
      thumbnailLine.setIndex(currentIndex);
      onToast(
          getString(R.string.error_split_error_1, 30));
      return false;
    }

    // Converts the timeline offset into source time by multiplying by the first media's speed. For
    // example, 0.4 s at speed 2 is 0.8 s into the source.
    float pos = TimeUtils.toSeconds(ms)
        * ((MediaObject) currentScene.getAllMedia().get(0)).getSpeed();
    draftManager.splitScene(currentScene, pos, currentIndex, scenes);
    // After a split nothing is selected. -1 fails the bounds check in showFilterPanel, so no
    // per-scene filter state is loaded.
    currentIndex = -1;
    addLayout.setVisibility(View.VISIBLE);
    videoEditFragment.onBackPressed();
    rebuildVideo(false);
    videoView.seekTo(progressPosition);
    // The scroll view takes milliseconds as an int, so 1.25 s becomes 1250.
    timeScrollView.setProgress((int) (progressPosition * 1000));
    saveSceneList();
    return true;
  }

  private void releaseCachedVideo() {
    if (cachedVirtualVideo != null) {
      cachedVirtualVideo.release();
      cachedVirtualVideo = null;
    }
  }

  /**
   * A proportion of 0 means the player follows the video's own width-to-height ratio.
   */
  private void updatePlayerAspect() {
    if (proportion == 0) {
      playerContainer.setAspectRatio(videoSize.getWidth() / (float) videoSize
              .getHeight());
    } else {
      playerContainer.setAspectRatio(proportion);
    }
  }

  private void applyPreviewAspect() {
    if (proportion != 0.0f) {
      videoView.setPreviewAspectRatio(proportion);
    }else {
      videoView.setPreviewAspectRatio(lastCheckedTime);
    }
  }

  private void returnToMainState() {
    pausePlayback();
    exitEditMode();
  }

  /**
   * Answering "no" just closes the dialog, and only "yes" deletes the current scene.
   */
  private void confirmRemoveItem() {
    DialogUtils.showAlertDialog(VideoEditActivity.this, "",
        getString(R.string.remove_item), getString(R.string.no),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        }, getString(R.string.yes), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            deleteCurrentScene();
          }
        });
  }

  /**
   * Does nothing before the view exists or while isFirstLoad is set. The button image switches to
   * pause only when playback actually starts.
   */
  private void resumePlayback() {
    if (videoView == null) {
      return;
    }
    if (isFirstLoad) {
      return;
    }
    videoView.start();
    backgroundImage.setImageResource(R.drawable.vepub_btn_edit_pause);
  }

  private void restoreSeekPosition() {
    rebuildVideo(false);
    seekTo(progressPosition);
  }

  private void refreshSceneThumbs() {
    thumbnailLine.setSceneList(getScenes());
  }
}
