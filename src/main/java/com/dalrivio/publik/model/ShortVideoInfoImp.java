/*
 * Holds the whole state of one editor draft for storage and reload. A new object has empty lists,
 * id -1 and no folder, and createBasePath or moveToDraft give it a folder path made from
 * createTime. moveToDraft marks the draft as saved and has the engine objects of captions,
 * stickers, mosaic areas and the cover caption move their files into that folder, swapping in any
 * objects they return. After a read, restoreData replaces null lists and makes the folder. isExist
 * checks that every scene's media file is still present, and deleteData removes the folder tree.
 */
package com.dalrivio.publik.model;

import android.content.Context;
import android.text.TextUtils;

import com.alvaza.Music;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.caption.CaptionLiteObject;
import com.dalrivio.api.IShortVideoInfo;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.publik.fragment.AudioInfo;
import com.dalrivio.publik.utils.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A draft of the full editor, as the draft database keeps it: the scenes and everything put on the
 * timeline (captions, sounds, stickers, mosaics, effects, collages, drawings), the editor's
 * settings (music, filter, MV, proportion, background, cover, watermark) and the export and UI
 * configurations. Its files live in its own folder (basePath).
 * <p>
 * videoType 0 is the edit in progress, 1 a saved draft (see moveToDraft).
 */
public class ShortVideoInfoImp implements IShortVideoInfo {
    /**
     * -1 means no id has been set yet.
     */
    private int id = -1;
    /**
     * Besides ordering drafts, its decimal string is the key createBasePath uses for the folder
     * path.
     */
    private long createTime;
    private float duration;
    /**
     * Starts at 0. moveToDraft sets it to 1, and no method sets it back.
     */
    private int videoType;
    /**
     * Null until createBasePath runs, whether directly or from moveToDraft.
     */
    private String basePath;
    private String cover;

    /**
     * All lists start empty. restoreData re-creates any that a reader left null, so getters return
     * non-null after it runs.
     */
    private ArrayList<Scene> sceneList = new ArrayList<>();
    private ArrayList<WordInfo> wordInfoList = new ArrayList<>();
    private ArrayList<AudioInfo> audioInfos = new ArrayList<>();
    private ArrayList<SoundInfo> soundInfos = new ArrayList<>();
    private ArrayList<SoundInfo> musicInfos = new ArrayList<>();
    private ArrayList<StickerInfo> stickerList = new ArrayList<>();
    private ArrayList<MOInfo> moInfos = new ArrayList<>();
    private ArrayList<EffectInfo> effectInfos = new ArrayList<>();
    private ArrayList<CollageInfo> collageInfos = new ArrayList<>();
    private ArrayList<GraffitiInfo> graffitiList = new ArrayList<>();

    private ExportConfiguration exportConfiguration;
    private UIConfiguration uiConfiguration;

    /**
     * Stored and returned only. Nothing in this class interprets it.
     */
    private int soundEffectId;
    private boolean zoomOut;
    private boolean backgroundEnabled;
    private boolean removeMvMusic;
    // A new edit starts with the volumes and pitch that EditParams, which takes them, starts with.
    private int factor = 100;
    private int musicFactor = 50;
    private int mvFactor = 50;
    private Music music;
    private boolean mediaMute;
    private float musicPitch = 0.5f;
    /**
     * Returned by getCurProportion and 0 until setProportion is called.
     */
    private float proportion;
    private float playerAsp;
    private String filterGroupId;
    private int filterIndex;
    private VisualFilterConfig lookupConfig;
    private int mvId;
    private String mvUrl;
    private CaptionLiteObject coverCaption;
    private CollageInfo watermark;
    private int bgColor;

