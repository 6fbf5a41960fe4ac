/*
 * Sends requests over HttpURLConnection. get turns name/value pairs into a URL-encoded query and
 * PostJson turns them into a JSON object body. Both hand off to request, which writes any body,
 * checks the status and reads the whole reply as UTF-8. Failures are logged through LogUtil rather
 * than thrown, so a caller only has to test for null.
 */
package com.alvaza.base.net;

import android.text.TextUtils;

import com.alvaza.base.http.NameValuePair;
import com.alvaza.base.lib.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP requests (call them off the main thread). Each returns the reply body, or null
 * when the request fails or the server answers with an error status.
 */
public class HttpClient {

    private static final String TAG = "HttpClient";
    /**
     * Thirty seconds, applied separately to connecting and to each read, so a slow but steady
     * reply can take longer in total.
     */
    private static final int TIMEOUT = 30 * 1000;

    /**
     * GET with the parameters appended to the URL as a query.
     */
    public static String get(String url, NameValuePair... params) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String query = toQuery(params);
        if (!TextUtils.isEmpty(query)) {
            // Uses & when the URL already has a query, e.g. "a?x=1" with "y=2" gives "a?x=1&y=2".
            url += (url.contains("?") ? "&" : "?") + query;
        }
        return request(url, "GET", null, null);
    }

    /**
     * POST with the parameters as a JSON object body; the reply is expected to be JSON too.
     */
    public static String PostJson(String url, NameValuePair[] params) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        JSONObject body = new JSONObject();
        if (params != null) {
            for (NameValuePair pair : params) {
                // Nameless pairs are skipped. With org.json, a null value leaves the key out, and
                // a repeated name keeps only the last value.
                if (pair != null && pair.getName() != null) {
                    try {
                        body.put(pair.getName(), pair.getValue());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The body is encoded as UTF-8 to match the declared charset.
        return request(url, "POST", "application/json; charset=utf-8",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String toQuery(NameValuePair[] params) {
        if (params == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (NameValuePair pair : params) {
            // Nameless pairs are dropped here, while a null value still yields "name=".
            if (pair == null || pair.getName() == null) {
                continue;
            }
            // Adds & only between entries, so no separator leads or trails.
            if (sb.length() > 0) {
                sb.append('&');
            }
            try {
                sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
                if (pair.getValue() != null) {
                    sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this is reached only if that
                // guarantee is broken.
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    private static String request(String url, String method, String contentType, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestProperty("Accept", "application/json, */*");
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                // Fixed-length mode sends the exact byte count as Content-Length and streams the
                // body without buffering it.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                    out.flush();
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            // Any status outside 200–299 counts as failure, and its error body is not read.
            if (code < 200 || code >= 300) {
                LogUtil.e(TAG, method + " " + url + " failed: HTTP " + code);
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                // Decoded as UTF-8 whatever charset the server declares.
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LogUtil.e(TAG, method + " " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                // Runs on success, error status and exception alike.
                conn.disconnect();
            }
        }
    }
}
