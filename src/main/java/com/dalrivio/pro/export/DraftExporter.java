/*
 * Turns an edit into a VirtualVideo ready for export, either from a saved draft (exportDraft,
 * which also starts the export) or from the editor's own lists (createExportConfig, which only
 * builds the video and leaves exporting to the caller). Both paths load in the same order:
 * VideoLoader.load for scenes, effects, filter, MV, text and collages, then the dewatermark areas,
 * then SoundMixer with the collected audio tracks, then the trailer, then the preview aspect
 * ratio. The only state is the retry flag, which the class stores but never changes on its own.
 */
package com.dalrivio.pro.export;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alvaza.Music;
import com.alvaza.VirtualVideo;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.DewatermarkObject;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.Scene;
import com.alvaza.models.Trailer;
import com.alvaza.models.VideoConfig;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.models.caption.CaptionObject;
import com.dalrivio.api.IShortVideoInfo;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.pro.helper.VideoLoader;
import com.dalrivio.publik.fragment.AudioInfo;
import com.dalrivio.publik.model.CollageInfo;
import com.dalrivio.publik.model.MOInfo;
import com.dalrivio.publik.model.ShortVideoInfoImp;
import com.dalrivio.publik.model.SoundInfo;
import com.dalrivio.publik.utils.EditParams;
import com.dalrivio.publik.utils.ExportTask;
import com.dalrivio.publik.utils.SoundMixer;
import com.dalrivio.publik.utils.StoragePaths;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the video to export from an edit, or from a saved draft with no screen, and exports a
 * draft. The editor makes one per export; a failed export may be tried once more (canRetry).
 *
 * 草稿导出
 */
public class DraftExporter {

    private final Context mContext;
    /**
     * Starts true and only changes through setCanRetry, so whether a failed export is tried again
     * is decided entirely by the caller.
     */
    private boolean mCanRetry = true;

    public DraftExporter(Context context) {
        mContext = context;
    }

    public boolean canRetry() {
        return mCanRetry;
    }

    public void setCanRetry(boolean canRetry) {
        mCanRetry = canRetry;
    }

    /**
     * Exports the draft into video and returns the output path. The listener hears the engine's
     * export; with deleteMedia the draft's own folder is deleted once the export succeeded.
     */
    public String exportDraft(VirtualVideo video, IShortVideoInfo info, final ExportListener listener, final boolean deleteMedia) {
        // Only ShortVideoInfoImp drafts are accepted; any other IShortVideoInfo implementation
        // makes this cast throw ClassCastException.
        final ShortVideoInfoImp draft = (ShortVideoInfoImp) info;
        EditParams params = new EditParams();
        // params is filled from the draft and then supplies the filter, the MV id read inside
        // VideoLoader, and the settings passed to SoundMixer.
        params.restoreFrom(draft);
        UIConfiguration uiConfig = draft.getUIConfiguration();
        ArrayList<Scene> scenes = draft.getSceneList();
        // A null UI configuration counts as titling and outer special effects enabled. Subtitles
        // go in as null; the draft's text enters through its word infos and its stickers.
        VideoLoader.load(video, scenes, draft.getEffectInfos(), params.getFilterInfo(),
                uiConfig == null || uiConfig.enableTitlingAndSpecialEffectOuter,
                draft.getWordInfoList(), null, draft.getStickerList(), draft.getCollageInfos(), params);
        // Each saved MOInfo contributes its DewatermarkObject; a null object is collected anyway
        // and then skipped by addDewatermarks.
        ArrayList<DewatermarkObject> dewatermarks = new ArrayList<>();
        if (draft.getMOInfos() != null) {
            for (MOInfo moInfo : draft.getMOInfos()) {
                dewatermarks.add(moInfo.getObject());
            }
        }
        addDewatermarks(video, dewatermarks);
        SoundMixer.applyMusic(video, draft.getMusic(),
                collectMusic(draft.getAudioInfos(), draft.getSoundInfos(), draft.getMusicInfos()),
                draft.getMusicFactor(), params);
        // config may be null: then no trailer is added, newVideoPath receives a null directory,
        // and 720 is used as the minimum side below.
        ExportConfiguration config = draft.getExportConfiguration();
        addTrailer(video, config);
        // Only a positive proportion overrides the preview aspect ratio; 0 or less leaves whatever
        // the engine already has.
        if (draft.getCurProportion() > 0) {
            video.setPreviewAspectRatio(draft.getCurProportion());
        }
        String path = StoragePaths.newVideoPath(config == null ? null : config.saveDir);
        VideoConfig videoConfig = new VideoConfig();
        // With a positive player aspect and no config, e.g. 1.0, this calls setAspectRatio(720,
        // 1.0); with a config its minimum side replaces 720. A player aspect of 0 leaves
        // VideoConfig at its defaults.
        if (draft.getPlayerAsp() > 0) {
            videoConfig.setAspectRatio(config == null ? 720 : config.getVideoMinSide(), draft.getPlayerAsp());
        }
        video.export(mContext, path, videoConfig, new ExportListener() {
            @Override
            public void onExportStart() {
                listener.onExportStart();
            }

            @Override
            public boolean onExporting(int progress, int max) {
                return listener.onExporting(progress, max);
            }

            @Override
            public void onExportEnd(int result, int extra, String info) {
                // Any result at or above RESULT_SUCCESS counts as success; only then, and only
                // with deleteMedia, are the draft's files deleted, on a pool thread. The caller's
                // listener is told right after scheduling, so deletion may still be running when
                // its onExportEnd runs.
                if (result >= VirtualVideo.RESULT_SUCCESS && deleteMedia) {
                    ThreadPoolUtils.executeEx(new Runnable() {
                        @Override
                        public void run() {
                            draft.deleteData();
                        }
                    });
                }
                listener.onExportEnd(result, extra, info);
            }
        });
        // Returned at once, before the export has finished; the file is complete only after
        // onExportEnd reports success.
        return path;
    }

