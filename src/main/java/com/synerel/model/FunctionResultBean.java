/*
 * Describes a function entry with two names, an id and an icon string, plus the charge, enable and
 * price inherited from BaseBean. A second pair of fields holds Android resource ids for an entry
 * built from resources. The parcel carries only the first group, in the order charged, enable,
 * price, function_name, name_en, function_id, icon.
 */
package com.synerel.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.StringRes;

@Keep
public class FunctionResultBean extends BaseBean implements Parcelable {

    private String function_name;
    private String name_en;
    private int function_id;
    private String icon;



    /**
     * These ids are set only by the public constructor and are not written to the parcel, so a
     * bean rebuilt from a parcel has 0 for both.
     */
    @DrawableRes
    private int iconDrawable;
    @StringRes
    private int textId;

    /**
     * Builds an entry from a drawable id and a string id alone; the name, id and icon fields stay
     * null or 0.
     */
    public FunctionResultBean(int icon, int textId) {
        iconDrawable = icon;
        this.textId = textId;
    }


    /**
     * Reads the seven values in writeToParcel's order, with the inherited fields first.
     */
    protected FunctionResultBean(Parcel in) {
        charged = in.readInt();
        enable = in.readInt();
        price = in.readDouble();
        function_name = in.readString();
        name_en = in.readString();
        function_id = in.readInt();
        icon = in.readString();
    }

    public static final Creator<FunctionResultBean> CREATOR = new Creator<FunctionResultBean>() {
        @Override
        public FunctionResultBean createFromParcel(Parcel in) {
            return new FunctionResultBean(in);
        }

        @Override
        public FunctionResultBean[] newArray(int size) {
            return new FunctionResultBean[size];
        }
    };

    public String getFunction_name() {
        return function_name;
    }

    public void setFunction_name(String function_name) {
        this.function_name = function_name;
    }

    public String getName_en() {
        return name_en;
    }

    public void setName_en(String name_en) {
        this.name_en = name_en;
    }

    public int getFunction_id() {
        return function_id;
    }

    public void setFunction_id(int function_id) {
        this.function_id = function_id;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }



    public int getIconDrawable() {
        return iconDrawable;
    }


    public int getTextId() {
        return textId;
    }


    @Override
    public String toString() {
        // super.toString appends charged and enable from BaseBean, but not price.
        return "FunctionResultBean{" +
                ", function_name='" + function_name + '\'' +
                ", name_en='" + name_en + '\'' +
                ", function_id='" + function_id + '\'' +
                ", icon='" + icon + '\'' +
                ", super='" + super.toString() + "" +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The inherited fields are written first to match the Parcel constructor.
        dest.writeInt(charged);
        dest.writeInt(enable);
        dest.writeDouble(price);
        dest.writeString(function_name);
        dest.writeString(name_en);
        dest.writeInt(function_id);
        dest.writeString(icon);
    }
}
