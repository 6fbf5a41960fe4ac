/*
 * Describes one content item, the type that IDownloadCallBack.onSuccess hands back. It holds names
 * in two languages, category data, size limits, media links, a SKU id and local storage details,
 * and extends BaseBean for charge, enable and price. It moves between Android components as a
 * Parcelable: writeToParcel flattens the inherited fields and its own into one fixed sequence, and
 * the Parcel constructor reads them back in exactly that sequence. The remaining members are plain
 * accessors over that state.
 */
package com.synerel.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.alvaza.base.lib.utils.FileUtils;

@Keep
public class BeanInfo extends BaseBean implements Parcelable {


    /**
     * The framework uses this Creator to rebuild a BeanInfo from a Parcel; newArray returns an
     * array of nulls of the requested size.
     */
    public static final Parcelable.Creator<BeanInfo> CREATOR = new Parcelable.Creator<BeanInfo>() {
        @Override
        public BeanInfo createFromParcel(Parcel source) {
            return new BeanInfo(source);
        }

        @Override
        public BeanInfo[] newArray(int size) {
            return new BeanInfo[size];
        }
    };
    /**
     * Reads 26 values in the same order that writeToParcel writes them. Moving, adding or removing
     * a value on only one side shifts every later read and yields a corrupted object.
     */
    protected BeanInfo(Parcel in) {
        video = in.readString();
        video_need = in.readInt();
        text_need = in.readInt();
        picture_need = in.readInt();
        // The inherited BaseBean fields sit between picture_need and id in the sequence, and price
        // is the only double in it.
        charged = in.readInt();
        enable = in.readInt();
        price = in.readDouble();
        id = in.readInt();
        categoryname = in.readString();
        category = in.readInt();
        height = in.readInt();
        categoryname_en = in.readString();
        name_en = in.readString();
        name = in.readString();
        updatetime = in.readInt();
        filesize = in.readString();
        cover = in.readString();
        file = in.readString();
        width = in.readInt();
        type = in.readInt();
        thumbnail = in.readString();
        duration = in.readInt();
        skuid = in.readString();
        app_init = in.readString();
        localPath = in.readString();
        // dbId is the last value read, so any new value has to be appended after it here and in
        // writeToParcel alike.
        dbId = in.readInt();
    }

    private String video;
    private int video_need;

    /**
     * Field initializers run before any constructor body, so the values read from a Parcel replace
     * these 0 defaults.
     */
    private int text_need = 0;  // 是否需要建立素材选择模版用(0,不需要,1,需要)
    private int picture_need = 0;  // 是否需要建立素材选择模版用(0,不需要,1,需要)

    private int id;
    private String categoryname;
    private int category;
    private int height;                //高度上限
    private String categoryname_en;
    private String name_en;
    private String name;
    private int updatetime;
    private String filesize;
    private String cover;
    private String file;
    private int width;     //宽度上限
    private int type;     // APP类型  1 为 text, 2 为  picture, 3 为 video, 4 为 audio
    private String thumbnail;

    private int duration;
    private String skuid;

    private String app_init;
    private String localPath;
    /*本地数据ID*/
    private int dbId;
    private int hotindex;

    /**
     * Builds a bean that holds only an id and both names; every other field keeps its default of 0
     * or null.
     */
    public BeanInfo(int id, String name, String name_en) {
        this.id = id;
        this.name = name;
        this.name_en = name_en;
    }

    /**
     * Price and charge go through the BaseBean setters. For example, passing charge 607 makes
     * isCharged return true, while any other charge leaves it false.
     */
    public BeanInfo(int id, String cover, String file, String name, String name_en, int charge, double price) {
        this.id = id;
        this.cover = cover;
        this.file = file;
        this.name = name;
        this.name_en = name_en;
        setPrice(price);
        setCharged(charge);
    }

    private boolean isDownload() {
        return FileUtils.isExist(localPath);
    }

    /**
     * Plain accessors follow. None of them validate or transform values, so a setter stores
     * whatever it gets, including null strings.
     */
    public String getVideo() {
        return video;
    }

    public int getVideo_need() {
        return video_need;
    }

