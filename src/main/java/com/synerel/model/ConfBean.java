/*
 * Holds the app configuration: ad settings as a list of integers, version info, an export level,
 * keyword strings and VIP offers. It is parceled in a tagged format: writeToParcel always emits a
 * marker string and a format number first, then the VIP list and the ad ids, then version info,
 * export level and keywords. The Parcel constructor checks for the marker. When the marker is
 * present, it reads whichever sections the stored number allows. When it is absent, it rewinds and
 * reads a layout that starts at version info.
 */
package com.synerel.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class ConfBean implements Parcelable {
    /**
     * Format number written after the marker. The reader treats 2 and above as holding vip_cfg,
     * and 1 and above as holding ad ids.
     */
    private static final int VER = 2;


    /**
     * The Parcel constructor sets this to a new list before it checks the marker, so it is never
     * null after unparceling, only empty when the parcel has no ad ids.
     */
    private List<Integer> ads_cfg;
    private VersionCfgBean version_cfg;
    /**
     * 导出控制参数
     *
     * 0 不成功，1表示可以高清无缩略图，2表示可以非高清带缩略图，3表示全部可以
     */
    private int export_cfg = 3;
    private List<String> keywords_cfg;
    private List<VipCfgBean> vip_cfg;


    /**
     * Written first so that the reader can tell a tagged parcel from an untagged one; equals is
     * used for the check, so the string must match exactly.
     */
    private static final String VER_TAG = "200602_ConfigBean";

    /**
     * Leaves the lists and version_cfg null and export_cfg at 3.
     */
    public ConfBean() {
    }

    protected ConfBean(Parcel in) {
        // Remembers the start position so that an untagged parcel can be rewound after the trial
        // readString has consumed its first bytes.
        int save = in.dataPosition();
        String mark = in.readString();
        ads_cfg = new ArrayList<>();
        if (VER_TAG.equals(mark)) {
            int ver = in.readInt();
            // For example, a parcel written with format number 2 takes both branches: it reads
            // vip_cfg and then the ad ids, the same order writeToParcel uses.
            if(ver >= 2) {
                vip_cfg = in.createTypedArrayList(VipCfgBean.CREATOR);
            }

            if(ver >= 1) {
                // The count written by writeToParcel sizes the array; readIntArray then reads its
                // own length prefix and expects it to match that size.
                int count = in.readInt();
                int[] ads = new int[count];
                in.readIntArray(ads);
                for (int i = 0; i < count; i++) {
                    ads_cfg.add(ads[i]);
                }
            }
        } else {
            // No marker was found, so the parcel is rewound and its first value is read as
            // version_cfg; vip_cfg stays null and ads_cfg stays empty.
            in.setDataPosition(save);
        }
        // These three values follow in both layouts and must stay last, in this order.
        version_cfg = in.readParcelable(VersionCfgBean.class.getClassLoader());
        export_cfg = in.readInt();
        keywords_cfg = in.createStringArrayList();
    }

    public static final Creator<ConfBean> CREATOR = new Creator<ConfBean>() {
        @Override
        public ConfBean createFromParcel(Parcel in) {
            return new ConfBean(in);
        }

        @Override
        public ConfBean[] newArray(int size) {
            return new ConfBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(VER_TAG);
        dest.writeInt(VER);
        // A null vip_cfg is written as a -1 length, and createTypedArrayList reads that back as
        // null.
        dest.writeTypedList(vip_cfg);

        // A null ads_cfg is written as size 0, so it reads back as an empty list rather than null.
        int size = ads_cfg != null ? ads_cfg.size() : 0;
        int[] ads = new int[size];
        for (int i = 0; i < size; i++) {
            ads[i] = ads_cfg.get(i);
        }
        // The size is written once here and again by writeIntArray as its own prefix; the reader
        // consumes both copies.
        dest.writeInt(size);
        dest.writeIntArray(ads);
        dest.writeParcelable(version_cfg, flags);
        dest.writeInt(export_cfg);
        dest.writeStringList(keywords_cfg);
    }

    public List<Integer> getAds_cfg() {
        return ads_cfg;
    }

    public VersionCfgBean getVersion_cfg() {
        return version_cfg;
    }

    public int getExport_cfg() {
        return export_cfg;
    }

    public List<String> getKeywords_cfg() {
        return keywords_cfg;
    }

    public List<VipCfgBean> getVip_cfg() {
        return vip_cfg;
    }

    public void setVip_cfg(final List<VipCfgBean> vip_cfg) {
        this.vip_cfg = vip_cfg;
    }

    public void setVersion_cfg(VersionCfgBean version_cfg) {
        this.version_cfg = version_cfg;
    }

    public void setExport_cfg(int export_cfg) {
        this.export_cfg = export_cfg;
    }

    public void setKeywords_cfg(List<String> keywords_cfg) {
        this.keywords_cfg = keywords_cfg;
    }

    @Override
    public String toString() {
        return "ConfBean{" +
                "ads_cfg=" + ads_cfg +
                ", version_cfg=" + version_cfg +
                ", export_cfg=" + export_cfg +
                ", keywords_cfg=" + keywords_cfg +
                ", vip_cfg=" + vip_cfg +
                '}';
    }

    /**
     * Its only constructor reads from a Parcel in the order content, app_link, forceupgrade,
     * version.
     */
    @Keep
    public static class VersionCfgBean implements Parcelable {

        private String content;
        private String app_link;
        private int version;
        private int forceupgrade;


        protected VersionCfgBean(Parcel in) {
            content = in.readString();
            app_link = in.readString();
            forceupgrade = in.readInt();
            version = in.readInt();
        }

        public static final Creator<VersionCfgBean> CREATOR = new Creator<VersionCfgBean>() {
            @Override
            public VersionCfgBean createFromParcel(Parcel in) {
                return new VersionCfgBean(in);
            }

            @Override
            public VersionCfgBean[] newArray(int size) {
                return new VersionCfgBean[size];
            }
        };

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getApp_link() {
            return app_link;
        }

        public void setApp_link(String app_link) {
            this.app_link = app_link;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public int getForceupgrade() {
            return forceupgrade;
        }

        public void setForceupgrade(int forceupgrade) {
            this.forceupgrade = forceupgrade;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(content);
            dest.writeString(app_link);
            // forceupgrade is written before version to match the read order; swapping one side
            // alone would exchange the two ints.
            dest.writeInt(forceupgrade);
            dest.writeInt(version);
        }
    }

    /**
     * One VIP offer. price is an int while base_price is a double, and both go through the parcel
     * after be_type, base_price first.
     */
    @Keep
    public static class VipCfgBean implements Parcelable {

        /**
         * os : and
         * title : pro
         * description : you can
         * be_type : 1
         * base_price : 20
         * price : 10
         */

        private String os;
        private String title;
        private String description;
        private int be_type;
        private double base_price;
        private int price;


        protected VipCfgBean(Parcel in) {
            os = in.readString();
            title = in.readString();
            description = in.readString();
            be_type = in.readInt();
            base_price = in.readDouble();
            price = in.readInt();
        }

        /**
         * Copies every field; the copy shares the same String objects, which cannot change.
         */
        public VipCfgBean(VipCfgBean vipcfgbean) {
            os = vipcfgbean.os;
            title = vipcfgbean.title;
            description = vipcfgbean.description;
            be_type = vipcfgbean.be_type;
            base_price = vipcfgbean.base_price;
            price = vipcfgbean.price;
        }

        public static final Creator<VipCfgBean> CREATOR = new Creator<VipCfgBean>() {
            @Override
            public VipCfgBean createFromParcel(Parcel in) {
                return new VipCfgBean(in);
            }

            @Override
            public VipCfgBean[] newArray(int size) {
                return new VipCfgBean[size];
            }
        };

        public String getOs() {
            return os;
        }

        public void setOs(String os) {
            this.os = os;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getBe_type() {
            return be_type;
        }

        public void setBe_type(int be_type) {
            this.be_type = be_type;
        }

        public double getBase_price() {
            return base_price;
        }

        public void setBase_price(double base_price) {
            this.base_price = base_price;
        }

        public int getPrice() {
            return price;
        }

        public void setPrice(int price) {
            this.price = price;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(os);
            dest.writeString(title);
            dest.writeString(description);
            dest.writeInt(be_type);
            dest.writeDouble(base_price);
            dest.writeInt(price);
        }
    }
}
