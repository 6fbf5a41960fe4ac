/*
 * Converts a Parcelable to and from lowercase hex text. toParcelStr writes the object into a
 * pooled Parcel, marshalls the bytes and emits two hex digits per byte. toParcelObj reverses the
 * hex, unmarshalls it into a fresh Parcel and rebuilds the object with the caller's Creator, which
 * has to read the same layout that writeToParcel wrote.
 */
package com.alvaza.base.lib.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Stores a Parcelable as text (the hex digits of its parcel), e.g. in preferences or a database.
 */
public class ParcelableUtils {

    public static String toParcelStr(Parcelable obj) {
        if (obj == null) {
            // Null input becomes empty text, which toParcelObj maps back to null.
            return "";
        }
        Parcel parcel = Parcel.obtain();
        try {
            obj.writeToParcel(parcel, 0);
            byte[] bytes = parcel.marshall();
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // High nibble first: byte 0xA7 (-89) gives (b >> 4) & 0xF = 10, which is 'a', then
                // b & 0xF = 7, so the pair is "a7".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } finally {
            // In finally so the pooled Parcel is returned even if writeToParcel throws.
            parcel.recycle();
        }
    }

    /**
     * Null for empty or unreadable text.
     */
    public static <T> T toParcelObj(String str, Parcelable.Creator<T> creator) {
        // Text of odd length cannot be whole bytes, so it is rejected before decoding.
        if (TextUtils.isEmpty(str) || creator == null || str.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(str.charAt(i * 2), 16);
            int lo = Character.digit(str.charAt(i * 2 + 1), 16);
            // Character.digit returns -1 for any non-hex character, which rejects the whole
            // string.
            if (hi < 0 || lo < 0) {
                return null;
            }
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end, so it is rewound for the Creator to read
            // from the start.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            parcel.recycle();
        }
    }
}
