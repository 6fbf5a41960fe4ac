/*
 * Previews one Scene passed in by Intent, lets a tool fragment place dewatermark objects over it,
 * and exports the result. onCreate checks that the SDK is initialized and loads the layout.
 * checkPermission then calls loadIntentScene, which stores the scene, calls initViews to create
 * the VirtualVideo and player listeners, and builds the preview through rebuildPreview. The first
 * onPlayerPrepared calls setupMode, which opens the tool fragment or closes the screen.
 * applyScenes feeds the same scenes, and in OSD mode the Timeline's dewatermark objects, to both
 * the preview and the VideoBuilder export, while positions are shared as milliseconds in
 * currentPosition and totalPosition.
 */
package com.dalrivio.lite.demo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alvaza.PlayerControl;
import com.alvaza.AlvaZa;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.DewatermarkObject;
import com.alvaza.models.Scene;
import com.alvaza.models.VisualFilterConfig;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.lite.R;
import com.dalrivio.lite.MusicEditorHost;
import com.dalrivio.lite.VideoBuilder;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.lite.api.SdkEntry;
import com.dalrivio.lite.base.LiteBaseActivity;
import com.dalrivio.lite.fragment.OSDToolFragment;
import com.dalrivio.lite.ui.extrangseekbar.PopupDottedTips;
import com.dalrivio.publik.BaseActivity;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.cache.FontManager;
import com.dalrivio.publik.cache.MusicSource;
import com.dalrivio.publik.cache.StickerManager;
import com.dalrivio.publik.cache.DownloadCache;
import com.dalrivio.publik.manager.AudioEffectManager;
import com.dalrivio.publik.manager.ResourceCache;
import com.dalrivio.publik.fragment.callback.UpdateListener;
import com.dalrivio.publik.listener.PositionListener;
import com.dalrivio.publik.listener.EditorHandler;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.utils.CommonStyleUtils;
import com.dalrivio.publik.utils.StoragePaths;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.cache.BitmapCache;
import com.dalrivio.publik.utils.CollageUtils;
import com.dalrivio.publik.utils.GraffitiListHolder;
import com.dalrivio.publik.utils.EditParams;
import com.dalrivio.publik.utils.EditorConfig;

import java.util.ArrayList;
import java.util.List;

