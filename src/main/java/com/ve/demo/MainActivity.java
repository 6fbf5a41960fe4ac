/*
 * Hosts a three-page tab screen and launches media editing tools, then routes their results back
 * into the editor or the stored video list. Menu clicks set up editor UI and export settings
 * through VEConfigHandler and the SDK service before opening an album, the recorder or the editor.
 * Each flow reports back through onActivityResult. That method tries fixed request codes first,
 * then the handlers kept in registeredActivityResultHandlers, keyed by request code. The static
 * onSREdit and onSRPlay methods restart this activity in a cleared task with extras, and onCreate
 * acts on those extras once the pager is ready. Edited output is copied, recorded in DbHelper and
 * shown on the store page, which is page 2.
 */
package com.ve.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.sr.permission.PermissionListener;
import com.sr.uisdk.api.SdkEntry2;
import com.sr.uisdk.fragment.RecordFragment;
import com.ve.config.AppSettings;
import com.ve.config.EditApiProvider;
import com.ve.demo.dbhelper.DbHelper;
import com.ve.demo.fragment.AudioFragment;
import com.ve.demo.fragment.FunFragment;
import com.ve.demo.fragment.MainStoreFragment;
import com.ve.demo.model.VideoInfo;
import com.ve.demo.utils.SDKUtils;
import com.alvaza.VirtualVideo;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.api.manager.ChangeLanguageHelper;
import com.dalrivio.api.manager.FaceuInfo;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.lite.api.SdkEntry;
import com.dalrivio.publik.BaseActivity;
import com.dalrivio.publik.adapter.MyPagerAdapter;
import com.dalrivio.publik.ui.ExtViewPagerNoScroll;
import com.dalrivio.publik.utils.UriUtils2;
import com.synerel.AppConfig;
import com.synerel.FunctionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Demo MainActivity 内容容器
 */
public class MainActivity extends BaseActivity {

  /**
   * Each code is registered to one handler in registerAllResultHandlers. They must stay distinct
   * from 2100, 2101, 900, 998 and any code mSRFragment claims, because onActivityResult tests
   * those first and the handler map is never reached for them.
   */
  private final int CAMERA_REQUEST_CODE = 100,
          ALBUM_REQUEST_CODE = 101,
          //相册-音效
          ALBUM_SOUND_EFFECT_REQUEST_CODE = 1016,
          //相册-剪影
          ALBUM_SILHOUETT_REQUEST_CODE = 1017,
          //相册-AE导出(图片)
          ALBUM_AE_IMAGE_REQUEST_CODE = 1018,
          // 相册-拼接
          ALBUM_SPLICE_REQUEST_CODE = 1022,
          CAMERA_ALBUM_REQUEST_CODE = 116;

  /**
   * Intent extra keys written by onMain and onSREdit and read back in onCreate.
   */
  private static final String PARAM_SR_PATH = "sr_path", PARAM_SR_TYPE = "sr_menu_id";
  /**
   * Values for the PARAM_SR_TYPE extra; onCreate reads a missing extra as 0, which matches neither
   * value, so no launch action runs.
   */
  private static final int SR_MENU_EDIT = 1, SR_MENU_PLAY = 2;

  private final String TAG = "MainActivity";
  /**
   * Used only to post runnables on the main thread: the token update, the spot ad hide, and the
   * deferred editMedia call from onCreate.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
      }
    }
  };

  /**
   * Posted 200 ms after initView when AppConfig reports international mode; removed in onDestroy.
   */
  private Runnable mUpdateToken = new Runnable() {
    @Override
    public void run() {
      FunctionManager.getInstance().updateToken(MainActivity.this);
    }
  };

  private Unbinder mUnbinder;

  /**
   * Static, so it is shared by every instance; onCreate sets it before onMenuEdit passes it to
   * EditApiProvider.configure.
   */
  static String EDIT_WATERMARK_PATH;

  public static final int EDIT_REQUEST_CODE = 102;

  @BindView(R.id.mainVPager)
  ExtViewPagerNoScroll mMainVPager;
  private RadioGroup mRadioGroup;
  private MainStoreFragment mMainStoreFragment;

  private AppSettings configData;
  private RecordFragment mSRFragment;


