/*
 * Round-trips a Parcelable through a Base64 string. toBase64 writes the object into a pooled
 * Parcel and encodes its raw bytes; parseParcelable decodes the bytes and rebuilds the object with
 * the given Creator.
 */
package com.dalrivio.publik.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

/*
 *   工具类 ,支持实现了Parcelable接口的类的序列化和反序列化
 *
 */
public class ParcelUtils {

    /**
     * 序列化一个parcel成一个base64 str
     *
     * @param parcel Parcelable 的实现类对象
     */
    public static String toBase64(Parcelable parcel) {
        Parcel p1 = Parcel.obtain();
        p1.setDataPosition(0);
        parcel.writeToParcel(p1, 0);
        // marshall copies the bytes out, so the Parcel can be recycled right after.
        byte[] data = p1.marshall();
        p1.recycle();
        if (data != null) {
            // DEFAULT inserts line breaks into the output; parseParcelable decodes with the same
            // flag.
            return Base64.encodeToString(data, Base64.DEFAULT);
        }
        return null;
    }

    /**
     * 反序列化
     *
     * @param base64Str 序列化后的base64str
     * @param creator   反序列化时用于创建对象的creator可以用 类名.CREATOR
     * @param <T>       序列化的类 可以自动  转换成要序列化的类
     * @return 序列化后的对象
     */
    public static <T> T parseParcelable(String base64Str, Parcelable.Creator<T> creator) {
        if (TextUtils.isEmpty(base64Str)) {
            return null;
        }
        return unmarshall(Base64.decode(base64Str, Base64.DEFAULT), creator);
    }

    private static <T> T unmarshall(byte[] data, Parcelable.Creator<T> creator) {
        if (data == null || data.length == 0 || creator == null) {
            return null;
        }

        Parcel p = null;
        try {
            p = Parcel.obtain();
            p.unmarshall(data, 0, data.length);
            // Rewinding after unmarshall lets the Creator read from the first byte. Any exception
            // yields null instead of propagating, and the Parcel is recycled in every case.
            p.setDataPosition(0);
            return creator.createFromParcel(p);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (p != null) {
                p.recycle();
            }
        }
    }
}
