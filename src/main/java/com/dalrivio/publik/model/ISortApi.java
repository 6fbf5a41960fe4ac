package com.dalrivio.publik.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * A category of the resource catalogue's sort list:
 * {id, name, name_en, appkey, type, icon, icon_checked, icon_unchecked, updatetime}.
 * A local entry (the "none" entry, id "0") keeps drawable ids written as numbers in its icons.
 */
public class ISortApi implements Serializable {
    private String id;
    private String name;
    private String nameEn;
    private String appkey;
    private String type;
    private String icon;
    private String iconChecked;
    private String iconUnchecked;
    private String updatetime;
    /**
     * The items loaded for this category
     */
    private transient List dataList;

    public ISortApi() {
    }

    public ISortApi(String id, String iconChecked, String iconUnchecked) {
        this.id = id;
        this.iconChecked = iconChecked;
        this.iconUnchecked = iconUnchecked;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The English name outside Chinese, where the catalogue has one.
     */
    public String getName() {
        if (!TextUtils.isEmpty(nameEn) && !"zh".equals(Locale.getDefault().getLanguage())) {
            return nameEn;
        }
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIconChecked() {
        return iconChecked;
    }

    public void setIconChecked(String iconChecked) {
        this.iconChecked = iconChecked;
    }

    public String getIconUnchecked() {
        return iconUnchecked;
    }

    public void setIconUnchecked(String iconUnchecked) {
        this.iconUnchecked = iconUnchecked;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public void setDataList(List dataList) {
        this.dataList = dataList;
    }
}
