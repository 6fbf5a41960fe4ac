/*
 * Shows a vertical list of templates passed in by the launching intent, plays the preview video of
 * the item scrolled into place, and makes sure a picked template's package is on disk before
 * moving on. A pick goes through the adapter listener, which reuses a cached zip if it parses, and
 * then through openTemplate, which downloads the zip when there is no local path, parses it with
 * loadTemplate, replaces the adapter item and calls itself again. With a local path, a template
 * with no picture or video slots goes straight to recording or preview; any other template goes to
 * media selection first. onActivityResult chains media selection into preview and hands finished
 * results back to the caller. The download state (downloader, progressDialog, canceled) is shared
 * by the dialog's cancel handler, the download callbacks and onDestroy.
 */
package com.dalrivio.lite.demo.ae;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.downfile.utils.DownLoadUtils;
import com.alvaza.base.downfile.utils.IDownListener;
import com.alvaza.base.http.MD5;
import com.alvaza.base.lib.ui.ExtButton;
import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.lite.R;
import com.dalrivio.lite.RecorderTemplateActivity;
import com.dalrivio.lite.adapter.AEPreviewAdapter;
import com.dalrivio.lite.ae.AETemplateParser;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.lite.ui.exoplayer.ExtExoPlayerView;
import com.dalrivio.publik.BaseActivity;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.layoutmanager.LinearManager;
import com.dalrivio.publik.listener.SelectionStateListener;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.ui.ProgressDialog2;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.FileUtils2;
import com.dalrivio.publik.utils.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * <p>
 * 描述:AE详情界面
 */
public class AEDetailActivity extends BaseActivity {


    /**
     * Player last started by playItemPreview; onPause, onResume and onDestroy act on it, so it
     * must point at the item currently playing.
     */
    private ExtExoPlayerView playerView;
    /**
     * Set by openTemplate on its local-path branch and read in onActivityResult when media
     * selection returns, to open the preview for that same template.
     */
    private AETemplateInfo selectedTemplate;
    /**
     * Read from "param_same_style" and also passed to the adapter; when true, a template with no
     * picture or video slots opens the recorder instead of the preview.
     */
    private boolean sameStyle = false;
    private AEPreviewAdapter adapter;
    private RecyclerView recyclerView;
    private ExtButton rightButton;