    public ShortVideoInfoImp(long createTime, float duration) {
        // The id stays -1 and basePath stays null. Call createBasePath or moveToDraft before
        // anything needs the folder.
        this.createTime = createTime;
        this.duration = duration;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Set by the draft database when it stores the draft.
     */
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public long getCreateTime() {
        return createTime;
    }

    @Override
    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public int getVideoType() {
        return videoType;
    }

    @Override
    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getBasePath() {
        return basePath;
    }

    /**
     * Makes the draft's own folder, named after its creation time.
     */
    public void createBasePath() {
        // This only assigns the path, for example the key "12345" for createTime 12345.
        // restoreData later creates the directory with mkdirs.
        basePath = StoragePaths.getDraftPath(String.valueOf(createTime));
    }

    /**
     * Makes this a saved draft: the pictures its captions, stickers, mosaics and cover use are
     * copied into its folder.
     */
    public void moveToDraft() {
        // An empty path, or a folder that no longer exists, gets a fresh path first, so the moves
        // below always have a target.
        if (TextUtils.isEmpty(basePath) || !new File(basePath).exists()) {
            createBasePath();
        }
        // Set before the moves, so the draft counts as saved even if a move below throws.
        videoType = 1;
        for (WordInfo info : wordInfoList) {
            // The caption's returned value is ignored here, unlike stickers and the cover, whose
            // results replace the old objects.
            info.getCaptionObject().moveToDraft(basePath);
        }
        for (StickerInfo info : stickerList) {
            ArrayList<CaptionLiteObject> list = info.getList();
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    // When a non-null object comes back it replaces the old one at the same index.
                    // A null result keeps the original entry.
                    CaptionLiteObject moved = list.get(i).moveToDraft(basePath);
                    if (moved != null) {
                        list.set(i, moved);
                    }
                }
            }
        }
        for (MOInfo info : moInfos) {
            // The result is ignored, and the mosaic keeps its existing engine object.
            info.getObject().moveToDraft(basePath);
        }
        if (coverCaption != null) {
            // Follows the same rule as stickers: the field only changes when a non-null object is
            // returned.
            CaptionLiteObject moved = coverCaption.moveToDraft(basePath);
            if (moved != null) {
                coverCaption = moved;
            }
        }
    }

    /**
     * Makes a draft read back from the database whole again: absent lists become empty, and its
     * folder is there.
     */
    public void restoreData(Context context) {
        // Each list is replaced only when null, so entries already read back are kept.
        if (sceneList == null) sceneList = new ArrayList<>();
        if (wordInfoList == null) wordInfoList = new ArrayList<>();
        if (audioInfos == null) audioInfos = new ArrayList<>();
        if (soundInfos == null) soundInfos = new ArrayList<>();
        if (musicInfos == null) musicInfos = new ArrayList<>();
        if (stickerList == null) stickerList = new ArrayList<>();
        if (moInfos == null) moInfos = new ArrayList<>();
        if (effectInfos == null) effectInfos = new ArrayList<>();
        if (collageInfos == null) collageInfos = new ArrayList<>();
        if (graffitiList == null) graffitiList = new ArrayList<>();
        // mkdirs also creates missing parent folders. Its false result, when creation fails, is
        // ignored.
        if (!TextUtils.isEmpty(basePath)) {
            new File(basePath).mkdirs();
        }
    }

    /**
     * Whether every media of the draft's scenes is still on the device.
     */
    public boolean isExist() {
        // A draft without scenes counts as missing.
        if (sceneList == null || sceneList.isEmpty()) {
            return false;
        }
        for (Scene scene : sceneList) {
            // Scenes whose media list is null are skipped and count as present.
            List<MediaObject> list = scene.getAllMedia();
            if (list != null) {
                for (MediaObject media : list) {
                    String path = media.getMediaPath();
                    // An empty path fails. A path starting with "asset" passes without a file
                    // check, and any other path must exist on disk. The first failing media ends
                    // the check with false.
                    if (TextUtils.isEmpty(path) || !(path.startsWith("asset") || new File(path).exists())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Deletes the draft's folder.
     */
    public void deleteData() {
        if (!TextUtils.isEmpty(basePath)) {
            // Nothing happens when there is no folder path.
            deleteFile(new File(basePath));
        }
    }

    private static void deleteFile(File file) {
        // listFiles returns null for a plain file or an unreadable folder, which ends the
        // recursion. Children are deleted first because File.delete fails on a non-empty folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // The boolean result is ignored, so any files that fail to delete stay behind silently.
        file.delete();
    }

    public ArrayList<Scene> getSceneList() {
        return sceneList;
    }

    public void setSceneList(List<Scene> sceneList) {
        // Copied, so later changes to the caller's list do not reach the draft. A null argument
        // throws NullPointerException from the ArrayList constructor.
        this.sceneList = new ArrayList<>(sceneList);
    }

    public ArrayList<WordInfo> getWordInfoList() {
        return wordInfoList;
    }

    public void setWordInfoList(ArrayList<WordInfo> wordInfoList) {
        // Stored as given, unlike setSceneList, so the caller and the draft share the same list.
        this.wordInfoList = wordInfoList;
    }

    public ArrayList<AudioInfo> getAudioInfos() {
        return audioInfos;
    }

    public void setAudioInfos(ArrayList<AudioInfo> audioInfos) {
        this.audioInfos = audioInfos;
    }

    public ArrayList<SoundInfo> getSoundInfos() {
        return soundInfos;
    }

    public void setSoundInfos(ArrayList<SoundInfo> soundInfos) {
        this.soundInfos = soundInfos;
    }

    /**
     * The second row of sounds (extra music).
     */
    public ArrayList<SoundInfo> getMusicInfos() {
        return musicInfos;
    }

    public void setMusicInfos(ArrayList<SoundInfo> musicInfos) {
        this.musicInfos = musicInfos;
    }

    public ArrayList<StickerInfo> getStickerList() {
        return stickerList;
    }

    public void setStickerList(ArrayList<StickerInfo> stickerList) {
        this.stickerList = stickerList;
    }

    public ArrayList<MOInfo> getMOInfos() {
        return moInfos;
    }

    public void setMOInfos(ArrayList<MOInfo> moInfos) {
        this.moInfos = moInfos;
    }

    public ArrayList<EffectInfo> getEffectInfos() {
        return effectInfos;
    }

    public void setEffectInfos(ArrayList<EffectInfo> effectInfos) {
        this.effectInfos = effectInfos;
    }

    public ArrayList<CollageInfo> getCollageInfos() {
        return collageInfos;
    }

    public void setCollageInfos(ArrayList<CollageInfo> collageInfos) {
        this.collageInfos = collageInfos;
    }

    public ArrayList<GraffitiInfo> getGraffitiList() {
        return graffitiList;
    }

    public void setGraffitiList(ArrayList<GraffitiInfo> graffitiList) {
        // A copy: the doodle panel goes on editing the list it was given.
        this.graffitiList = graffitiList == null ? null : new ArrayList<>(graffitiList);
    }

    public ExportConfiguration getExportConfiguration() {
        return exportConfiguration;
    }

    public void setExportConfiguration(ExportConfiguration exportConfiguration) {
        this.exportConfiguration = exportConfiguration;
    }

    public UIConfiguration getUIConfiguration() {
        return uiConfiguration;
    }

    public void setUIConfiguration(UIConfiguration uiConfiguration) {
        this.uiConfiguration = uiConfiguration;
    }

    public int getSoundEffectId() {
        return soundEffectId;
    }

    public void setSoundEffectId(int soundEffectId) {
        this.soundEffectId = soundEffectId;
    }

    public boolean isZoomOut() {
        return zoomOut;
    }

    public void setZoomOut(boolean zoomOut) {
        this.zoomOut = zoomOut;
    }

    public boolean isBackgroundEnabled() {
        return backgroundEnabled;
    }

    public void enableBackground(boolean enable) {
        backgroundEnabled = enable;
    }

    /**
     * The music of the edit and the volumes: of the video's own sound (factor), of the music and
     * of the MV's music.
     */
    public void setMusic(boolean removeMvMusic, int factor, int musicFactor, int mvFactor, Music music, boolean mediaMute) {
        // The six values can only be set together. The getters below read back each one alone.
        this.removeMvMusic = removeMvMusic;
        this.factor = factor;
        this.musicFactor = musicFactor;
        this.mvFactor = mvFactor;
        this.music = music;
        this.mediaMute = mediaMute;
    }

    public Music getMusic() {
        return music;
    }

    public boolean isRemoveMvMusic() {
        return removeMvMusic;
    }

    public int getFactor() {
        return factor;
    }

    public int getMusicFactor() {
        return musicFactor;
    }

    public int getMvFactor() {
        return mvFactor;
    }

    public boolean isMediaMute() {
        return mediaMute;
    }

    public float getMusicPitch() {
        return musicPitch;
    }

    public void setMusicPitch(float musicPitch) {
        // Replaces the 0.5 default that a new draft starts with.
        this.musicPitch = musicPitch;
    }

    public float getCurProportion() {
        // Returns the stored value, which is 0 until setProportion is called.
        return proportion;
    }

    public void setProportion(float proportion) {
        this.proportion = proportion;
    }

    /**
     * Width over height of the player when the draft was saved, 0 if not known.
     */
    public float getPlayerAsp() {
        return playerAsp;
    }

    public void setPlayerAsp(float playerAsp) {
        this.playerAsp = playerAsp;
    }

    public String getFilterGroupId() {
        return filterGroupId;
    }

    public void setFilterGroupId(String filterGroupId) {
        this.filterGroupId = filterGroupId;
    }

    public void setFilter(int filterIndex, VisualFilterConfig lookupConfig) {
        // The index and lookup configuration are set as a pair and only read back separately.
        this.filterIndex = filterIndex;
        this.lookupConfig = lookupConfig;
    }

    public int getFilterIndex() {
        return filterIndex;
    }

    public VisualFilterConfig getLookupConfig() {
        return lookupConfig;
    }

    public void setMV(int mvId, String mvUrl) {
        // The id and url are stored together, with no check that they match.
        this.mvId = mvId;
        this.mvUrl = mvUrl;
    }

    public int getMvId() {
        return mvId;
    }

    public String getMvUrl() {
        return mvUrl;
    }

    public CaptionLiteObject getCoverCaption() {
        return coverCaption;
    }

    public void setCoverCaption(CaptionLiteObject coverCaption) {
        // moveToDraft may later swap this object for the one it returns, so a reference kept from
        // before may no longer be the one the draft holds.
        this.coverCaption = coverCaption;
    }

    public CollageInfo getWatermark() {
        return watermark;
    }

    public void setWatermark(CollageInfo watermark) {
        this.watermark = watermark;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        // 0 until set. The draft keeps whatever int the caller passes.
        this.bgColor = bgColor;
    }
}
