/*
 * Plays back one recorded video file, given by path, with a seek bar and elapsed/total time
 * labels, then reports the user's choice to the caller through the activity result. onCreate reads
 * the path and quits at once if the file is absent. It then pads the root layout around a visible
 * navigation bar, and init wires views and listeners before build loads the file into a one-scene
 * VirtualVideo bound to the preview view. The player and seek-bar listeners share the view, seek
 * bar and labels, converting between player time and integer progress with TimeUtils. Export, edit
 * and remake all set a result and finish, and onDestroy releases the player.
 */
package com.dalrivio.lite;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.alvaza.PlayerControl;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.InsertToGalleryUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.dalrivio.publik.BaseActivity;
import com.dalrivio.publik.ui.ExtSeekBar2;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.StoragePaths;
import com.dalrivio.publik.utils.TimeUtils;

import java.io.File;

public class RecorderPreviewActivity extends BaseActivity {

    /**
     * Intent extra key under which the caller passes the recorded file path.
     */
    public static final String RCORDER_PATH = "PATH";
    /**
     * KEY names the result extra; SIGN_OUT is sent back after export and IMPORT_EDIT when the user
     * picks editing.
     */
    public static final String KEY = "value";
    public static final int SIGN_OUT = 88;
    public static final int IMPORT_EDIT = 89;