  @BindView(R.id.spotAdContainer)
  RelativeLayout mSpotAdContainer;

  /**
   * Only hides the container; it runs from mSpotAdRunnable in non-international mode.
   */
  private void addSpotAd() {
    mSpotAdContainer.setVisibility(View.GONE);
  }

  /**
   * Holds the request code of the last result that reached the final branch of onActivityResult;
   * editResultHandler forwards it to onVideoExportPlay, which needs it for the store fragment.
   */
  private int nRequstCode;
  private VEConfigHandler mVEConfigHandler;
  private FunctionHandler mFunctionHandler;


  /**
   * Created on the first registration; one handler per request code. It is passed to
   * FunctionHandler after this activity's own entries are added.
   */
  private SparseArray<ActivityResultHandler> registeredActivityResultHandlers;

  /**
   * The second parameter carries the result code; the request code is only used to look the
   * handler up.
   */
  public interface ActivityResultHandler {
    void onActivityResult(Context context, int resultCode, Intent data);
  }

  /**
   * SparseArray.put replaces any handler already stored for the same code, so the last
   * registration wins.
   */
  private void registerActivityResultHandler(int requestCode, ActivityResultHandler handler) {
    if (registeredActivityResultHandlers == null) {
      registeredActivityResultHandlers = new SparseArray<>();
    }
    registeredActivityResultHandlers.put(requestCode, handler);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Drop the saved fragment state so fragments are not restored
    outState.putParcelable("android:support:fragments", null);
  }

  /**
   * The map is created by the first register call, so FunctionHandler receives a non-null map only
   * because it is handed over after these calls.
   */
  private void registerAllResultHandlers() {
    registerActivityResultHandler(CAMERA_REQUEST_CODE, cameraResultHandler);
    registerActivityResultHandler(ALBUM_REQUEST_CODE, albumResultHandler);
    registerActivityResultHandler(CAMERA_ALBUM_REQUEST_CODE, cameraAlbumResultHandler);

    registerActivityResultHandler(ALBUM_SOUND_EFFECT_REQUEST_CODE, albumSoundEffectResultHandler);
    registerActivityResultHandler(ALBUM_SILHOUETT_REQUEST_CODE, albumSilhouetteResultHandler);
    registerActivityResultHandler(ALBUM_AE_IMAGE_REQUEST_CODE, albumAEImageResultHandler);
    registerActivityResultHandler(ALBUM_SPLICE_REQUEST_CODE, albumSpliceImageResultHandler);
    registerActivityResultHandler(EDIT_REQUEST_CODE, editResultHandler);

    mFunctionHandler = new FunctionHandler();
    mFunctionHandler.registerActivityResultHandler(registeredActivityResultHandlers);
  }

  @Override
  protected void attachBaseContext(Context context) {
    // The base context is replaced by the one ChangeLanguageHelper builds for the stored app
    // language, before any resources are loaded.
    super.attachBaseContext(ChangeLanguageHelper.attachBaseContext(context,
            ChangeLanguageHelper.getAppLanguage(context)));
  }

  /**
   * The result extra "result_fun" carries a view id that is fed back into onMenuClick; -1 means
   * none was chosen.
   */
  private final int RC_MORE_CODE = 998;

  /**
   * RadioGroup.check does not fire the buttons' click listeners, so this changes only which tab is
   * checked; the pager page is not changed here. The 100 ms delay puts the check after work
   * already queued.
   */
  public void btnMore() {
    mRadioGroup.postDelayed(new Runnable() {
      @Override
      public void run() {
        mRadioGroup.check(R.id.rbTool);
      }
    }, 100);
  }

  /**
   * SettingActivity returning RESULT_OK makes onActivityResult recreate the activity, so new
   * settings and language take effect.
   */
  public void onVideo(int id) {
    if (id == R.id.btnSetting) {
      Intent intent = new Intent(this, SettingActivity.class);
      startActivityForResult(intent, REQUEST_SETTING_CODE);
    } else if (id == R.id.menu_edit) {
      onMenuEdit();
    }
  }

