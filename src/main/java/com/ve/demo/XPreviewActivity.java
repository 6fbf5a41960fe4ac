/*
 * Plays back one or more local video clips, or a single audio file, and offers delete and share
 * actions for them. onCreate fills mList or mAudioPath from the launching intent and checks the
 * storage read permission. reload then builds a VirtualVideo, with one scene per clip plus
 * optional music, into the player view. The player's prepared callback sets the seek bar range and
 * starts playback; the seek bar, the tap handler and the pause and resume hooks share
 * mLastPlayPostion and a millisecond progress scale. The share panel hands the current file to a
 * chosen app, a plain share or the store, and delete removes the records and returns RESULT_OK.
 */
package com.ve.demo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.StringRes;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.ve.demo.dbhelper.DbHelper;
import com.ve.demo.dialog.IDialog;
import com.ve.demo.model.VideoInfo;
import com.ve.demo.share.FileUtil;
import com.ve.demo.share.Share2;
import com.ve.demo.utils.SDKUtils;
import com.alvaza.PlayerControl;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.Scene;
import com.dalrivio.api.manager.ChangeLanguageHelper;
import com.dalrivio.publik.BaseActivity;
import com.dalrivio.publik.utils.CommonUtils;
import com.sr.core.TimeFormatter;
import com.synerel.AppConfig;
import com.synerel.utils.SysAlertDialog;
import com.synerel.model.KV;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频预览页面
 */
public class XPreviewActivity extends BaseActivity {

    /**
     * Extra key for an ArrayList of VideoInfo items, read only when PARAM_VIDEO is absent or has
     * an empty path.
     */
    public static final String PARAM_LIST_PATH = "param_list_path";
    /**
     * Extra key for a single VideoInfo; when present with a non-empty path it takes precedence
     * over the list, and an item whose type is "_audio" is played as audio only.
     */
    public static final String PARAM_VIDEO = "param_video_info";
    /**
     * Request code matched in onRequestPermissionsResult to recognise the storage read request.
     */
    private static final int REQUEST_CODE_EXTERNAL_STORAGE_PERMISSIONS = 1;
    /**
     * These four views are looked up with findViewById in onCreate rather than bound by
     * ButterKnife, so they stay null until that point.
     */
    VirtualVideoView mVideoPlayer;
    ImageView mIvVideoPlayState;
    PreviewFrameLayout mPflVideoPreview;
    SeekBar mSbPlayControl;
    @BindView(R.id.ivAudioThumb)
    ImageView mIvAudioThumb;

    /**
     * Clips to play, one scene each; it may be empty only when mAudioPath is set, otherwise
     * onCreate finishes.
     */
    private List<VideoInfo> mList;
    private VideoInfo mAudio;//音频资源
    /**
     * Playback position in milliseconds saved by onPause; -1 means none, and prepare resets the
     * seek bar range and frame aspect only while it is -1.
     */
    private int mLastPlayPostion;
    private VirtualVideo mVirtualVideo;

    /**
     * Set only for a single audio item; when non-empty it is the file that is shared, and reload
     * adds it as music.
     */
    private String mAudioPath = null;
    /**
     * True when launched by a view intent; initShare uses it to hide the delete action.
     */
    private boolean isUri = false;
    private Unbinder mUnbinder;