public class RemovewatermarkActivity extends LiteBaseActivity implements MusicEditorHost,
        EditorHandler, SceneProvider, EditorConfig, EditorHost {
    /**
     * Only this mode value has a tool; setupMode finishes the activity for any other value of the
     * "type" extra.
     */
    private static final String OSD_MODE = "OSD";
    /**
     * Stays null until loadIntentScene reads the "type" extra, which it does before the first
     * rebuildPreview, so applyScenes already sees the mode when the preview is first built.
     */
    private String mode = null;
    private RelativeLayout previewLayout;
    private PreviewFrameLayout previewContainer;
    private FrameLayout wordsContainer;
    private RelativeLayout touchLayout;
    private VirtualVideoView playerView;
    private VirtualVideo videoProject;
    /**
     * Width over height of the output, set by computeAspectRatio and given to both the preview
     * container and the player.
     */
    private float aspectRatio = 0;
    /**
     * Makes setupMode run on the first onPlayerPrepared only, since every rebuildPreview (after
     * export, or on reload) prepares the player again.
     */
    private boolean firstPlay = true;
    private EditParams editorState = new EditParams();
    private List<Scene> scenes = new ArrayList<>();
    private VirtualVideo.Size outputSize;
    /**
     * Attached to the preview container: it passes ACTION_DOWN coordinates to the tool fragment
     * and returns false, so it does not consume the event.
     */
    private View.OnTouchListener previewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float eventX = event.getX();
            float eventY = event.getY();
            if (MotionEvent.ACTION_DOWN == event.getAction()) {
                if (osdFragment != null) {
                    osdFragment.onTouchAt(eventX, eventY);
                }

            }
            return false;
        }
    };
    private VirtualVideo previewProject;
    /**
     * Playback position in milliseconds, updated by the player callback and by seekTo, and read by
     * play to choose where playback resumes.
     */
    private int currentPosition;
    /**
     * Listeners are keyed by their hashCode, so registering the same object twice keeps one entry,
     * and unregistering removes it by the same key.
     */
    private SparseArray<EditorHost.PlayerListener> fragmentCallbacks = new SparseArray<>();


    private OSDToolFragment osdFragment;

    /**
     * Resumes playback when paused, then applies the filter to videoProject; an
     * InvalidArgumentException is only printed, and the preview keeps its previous filter.
     */
    @Override
    public void changeFilterLookup(VisualFilterConfig currentFilter, int progress, String filterID) {
        if (playerView != null) {
            if (!playerView.isPlaying()) {
                play();
            }
            try {
                videoProject.changeFilter(currentFilter);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setLandscape(boolean mIsLandOption) {

    }

    @Override
    public void onTemplateSelected(AETemplateInfo resInfo) {

    }

    @Override
    public void registerPlayerListener(EditorHost.PlayerListener callback) {
        fragmentCallbacks.append(callback.hashCode(), callback);
    }

    /**
     * Uses the same hashCode key as registerPlayerListener; an unknown key leaves the array
     * unchanged.
     */
    @Override
    public void unregisterPlayerListener(EditorHost.PlayerListener callback) {
        fragmentCallbacks.remove(callback.hashCode());
    }


    @Override
    public void onExport() {

        // The ratio comes from the player's current video size, not from the aspectRatio field,
        // because the local variable shadows it.
        float mw = playerView.getVideoWidth();
        float mh = playerView.getVideoHeight();
        float aspectRatio = mw / mh;
        pause();
        // prepare receives the export project and fills it through applyScenes, so the export gets
        // the same scenes and dewatermarks as the preview; onComplete rebuilds the preview, which
        // was paused for the export.
        new VideoBuilder(this, new VideoBuilder.BuildCallback() {
            @Override
            public void prepare(VirtualVideo ve) {
                applyScenes(ve);
            }

            @Override
            public void onComplete() {
                rebuildPreview(false);
            }
        }).build(aspectRatio, true);
    }

    /**
     * 退出
     */
    private void confirmExit() {
        // The first button only closes the dialog; the second one closes this activity without
        // saving anything.
        DialogUtils.createAlertDialog(this,
                getString(R.string.veliteuisdk_dialog_tips),
                getString(R.string.veliteuisdk_cancel_all_changed),
                getString(R.string.veliteuisdk_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                },
                getString(R.string.veliteuisdk_sure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        RemovewatermarkActivity.this.finish();
                    }
                }, false, null)
                .show();
    }


    @Override
    public Scene getScene() {
        return null;
    }

    @Override
    public List<Scene> getScenes() {
        return scenes;
    }

    @Override
    public int getSceneCount() {
        return scenes.size();
    }


    @Override
    public VirtualVideoView getPlayerView() {
        return playerView;
    }

    /**
     * Converts the player's position with s2ms, and returns 0 while there is no player view.
     */
    @Override
    public int getCurrentPosition() {
        return playerView != null ? TimeUtils.s2ms(playerView.getCurrentPosition()) : 0;
    }

    @Override
    public VirtualVideo getEditorVideo() {
        return videoProject != null ? videoProject : null;
    }

    @Override
    public ExportConfiguration getExportConfig() {
        return SdkEntry.getSdkService().getExportConfig();
    }

    /**
     * Built lazily on the first call from copies of the scenes with their transitions removed,
     * then cached, so later calls return the same project even if scenes changes.
     */
    @Override
    public VirtualVideo getSnapshotVideo() {
        if (previewProject == null) {
            previewProject = new VirtualVideo();
            for (Scene scene : scenes) {
                Scene copy = scene.copy();
                copy.setTransition(null);
                previewProject.addScene(copy);
            }
        }
        return previewProject;
    }

    @Override
    public void onValueChanged(float value) {

    }

    @Override
    public void onIndexChanged(int index) {

    }

    @Override
    public void setTitleBarVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the bars' layout space, so the preview does not move
        // when they are hidden.
        $(R.id.titlebar_layout).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        $(R.id.llTitlebar).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public FrameLayout getWordsContainer() {
        return wordsContainer;
    }

    @Override
    public void cancelLoading() {
        DialogUtils.dismissDialog();
    }

    @Override
    public void play() {
        // Near the end, play restarts from the beginning: with totalPosition 10000 and
        // currentPosition 9996, 9996 >= 9995, so the position becomes 0. A totalPosition of 0 (not
        // yet prepared) skips this check.
        if (totalPosition > 0 && currentPosition >= totalPosition - 5) {
            currentPosition = 0;
        }
        seekTo(currentPosition);
        playerView.start();
    }

    @Override
    public void pause() {
        if (playerView.isPlaying()) {
            playerView.pause();
        }
    }

    @Override
    public void stop() {
        playerView.stop();
    }

    @Override
    public boolean isPlaying() {
        return playerView != null && playerView.isPlaying();
    }

    @Override
    public void onBack() {
        finish();
    }

    // The tool panel (OSDToolFragment) sees this screen as its EditorHost: its confirm exports,
    // its cancel leaves.
    @Override
    public void start() {
        play();
    }

    @Override
    public VirtualVideoView getEditor() {
        return playerView;
    }

    @Override
    public FrameLayout getContainer() {
        return wordsContainer;
    }

    @Override
    public void reload(boolean onlyMusic) {
        rebuildPreview(false);
    }

    @Override
    public void onSure() {
        onExport();
    }

    @Override
    public void onCancel() {
        onBack();
    }

    @Override
    public boolean isMediaMute() {
        return false;
    }

    @Override
    public void setRemoveMVMusic(boolean remove) {
    }

    /**
     * Returns 1 instead of 0 when there is no player; otherwise the player's duration in
     * milliseconds.
     */
    @Override
    public int getDuration() {
        return playerView == null ? 1 : TimeUtils.s2ms(playerView.getDuration());
    }

    /**
     * 启动当前界面
     *
     * @param act the host activity
     */
    public static void start(final Context act, Scene scene, String type, int code) {
        // Starts this screen for a result; act is cast to Activity, so it must be one. The two
        // extras are the keys that loadIntentScene reads back.
        Intent intent = new Intent(act, RemovewatermarkActivity.class);
        intent.putExtra("intent_extra_scene", scene);
        intent.putExtra("type", type);
        ((Activity) act).startActivityForResult(intent, code);
    }




    /**
     * Scenes are added in list order. Dewatermark objects are added only in OSD mode and only when
     * the Timeline returns a list; a null list adds none.
     */
    private void applyScenes(VirtualVideo video) {
        final int sceneCount = scenes.size();
        for (int i = 0; i < sceneCount; i++) {
            video.addScene(scenes.get(i));
        }
        if (OSD_MODE.equals(mode)) {
            List<DewatermarkObject> dewatermarkObjects = Timeline.getInstance().getDewatermarkObjects();
            if (dewatermarkObjects != null) {
                final int size = dewatermarkObjects.size();
                for (int i = 0; i < size; i++) {
                    video.addDewatermark(dewatermarkObjects.get(i));
                }
            }
        }
    }

    @Override
    public GraffitiListHolder getGraffitiListHolder() {
        return editorState;
    }



    /**
     * titleTextResId stays 0 in the non-OSD branch, where the activity is already finishing.
     */
    private void setupMode(String mode) {
        int titleTextResId = 0;

        if (OSD_MODE.equals(mode)) {
            titleTextResId = R.string.veliteuisdk_dewatermark;
            showOsdTool();
        } else {
            finish();
        }

        setTitleText(titleTextResId);
    }


    /**
     * Sends every registered listener the position and the player duration, both in milliseconds.
     */
    private void updateFragmentsProgress(int position) {
        for (int i = 0; i < fragmentCallbacks.size(); i++) {
            fragmentCallbacks.valueAt(i).onProgress(position, TimeUtils.s2ms(playerView.getDuration()));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }

    /**
     * In OSD mode the back key goes to the tool fragment's onToolExit, and does nothing if the
     * fragment is absent; in any other mode the exit dialog is shown.
     */
    @Override
    public void onBackPressed() {
        if (OSD_MODE.equals(mode)) {
            if (osdFragment != null) {
                osdFragment.onToolExit();
            }
        } else {
            confirmExit();
        }
    }

    /**
     * The thumbnail cache is set up before the permission check, so it is initialized even when
     * the screen closes at once.
     */
    private void checkPermission() {
        BitmapCache.getInstance().init(StoragePaths.getThumbnailDir());
        // On API 23 and later the permission must already be granted, since it is only checked
        // here and never requested; if it is missing the user gets a toast and the screen closes.
        // Earlier versions grant it at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                onToast(R.string.veliteuisdk_un_allow_video_photo);
                finish();
            } else {
                loadIntentScene();
            }
        } else {
            loadIntentScene();
        }

    }

    /**
     * Without a scene extra the screen shows a toast and closes before any view or project is
     * created.
     */
    private void loadIntentScene() {
        Intent intent = getIntent();
        Scene scene = (Scene) intent.getParcelableExtra("intent_extra_scene");

        if (scene == null) {
            onToast(R.string.veliteuisdk_no_media);
            finish();
            return;
        }
        scenes.add(scene);
        initViews();
        // mode must be set before rebuildPreview because applyScenes reads it.
        mode = intent.getStringExtra("type");
        rebuildPreview(false);
        outputSize = new VirtualVideo.Size(0, 0);
        computeAspectRatio();
        previewContainer.setAspectRatio(aspectRatio);
        playerView.setPreviewAspectRatio(aspectRatio);
        // Posted so that it runs after layout, when previewLayout has its measured width and
        // height instead of 0.
        previewLayout.post(new Runnable() {
            @Override
            public void run() {

                CommonStyleUtils.setPreviewSize(previewLayout.getWidth(), previewLayout.getHeight());
            }
        });

        // The scene duration converted with s2ms goes both to the Timeline cursor and to
        // editorState.
        int dur = TimeUtils.s2ms(scene.getDuration());
        // The Timeline keeps both as its cursor time, up to which its items are taken.
        Timeline.getInstance().setCursorTime(dur);
        showWatermark(previewLayout);
        editorState.setDuration(dur);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing here may touch VirtualVideo before AlvaZa is initialized, so the activity closes
        // at once.
        if (!AlvaZa.isInitialized()) {
            Log.e(TAG, "onCreate: AlvaZa not initialized!");
            finish();
            return;
        }
        setContentView(R.layout.veliteuisdk_activity_removewatermark);
        // The layout must be set first: checkPermission goes on to initViews, which looks up views
        // by id.
        checkPermission();


    }

    /**
     * Releases the shared managers and caches, then the player and the project. Each is nulled so
     * that later calls find nothing to release again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DialogUtils.dismissDialog();
        AudioEffectManager.getInstance().recycle();
        ResourceCache.recycle();
        MusicSource.getInstance().recycle();
        StickerManager.getInstance().recycle();
        FontManager.getInstance().recycle();
        DownloadCache.getInstance().recycle();
        CollageUtils.reset();
        if (playerView != null) {
            playerView.cleanUp();
            playerView = null;
        }
        if (videoProject != null) {
            videoProject.release();
            videoProject = null;
        }
        if (fragmentCallbacks != null) {
            fragmentCallbacks.clear();
            fragmentCallbacks = null;
        }
        editorState = null;
        osdFragment = null;
        Timeline.getInstance().clearAll();
        BitmapCache.getInstance().clear();
        // Drops any pending ready message so handleMessage cannot run after the views are
        // released.
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Auto repeat is turned off and playback paused before the tool fragment is shown.
     */
    private void showOsdTool() {

        playerView.setAutoRepeat(false);

        setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
        pause();
        if (osdFragment == null) {
            osdFragment = OSDToolFragment.newInstance(true, true);
        }
        osdFragment.setSceneManager(osdListener);
        osdFragment.setUseDefaultStyle(false);
        // The fragment is created once and reused; changeFragment places it in the R.id.tmp
        // container.
        changeFragment(R.id.tmp, osdFragment);
    }

    private UpdateListener osdListener = new UpdateListener() {
        @Override
        public void onUpdate() {
        }
    };


    private void initViews() {
        videoProject = new VirtualVideo();

        previewContainer = $(R.id.rlPlayerContainer);
        previewLayout = $(R.id.rlPreview);
        touchLayout = $(R.id.RelativeLayout);
        playerView = $(R.id.epvPreview);
        wordsContainer = $(R.id.linear_words);
        // Returns true, so every touch on the outer layout is consumed, and only ACTION_DOWN is
        // examined.
        touchLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float eventX = event.getX();
                float eventY = event.getY();
                int vLeft;
                int vRight;
                int vTop;
                int vBottom;
                if (MotionEvent.ACTION_DOWN == event.getAction()) {
                    int previewW = playerView.getWidth();
                    int previewH = playerView.getHeight();
                    int left, top;
                    int rootW = touchLayout.getWidth();
                    int rootH = touchLayout.getHeight();
                    int toolH = (int) getResources().getDimension(R.dimen.dp_254);
                    int spaceH = (int) getResources().getDimension(R.dimen.dp_30);
                    // The preview is taken as centred in the height left after the tool panel.
                    // With rootW 1080, previewW 900, rootH 1920, toolH 762 and previewH 900, left
                    // = 90 and top = 129; a margin of 30 then gives a box from x 60 to 1020 and y
                    // 99 to 1059.
                    top = (rootH - toolH - previewH) / 2;
                    left = (rootW - previewW) / 2;
                    vLeft = left - spaceH;
                    vRight = left + previewW + spaceH;
                    vTop = top - spaceH;
                    vBottom = top + previewH + spaceH;
                    // A touch outside the preview (plus margin) leaves the edit state
                    if ((eventX < vLeft || eventX > vRight || eventY < vTop || eventY > vBottom)
                            && osdFragment != null) {
                        osdFragment.resetEditState();

                    }
                    if (osdTips != null) {
                        osdTips.dismissTips();
                    }

                }
                return true;
            }
        });
        previewContainer.setOnTouchListener(previewTouchListener);
        // Player events reach the registered fragment listeners through these callbacks.
        playerView.setOnPlaybackListener(new PlayerControl.PlayerListener() {
            @Override
            public void onGetCurrentPosition(float time) {
                currentPosition = TimeUtils.s2ms(time);

                updateFragmentsProgress(currentPosition);
            }

            // Runs after each build. It resets the position to 0, takes the new duration in
            // milliseconds as totalPosition, and tells each listener the player is prepared.
            @Override
            public void onPlayerPrepared() {
                totalPosition = TimeUtils.s2ms(playerView.getDuration());
                currentPosition = 0;
                if (firstPlay) {
                    firstPlay = false;
                    setupMode(mode);
                }
                DialogUtils.dismissDialog();
                for (int i = 0; i < fragmentCallbacks.size(); i++) {
                    fragmentCallbacks.valueAt(i).onPrepared();
                }
                updateFragmentsProgress(TimeUtils.s2ms(playerView.getCurrentPosition()));
                fixWatermarkRect();
                //本页面只第一次进入的时候弹出气泡
                boolean ispThird = sharedPreferences.getBoolean("OSDisfirst", true);
                editor.putBoolean("OSDisfirst", false).commit();
                int tipsW, tipsH, yOffset;
                boolean ISZH = BaseActivity.isZh(getBaseContext());
                if (ISZH) {
                    tipsW = (int) getResources().getDimension(R.dimen.dp_193);
                    tipsH = (int) getResources().getDimension(R.dimen.dp_71);
                    yOffset = (int) getResources().getDimension(R.dimen.dp_193);
                } else {
                    tipsW = (int) getResources().getDimension(R.dimen.dp_250);
                    tipsH = (int) getResources().getDimension(R.dimen.dp_120);
                    yOffset = (int) getResources().getDimension(R.dimen.dp_154);
                }

                // The fragment gets this activity through setActivity only when the tips popup is
                // shown.
                if (ispThird) {
                    osdTips = new PopupDottedTips(getBaseContext(), R.layout.veliteuisdk_popup_osd_tips, tipsW, tipsH);
                    osdTips.showAtLocation(playerView, 0, yOffset, Gravity.CENTER);
                    if (osdFragment != null) {
                        osdFragment.setActivity(RemovewatermarkActivity.this);
                    }
                }

            }

            @Override
            public void onPlayerCompletion() {
                for (int i = 0; i < fragmentCallbacks.size(); i++) {
                    fragmentCallbacks.valueAt(i).onCompletion();
                }
            }

            // Any player error closes the loading dialog and shows an alert; returning false
            // passes the error on to the player.
            @Override
            public boolean onPlayerError(int type, int errorCode) {
                Log.e(TAG, "Player error:" + type + "," + errorCode);
                DialogUtils.dismissDialog();
                final String content = getString(R.string.veliteuisdk_preview_error);
                DialogUtils.showAlertDialog(RemovewatermarkActivity.this, "", content, getString(R.string.veliteuisdk_sure), null, null, null);
                return false;
            }
        });
    }

    /**
     * The tips popup. It is null until the first-run popup is created, and the outer touch handler
     * closes it on any touch down.
     */
    public PopupDottedTips osdTips;

    /**
     * Starts from the player's maximum preview size and a zero height; getMediaObjectOutSize then
     * sets outputSize from the scenes. A 1280x720 result gives a ratio of about 1.78. This needs
     * scenes to be non-empty and outputSize to be created, which loadIntentScene ensures.
     */
    private void computeAspectRatio() {
        outputSize.set(playerView.getPreviewMaxWH(), 0);
        VirtualVideo.getMediaObjectOutSize(scenes, 0, outputSize);
        aspectRatio = outputSize.width / ((float) outputSize.height);
    }


    /**
     * Clears both the player and the project and adds the scenes again, so repeated rebuilds never
     * stack duplicate scenes. A build failure is only printed, leaving the player empty.
     */
    @Override
    public void rebuildPreview(boolean isUser) {
        playerView.reset();
        videoProject.reset();
        applyScenes(videoProject);
        try {
            videoProject.build(playerView);
        } catch (InvalidStateException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean isEditing() {
        return false;
    }

    @Override
    public void seekTo(final int i) {
        // Clamps the target into 0..totalPosition: -20 becomes 0, and 12000 with a totalPosition
        // of 10000 becomes 10000. The upper bound applies only once totalPosition is known.
        int position = Math.max(i, 0);
        if (totalPosition > 0 && position > totalPosition) {
            position = totalPosition;
        }
        // The comparison is with the player's live position, not the field; seeking is skipped
        // when they are equal.
        if (position != getCurrentPosition()) {
            playerView.seekTo(TimeUtils.ms2s(position));
            currentPosition = position;
        }
    }

    /**
     * Duration in milliseconds. It stays 0 until the player is prepared, and while it is 0, play
     * and seekTo skip their end checks.
     */
    private int totalPosition = 0;
    private int listenerPosition = 0;


    PositionListener seekListener = new PositionListener() {
        @Override
        public void onPositionSelected(int value) {
            listenerPosition = value;
        }
    };

    @Override
    protected void onNextClick() {
        if (OSD_MODE.equals(mode) && osdFragment != null) {
            osdFragment.onConfirm();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (osdFragment != null && osdFragment.isVisible()) {
            osdFragment.togglePlayback(hasFocus);
        }
    }

    /**
     * Can be called from any thread; the message is handled on the thread that created the
     * handler, here the activity's main thread.
     */
    @Override
    public void notifyReady() {
        handler.sendEmptyMessage(readyMessageWhat);
    }

    @Override
    public void onRefresh() {

    }

    private int readyMessageWhat = 20;
    /**
     * A ready message closes the loading dialog, pauses playback and then calls onReady; any other
     * message is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == readyMessageWhat) {
                DialogUtils.dismissDialog();
                pause();
                onReady();
            }
        }
    };

}