  /**
   * Configuration is applied in this order, with project config id 0 and camera config 1, before
   * openEditor is called; the editor's result returns under EDIT_REQUEST_CODE.
   */
  public void onMenuEdit() {
    EditApiProvider.configure(this, AppImpl.SPACE_NAME, EDIT_WATERMARK_PATH);

    initEditorUIAndExportConfig(0);
    mVEConfigHandler.initCameraConfig(1, configData);
    EditApiProvider.getInstance().openEditor(this, EDIT_REQUEST_CODE);
  }

  /**
   * Maps a clicked view id to an analytics event and an action. Most ids go through onAloneFun
   * with one media item. Split, transition, camera, splice and GIF each set up their own
   * configuration. An unknown id does nothing. onActivityResult also calls this with the id
   * returned under RC_MORE_CODE.
   */
  public void onMenuClick(int id) {
    if (R.id.effect == id) {
      onEvent("Effect");
      onAloneFun(2013);
    } else if (R.id.menu_crop == id) {
      onEvent("Crop");
      onAloneFun(2001);
    } else if (R.id.speed == id) {
      onEvent("Speed");
      onAloneFun(2003);
    } else if (R.id.voiceFx == id) {
      onEvent("VoiceFx");
      onAloneFun(2004);
    } else if (R.id.splite == id) {
      onEvent("Split");
      // A fresh AppSettings is used so that setting forceUpdate does not change the shared
      // configData.
      AppSettings settings = new AppSettings();
      settings.forceUpdate = true;
      mVEConfigHandler.initEditorUIAndExportConfig(settings, 15);
      mVEConfigHandler.initCameraConfig(1, configData);
      SdkEntry.selectMedia(this, EDIT_REQUEST_CODE);
    } else if (R.id.caption == id) {
      onEvent("Text");
      onAloneFun(2010);
    } else if (R.id.join == id) {
      onEvent("Transition");
      // Only resource URLs are set here, and the export configuration passed is null, unlike
      // onAloneFun.
      UIConfiguration.Builder configBuilder = new UIConfiguration.Builder();
      configBuilder.setTransitionUrl(AppSettings.appDataUrl);
      configBuilder.setFontUrl(AppSettings.appDataUrl);
      configBuilder.setResouceTypeUrl(AppSettings.typeDataUrl);
      BaseSdkEntry.getSdkService().initConfiguration(null, configBuilder.get());
      SdkEntry.openAlbum(this, 2, 0, 2006);
    } else if (R.id.graffiti == id) {
      onEvent("Dooble");
      onAloneFun(2016);
    } else if (R.id.camera == id) {
      onEvent("Camera");
      mVEConfigHandler.initCameraConfig(1, configData);
      checkSR(CAMERA_REQUEST_CODE);
    } else if (R.id.exportAudio == id) {
      onEvent("Video2Audio");
      onAloneFun(2020);
    } else if (R.id.trim == id) {
      onEvent("Trim");
      onAloneFun(2009);
    } else if (R.id.splice == id) {
      onEvent("Splice");
      onSpliceClick();
    } else if (R.id.mosaic == id) {
      onEvent("Mosaic");
      onAloneFun(2014);
    } else if (R.id.collage == id) {
      onEvent("Overlay");
      onAloneFun(2015);
    } else if (R.id.cover == id) {
      onEvent("Cover");
      onAloneFun(2008);
    } else if (R.id.filter == id) {
      onEvent("Filters");
      onAloneFun(2012);
    } else if (R.id.sticker == id) {
      onEvent("Stickers");
      onAloneFun(2011);
    } else if (R.id.btnGIF == id) {
      onEvent("GIF");
      UIConfiguration.Builder configBuilder = new UIConfiguration.Builder();
      // -1 is passed as the media count limit here; onAloneFun passes 1 by default.
      configBuilder.setMediaCountLimit(-1);
      BaseSdkEntry.getSdkService().initConfiguration(null, configBuilder.get());

      SdkEntry.gifOpen(this, 2021);
    } else if (R.id.audio == id) {
      onEvent("Voiceover");
      onAloneFun(2005);
    } else if (R.id.compress == id) {
      onEvent("Compress");
      onAloneFun(2017);
    } else if (R.id.reverse == id) {
      onEvent("Reverse");
      onAloneFun(2007);
    } else if (R.id.toning == id) {
      onEvent("Adjust");
      onAloneFun(2002);
    }
  }