    /**
     * The context is cast to Activity, so it must be one.
     */
    public static void gotoPlay(Context context, ArrayList<VideoInfo
            > videoInfos, int requestCode) {
        Intent intent = new Intent(context, XPreviewActivity.class);
        intent.putParcelableArrayListExtra(PARAM_LIST_PATH, videoInfos);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the preview for one item passed under PARAM_VIDEO instead of a list.
     */
    public static void onPlayVideo(Context context, VideoInfo info, int requestCode) {
        Intent intent = new Intent(context, XPreviewActivity.class);
        intent.putExtra(PARAM_VIDEO, info);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    private String gettime(int time) {
        return TimeFormatter.format(time, false, true);
    }

    /**
     * Hooks up the player callbacks: position ticks move the seek bar, completion rewinds, and
     * preparation (fired after reload builds the video) sizes the bar and starts playback.
     */
    private void initPlayer() {
        mVideoPlayer.setPreviewAspectRatio(0F);
        mVideoPlayer.setOnPlaybackListener(new PlayerControl.PlayerListener() {
            @Override
            public void onGetCurrentPosition(float currentTime) {
                // Progress uses the same secondsToMsTruncated conversion as the max set in prepare,
                // so both stay in one unit.
                int progress = CommonUtils.secondsToMsTruncated(currentTime);
                mSbPlayControl.setProgress(progress);
            }

            @Override
            public void onPlayerCompletion() {
                onComplete();

            }

            @Override
            public void onPlayerPrepared() {
                // Duration is converted to the same millisecond scale as progress, so the bar's
                // max matches the end position.
                prepare(CommonUtils.secondsToMsTruncated(mVideoPlayer.getDuration()),
                        mVideoPlayer.getVideoWidth(), mVideoPlayer
                                .getVideoHeight());

            }
        });

    }

    /**
     * Shows the play icon even if the player was already stopped, so the state image always
     * matches a paused view.
     */
    private void pauseVideo() {
        if (mVideoPlayer.isPlaying())
            mVideoPlayer.pause();

        mIvVideoPlayState.setImageResource(R.drawable.vepub_btn_play);
        mIvVideoPlayState.setVisibility(View.VISIBLE);
    }

    /**
     * Starts playback and fades out the state icon, leaving the pause image set for the next time
     * the icon is shown.
     */
    private void playVideo() {
        mVideoPlayer.start();
        mIvVideoPlayState.setImageResource(R.drawable.vepub_btn_pause);
        Animation animate = AnimationUtils.loadAnimation(getApplicationContext(),
                android.R.anim.fade_out);
        mIvVideoPlayState.setAnimation(animate);
        mIvVideoPlayState.setVisibility(View.INVISIBLE);
    }

    /**
     * Seek bar values are milliseconds while the player seeks in seconds; for example, progress
     * 2500 seeks to 2.5.
     */
    private void onSeekTo(int msec) {
        mVideoPlayer.seekTo(msec / 1000f);
    }

    /**
     * Copies a content URI into the cache so the player and the share code get a file path. The
     * extension comes from the URI's MIME type, so video/mp4 gives view_video.mp4; with no known
     * type the name has no extension. The name is fixed, so each copy overwrites the last. Any
     * failure, including a null stream, returns null, which onCreate treats as no input.
     */
    private String copyToCache(Uri uri) {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        File out = new File(getCacheDir(), "view_video" + (TextUtils.isEmpty(ext) ? "" : "." + ext));
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns no more bytes; try-with-resources closes
            // both streams.
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // Pauses first so the player and the state icon are stopped before the activity closes.
        if (mVideoPlayer != null && mVideoPlayer.isPlaying()) {
            pauseVideo();
        }
        super.onBackPressed();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStrActivityPageName = getString(R.string.priview_title);
        setContentView(R.layout.activity_video_prieview);
        // Binding must come before the intent handling below, which may show mIvAudioThumb.
        mUnbinder = ButterKnife.bind(this);
        Intent intent = getIntent();
        mAudio = null;
        mAudioPath = null;
        // Opened by another app through a view intent: a single entry is built from the URI path,
        // or from a cached copy for a content URI. No data leaves the list empty.
        // isUri later hides the delete button, since such a file has no record here.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            isUri = true;
            mList = new ArrayList<>();
            String uriPath = uri == null ? null
                    : (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ? copyToCache(uri) : uri.getPath());
            if (!TextUtils.isEmpty(uriPath)) {
                mList.add(new VideoInfo(this, uriPath, 0L, 0));
            }
        } else {
            isUri = false;
            VideoInfo info = intent.getParcelableExtra(PARAM_VIDEO);
            // The single item is used only if it has a path; otherwise the list extra is read, and
            // that may itself be null.
            if (info == null || TextUtils.isEmpty(info.getPath())) {
                mList = intent.getParcelableArrayListExtra(PARAM_LIST_PATH);
            } else {
                mList = new ArrayList<>();
                // An audio item goes to mAudio and mAudioPath and leaves mList empty, with the
                // thumbnail view shown in place of video frames.
                if (info != null && TextUtils.equals(info.getType(), "_audio")) {
                    mAudio = info;
                    mAudioPath = info.getPath();
                    mIvAudioThumb.setVisibility(View.VISIBLE);
                } else {
                    mList.add(info);
                }
            }
        }
        mPflVideoPreview = findViewById(R.id.rlPreview);
        mSbPlayControl = findViewById(R.id.sbEditor);
        mIvVideoPlayState = findViewById(R.id.ivPlayerState);
        mVideoPlayer = findViewById(R.id.vvPriview);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.tvTitle).setVisibility(View.GONE);
        mPflVideoPreview.setClickable(true);
        mPflVideoPreview.setOnClickListener(mPlayStateListener);
        mSbPlayControl.setOnSeekBarChangeListener(mOnSeekbarListener);
        // Temporary range until onPlayerPrepared sets the real duration in milliseconds.
        mSbPlayControl.setMax(1000);
        // -1 lets the first prepare set the seek bar range and the preview aspect.
        mLastPlayPostion = -1;

        // With no clips and no audio path there is nothing to play, so the activity closes before
        // the player is created.
        if ((mList == null || mList.isEmpty())
                && TextUtils.isEmpty(mAudioPath)) {
            finish();
            return;
        }
        // Logs the first clip's path; for an audio-only launch the list is empty and get(0)
        // throws, which this catch absorbs so startup continues.
        try {
            onEvent("XPreviewActivity", new KV("Path", mList.get(0).getPath()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        mVirtualVideo = new VirtualVideo();
        initPlayer();
        // From Android 6.0 storage read is a runtime permission, so reload waits for the grant
        // through onRequestPermissionsResult; older versions reload at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (!permissions.isEmpty()) {
                requestPermissions(permissions.toArray(new String[permissions
                        .size()]), REQUEST_CODE_EXTERNAL_STORAGE_PERMISSIONS);
            } else
                reload();
        } else {
            reload();
        }
        initShare();
    }

    @Override
    protected void onDestroy() {
        // The player view is cleaned up before the VirtualVideo built into it is released, and
        // both are nulled so the null checks in onPause and onResume skip them.
        if (mVideoPlayer != null) {
            mVideoPlayer.cleanUp();
            mVideoPlayer = null;
        }
        if (mVirtualVideo != null) {
            mVirtualVideo.release();
            mVirtualVideo = null;
        }
        super.onDestroy();
        // ButterKnife bindings are cleared after super.onDestroy, which sets mIvAudioThumb to
        // null.
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }

    /**
     * Runs on each player preparation: it rewinds, then on a first preparation (mLastPlayPostion
     * -1) sets the bar max to the duration in ms and sizes the frame, then starts playback. For
     * example, a 12.5 s clip gives max 12500.
     */
    private void prepare(int max, int w, int h) {
        if (mIvVideoPlayState.getVisibility() != View.VISIBLE)
            mIvVideoPlayState.setVisibility(View.VISIBLE);
        onSeekTo(0);
        if (mLastPlayPostion == -1) {
            mSbPlayControl.setMax(max);
            updatePreviewFrameAspect(w, h);
        }
        playVideo();
    }

    /**
     * Rewinds and resets the bar without restarting, leaving the play icon for the user to tap.
     */
    private void onComplete() {
        onSeekTo(0);
        mSbPlayControl.setProgress(0);
        mIvVideoPlayState.setImageResource(R.drawable.vepub_btn_play);
        mIvVideoPlayState.setVisibility(View.VISIBLE);
    }

    /**
     * Sizes the preview frame to the video's ratio, so 1920x1080 gives about 1.78; a zero or
     * negative dimension falls back to 4:3.
     */
    private void updatePreviewFrameAspect(int w, int h) {
        if (mPflVideoPreview != null) {
            if (w > 0 && h > 0)
                mPflVideoPreview.setAspectRatio((float) w / h);
            else
                mPflVideoPreview.setAspectRatio(4d / 3);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the position in ms so onResume can seek back; a saved position of 0 leaves nothing
        // to restore.
        if (mVideoPlayer != null) {
            mLastPlayPostion = CommonUtils.secondsToMsTruncated(mVideoPlayer
                    .getCurrentPosition());
            pauseVideo();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_EXTERNAL_STORAGE_PERMISSIONS:
                // Any denied permission shows a toast and closes the activity; the video is built
                // only when all are granted.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults != null
                            && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        onToast(R.string.permission_external_storage_error);
                        finish();
                        return;
                    }
                }
                reload();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback resumes only for a saved position above 0; the position is reset to -1 so a
        // later prepare may set the range again.
        if (mLastPlayPostion > 0 && mVideoPlayer != null) {
            onSeekTo(mLastPlayPostion);
            mLastPlayPostion = -1;
            playVideo();
        }
    }

    /**
     * Rebuilds the whole video: it clears previous scenes, adds one scene per clip in list order,
     * adds the audio as music when its file exists, then builds into the player view, which later
     * triggers onPlayerPrepared. A clip the library rejects is skipped and the rest are still
     * added; a build failure is only logged, and then nothing plays.
     */
    private void reload() {
        pauseVideo();
        mVirtualVideo.reset();
        final int size = mList.size();
        for (int i = 0; i < size; i++) {
            Scene scene = VirtualVideo.createScene();
            try {
                scene.addMedia(mList.get(i).getPath());
                mVirtualVideo.addScene(scene);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }
        if (FileUtils.isExist(mAudioPath)) {
            try {
                mVirtualVideo.addMusic(VirtualVideo.createMusic(mAudioPath));
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }
        try {
            mVirtualVideo.build(mVideoPlayer);
        } catch (InvalidStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles playback on a tap on the preview frame.
     */
    @Override
    public void clickView(View view) {
        if (mVideoPlayer.isPlaying())
            pauseVideo();
        else
            playVideo();
    }

    private View.OnClickListener mPlayStateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clickView(v);
        }
    };

    /**
     * Seeks only on user drags, so progress updates that come from playback do not seek back into
     * the player.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekbarListener = new SeekBar.OnSeekBarChangeListener() {
        // Remembers whether playback was running when a drag began, so playback resumes only in
        // that case.
        private boolean IsPlayingOnSeek;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                onSeekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (mVideoPlayer.isPlaying()) {
                pauseVideo();
                IsPlayingOnSeek = true;
            } else {
                IsPlayingOnSeek = false;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (IsPlayingOnSeek)
                playVideo();
        }
    };

    /**
     * Shows one of two sets of share targets depending on AppConfig.isInternational; every button
     * gets the same handler, which tells them apart by view id.
     */
    private void initShare() {
        if (AppConfig.isInternational()) {
            findViewById(R.id.tvWeixin).setVisibility(View.GONE);
            findViewById(R.id.tvPengyouquan).setVisibility(View.GONE);
            findViewById(R.id.tvWeibo).setVisibility(View.GONE);
            findViewById(R.id.tvdouyin).setVisibility(View.GONE);
            findViewById(R.id.tvbilibili).setVisibility(View.GONE);
            findViewById(R.id.tvQQ).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tvTikTok).setVisibility(View.GONE);
            findViewById(R.id.tvInstagram).setVisibility(View.GONE);
            findViewById(R.id.tvWhatsApp).setVisibility(View.GONE);
            findViewById(R.id.tvFacebook).setVisibility(View.GONE);
            findViewById(R.id.tvMessenger).setVisibility(View.GONE);
            findViewById(R.id.tvTwitter).setVisibility(View.GONE);
            findViewById(R.id.tvYouTube).setVisibility(View.GONE);

        }
        // 微信
        findViewById(R.id.tvWeixin).setOnClickListener(onShareItemClick);
        //朋友圈
        findViewById(R.id.tvPengyouquan).setOnClickListener(onShareItemClick);
        // 微博
        findViewById(R.id.tvWeibo).setOnClickListener(onShareItemClick);
        // 抖音
        findViewById(R.id.tvdouyin).setOnClickListener(onShareItemClick);
        // bilibili
        findViewById(R.id.tvbilibili).setOnClickListener(onShareItemClick);
        // qq
        findViewById(R.id.tvQQ).setOnClickListener(onShareItemClick);
        // email
        findViewById(R.id.tvEmail).setOnClickListener(onShareItemClick);
        // 系统
        findViewById(R.id.tvOther).setOnClickListener(onShareItemClick);

        // 海外独享
        // 抖音
        findViewById(R.id.tvTikTok).setOnClickListener(onShareItemClick);
        // INS
        findViewById(R.id.tvInstagram).setOnClickListener(onShareItemClick);
        // WhatsApp
        findViewById(R.id.tvWhatsApp).setOnClickListener(onShareItemClick);
        // Facebook
        findViewById(R.id.tvFacebook).setOnClickListener(onShareItemClick);
        // Messenger
        findViewById(R.id.tvMessenger).setOnClickListener(onShareItemClick);
        // Twitter
        findViewById(R.id.tvTwitter).setOnClickListener(onShareItemClick);
        // YouTube
        findViewById(R.id.tvYouTube).setOnClickListener(onShareItemClick);
        // A file opened from another app has no record to delete, so the button is hidden but
        // keeps its layout space.
        findViewById(R.id.tvDelete).setVisibility(isUri ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.tvDelete).setOnClickListener(onShareItemClick);
    }

    /**
     * Each share target sends the same file: the audio path when one is set, else the first clip,
     * which onCreate guarantees exists in that case.
     */
    private View.OnClickListener onShareItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            String path = TextUtils.isEmpty(mAudioPath) ? mList.get(0).getPath() : mAudioPath;
            if (id == R.id.tvDelete) {
                onAlertDelete(R.string.draft_dialog_title, new IDialog() {
                    @Override
                    public void onDialogSure() {
                        // Deletes the record of every clip, or the audio item when the list is
                        // empty, then returns RESULT_OK so the caller can refresh.
                        final int size = mList.size();
                        if (size > 0) {
                            for (int i = 0; i < size; i++) {
                                DbHelper.getInstance(XPreviewActivity.this).delete(mList.get(i));
                            }
                        } else {
                            DbHelper.getInstance(XPreviewActivity.this).delete(mAudio);
                        }
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onDialogCancel() {
                    }
                });
            } else if (id == R.id.tvOther) {
                share2Sys(path);
            } else if (id == R.id.tvWeixin) {
                share2Platform(path, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", R.string.weixin);
            } else if (id == R.id.tvPengyouquan) {
                share2Platform(path, "com.tencent.mm", "com.tencent.mm.ui.tools.AddFavoriteUI", R.string.pengyouquan);
            } else if (id == R.id.tvdouyin) {
                share2Platform(path, "com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.share.SystemShareActivity", R.string.douyin);
            } else if (id == R.id.tvWeibo) {
                share2Platform(path, "com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity", R.string.sina);
            } else if (id == R.id.tvQQ) {
                share2Platform(path, "com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity", R.string.qq);
            } else if (id == R.id.tvbilibili) {

            } else if (id == R.id.tvEmail) {
                // Uses the first mail handler found; with none, it falls back to a fixed mail
                // package chosen by whether the UI language is English.
                List<ResolveInfo> emails = queryShareEmailList();
                if (emails != null && emails.size() > 0) {
                    ResolveInfo resolveInfo = emails.get(0);
                    share2Platform(path, resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name, R.string.email);
                } else {
                    if (ChangeLanguageHelper.isEn(v.getContext())) {
                        share2Platform(path, PK_GM, "com.google.android.gm.ComposeActivityGmailExternal", R.string.email);
                    } else {
                        // com.tencent.androidqqmail
                        share2Platform(path, "com.tencent.androidqqmail",
                                "com.tencent.qqmail.launcher.third.LaunchComposeMail", R.string.email);
                    }
                }
            } else if (id == R.id.tvTikTok) {
                share2Platform(path, "com.zhiliaoapp.musically", "com.ss.android.ugc.aweme.share.SystemShareActivity", R.string.tiktok);
            } else if (id == R.id.tvInstagram) {
                // 单视频 ClassName：com.instagram.share.handleractivity.ShareHandlerActivity
                share2Platform(path, "com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity", R.string.instagram);
            } else if (id == R.id.tvWhatsApp) {
                share2Platform(path, "com.whatsapp", "com.whatsapp.ContactPicker", R.string.whatsapp);
            } else if (id == R.id.tvFacebook) {
                share2Platform(path, "com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAliasCustomization", R.string.facebook);
            } else if (id == R.id.tvMessenger) {
                share2Platform(path, "com.facebook.orca", "com.facebook.messenger.intents.MediaEditShareIntentHandler", R.string.messenger);
            } else if (id == R.id.tvTwitter) {
                share2Platform(path, "com.twitter.android", "com.twitter.composer.ComposerActivity", R.string.twitter);
            } else if (id == R.id.tvYouTube) {
                share2Platform(path, "com.google.android.youtube",
                        "com.google.android.youtube.UploadIntentHandlingActivity", R.string.youtube);
            }
        }
    };
    /**
     * Mail package used both as the email fallback and as a match in queryShareEmailList; as an
     * instance field it is set before any click can read it.
     */
    private final String PK_GM = "com.google.android.gm";

    /**
     * Shown when the target app is missing: the positive button opens the store page for pkg, the
     * negative one shares through share2Sys, and the neutral one just closes.
     */
    private void installDialog(final String pkg, String name, final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(getString(R.string.share_un_install_title, name));
        builder.setMessage(getString(R.string.share_un_install_msg, name));
        builder.setPositiveButton(getString(R.string.share_un_install_download, name), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                installApk(pkg, "");
            }
        });
        builder.setNegativeButton(getString(R.string.share_un_install_share_other), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                share2Sys(path);
            }
        });
        builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void share2Platform(String path, String pkg, String className, @StringRes int appName) {
        try {
            if (SDKUtils.isAppInstalled(this, pkg)) {
                new Share2.Builder(this)
                        .setContentType("video/*")
                        .setShareFileUri(FileUtil.getFileUri(this, "video/*", new File(path)))
                        .setShareToComponent(pkg, className)
                        .setTitle(getString(R.string.share_video_title))
                        .build()
                        .shareBySystem();
            } else {
                installDialog(pkg, getString(appName), path);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * 其他分享
     */
    private void share2Sys(String path) {
        // Same share as share2Platform but with no target component set.
        try {
            new Share2.Builder(this)
                    .setContentType("video/*")
                    .setShareFileUri(FileUtil.getFileUri(this, "video/*", new File(path)))
                    .setTitle(getString(R.string.share_video_title))
                    .build()
                    .shareBySystem();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查找邮件
     */
    private List<ResolveInfo> queryShareEmailList() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        int flag = PackageManager.MATCH_UNINSTALLED_PACKAGES;
        List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, flag);
        final int size = resolveInfos.size();
        List<ResolveInfo> out = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            ResolveInfo resolveInfo = resolveInfos.get(i);
            String pkg = resolveInfo.activityInfo.packageName;
            if (resolveInfo.activityInfo.packageName.contains("email") || pkg.equals(PK_GM)) {
                out.add(resolveInfo);
            }
        }
        return out;
    }

    /**
     * Opens the market details page for pkg; pkgMarket, when given, limits which store app handles
     * it, and installDialog passes an empty one. NEW_TASK is added, and any failure, such as no
     * handler, is logged.
     */
    private void installApk(String pkg, String pkgMarket) {
        try {
            if (TextUtils.isEmpty(pkg)) return;
            Uri uri = Uri.parse("market://details?id=" + pkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(pkgMarket)) {
                intent.setPackage(pkgMarket);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onAlertDelete(int res, final IDialog iDialog) {
        // Showing a dialog on a destroyed activity fails, so the request is dropped.
        if (isDestroyed()) return;
        // The first button reports onDialogCancel and the second onDialogSure; setCancelable(true)
        // also lets back dismiss it, which calls neither.
        SysAlertDialog.showHLAlertDialog(this,
                res,
                R.string.draft_dialog_pos1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (iDialog != null)
                            iDialog.onDialogCancel();
                    }
                },
                R.string.draft_dialog_neg1,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (iDialog != null)
                            iDialog.onDialogSure();
                    }
                }).setCancelable(true);
    }
}