    /**
     * 从模板中加载模板位置
     */
    private AETemplateInfo loadTemplate(String templatePath, AETemplateInfo loadedTemplate) {
        // Parses the zip at templatePath, then copies the listing fields of loadedTemplate onto
        // the result, overwriting whatever the parse set for type, name, category, cover, media
        // counts, URLs and version. Returns null on a null parse, a JSON error or an IO error, and
        // both callers treat null as an unusable package.
        try {
            AETemplateInfo info = AETemplateParser.parse(templatePath);
            if (info != null) {
                info.setTemplateType(loadedTemplate.getTemplateType());
                info.setName(loadedTemplate.getName());
                info.setCategoryId(loadedTemplate.getCategoryId());
                info.setZipPath(templatePath);//保持当前使用路径,非缓存路径
                info.setCover(loadedTemplate.getCoverUrl(), 0, 0);
                info.setMediaNum(loadedTemplate.getPictureNum(), loadedTemplate.getTextNum(), loadedTemplate.getVideoNum());
                info.setVideoUrl(loadedTemplate.getVideoUrl());
                info.setUrl(loadedTemplate.getUrl());
                info.setVersion(loadedTemplate.getVersion());
                return info;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The cache name is the MD5 of the URL with the version appended, so a new version of the same
     * URL gets a new file and an older cached zip is not picked up, e.g. version 3 gives
     * "<aeDir>/<md5>3.zip".
     */
    static String getTemplatePath(AETemplateInfo template) {
        return StoragePaths.getAeDir() + "/" + MD5.getMD5(template.getUrl()) + template.getVersion() + ".zip";
    }

    private void initTitleBar() {
        ((TextView) $(R.id.tvTitle)).setText(R.string.veliteuisdk_mode_detail);

        rightButton = $(R.id.btnRight);
        $(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The right title button is not used on this screen.
        rightButton.setVisibility(View.GONE);
    }

    /**
     * index counts visible children, not adapter positions; a new ViewHolder is built around that
     * child view only to reach its player and cover image, then playback stops and the cover is
     * shown again.
     */
    private void stopItemPlayer(int index) {
        View itemView = recyclerView.getChildAt(index);
        AEPreviewAdapter.ViewHolder mPreviousHolder = new AEPreviewAdapter.ViewHolder(itemView);
        mPreviousHolder.player.stop();
        mPreviousHolder.coverImage.setVisibility(View.VISIBLE);
    }

    /**
     * viewPriority picks the visible child that plays, while index is the adapter position whose
     * video URL it plays. Nothing happens while the list has no children yet.
     */
    private void playItemPreview(int viewPriority, int index) {
        if (recyclerView.getChildCount() > 0) {
            View itemView = recyclerView.getChildAt(viewPriority);
            final AEPreviewAdapter.ViewHolder mPreviousHolder = new AEPreviewAdapter.ViewHolder(itemView);
            mPreviousHolder.coverImage.setVisibility(View.VISIBLE);

            AETemplateInfo info = adapter.getItem(index);
            if (info != null) {
                mPreviousHolder.player.setUrl(info.getVideoUrl());
                // The cover stays visible until the player reports it has started, so the item
                // shows its image instead of an empty player while loading.
                mPreviousHolder.player.setListener(new ExtExoPlayerView.OnPlayListener() {

                    @Override
                    public void onStarted() {
                        mPreviousHolder.coverImage.setVisibility(View.GONE);
                    }

                });
                mPreviousHolder.player.start();
            }
            // Recorded even when the item is null, so the lifecycle methods always act on the most
            // recently targeted player.
            playerView = mPreviousHolder.player;
        }
    }

    /**
     * The download state is set up in openTemplate. Whichever of the cancel handler, the failure,
     * cancel and finish callbacks, or onDestroy ends the download sets it back to null.
     */
    private DownLoadUtils downloader;
    private ProgressDialog2 progressDialog;
    /**
     * Set when the user cancels the progress dialog, so that the later failure or cancel callback
     * does not also show a download-failed toast.
     */
    private boolean canceled = false;

    /**
     * Two paths: without a local path the zip is downloaded to getTemplatePath and parsed, and the
     * method re-enters itself with the parsed template; with a local path it opens the next
     * screen. A null template only shows an error toast.
     */
    private void openTemplate(final int position, final AETemplateInfo template) {
        if (template == null) {
            onToast(R.string.veliteuisdk_ae_template_error);
            return;
        }

        if (TextUtils.isEmpty(template.getLocalPath())) {
            // The code treats a network type of 0 as offline and stops before any downloader or
            // dialog is created.
            int nettype = CoreUtils.checkNetworkInfo(this);
            if (nettype == 0) {
                onToast(getString(R.string.veliteuisdk_please_check_network));
                return;
            }
            String savePath = getTemplatePath(template);
            // Hashing the URL gives every download of the same template the same request id.
            final int requestId = template.getUrl().hashCode();
            // The screen is kept on while downloading. The cancel handler, the failure callback
            // and the finish paths that dismiss the dialog clear this flag again.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            canceled = false;
            downloader = new DownLoadUtils(AEDetailActivity.this, requestId, template.getUrl(), savePath);
            downloader.setInterval(1);
            downloader.setItemTime(100);

            // The cancel handler marks the download as user-canceled, stops the downloader and
            // drops both references, so the callbacks that follow find a null dialog and skip
            // their toasts.
            progressDialog = DialogUtils.showProgressDialog(AEDetailActivity.this, R.string.veliteuisdk_dialog_download_ing, false, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    canceled = true;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (downloader != null) {
                        downloader.setCancel();
                        downloader = null;
                    }
                    progressDialog = null;

                }
            });
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMax(100);
            // The bar starts at 1 out of 100 so it shows movement before the first progress
            // callback arrives.
            progressDialog.setProgress(1);

            downloader.DownFile(new IDownListener() {
                @Override
                public void onProgress(long id, int progress) {
                    // Progress is ignored once the dialog is gone or isRunning is false, so it is
                    // never pushed to a dismissed dialog.
                    if (progressDialog == null || !isRunning)
                        return;
                    progressDialog.setProgress(progress);
                }

                @Override
                public void onFailed(long id, int code) {
                    Log.e("AEDetailActivity", "onFailed: " + id + " >" + code);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    downloader = null;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    // Code -1 always shows the network toast, even after a user cancel; other
                    // codes show the failure toast only while running and not canceled.
                    if (code == -1) {
                        onToast(getString(R.string.veliteuisdk_please_check_network));
                    } else {
                        if (isRunning && !canceled) {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            onToast(getString(R.string.veliteuisdk_download_failed));
                        }
                    }

                }

                @Override
                public void Canceled(long id) {
                    // A downloader-side cancel only shows the failure toast if the user did not
                    // cancel it and the activity is still running.
                    Log.e("AEDetailActivity", "Canceled: " + id);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    downloader = null;
                    if (isRunning && !canceled) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        onToast(getString(R.string.veliteuisdk_download_failed));
                    }
                }

                @Override
                public void Finished(long id, String path) {
                    downloader = null;

                    // If the activity is no longer running, the result is dropped after cleanup.
                    // The zip stays at the cache path, so the adapter listener's cached-file check
                    // can pick it up on a later pick.
                    if (!isRunning) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        return;
                    }
                    // The file is looked up again at the computed cache path rather than at the
                    // path the callback passes in.
                    String templatePath = getTemplatePath(template);
                    File file = new File(templatePath);
                    AETemplateInfo info = null;
                    if (file.exists()) {
                        info = loadTemplate(file.getAbsolutePath(), template);
                    }
                    if (progressDialog != null) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        progressDialog.setProgress(100);
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // On success the list item is replaced and openTemplate runs again with the
                    // parsed template; which branch it then takes depends on the local path the
                    // parse produced.
                    if (info != null) {
                        adapter.setItem(position, info);
                        openTemplate(position, info);
                    } else {
                        onToast(R.string.veliteuisdk_unzip_failed);
                        Log.e("AEDetailActivity", "Finished: " + info);
                    }
                }
            });
        } else {
            selectedTemplate = template;
            // A template with no picture and no video slots needs no media, so media selection is
            // skipped.
            if (template.getPictureNum() == 0 && template.getVideoNum() == 0) {
                if (sameStyle) {
                    RecorderTemplateActivity.gotoRecorderTemplate(this, template, null, template.getTemplateType(), true, recordRequestCode);

                } else {
                    AEPreviewActivity.gotoPreview(this, template, null, template.getTemplateType(), previewRequestCode);
                }
            } else {
                // Otherwise the user picks exactly the template's picture and video counts; the
                // pick returns on mediaRequestCode.
                SelectMediaActivity.startForTemplate(this, template.getPictureNum(), template.getVideoNum(), mediaRequestCode, template.getTemplateType());
            }
        }
    }