    /**
     * 打开原单段编辑
     */
    public static final String TEMPLATE_PATH = "path";
    //播放视频
    private VirtualVideoView mVirtualVideoView;
    private TextView mTvStart;
    private TextView mTvEnd;
    /**
     * Created in init, loaded in build, and released and nulled in onDestroy.
     */
    private VirtualVideo mVirtualVideo;
    /**
     * Its max is set only once the player is prepared, so until then it keeps the layout's default
     * range.
     */
    private ExtSeekBar2 mSeekBar2;
    //传递视频地址
    private String mSrcPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.veliteuisdk_activity_recorder_preview);
        mSrcPath = getIntent().getStringExtra(RCORDER_PATH);
        //判断文件是否存在
        if (!FileUtils.isExist(mSrcPath)) {
            finish();
            return;
        }
        setMargins();
        init();

    }

    /**
     * A bar taller than 80 px becomes both the top and bottom margin, so a 126 px bar gives 126 px
     * on each side. Anything at or below 80, including 0 when no bar shows, resets both margins to
     * 0.
     */
    private void setMargins() {
        //获取虚拟按键高度
        int navigationBars = getNavigationBarHeights(this);
        View viewById = findViewById(R.id.fl_recorder);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) viewById.getLayoutParams();
        if (navigationBars > 80) {
            marginLayoutParams.topMargin = navigationBars;
            marginLayoutParams.bottomMargin = navigationBars;
        } else {
            marginLayoutParams.topMargin = 0;
            marginLayoutParams.bottomMargin = 0;
        }
        viewById.setLayoutParams(marginLayoutParams);
    }

    /**
     * The seek bar is looked up after the playback listener is set but before build(), because the
     * prepared and position callbacks dereference it. Build therefore runs last, once every view
     * exists.
     */
    private void init() {
        mVirtualVideo = new VirtualVideo();
        mVirtualVideoView = $(R.id.epvPreview);
        mTvStart = $(R.id.tv_start);
        mTvEnd = $(R.id.tv_end);
        mVirtualVideoView.setOnPlaybackListener(new PlayerControl.PlayerListener() {
            @Override
            public void onPlayerPrepared() {
                // The duration becomes both the seek bar max and the end label, so the bar and
                // both labels share one progress scale.
                int duration = TimeUtils.toProgress(mVirtualVideo.getDuration());
                mSeekBar2.setMax(duration);

                mVirtualVideoView.start();
                mTvEnd.setText(getTime(duration));
            }

            @Override
            public void onGetCurrentPosition(float position) {
                int progress = TimeUtils.toProgress(position);
                mSeekBar2.setProgress(progress);
                mTvStart.setText(getTime(progress));
            }

            @Override
            public void onPlayerCompletion() {
                // On completion the player rewinds and pauses, so the next tap on the preview
                // replays from the start; the bar and start label are reset to match.
                mVirtualVideoView.pause();
                mVirtualVideoView.seekTo(0.0f);
                mSeekBar2.setProgress(0);
                mTvStart.setText(getTime(0));


            }
        });
        mSeekBar2 = $(R.id.sb_time);
        mSeekBar2.setIsShowPrompt(false);
        mSeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Records the playing state when a drag begins, so release resumes playback only if it
            // was playing before.
            boolean wasPlaying = false;

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress,
                                          final boolean fromUser) {
                // Progress pushed by onGetCurrentPosition arrives with fromUser false, so only
                // real drags seek and the position updates cannot feed back into seeks.
                if (fromUser) {
                    mVirtualVideoView.seekTo(TimeUtils.toSeekTime(progress));
                    mTvStart.setText(getTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                wasPlaying = mVirtualVideoView.isPlaying();
                mVirtualVideoView.pause();
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                if (wasPlaying)
                    mVirtualVideoView.start();
            }
        });
        $(R.id.rl_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mVirtualVideoView.isPlaying()) {
                    mVirtualVideoView.pause();
                } else {
                    mVirtualVideoView.start();
                }
            }
        });
        $(R.id.btn_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Copies the file to the gallery, then finishes whether or not the copy worked.
                onExport(insert2Gallery());
            }
        });
        $(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onEdit(mSrcPath);
            }
        });

        $(R.id.btnFulfillBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                addBackMenu();
            }
        });
        $(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onShare(new File(mSrcPath));
            }
        });
        build();
    }

    /**
     * Builds a scene holding a single media object for mSrcPath; reset clears any earlier scenes
     * first. If either exception is thrown it is only printed, the preview never prepares, and the
     * bar and end label stay unset.
     */
    private void build() {
        Scene mScene = VirtualVideo.createScene();
        try {
            MediaObject mMediaObject = new MediaObject(mSrcPath);
            mScene.addMedia(mMediaObject);

            mVirtualVideo.reset();
            mVirtualVideo.addScene(mScene);
            try {
                mVirtualVideo.build(mVirtualVideoView);
            } catch (InvalidStateException e) {
                e.printStackTrace();
            }


        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    private String insert2Gallery() {
        // Returns the gallery location, which onExport treats as a failure when null or empty.
        return InsertToGalleryUtils.insert2Gallery(this, mSrcPath, getString(R.string.app_name), StoragePaths.getRelativeDir());
    }

    /**
     * 跳转编辑页面
     */
    private void onEdit(final String path) {
        // Returns RESULT_OK with KEY set to IMPORT_EDIT and the file path, leaving the caller to
        // open the editor.
        Intent intent = new Intent();
        intent.putExtra(KEY, IMPORT_EDIT);
        intent.putExtra(TEMPLATE_PATH, path);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * 打开分享
     */
    private void onShare(final File file) {
        // Sharing is skipped silently if the file has since been deleted.
        if (!file.exists())
            return;
        try {
            Intent intentShare = new Intent(Intent.ACTION_SEND);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);

            } else {
                uri = Uri.fromFile(file);
            }

            intentShare.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Lets the receiving app read the content URI without its own storage permission.
            intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentShare.putExtra(Intent.EXTRA_STREAM, uri);
            intentShare.setType("video/*");
            startActivity(Intent.createChooser(intentShare, "Share"));
        } catch (Exception e) {
            // Any failure, such as no matching provider, ends in a toast instead of a crash.
            onToast(R.string.veliteuisdk_share_error);
            e.printStackTrace();
        }
    }

    /**
     * 重制
     */
    private void onRemake() {
        // Carries no data, so the caller can tell remake apart from export and edit by the missing
        // KEY extra.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 导出视频
     */
    private void onExport(final String galleryPath) {
        // The toast shows either the saved location or a failure message, and the SIGN_OUT result
        // is sent in both cases.
        if (TextUtils.isEmpty(galleryPath)) {
            onToast(getString(R.string.veliteuisdk_export_failed));
        } else {
            onToast(galleryPath);
        }
        Intent intent = new Intent();
        intent.putExtra(KEY, SIGN_OUT);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; the user must choose an action from the menu.
        addBackMenu();
    }

    /**
     * 回退菜单
     */
    private void addBackMenu() {
        String[] recorderMore = getResources().getStringArray(R.array.veliteuisdk_recorder_save);
        DialogUtils.showListDialog(this, getString(R.string.veliteuisdk_recorder_save), recorderMore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Indexes follow the order of the string array; any other entry does nothing here.
                if (which == 0) {//导出视频
                    onExport(insert2Gallery());
                } else if (which == 1) {//重制
                    // Remake deletes the recording before returning, so the caller starts over
                    // without the file.
                    TimeUtils.removeFile(mSrcPath);
                    onRemake();
                }
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (mVirtualVideoView != null) {
            if (mVirtualVideoView.isPlaying()) {
                mVirtualVideoView.pause();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVirtualVideoView != null) {
            // Stops and cleans up the view before the VirtualVideo it was built from is released.
            mVirtualVideoView.stop();
            mVirtualVideoView.cleanUp();
            mVirtualVideoView = null;
        }
        if (mVirtualVideo != null) {
            mVirtualVideo.release();
            mVirtualVideo = null;
        }

    }

    private int getNavigationBarHeights(Context context) {
        // Stays 0 unless the device has a virtual bar and it is currently shown. getIdentifier
        // returns 0 when the dimen is not found, which also leaves 0.
        int result = 0;
        if (hasNavBar(context) && isNavigationBarShow()) {
            Resources res = context.getResources();
            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = res.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    @TargetApi(14)
    private boolean hasNavBar(Context context) {
        return CoreUtils.checkDeviceVirtualBar(context);
    }


    private boolean isNavigationBarShow() {
        boolean isShowNavigationBar = false;
        // From API 17, a real display height that differs from the usable height means the bar
        // takes space; for example, 2340 real against 2214 usable counts as shown. Older devices
        // with neither a hardware menu key nor a back key are assumed to show an on-screen bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            Point realSize = new Point();
            display.getSize(size);
            display.getRealSize(realSize);
            isShowNavigationBar = realSize.y != size.y;
        } else {
            boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            isShowNavigationBar = !hasMenuKey && !hasBackKey;
        }
        return isShowNavigationBar;

    }


}
