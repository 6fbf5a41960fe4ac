package com.sr.uisdk.utils.rom;

import com.alvaza.base.lib.utils.OSUtil;

/**
 * Vendor ROMs whose floating-window permission lives outside the stock overlay setting on every
 * Android version.
 */
public class RomTypeDetector {

    /**
     * vivo Funtouch OS keeps the permission in its own security app, read by
     * OverlayPermissionHelper.
     */
    public static boolean usesOverlayHelper() {
        return OSUtil.isVivo();
    }
}
