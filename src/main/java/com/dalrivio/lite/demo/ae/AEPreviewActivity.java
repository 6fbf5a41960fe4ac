package com.dalrivio.lite.demo.ae;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.AlvaZa;
import com.alvaza.Music;
import com.alvaza.PlayerControl;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.cache.GalleryImageFetcher;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.Scene;
import com.alvaza.utils.AEFragmentUtils;
import com.dalrivio.lite.R;
import com.dalrivio.lite.VideoBuilder;
import com.dalrivio.lite.adapter.AEMediaAdapter;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.lite.ae.model.BackgroundMedia;
import com.dalrivio.lite.base.LiteBaseActivity;
import com.dalrivio.lite.model.AEMediaInfo;
import com.dalrivio.publik.listener.ValueListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Preview of an AE template filled with the picked media, and its export: the media go into the
 * template's editable layers in order (over again when repeat is on and there are fewer media
 * than layers). A tapped slot opens its media in the template crop (rotate, mirror, crop to its
 * layer's shape), and the edited media takes its place. The exported file comes back as
 * "edit_result".
 */
public class AEPreviewActivity extends LiteBaseActivity {
    private static final String PARAM_AE = "param_ae";
    private static final String PARAM_MEDIA = "param_ae_media";
    private static final String PARAM_REPEAT = "param_ae_repeat";
    private static final int REQUEST_EDIT = 700;

    private AETemplateInfo template;
    private ArrayList<MediaObject> mediaList;
    private boolean repeat;
    private AEFragmentInfo fragmentInfo;
    private VirtualVideoView previewView;
    private VirtualVideo previewVideo;
    private ImageView playButton;
    private AEMediaAdapter slotAdapter;
    private int editSlot;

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
        RecyclerView slotList = $(R.id.recyclerViewMedia);
        slotList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        slotAdapter = new AEMediaAdapter(this, new GalleryImageFetcher(this, 120, 120));
        slotAdapter.setListener(new ValueListener<AEMediaInfo>() {
            @Override
            public void onValueChanged(int position, AEMediaInfo info) {
                editSlot(position);
            }
        });
        slotList.setAdapter(slotAdapter);
        ArrayList<AEMediaInfo> slots = new ArrayList<>();
        for (int i = 0; mediaList != null && i < mediaList.size(); i++) {
            slots.add(slotOf(mediaList.get(i)));
        }
        slotAdapter.setItems(slots);
        showWatermark($(R.id.rlPreview));
        loadTemplate();
    }

    private static AEMediaInfo slotOf(MediaObject media) {
        return new AEMediaInfo(media.getMediaType() == MediaType.MEDIA_VIDEO_TYPE ? AEMediaInfo.MediaType.VIDEO
                : AEMediaInfo.MediaType.IMAGE, 1f, 1f, media, 0);
    }

    /**
     * The slot's media in the template crop, cropped to the shape of the first layer it fills.
     */
    private void editSlot(int position) {
        if (fragmentInfo == null) {
            return;
        }
        previewView.pause();
        updatePlayButton();
        float aspectRatio = -1;
        int index = 0;
        for (AEFragmentInfo.LayerInfo layer : fragmentInfo.getLayers()) {
            if (layer.getLayerType() == AEFragmentInfo.LayerType.EDIT && index++ == position) {
                aspectRatio = layer.getAspectRatio();
                break;
            }
        }
        editSlot = position;
        Scene scene = VirtualVideo.createScene();
        scene.addMedia(mediaList.get(position).copy());
        AECropRotateMirrorActivity.launch(this, scene, aspectRatio, false, REQUEST_EDIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK && data != null) {
            Scene scene = data.getParcelableExtra("intent_extra_scene");
            if (scene != null) {
                MediaObject media = scene.getAllMedia().get(0);
                mediaList.set(editSlot, media);
                slotAdapter.setItem(editSlot, slotOf(media));
                buildPreview();
            }
        }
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
