/*
 * Holds one downloaded material as a Room row. Each private field maps to a column of the same
 * name, and Room reads and writes it through its getter and setter pair, so each pair must keep
 * matching its field. @Keep stops code shrinking from removing or renaming the class and its
 * members. Apart from the generated key, callers supply every value and nothing here checks them.
 * Adding or renaming a column changes the table's schema.
 */
package com.ve.demo.model;

import androidx.annotation.Keep;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Room row in table beanList: a downloaded material (its catalogue ids, names, remote url and cover,
 * and where the file was saved). type holds a MenuType ordinal; isMaterial is 1 for a material.
 */
@Keep
@Entity(tableName = "beanList")
public class MBean {
    /**
     * Stays 0 on new instances, so Room assigns the key on insert.
     */
    @ColumnInfo(name = "Id")
    @PrimaryKey(autoGenerate = true)
    private int Id;
    @ColumnInfo(name = "categoryId")
    private int categoryId;
    @ColumnInfo(name = "categoryName")
    private String categoryName;
    /**
     * Only Id is a key and no unique index is declared, so the same materialId or categoryId can
     * be stored in several rows with different Ids.
     */
    @ColumnInfo(name = "materialId")
    private int materialId;
    /**
     * Stored as the ordinal, so reordering the MenuType constants changes the meaning of rows
     * already saved.
     */
    @ColumnInfo(name = "type")
    private int type;
    @ColumnInfo(name = "isMaterial")
    private int isMaterial;
    @ColumnInfo(name = "url")
    private String url;
    @ColumnInfo(name = "cover")
    private String cover;
    @ColumnInfo(name = "name")
    private String name;
    @ColumnInfo(name = "enName")
    private String enName;
    @ColumnInfo(name = "updateTime")
    private long updateTime;
    /**
     * Where the downloaded file was saved; like the other String columns it stays null until a
     * caller sets it.
     */
    @ColumnInfo(name = "localPath")
    private String localPath;
    @ColumnInfo(name = "duration")
    private int duration;

    public int getId() {
        return Id;
    }

    /**
     * A nonzero Id set before insert is stored as the key instead of a generated one, and can
     * clash with an existing row.
     */
    public void setId(int Id) {
        this.Id = Id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public int getMaterialId() {
        return materialId;
    }

    public void setMaterialId(int materialId) {
        this.materialId = materialId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIsMaterial() {
        return isMaterial;
    }

    public void setIsMaterial(int isMaterial) {
        this.isMaterial = isMaterial;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEnName() {
        return enName;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        // Lists every column for logging. A null string prints as 'null' in quotes, so it looks
        // the same as the text "null".
        return "MBean{" +
                "Id=" + Id +
                ", categoryId=" + categoryId +
                ", categoryName='" + categoryName + '\'' +
                ", materialId=" + materialId +
                ", type=" + type +
                ", isMaterial=" + isMaterial +
                ", url='" + url + '\'' +
                ", cover='" + cover + '\'' +
                ", name='" + name + '\'' +
                ", enName='" + enName + '\'' +
                ", updateTime=" + updateTime +
                ", localPath='" + localPath + '\'' +
                ", duration=" + duration +
                '}';
    }
}
