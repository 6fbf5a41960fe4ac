/*
 * Holds one AE template as a plain bean, and several getters fall back to another field when their
 * own is empty or zero: title to name, zip URL to URL, icon to cover, and cover size and aspect
 * ratio to the template size. The played data sits in a fragment info, a music and live lists that
 * callers fill in place through the getters. Parcelling writes the string and number fields in one
 * fixed order. The receiving constructor then calls AETemplateParser.readPlayed when a template
 * folder came across, so the lists and media lists are not themselves in the parcel.
 */
package com.dalrivio.lite.ae.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alvaza.Music;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.MediaObject;
import com.dalrivio.lite.ae.AETemplateParser;

import java.util.ArrayList;
import java.util.List;

/**
 * An AE template: what the catalogue tells of it (name, cover, zip, media it needs) and, once
 * its zip is on disk and parsed, what it plays (animation, music, backgrounds, blends).
 * A parcel carries the catalogue part and the paths; the played part is read again from the
 * template's folder.
 */
public class AETemplateInfo implements Parcelable {
    private String id;
    private String name;
    private String title;
    private String url;
    private String zipUrl;
    private String zipPath;
    private String localPath;
    private String dataPath;
    private String coverUrl;
    private String iconUrl;
    private String iconPath;
    private String videoUrl;
    private String version;
    private String groupId;
    private String categoryId;
    private String updateTime;
    private int number;
    private int coverWidth;
    private int coverHeight;
    private int width;
    private int height;
    private float aspectRatio;
    /**
     * ms
     */
    private int duration;
    /**
     * Head and tail are in seconds, unlike duration, which is in ms.
     */
    private float headDuration;
    private float tailDuration;
    private int frameRate;
    private int pictureNum;
    private int textNum;
    private int videoNum;
    private int editLayerCount;
    /**
     * The template repeats its media to fill its fragments.
     */
    private boolean repeat;
    private boolean selected;
    private boolean forceSWDecoder;
    /**
     * Folder the template was unzipped to; its config is read again after a parcel.
     */
    private String templateDir;

    /**
     * Neither the fragment info nor the music is written to the parcel.
     */
    private AEFragmentInfo aeFragmentInfo;
    private Music music;
    /**
     * These three lists are created empty here and never reassigned, so the getters always hand
     * out the same instances, and a parcel-built object starts with them empty before readPlayed
     * runs.
     */
    private List<BackgroundMedia> backgroundMedias = new ArrayList<>();
    private List<BlendEffectObject> blendEffects = new ArrayList<>();
    private List<PreProcessInfo> preProcessInfos = new ArrayList<>();
    /**
     * Replaced by a fresh copy in setMediaList and setReplaceMedia; neither list is written to the
     * parcel.
     */
    private List<MediaObject> mediaList = new ArrayList<>();
    private List<MediaObject> replaceMedia = new ArrayList<>();

    public AETemplateInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        // Falls back to name when title is null or empty, e.g. title "" with name "Summer" gives
        // "Summer".
        return TextUtils.isEmpty(title) ? name : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Where the template zip is downloaded from.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The catalogue's file: the zip to download.
     */
    public void setFile(String file) {
        // Both fields take the same value, so getUrl and getZipUrl agree after a catalogue load;
        // only a later setZipUrl or setUrl makes them differ.
        this.url = file;
        this.zipUrl = file;
    }

