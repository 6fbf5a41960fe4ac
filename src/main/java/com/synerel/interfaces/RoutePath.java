/*
 * Holds route path strings built from two prefixes: VIP_PATH is "/xpp/vip" and EXPORT_PATH is
 * "/uisdk/export".
 */
package com.synerel.interfaces;

public final class RoutePath {

    private static final String Group1 = "/uisdk/";
    public static final String PATH = "path";
    private static final String Group2 = "/xpp/";
    public static final String VIP_PATH = Group2 + "vip";
    public static final String EXPORT_PATH = Group1 + "export";

    /**
     * vip路由地址
     */
    public static String getVipPath() {
        // Returns the same constant as VIP_PATH.
        return VIP_PATH;
    }
}
