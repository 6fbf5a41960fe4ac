/*
 * Describes one sort category with names, checked and unchecked icon paths, an update time, a
 * count, a type and an optional MenuType, and can be passed through a Parcel. Reading and writing
 * are positional: writeToParcel emits nine values in a fixed order, and the Parcel constructor
 * reads them back in that same order. Any field added or moved must therefore change both sides at
 * once.
 */
package com.synerel.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.synerel.MenuType;

@Keep
public class SortResultBean extends BaseBean implements Parcelable {
    public static final Parcelable.Creator<SortResultBean> CREATOR = new Parcelable.Creator<SortResultBean>() {
        @Override
        public SortResultBean createFromParcel(Parcel source) {
            return new SortResultBean(source);
        }

        @Override
        public SortResultBean[] newArray(int size) {
            return new SortResultBean[size];
        }
    };
    private String   icon_unchecked;
    private int      id;
    private String   name;
    private long     updatetime;
    private int      count;
    private int      type;
    private String    name_en;
    private String    icon_checked;
    private MenuType mMenuType;

    /**
     * No-argument constructor for callers that fill the bean through setters.
     */
    public SortResultBean() {
    }

    protected SortResultBean(Parcel in) {
        this.icon_unchecked = in.readString();
        this.id = in.readInt();
        this.name = in.readString();
        this.updatetime = in.readLong();
        this.count = in.readInt();
        this.type = in.readInt();
        this.name_en = in.readString();
        this.icon_checked = in.readString();
        // This local id shadows the field and only holds the menu type ordinal; the field id was
        // already read above.
        int id = in.readInt();
        // -1 marks a missing menu type, so the field stays null. Any other value indexes
        // MenuType.values(), which needs the same enum order on both sides.
        if (id >= 0)
            mMenuType = MenuType.values()[id];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getCount() {
        return count;
    }

    public String getIcon_checked() {
        return icon_checked;
    }

    public String getIcon_unchecked() {
        return icon_unchecked;
    }

    public int getId() {
        return id;
    }

    public MenuType getMenuType() {
        return mMenuType;
    }

    public String getName() {
        return name;
    }

    public String getName_en() {
        return name_en;
    }

    public int getType() {
        return type;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setIcon_checked(String icon_checked) {
        this.icon_checked = icon_checked;
    }

    public void setIcon_unchecked(String icon_unchecked) {
        this.icon_unchecked = icon_unchecked;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The type is kept in the parcel only as its ordinal, not by name.
     */
    public void setMenuType(MenuType menuType) {
        mMenuType = menuType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setName_en(String name_en) {
        this.name_en = name_en;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.icon_unchecked);
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeLong(this.updatetime);
        dest.writeInt(this.count);
        dest.writeInt(this.type);
        dest.writeString(this.name_en);
        dest.writeString(this.icon_checked);
        // Writes the ordinal, or -1 when no type is set; for example, a null type writes -1 and
        // reads back as null.
        dest.writeInt(mMenuType != null ? mMenuType.ordinal() : -1);
    }
}
