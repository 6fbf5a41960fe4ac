package com.dalrivio.lite.demo.ae;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.alvaza.AlvaZa;
import com.alvaza.Music;
import com.alvaza.PlayerControl;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.utils.AEFragmentUtils;
import com.dalrivio.lite.R;
import com.dalrivio.lite.VideoBuilder;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.lite.ae.model.BackgroundMedia;
import com.dalrivio.lite.base.LiteBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Preview of an AE template filled with the picked media, and its export: the media go into the
 * template's editable layers in order (over again when repeat is on and there are fewer media
 * than layers). The exported file comes back as "edit_result".
 */
public class AEPreviewActivity extends LiteBaseActivity {
    private static final String PARAM_AE = "param_ae";
    private static final String PARAM_MEDIA = "param_ae_media";
    private static final String PARAM_REPEAT = "param_ae_repeat";

    private AETemplateInfo template;
    private ArrayList<MediaObject> mediaList;
    private boolean repeat;
    private AEFragmentInfo fragmentInfo;
    private VirtualVideoView previewView;
    private VirtualVideo previewVideo;
    private ImageView playButton;

    public static void gotoPreview(Context context, AETemplateInfo info, ArrayList<MediaObject> media,
                                   boolean repeat, int requestCode) {
        Intent intent = new Intent(context, AEPreviewActivity.class);
        intent.putExtra(PARAM_AE, info);
        intent.putParcelableArrayListExtra(PARAM_MEDIA, media);
        intent.putExtra(PARAM_REPEAT, repeat);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AlvaZa.isInitialized()) {
            finish();
            return;
        }
        setContentView(R.layout.veliteuisdk_activity_ae_preview);
        template = getIntent().getParcelableExtra(PARAM_AE);
        mediaList = getIntent().getParcelableArrayListExtra(PARAM_MEDIA);
        repeat = getIntent().getBooleanExtra(PARAM_REPEAT, false);
        if (template == null) {
            finish();
            return;
        }
        setTitleText(R.string.veliteuisdk_ae_preview);
        previewView = $(R.id.vvPreview);
        playButton = $(R.id.btnPlay);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (previewView.isPlaying()) {
                    previewView.pause();
                } else {
                    previewView.start();
                }
                updatePlayButton();
            }
        });
        previewView.setOnPlaybackListener(new PlayerControl.PlayerListener() {
            @Override
            public void onPlayerPrepared() {
                previewView.start();
                updatePlayButton();
                fixWatermarkRect();
            }

            @Override
            public void onPlayerCompletion() {
                updatePlayButton();
            }
        });
        showWatermark($(R.id.rlPreview));
        loadTemplate();
    }

    private void updatePlayButton() {
        playButton.setImageResource(previewView.isPlaying() ? R.drawable.veliteuisdk_btn_edit_pause
                : R.drawable.veliteuisdk_btn_edit_play);
    }

    private void loadTemplate() {
        try {
            AEFragmentUtils.load(template.getDataPath(), new AEFragmentUtils.AEFragmentListener() {
                @Override
                public void onLoadComplete(AEFragmentInfo info) {
                    fragmentInfo = info;
                    template.setAEFragmentInfo(false, info);
                    buildPreview();
                }

                @Override
                public void onLoadFailed(int code, String message) {
                    onToast(R.string.veliteuisdk_preview_error);
                    finish();
                }
            });
        } catch (InvalidArgumentException e) {
            onToast(R.string.veliteuisdk_preview_error);
            finish();
        }
    }

    /**
     * The template with the media in its editable layers, the template's backgrounds and music.
     */
    private void fill(VirtualVideo video) {
        AEFragmentInfo info = fragmentInfo.copy();
        List<MediaObject> media = mediaList != null ? mediaList : new ArrayList<MediaObject>();
        int index = 0;
        for (AEFragmentInfo.LayerInfo layer : info.getLayers()) {
            if (layer.getLayerType() != AEFragmentInfo.LayerType.EDIT || media.isEmpty()) {
                continue;
            }
            if (index >= media.size()) {
                if (!repeat) {
                    break;
                }
                index = 0;
            }
            layer.setMediaObject(new MediaObject(media.get(index++)));
        }
        video.addAEFragment(info);
        for (BackgroundMedia background : template.getBackgroundMediaList()) {
            video.addBackgroundMedia(background.getMediaObject());
        }
        Music music = template.getMusic();
        if (music != null) {
            try {
                video.addMusic(music);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    private void buildPreview() {
        if (previewVideo == null) {
            previewVideo = new VirtualVideo();
        } else {
            previewVideo.reset();
        }
        previewView.setPreviewAspectRatio(fragmentInfo.getWidth() / (fragmentInfo.getHeight() + 0f));
        fill(previewVideo);
        try {
            previewVideo.build(previewView);
        } catch (InvalidStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNextClick() {
        if (fragmentInfo != null) {
            previewView.pause();
            updatePlayButton();
            doExport();
        }
    }

    @Override
    public void onRebuild() {
        new VideoBuilder(this, new VideoBuilder.ExportCallback() {
            @Override
            public void prepare(VirtualVideo video) {
                fill(video);
            }
        }).export(previewView.getPreviewAspectRatio(), withWatermark);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (previewView != null && previewView.isPlaying()) {
            previewView.pause();
            updatePlayButton();
        }
    }

    @Override
    protected void onDestroy() {
        if (previewView != null) {
            previewView.stop();
        }
        if (previewVideo != null) {
            previewVideo.release();
            previewVideo = null;
        }
        super.onDestroy();
    }
}
