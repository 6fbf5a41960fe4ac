// Robolectric shadow standing in for the native side of com.alvaza.base.ireader.ExImageReader
// (the engine's .so is not built here). native_init registers nothing.
package com.alvaza.base.ireader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ExImageReader.class, isInAndroidSdk = false)
public class ShadowExImageReader {

    @Implementation
    protected static void native_init() {
    }
}
