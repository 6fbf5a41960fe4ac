package com.dalrivio.publik.utils;

import android.text.TextUtils;

import com.alvaza.base.http.NameValuePair;
import com.alvaza.base.net.HttpClient;

/**
 * Requests to the resource catalogue. Replies are JSON texts {"code":0,"data":[...]}; null when
 * the request fails. The default server is taken from the system property "ve.catalogue.url"
 * (the local catalogue at http://127.0.0.1:8765 when unset).
 */
public class LocaleUtils {

    private static final String BASE_URL = baseUrl();
    /**
     * Resource lists: the kind of resource and its sort go in the request.
     */
    public static final String AE_URL = BASE_URL + "/filemanage2/public/filemanage/file/appData";
    /**
     * Sort lists of the resource kinds.
     */
    public static final String RES_TYPE_URL = BASE_URL + "/filemanage2/public/filemanage/file/typeData";

    private static String baseUrl() {
        String base = System.getProperty("ve.catalogue.url");
        if (TextUtils.isEmpty(base)) {
            base = "http://127.0.0.1:8765";
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * The sort list of one kind of resource (or, for music, the search by key).
     */
    public static String request(String url, String type) {
        return HttpClient.get(url, new NameValuePair("type", type));
    }

    /**
     * The items of one sort of a kind of resource.
     */
    public static String request(String url, String type, String sortId) {
        return HttpClient.get(url, new NameValuePair("type", type), new NameValuePair("category", sortId));
    }
}
