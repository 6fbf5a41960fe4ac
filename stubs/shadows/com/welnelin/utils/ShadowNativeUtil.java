// Robolectric shadow standing in for com.welnelin.utils.NativeUtil.initialize, which loads the
// native screen encoder library; the library is not built here (ShadowRecorder stands in for it).
package com.welnelin.utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeUtil.class, isInAndroidSdk = false)
public class ShadowNativeUtil {

    @Implementation
    protected static void initialize() {
    }
}