    public int getText_need() {
        return text_need;
    }

    public int getPicture_need() {
        return picture_need;
    }

    public int getId() {
        return id;
    }

    public String getCategoryname() {
        return categoryname;
    }

    public int getCategory() {
        return category;
    }

    public int getHeight() {
        return height;
    }

    public String getCategoryname_en() {
        return categoryname_en;
    }

    public String getName_en() {
        return name_en;
    }

    public String getName() {
        return name;
    }

    public int getUpdatetime() {
        return updatetime;
    }

    public String getFilesize() {
        return filesize;
    }

    public String getCover() {
        return cover;
    }

    public String getFile() {
        return file;
    }

    public int getWidth() {
        return width;
    }

    public int getType() {
        return type;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getDuration() {
        return duration;
    }

    public String getLocalPath() {
        return localPath;
    }

    public int getDbId() {
        return dbId;
    }

    public String getSkuid() {
        return skuid;
    }

    public int getHotindex() {
        return hotindex;
    }

    public String getApp_init() {
        return app_init;
    }

    /**
     * No range check is applied here, so type, width, height and the 0/1 need flags accept any
     * int.
     */
    public void setVideo(String video) {
        this.video = video;
    }

    public void setVideo_need(int video_need) {
        this.video_need = video_need;
    }

    public void setText_need(int text_need) {
        this.text_need = text_need;
    }

    public void setPicture_need(int picture_need) {
        this.picture_need = picture_need;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCategoryname(String categoryname) {
        this.categoryname = categoryname;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setCategoryname_en(String categoryname_en) {
        this.categoryname_en = categoryname_en;
    }

    public void setName_en(String name_en) {
        this.name_en = name_en;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUpdatetime(int updatetime) {
        this.updatetime = updatetime;
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setApp_init(String app_init) {
        this.app_init = app_init;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public void setSkuid(String skuid) {
        this.skuid = skuid;
    }

    public void setHotindex(int hotindex) {
        this.hotindex = hotindex;
    }


    /**
     * hashCode is not overridden in BeanInfo or BaseBean, so the printed hash identifies the
     * object instance rather than its contents.
     */
    @Override
    public String toString() {
        return "BeanInfo{" +
                "hash=" + hashCode() +
                ", id=" + id +
                ", categoryname='" + categoryname + '\'' +
                ", category=" + category +
                ", height='" + height + '\'' +
                ", categoryname_en='" + categoryname_en + '\'' +
                ", name_en='" + name_en + '\'' +
                ", name='" + name + '\'' +
                ", updatetime=" + updatetime +
                ", filesize='" + filesize + '\'' +
                ", cover='" + cover + '\'' +
                ", file='" + file + '\'' +
                ", width='" + width + '\'' +
                ", type=" + type +
                ", duration=" + duration +
                ", skuid='" + skuid + '\'' +
                ", app_init='" + app_init + '\'' +
                ", localPath='" + localPath + '\'' +
                ", dbId=" + dbId +
                '}';
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the inherited charged, enable and price right after picture_need; the flags value is
     * ignored because every value is a primitive or a string.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.video);
        dest.writeInt(this.video_need);
        dest.writeInt(this.text_need);
        dest.writeInt(this.picture_need);
        dest.writeInt(this.charged);
        dest.writeInt(this.enable);
        dest.writeDouble(this.price);
        dest.writeInt(this.id);
        dest.writeString(this.categoryname);
        dest.writeInt(this.category);
        dest.writeInt(this.height);
        dest.writeString(this.categoryname_en);
        dest.writeString(this.name_en);
        dest.writeString(this.name);
        dest.writeInt(this.updatetime);
        dest.writeString(this.filesize);
        dest.writeString(this.cover);
        dest.writeString(this.file);
        dest.writeInt(this.width);
        dest.writeInt(this.type);
        dest.writeString(this.thumbnail);
        dest.writeInt(this.duration);
        dest.writeString(this.skuid);
        dest.writeString(this.app_init);
        dest.writeString(this.localPath);
        // This must stay the final write so that it lines up with the read of dbId in the Parcel
        // constructor.
        dest.writeInt(this.dbId);
    }
}
