package com.dalrivio.lite.ae;

import android.util.Base64;

/**
 * Standard Base64 (RFC 4648, with padding, no line breaks) of the image bytes sent to the AI
 * style server.
 */
class Base64Encoder {

    static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