  /**
   * Refreshes the resource URLs, makes sure configData exists, then applies it with the given
   * project config id: 0 for normal editing, 2 for camera output without MV editing.
   */
  private void initEditorUIAndExportConfig(int projectCfgId) {
    AppSettings.updateUrls(this);
    initAndGetConfigData();
    mVEConfigHandler.initEditorUIAndExportConfig(configData, projectCfgId);
  }

  /**
   * Lazy: after the first call the same instance is reused, so changes to configData last for the
   * life of the activity.
   */
  private AppSettings initAndGetConfigData() {
    if (configData == null) {
      configData = new AppSettings();
    }
    return configData;

  }

  private final int REQUEST_SETTING_CODE = 900;

  /**
   * Tab buttons map to pager pages 0, 1 and 2 in the order fragments are added in onCreate.
   * Removing the callback before posting ensures only one spot ad runnable is pending.
   */
  private void initView() {
    mRadioGroup = $(R.id.rgMain);

    final RadioButton rbHome = $(R.id.rbHome);
    rbHome.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mMainVPager.setCurrentItem(0);
      }
    });
    rbHome.setChecked(true);
    $(R.id.rbTool).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mMainVPager.setCurrentItem(1);
      }
    });
    $(R.id.rbMine).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mMainVPager.setCurrentItem(2);
      }
    });

    if (AppConfig.isInternational()) {
      mHandler.postDelayed(mUpdateToken, 200);
    } else {
      mHandler.removeCallbacks(mSpotAdRunnable);
      mHandler.postDelayed(mSpotAdRunnable, 200);
    }

  }

  private Runnable mSpotAdRunnable = new Runnable() {
    @Override
    public void run() {
      addSpotAd();
    }
  };

  /**
   * Order matters: ButterKnife binds mMainVPager before initView uses it. mVEConfigHandler must
   * exist before initEditorUIAndExportConfig. Handlers are registered before any result can
   * arrive. The fragment order sets the page indexes that the tabs, onPageSelected and every
   * setCurrentItem(2) call rely on.
   */
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main_layout);
    mUnbinder = ButterKnife.bind(this);

    EDIT_WATERMARK_PATH = "asset://watermark.png";
    mVEConfigHandler = new VEConfigHandler(this);
    initView();
    initEditorUIAndExportConfig(0);
    registerAllResultHandlers();
    ArrayList<Fragment> fragments = new ArrayList<>();
    mSRFragment = RecordFragment.newInstance();
    fragments.add(mSRFragment);
    FunFragment mFunFragment = FunFragment.newInstance();
    fragments.add(mFunFragment);
    mMainStoreFragment = MainStoreFragment.newInstance();
    fragments.add(mMainStoreFragment);
    String[] titles = new String[]{"home", "other", "mine"};
    // initializeSdk runs only after mSRFragment reports granted permissions; the cast needs the
    // application class to be AppImpl.
    mSRFragment.setPermissionListener(new PermissionListener() {
      @Override
      public void onPermissionSuccess() {
        ((AppImpl) getApplication()).initializeSdk();
      }
    });
    MyPagerAdapter fragmentPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), titles, fragments);
    // Keeps the tabs in sync with swipes or programmatic page changes; any position other than 1
    // or 2 checks rbHome.
    mMainVPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        if (position == 1) {
          mRadioGroup.check(R.id.rbTool);
        } else if (position == 2) {
          mRadioGroup.check(R.id.rbMine);
        } else {
          mRadioGroup.check(R.id.rbHome);
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });
    // With the limit equal to the page count (three), every page stays created while off screen.
    mMainVPager.setOffscreenPageLimit(fragmentPagerAdapter.getCount());
    // Before the launch paths below: the pager ignores setCurrentItem while it has no adapter.
    mMainVPager.setAdapter(fragmentPagerAdapter);
    // Unregistered in onDestroy; mDraftReceiver handles this "add_draft" action.
    LocalBroadcastManager.getInstance(this).registerReceiver(mDraftReceiver,
            new IntentFilter("add_draft"));

    // The edit path posts editMedia to the handler, so it runs after onCreate returns. The play
    // path checks the first path's MIME type, then the path count, then whether the single file
    // exists. For example, two video paths go to the second branch: the store page opens and both
    // are played as VideoInfo records matched in the database.
    int sr = getIntent().getIntExtra(PARAM_SR_TYPE, 0);
    final ArrayList<String> paths = getIntent().getStringArrayListExtra(PARAM_SR_PATH);
    if (sr == SR_MENU_EDIT) {
      if (null != paths) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            try {
              EditApiProvider.getInstance().editMedia(MainActivity.this, paths, EDIT_REQUEST_CODE);
            } catch (InvalidArgumentException e) {
              e.printStackTrace();
            }
          }
        });
      }
    } else if (sr == SR_MENU_PLAY) {
      if (null != paths && paths.size() > 0) {
        String mimeType = UriUtils2.getMimeType(this, paths.get(0));
        // Only a MIME type ending in "jpg" takes this branch; it previews the first path alone.
        if (!TextUtils.isEmpty(mimeType) && mimeType.endsWith("jpg")) {
          XPreviewActivity.onPlayVideo(this, new VideoInfo(this, paths.get(0), 0, 0), 0);
        } else if (paths.size() > 1) {
          mMainStoreFragment.setShowSR(true, false);
          mMainVPager.setCurrentItem(2);
          ArrayList<VideoInfo> arrays = new ArrayList<>();
          // getTarget returns null for a path with no record tagged "_sr", so arrays can hold null
          // entries in path order.
          List<VideoInfo> videos = DbHelper.getInstance(this).getVideoList("_sr");
          for (int i = 0, size = paths.size(); i < size; i++) {
            arrays.add(getTarget(videos, paths.get(i)));
          }
          XPreviewActivity.gotoPlay(this, arrays, 2101);
        } else if (FileUtils.isExist(this, paths.get(0))) {
          mMainStoreFragment.setShowSR(true, true);
          mMainVPager.setCurrentItem(2);
        }
      }
    }
  }

  /**
   * Linear scan that returns the first record whose path equals the argument exactly; a null list
   * or no match gives null.
   */
  private VideoInfo getTarget(List<VideoInfo> list, String path) {
    if (null != list) {
      VideoInfo item;
      for (int i = 0, length = list.size(); i < length; i++) {
        item = list.get(i);
        if (item.getPath().equals(path)) {
          return item;
        }
      }
    }
    return null;
  }

  /**
   * Only the spot ad runnable is cancelled here; mUpdateToken stays posted until onDestroy.
   */
  @Override
  protected void onPause() {
    super.onPause();
    mHandler.removeCallbacks(mSpotAdRunnable);
  }

  /**
   * Dispatch order: codes claimed by mSRFragment, then RC_MORE_CODE, the store preview codes,
   * settings, and finally the handler map. In that last branch, a RESULT_OK with a non-empty
   * "edit_result" goes straight to onVideoExportPlay and skips the registered handler. For
   * example, request 102 returning OK with "edit_result" set never reaches editResultHandler.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (null != mSRFragment && mSRFragment.isValidRequestCode(requestCode)) {
      mSRFragment.onActivityResult(requestCode, resultCode, data);
      return;
    }
    if (requestCode == RC_MORE_CODE) {
      if (resultCode == RESULT_OK) {
        int nFunType = data.getIntExtra("result_fun", -1);
        if (nFunType != -1) {
          onMenuClick(nFunType);
        }
      }
    } else if (requestCode == 2101
            || requestCode == 2100
            || requestCode == AudioFragment.RC_STORE_PREIVEW) {
      if (resultCode == RESULT_OK) {
        if (null != mMainStoreFragment) {
          mMainStoreFragment.onActivityResult(requestCode, resultCode, data);
        }
        mMainVPager.setCurrentItem(2);
      }
    } else if (requestCode == REQUEST_SETTING_CODE) {
      if (resultCode == RESULT_OK) {
        recreate();
      }
    } else {
      // Stored before branching, so onVideoExportPlay and editResultHandler both see the current
      // request code.
      nRequstCode = requestCode;
      if (resultCode == RESULT_OK && data != null
              && !TextUtils.isEmpty(data.getStringExtra("edit_result"))) {
        onVideoExportPlay(MainActivity.this, nRequstCode, resultCode, data);
      } else if (registeredActivityResultHandlers != null) {
        ActivityResultHandler handler = registeredActivityResultHandlers.get(requestCode);
        if (handler != null) {
          // Handlers receive the result code in their second parameter, not the request code.
          handler.onActivityResult(this, resultCode, data);
        }
      }
    }
  }


  //相册-音效
  private ActivityResultHandler albumSoundEffectResultHandler = new ActivityResultHandler() {
    // On RESULT_OK with a non-empty first path, the whole selection goes to musicFilter, whose
    // result comes back under EDIT_REQUEST_CODE.
    @Override
    public void onActivityResult(Context context, int resultCode, Intent data) {
      if (resultCode == RESULT_OK) {
        ArrayList<String> paths = data.getStringArrayListExtra("album_result");
        if (paths.size() > 0 && !TextUtils.isEmpty(paths.get(0))) {
          try {
            SdkEntry.musicFilter(context, paths, EDIT_REQUEST_CODE);
          } catch (InvalidArgumentException e) {
            e.printStackTrace();
          }
        }
      }
    }
  };
  //相册-剪影
  private ActivityResultHandler albumSilhouetteResultHandler = new ActivityResultHandler() {
    // Only the first selected path is passed to silhouette; its result comes back under
    // EDIT_REQUEST_CODE.
    @Override
    public void onActivityResult(Context context, int resultCode, Intent data) {
      if (resultCode == RESULT_OK) {
        ArrayList<String> paths = data.getStringArrayListExtra("album_result");
        if (paths.size() > 0 && !TextUtils.isEmpty(paths.get(0))) {
          try {
            SdkEntry.silhouette(context, paths.get(0), EDIT_REQUEST_CODE);
          } catch (InvalidArgumentException e) {
            e.printStackTrace();
          }
        }
      }
    }
  };


  //相册-AE(图片)
  private ActivityResultHandler albumAEImageResultHandler = new ActivityResultHandler() {
    @Override
    public void onActivityResult(Context context, int resultCode, Intent data) {
      if (resultCode == RESULT_OK) {
        ArrayList<String> paths = data.getStringArrayListExtra("album_result");
        if (paths.size() > 0 && !TextUtils.isEmpty(paths.get(0))) {
        }
      }
    }
  };
  //相册-拼接
  private ActivityResultHandler albumSpliceImageResultHandler = new ActivityResultHandler() {
    // Receives the selection from onSpliceClick, at most 9 items, and passes every path to splice.
    @Override
    public void onActivityResult(Context context, int resultCode, Intent data) {
      if (resultCode == RESULT_OK) {
        ArrayList<String> paths = data.getStringArrayListExtra("album_result");
        if (paths.size() > 0 && !TextUtils.isEmpty(paths.get(0))) {
          try {
            SdkEntry.splice(context, paths, EDIT_REQUEST_CODE);
          } catch (InvalidArgumentException e) {
            e.printStackTrace();
          }
        }
      }
    }
  };

  /**
   * Result code 10 opens the album under CAMERA_ALBUM_REQUEST_CODE. On RESULT_OK, paths always
   * holds the video path then the picture path, and either may be null. Quality 2 with a video, or
   * quality 1 with a picture, ends at selectMedia. Otherwise the MV flag picks the config before
   * editMedia. Example: quality 2 and a video path give selectMedia, and editMedia is skipped.
   */
  private ActivityResultHandler cameraResultHandler = new ActivityResultHandler() {
    @Override
    public void onActivityResult(Context context, int resultCode, Intent data) {
      if (resultCode == 10) {
        SdkEntry.openAlbum(context, 0, CAMERA_ALBUM_REQUEST_CODE);
      } else if (resultCode == RESULT_OK) {
        FaceuInfo faceuInfo = data.getParcelableExtra("intent_key_faceu");
        if (faceuInfo != null) {
          Log.e("faceu美颜参数", faceuInfo.toString());
        }

        ArrayList<String> paths = new ArrayList<>();
        final String videoPath = data.getStringExtra("intent_key_video_path");
        final String picPath = data.getStringExtra("intent_key_picture_path");
        paths.add(videoPath);
        paths.add(picPath);
        Log.e(TAG, String.format("Video path：%s,Picture path：%s", videoPath, picPath));
        if (configData.quality == 2) {
          if (videoPath != null) {
            SdkEntry.selectMedia(context);
            return;
          }
        } else if (configData.quality == 1) {
          if (picPath != null) {
            SdkEntry.selectMedia(context);
            return;
          }
        }
        boolean enableMV = data.getBooleanExtra("intent_key_use_mv_edit", false);
        if (enableMV) {
          mVEConfigHandler.initCameraShortVideoConfig(configData);
        } else {
          initEditorUIAndExportConfig(2);
        }

        try {
          EditApiProvider.getInstance().editMedia(context, paths, EDIT_REQUEST_CODE);
        } catch (InvalidArgumentException e) {
          e.printStackTrace();
        }
      }
    }
  };

  /**
   * Result code 11 starts recording through checkSR; RESULT_OK resets the editor config to project
   * id 0 before editing the selected paths.
   */
  private ActivityResultHandler albumResultHandler = new ActivityResultHandler() {
    @Override
    public void onActivityResult(Context context, int resultCode, Intent data) {
      if (resultCode == 11) {
        checkSR(CAMERA_REQUEST_CODE);
      } else if (resultCode == RESULT_OK) {
        ArrayList<String> paths = data.getStringArrayListExtra("album_result");

        initEditorUIAndExportConfig(0);
        try {
          EditApiProvider.getInstance().editMedia(context, paths, EDIT_REQUEST_CODE);
        } catch (InvalidArgumentException e) {
          e.printStackTrace();
        }
      }
    }
  };

  /**
   * Same as the RESULT_OK branch of albumResultHandler, for albums opened from the camera flow.
   */
  private ActivityResultHandler cameraAlbumResultHandler = new ActivityResultHandler() {
    @Override
    public void onActivityResult(Context context, int resultCode, Intent data) {
      if (resultCode == RESULT_OK) {
        ArrayList<String> paths = data.getStringArrayListExtra("album_result");
        initEditorUIAndExportConfig(0);
        try {
          EditApiProvider.getInstance().editMedia(context, paths, EDIT_REQUEST_CODE);
        } catch (InvalidArgumentException e) {
          e.printStackTrace();
        }
      }
    }
  };

  /**
   * Reached for EDIT_REQUEST_CODE only when onActivityResult did not already export directly, that
   * is, when "edit_result" is missing or empty.
   */
  private ActivityResultHandler editResultHandler = new ActivityResultHandler() {
    @Override
    public void onActivityResult(Context context, int resultCode, Intent data) {
      if (resultCode == RESULT_OK) {
        if (data != null) {
          String resultPath = data.getStringExtra("edit_result");
          if (resultPath != null) {
            Log.d(TAG, resultPath);
            onVideoExportPlay(MainActivity.this, nRequstCode, resultCode, data);
          }
        }
      }
    }
  };

  /**
   * Moves the pager to the store page and notifies the fragment; the null checks cover broadcasts
   * after onDestroy has cleared those fields.
   */
  private BroadcastReceiver mDraftReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("add_draft".equals(intent.getAction())) {
        if (mMainVPager != null)
          mMainVPager.setCurrentItem(2);
        if (mMainStoreFragment != null) {
          mMainStoreFragment.onDraftAdd();
        }
      }
    }
  };

  /**
   * Listener, handlers and callbacks are released and the receiver is unregistered before
   * super.onDestroy. The ButterKnife binding is released after it, and the fragment references are
   * cleared last.
   */
  @Override
  protected void onDestroy() {
    if (mMainVPager != null) {
      mMainVPager.setOnPageChangeListener(null);
    }
    if (null != registeredActivityResultHandlers) {
      registeredActivityResultHandlers.clear();
    }
    FunctionManager.getInstance().recycle();
    mHandler.removeCallbacks(mUpdateToken);

    mHandler.removeCallbacks(mSpotAdRunnable);
    if (mDraftReceiver != null)
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mDraftReceiver);
    super.onDestroy();
    if (mUnbinder != null) {
      mUnbinder.unbind();
      mUnbinder = null;
    }
    mMainStoreFragment = null;
    mSRFragment = null;
  }

  /**
   * When SdkEntry2.isCoreAvailable() returns true, this shows a toast and starts nothing;
   * otherwise recording starts with the given request code.
   */
  private void checkSR(int requestCode) {
    if (SdkEntry2.isCoreAvailable()) {
      onToast(R.string.sr_ve_record_error);
      return;
    }
    SdkEntry.record(this, requestCode);
  }

  /**
   * Defaults to a limit of one media item and media type 1.
   */
  private void onAloneFun(int funID) {
    onAloneFun(funID, 1, 1);
  }

  /**
   * The UI config takes its server settings from configData and then the count limit, which
   * overrides any limit set earlier. The export config comes from configData too, and both are
   * installed before openAlbum.
   */
  private void onAloneFun(int funID, int limitCount, int mediaType) {
    UIConfiguration.Builder configBuilder = new UIConfiguration.Builder();
    mVEConfigHandler.initThridServer(configBuilder, configData);
    configBuilder.setMediaCountLimit(limitCount);
    BaseSdkEntry.getSdkService().initConfiguration(mVEConfigHandler.initExport(configData), configBuilder.get());
    SdkEntry.openAlbum(this, mediaType, funID);
  }

  /**
   * NEW_TASK plus CLEAR_TASK replace the existing task, so a new instance reads the extras in
   * onCreate.
   */
  private static void onMain(Context context, ArrayList<String> paths, int operateCode) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.putStringArrayListExtra(PARAM_SR_PATH, paths);
    intent.putExtra(PARAM_SR_TYPE, operateCode);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(intent);
  }

  /**
   * Builds the same intent as onMain with SR_MENU_EDIT.
   */
  public static void onSREdit(Context context, ArrayList<String> paths) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.putStringArrayListExtra(PARAM_SR_PATH, paths);
    intent.putExtra(PARAM_SR_TYPE, SR_MENU_EDIT);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

    context.startActivity(intent);
  }


  public static void onSRPlay(Context context, ArrayList<String> paths) {
    onMain(context, paths, SR_MENU_PLAY);
  }

  /**
   * Uses a fresh AppSettings rather than configData, allows up to 9 items with local music, and
   * returns under ALBUM_SPLICE_REQUEST_CODE to albumSpliceImageResultHandler.
   */
  private void onSpliceClick() {
    AppSettings settings = new AppSettings();
    UIConfiguration.Builder configBuilder = new UIConfiguration.Builder();
    configBuilder.setMediaCountLimit(9);
    configBuilder.enableLocalMusic(true);

    mVEConfigHandler.initThridServer(configBuilder, settings);
    BaseSdkEntry.getSdkService().initConfiguration(null, configBuilder.get());
    SdkEntry.openAlbum(this, 2, 0, ALBUM_SPLICE_REQUEST_CODE);
  }

  /**
   * Does nothing unless the "edit_result" file exists. The stored duration is getMediaInfo's value
   * times 1000, cast to int; a value of 12.5 stores 12500. The context parameter is unused; this
   * activity is used throughout.
   */
  private void onVideoExportPlay(Context context, int requestCode, int resultCode, Intent data) {

    String path = data.getStringExtra("edit_result");
    if (FileUtils.isExist(path)) {
      String new_path = SDKUtils.onVideoExport(this, path);
      DbHelper.getInstance(this).insert(new VideoInfo(this, new_path, System.currentTimeMillis(),
              (int) (1000 * VirtualVideo.getMediaInfo(new_path, null))));
      if (null != mMainStoreFragment) {
        mMainStoreFragment.onActivityResult(requestCode, resultCode, data);
      }
      mMainVPager.setCurrentItem(2);
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.M)
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 602 is forwarded to mSRFragment; results for other codes are not handled
    // here.
    if (null != mSRFragment && requestCode == 602) {
      mSRFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
  }

  /**
   * Moves to page 0 only when the pager exists and shows another page.
   */
  public void swtich2SR() {
    if (null != mMainVPager && mMainVPager.getCurrentItem() != 0)
      mMainVPager.setCurrentItem(0);
  }
}