    public String getZipUrl() {
        // An empty zipUrl falls back to url, so a template set only through setUrl still reports a
        // zip to download.
        return TextUtils.isEmpty(zipUrl) ? url : zipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    public void setZipPath(String zipPath) {
        this.zipPath = zipPath;
    }

    /**
     * The template on disk (its zip or folder); empty until it is downloaded.
     */
    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setPath(String path) {
        // Writes the same field as setLocalPath.
        this.localPath = path;
    }

    /**
     * The animation (folder with data.json, or the json itself), as AEFragmentUtils loads it.
     */
    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public String getTemplateDir() {
        return templateDir;
    }

    public void setTemplateDir(String templateDir) {
        this.templateDir = templateDir;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setCover(String cover) {
        this.coverUrl = cover;
        // Only a cover given while no icon path is set becomes the icon; an icon path already set,
        // by setIconPath or an earlier cover, is kept, and an empty cover leaves it empty.
        if (TextUtils.isEmpty(iconPath))
            iconPath = cover;
    }

    public void setCover(String cover, int width, int height) {
        setCover(cover);
        coverWidth = width;
        coverHeight = height;
    }

    public int getCoverWidth() {
        // A zero or negative cover size falls back to the template size, e.g. coverWidth 0 with
        // width 720 gives 720.
        return coverWidth > 0 ? coverWidth : width;
    }

    public int getCoverHeight() {
        return coverHeight > 0 ? coverHeight : height;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * The picture shown for the template in lists (a file or an URL).
     */
    public String getIconPath() {
        // The order is iconPath, then iconUrl, then coverUrl; since setCover fills an empty
        // iconPath, iconUrl only wins when no non-empty cover or icon path was set.
        if (!TextUtils.isEmpty(iconPath))
            return iconPath;
        return TextUtils.isEmpty(iconUrl) ? coverUrl : iconUrl;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * @param aspectRatio width over height
     */
    public void setSize(float aspectRatio, int width, int height) {
        this.aspectRatio = aspectRatio;
        this.width = width;
        this.height = height;
    }

    /**
     * Width over height; 1 when unknown.
     */
    public float getAspectRatio() {
        // A stored ratio is used only when positive and finite; NaN also fails the test and falls
        // through.
        if (aspectRatio > 0 && !Float.isInfinite(aspectRatio))
            return aspectRatio;
        if (width > 0 && height > 0)
            return width / (float) height;
        return 1f;
    }

    /**
     * Length of the template, in ms.
     */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Seconds at the start that play once, before the repeated part.
     */
    public float getHeadDuration() {
        return headDuration;
    }

    /**
     * Seconds at the end that play once, after the repeated part.
     */
    public float getTailDuration() {
        return tailDuration;
    }

    public void setHeadTail(float head, float tail) {
        headDuration = head;
        tailDuration = tail;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setMediaNum(int pictureNum, int textNum, int videoNum) {
        this.pictureNum = pictureNum;
        this.textNum = textNum;
        this.videoNum = videoNum;
    }

    public void setMediaNeeds(int pictureNeed, int textNeed, int videoNeed) {
        // Stores the same three counts as setMediaNum.
        setMediaNum(pictureNeed, textNeed, videoNeed);
    }

    public int getPictureNum() {
        return pictureNum;
    }

    public int getTextNum() {
        return textNum;
    }

    public int getVideoNum() {
        return videoNum;
    }

    public int getPictureCount() {
        return pictureNum;
    }

    public int getTextCount() {
        return textNum;
    }

    /**
     * Pictures and videos the template takes.
     */
    public int getMediaCount() {
        // Text layers are not counted: 3 pictures, 2 texts and 1 video give 4.
        return pictureNum + videoNum;
    }

    public void setEditLayerCount(int editLayerCount) {
        this.editLayerCount = editLayerCount;
    }

    /**
     * True when the template repeats its media to fill its fragments.
     */
    public boolean getTemplateType() {
        return repeat;
    }

    public void setTemplateType(boolean repeat) {
        // setTemplateType and setRepeat write the same flag.
        this.repeat = repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isForceSWDecoder() {
        return forceSWDecoder;
    }

    public void setForceSWDecoder(boolean forceSWDecoder) {
        this.forceSWDecoder = forceSWDecoder;
    }

    public AEFragmentInfo getAEFragmentInfo() {
        return aeFragmentInfo;
    }

    /**
     * @param copy keep a copy, so later changes to info don't reach the template
     */
    public void setAEFragmentInfo(boolean copy, AEFragmentInfo info) {
        // The copy is taken only for a non-null info; null clears the field whatever copy says.
        this.aeFragmentInfo = copy && info != null ? info.copy() : info;
    }

    public Music getMusic() {
        return music;
    }

    public void setMusic(Music music) {
        this.music = music;
    }

    public List<BackgroundMedia> getBackgroundMedias() {
        return backgroundMedias;
    }

    public List<BackgroundMedia> getBackgroundMediaList() {
        return backgroundMedias;
    }

    public List<BlendEffectObject> getBlendEffects() {
        return blendEffects;
    }

    public List<BlendEffectObject> getBlendEffectList() {
        return blendEffects;
    }

    public List<PreProcessInfo> getPreProcessInfos() {
        return preProcessInfos;
    }

    /**
     * The media the template's editable layers show (the camera, for a recording).
     */
    public void setMediaList(List<MediaObject> mediaList) {
        // Later adds or removes on the caller's list don't reach the template, but the MediaObject
        // elements are shared; a null argument throws NullPointerException from the ArrayList
        // constructor.
        this.mediaList = new ArrayList<>(mediaList);
    }

    public void setReplaceMedia(List<MediaObject> replaceMedia) {
        this.replaceMedia = new ArrayList<>(replaceMedia);
    }

    public void clearReplaceMedia() {
        // Empties the current list in place, so the same list instance is kept.
        replaceMedia.clear();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a field added to one method
     * must go at the same place in the other, or every later value is read from the wrong slot.
     */
    protected AETemplateInfo(Parcel in) {
        id = in.readString();
        name = in.readString();
        title = in.readString();
        url = in.readString();
        zipUrl = in.readString();
        zipPath = in.readString();
        localPath = in.readString();
        dataPath = in.readString();
        coverUrl = in.readString();
        iconUrl = in.readString();
        iconPath = in.readString();
        videoUrl = in.readString();
        version = in.readString();
        groupId = in.readString();
        categoryId = in.readString();
        updateTime = in.readString();
        number = in.readInt();
        coverWidth = in.readInt();
        coverHeight = in.readInt();
        width = in.readInt();
        height = in.readInt();
        aspectRatio = in.readFloat();
        duration = in.readInt();
        headDuration = in.readFloat();
        tailDuration = in.readFloat();
        frameRate = in.readInt();
        pictureNum = in.readInt();
        textNum = in.readInt();
        videoNum = in.readInt();
        editLayerCount = in.readInt();
        // Each flag came across as one byte, 1 for true and 0 for false.
        repeat = in.readByte() != 0;
        selected = in.readByte() != 0;
        forceSWDecoder = in.readByte() != 0;
        templateDir = in.readString();
        // music, backgrounds, blends and pre-processing come from the template's folder
        if (!TextUtils.isEmpty(templateDir)) {
            // Runs after every field, templateDir included, has been read, so the parser sees the
            // whole catalogue part and all the paths.
            AETemplateParser.readPlayed(this);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(zipUrl);
        dest.writeString(zipPath);
        dest.writeString(localPath);
        dest.writeString(dataPath);
        dest.writeString(coverUrl);
        dest.writeString(iconUrl);
        dest.writeString(iconPath);
        dest.writeString(videoUrl);
        dest.writeString(version);
        dest.writeString(groupId);
        dest.writeString(categoryId);
        dest.writeString(updateTime);
        dest.writeInt(number);
        dest.writeInt(coverWidth);
        dest.writeInt(coverHeight);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeFloat(aspectRatio);
        dest.writeInt(duration);
        dest.writeFloat(headDuration);
        dest.writeFloat(tailDuration);
        dest.writeInt(frameRate);
        dest.writeInt(pictureNum);
        dest.writeInt(textNum);
        dest.writeInt(videoNum);
        dest.writeInt(editLayerCount);
        dest.writeByte((byte) (repeat ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (forceSWDecoder ? 1 : 0));
        // Written last, matching the read side, which checks it only after all the other fields
        // are back.
        dest.writeString(templateDir);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    /**
     * Parcel readers use this to rebuild templates, one at a time or as a typed array.
     */
    public static final Creator<AETemplateInfo> CREATOR = new Creator<AETemplateInfo>() {
        @Override
        public AETemplateInfo createFromParcel(Parcel in) {
            return new AETemplateInfo(in);
        }

        @Override
        public AETemplateInfo[] newArray(int size) {
            return new AETemplateInfo[size];
        }
    };
}