    /**
     * The context is cast to Activity, so it must be one. index becomes the first position shown,
     * and list is what onCreate reads back from "param_data".
     */
    public static void launch(Context context, ArrayList<AETemplateInfo> list, int index, boolean sameStyle, int requestCode) {
        Intent i = new Intent(context, AEDetailActivity.class);
        i.putExtra("param_ae_position", index);
        i.putExtra("param_same_style", sameStyle);
        i.putExtra("param_data", list);
        ((Activity) context).startActivityForResult(i, requestCode);
    }

    /**
     * These must stay final and set to constants, because onActivityResult uses them as switch
     * case labels.
     */
    private final int previewRequestCode = 600;
    private final int mediaRequestCode = 601;
    private final int recordRequestCode = 602;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case previewRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    // A finished preview is passed to this screen's caller under the same
                    // "edit_result" key, and this screen then closes.
                    String editSaveResultPath = data.getStringExtra("edit_result");
                    Intent intent = new Intent();
                    intent.putExtra("edit_result", editSaveResultPath);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case mediaRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    // The picked media list goes unchanged into the preview, together with the
                    // template remembered in selectedTemplate.
                    ArrayList selectList = data.getParcelableArrayListExtra("extra_media_list");
                    AEPreviewActivity.gotoPreview(this, selectedTemplate, selectList, selectedTemplate.getTemplateType(), previewRequestCode);
                }
                break;
            case recordRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    String pathVideo = data.getStringExtra("intent_key_video_path");
                    String pathPicture = data.getStringExtra("intent_key_picture_path");
                    Intent intent = new Intent();
                    intent.putExtra("intent_key_picture_path", pathPicture);
                    intent.putExtra("intent_key_video_path", pathVideo);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                // Result code 10 from the recorder opens media selection with request 102 and
                // finishes with 10 as well. AESameListActivity closes when it receives 10.
                if (resultCode == 10) {
                    BaseSdkEntry.selectMedia(this, 102);
                    setResult(10);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 宽高比不小于9:16且有虚拟导航栏时全屏显示
        DisplayMetrics metrics = CoreUtils.getMetrics();
        // Adding 0.0F forces float division, which integer division would otherwise reduce to 0.
        // For example, 1080x1920 gives exactly 0.5625 and qualifies, while 1080x2400 gives 0.45
        // and does not.
        if (metrics.widthPixels / (metrics.heightPixels + 0.0F) >= 0.5625F && CoreUtils.checkDeviceVirtualBar(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.veliteuisdk_activity_aedetail_layout);
        $(R.id.titlebar_layout).setBackgroundColor(getResources().getColor(R.color.veliteuisdk_transparent));
        sameStyle = getIntent().getBooleanExtra("param_same_style", false);
        List<AETemplateInfo> list = getIntent().getParcelableArrayListExtra("param_data");
        // A missing or empty list ends the activity before the views, adapter or player are set
        // up; onDestroy copes with the fields still being null.
        if (list == null || list.size() == 0) {
            Log.e("AEDetailActivity", "onCreate:  list is null ");
            finish();
            return;
        }
        initTitleBar();
        recyclerView = $(R.id.rvAEList);
        LinearManager linearLayoutManager = new LinearManager(this, RecyclerView.VERTICAL, false);
        // onStateChanged plays the first visible child using adapter position index;
        // onSelectionChanged stops the first or the second visible child, depending on selected.
        linearLayoutManager.setSelectionStateListener(new SelectionStateListener() {
            @Override
            public void onStateChanged(int index, boolean isSmoothScrolling) {

                playItemPreview(0, index);
            }

            @Override
            public void onSelectionChanged(boolean selected, int oritentation) {
                stopItemPlayer(selected ? 0 : 1);
            }
        });
        adapter = new AEPreviewAdapter(list, this);

        adapter.setListener(new ValueListener<AETemplateInfo>() {
            @Override
            public void onValueChanged(int position, AETemplateInfo value) {
                // If a cached zip exists and parses, the parsed template replaces the item; if it
                // exists but does not parse, the local path is cleared so openTemplate downloads
                // it again over the same cache path. In both cases the item is written back before
                // openTemplate runs.
                String savePath = getTemplatePath(value);
                if (FileUtils2.isExist(savePath)) {
                    AETemplateInfo info = loadTemplate(savePath, value);
                    if (info == null) {
                        value.setLocalPath((String) null);//删除原有下载路径
                    } else {
                        value = info;
                    }
                    adapter.setItem(position, value);
                }
                openTemplate(position, value);
            }
        });
        adapter.setSameStyle(sameStyle);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        // The list starts at the index given by launch, or at 0 if none was given.
        recyclerView.scrollToPosition(getIntent().getIntExtra("param_ae_position", 0));
    }

    @Override
    protected void onDestroy() {
        // An unfinished download is canceled and the player stopped, so no callback or playback
        // keeps running after the activity is gone.
        if (downloader != null) {
            downloader.setCancel();
            downloader = null;
        }
        if (playerView != null) {
            playerView.stop();
            playerView = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the last started preview is paused and later resumed; other visible items are not
        // touched.
        if (playerView != null)
            playerView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playerView != null)
            playerView.resume();
    }

}
