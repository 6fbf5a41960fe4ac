/*
 * Older API response type, marked deprecated, carrying a nested user info bean and an integer
 * status. The nested UserInfoBean has its own Parcel layout: seven fixed fields in a set order,
 * then an int marker that says whether a material_list string follows. Whatever object
 * material_list holds is written as its string form. After a round trip through a Parcel it is
 * therefore always a String or null, never the original type.
 */
package com.synerel.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.List;

@Keep
@Deprecated
public class UserResult extends BaseApiResult {
    private UserInfoBean user_info;
    /**
     * 0 until set, with no range enforced.
     */
    private int   user_status;

    public UserInfoBean getUser_info() {
        return user_info;
    }

    public int getUser_status() {
        return user_status;
    }

    public void setUser_info(UserInfoBean user_info) {
        this.user_info = user_info;
    }

    public void setUser_status(int user_status) {
        this.user_status = user_status;
    }

    @Override
    public String toString() {
        return "UserResult{" +
                       "user_info=" + user_info +
                       ", user_status=" + user_status +
                       '}';
    }

    /**
     * Separate from the top-level UserInfoBean in this package. Its parcel has no version header,
     * so the two layouts differ and are not interchangeable.
     */
    @Keep
    public static class UserInfoBean implements Parcelable {

        public static final Creator<UserInfoBean> CREATOR = new Creator<UserInfoBean>() {
            @Override
            public UserInfoBean createFromParcel(Parcel in) {
                return new UserInfoBean(in);
            }

            @Override
            public UserInfoBean[] newArray(int size) {
                return new UserInfoBean[size];
            }
        };
        /**
         * Marker meaning a material_list string follows. It is compared exactly, so any other int
         * read there, including 0, means no list.
         */
        private final int DATA_TAG = 500;
        private int    vip_type;
        private int    resttime;
        private String alexid;
        private String useremail;
        private int    vip_status;
        private String username;
        private String userid;
        /**
         * Typed as Object because it may hold whatever was set, but only a String survives
         * parceling.
         */
        private Object material_list;

        protected UserInfoBean(Parcel in) {
            vip_type = in.readInt();
            resttime = in.readInt();
            alexid = in.readString();
            useremail = in.readString();
            vip_status = in.readInt();
            username = in.readString();
            userid = in.readString();
            // Reads the marker written last by writeToParcel; on 500 the next string becomes
            // material_list, otherwise it stays null.
            if (in.readInt() == DATA_TAG)
                material_list = in.readString();
        }

        /**
         * Sets only the three identity fields; the VIP fields stay 0, and alexid and material_list
         * stay null.
         */
        public UserInfoBean(String userid, String username, String useremail) {
            this.useremail = useremail;
            this.username = username;
            this.userid = userid;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getAlexid() {
            return alexid;
        }

        public List<Integer> getMaterialArr() {
            return null;
        }

        public Object getMaterial_list() {
            return material_list;
        }

        public int getResttime() {
            return resttime;
        }

        public String getUseremail() {
            return useremail;
        }

        public String getUserid() {
            return userid;
        }

        public String getUsername() {
            return username;
        }

        public int getVip_status() {
            return vip_status;
        }

        public int getVip_type() {
            return vip_type;
        }

        /**
         * Same rule as the top-level bean: only vip_status 1 counts.
         */
        public boolean isVip() {
            return vip_status == 1;
        }

        public void setAlexid(String alexid) {
            this.alexid = alexid;
        }

        /**
         * Any object is accepted, but writeToParcel keeps only its string form.
         */
        public void setMaterial_list(Object material_list) {
            this.material_list = material_list;
        }

        public void setResttime(int resttime) {
            this.resttime = resttime;
        }

        public void setUseremail(String useremail) {
            this.useremail = useremail;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setVip_status(int vip_status) {
            this.vip_status = vip_status;
        }

        public void setVip_type(int vip_type) {
            this.vip_type = vip_type;
        }

        @Override
        public String toString() {
            return "UserInfoBean{" +
                           "vip_type=" + vip_type +
                           ", resttime=" + resttime +
                           ", alexid='" + alexid + '\'' +
                           ", useremail='" + useremail + '\'' +
                           ", vip_status=" + vip_status +
                           ", username='" + username + '\'' +
                           ", userid='" + userid + '\'' +
                           ", material_list=" + material_list +
                           ", getMaterialArr=" + getMaterialArr() +
                           '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Field order here must match the Parcel constructor one for one, since values are
            // read by position.
            dest.writeInt(this.vip_type);
            dest.writeInt(this.resttime);
            dest.writeString(this.alexid);
            dest.writeString(this.useremail);
            dest.writeInt(this.vip_status);
            dest.writeString(this.username);
            dest.writeString(this.userid);

            // For example, a list whose toString is "[1, 2]" writes 500 then "[1, 2]", and reads
            // back as that String, not as a list.
            if (material_list != null) {
                dest.writeInt(DATA_TAG);
                // Concatenating with an empty string calls toString on the object.
                dest.writeString("" + material_list);
            } else {
                //empty flag
                dest.writeInt(0);
            }
        }
    }
}