    /**
     * Builds the video that the editor's export task writes: everything passed is cut to the
     * output already. The task and the handler are the editor's, which follow the export.
     */
    public VirtualVideo createExportConfig(List<Scene> scenes, EditParams editParams, UIConfiguration uiConfig,
                                           List<CaptionObject> captions, List<CaptionLiteObject> subtitles,
                                           Music music, List<AudioInfo> audios, List<SoundInfo> sounds,
                                           List<SoundInfo> secondarySounds, ExportConfiguration config,
                                           float aspectRatio, ExportTask task, Handler handler,
                                           List<EffectInfo> effects, List<DewatermarkObject> dewatermarks,
                                           List<CollageInfo> collages, int backgroundColor, EditParams params) {
        // A new VirtualVideo on every call; no export is started here.
        VirtualVideo video = new VirtualVideo();
        // Word infos and stickers go in as null because captions are added from the caption list
        // just below and the subtitle list is passed straight through. The filter comes from
        // editParams, while the MV id and the collage handling use params.
        VideoLoader.load(video, scenes, effects, editParams.getFilterInfo(),
                uiConfig == null || uiConfig.enableTitlingAndSpecialEffectOuter,
                null, subtitles, null, collages, params);
        if (captions != null) {
            for (CaptionObject caption : captions) {
                video.addCaption(caption);
            }
        }
        addDewatermarks(video, dewatermarks);
        SoundMixer.applyMusic(video, music, collectMusic(audios, sounds, secondarySounds),
                editParams.getMusicMixFactor(), params);
        addTrailer(video, config);
        // Unlike exportDraft, the aspect ratio is set on every call, whatever its value.
        video.setPreviewAspectRatio(aspectRatio);
        return video;
    }

    /**
     * A null list is a no-op, and null entries are skipped so one missing object does not stop the
     * rest.
     */
    private static void addDewatermarks(VirtualVideo video, List<DewatermarkObject> dewatermarks) {
        if (dewatermarks == null) {
            return;
        }
        for (DewatermarkObject object : dewatermarks) {
            if (object != null) {
                video.addDewatermark(object);
            }
        }
    }

    /**
     * The dubbing, the sound effects and the other music, each on its place of the timeline.
     */
    private static List<Music> collectMusic(List<AudioInfo> audios, List<SoundInfo> sounds, List<SoundInfo> secondarySounds) {
        // Order of the result: dubbing first, then the primary sounds, then the secondary sounds;
        // any entry without a Music is dropped.
        List<Music> list = new ArrayList<>();
        if (audios != null) {
            for (AudioInfo info : audios) {
                if (info != null && info.getAudio() != null) {
                    list.add(info.getAudio());
                }
            }
        }
        // An array of the two lists lets one loop walk both; either list may be null.
        for (List<SoundInfo> infos : new List[]{sounds, secondarySounds}) {
            if (infos != null) {
                for (SoundInfo info : infos) {
                    if (info != null) {
                        // syncMusicLine is called on every non-null info before its Music is read,
                        // even when that Music then turns out to be null.
                        info.syncMusicLine();
                        if (info.getmMusic() != null) {
                            list.add(info.getmMusic());
                        }
                    }
                }
            }
        }
        return list;
    }

    private static void addTrailer(VirtualVideo video, ExportConfiguration config) {
        // A trailer needs all three conditions: a config, a non-empty path and a positive
        // duration; the fade duration is passed through unchecked.
        if (config != null && !TextUtils.isEmpty(config.trailerPath) && config.trailerDuration > 0) {
            video.setTrailer(new Trailer(config.trailerPath, config.trailerDuration, config.trailerFadeDuration));
        }
    }
}
