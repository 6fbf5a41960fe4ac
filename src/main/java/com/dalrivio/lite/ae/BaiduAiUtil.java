/*
 * Sends a media item's image to a remote image-processing service and turns the reply into a new
 * MediaObject. The result is either a stylised or foreground-cut copy saved as a temporary PNG, or
 * the original image with its clip rectangle moved onto a detected head. process is the entry
 * point: it calls refreshToken to get or reuse an access token built from the credentials given to
 * setCredentials, then processRemote picks the endpoint from the key string and parses the JSON
 * reply. The credentials, token and expiry time are static and shared by every call, so
 * setCredentials has to run before process.
 */
package com.dalrivio.lite.ae;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.WorkerThread;

import com.alvaza.base.http.NameValuePair;
import com.alvaza.base.net.HttpClient;
import com.alvaza.models.MediaObject;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.utils.MiscUtils;
import com.dalrivio.publik.utils.BitmapLoader;
import com.dalrivio.publik.utils.StoragePaths;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百度ai处理工具
 */
public class BaiduAiUtil {
    private static String TAG = "AIUtil";
    //客户端ID
    private static String apiKey;
    /**
     * Paired with apiKey; isConfigured is true only when both are non-empty, and refreshToken
     * sends both as the client credentials.
     */
    private static String secretKey;
    //token Time
    private static long tokenExpiry;

    //接口调用的 token
    private static String accessToken;

    /**
     * Callers must handle three outcomes: null when no token is available, the unchanged input
     * when processing fails, or a new MediaObject.
     */
    @WorkerThread
    public static MediaObject process(MediaObject input, float ratio, String key) {
        // A network request is made only when the cached token is empty or past its expiry, so
        // repeated calls reuse one token.
        refreshToken();
        if (!TextUtils.isEmpty(accessToken)) {
            return processRemote(input, ratio, key);
        }

        return null;
    }

    /**
     * 1、全深度卡通化
     * 2、风格转换.线描
     * 3、百度:人物动漫化
     * 4、人像分割
     */
    private static MediaObject processRemote(MediaObject input, float ratio, String key) {
        // Builds the upload bytes, posts them to the endpoint that matches key, and maps the JSON
        // reply back to media. Any exception, unknown key, empty reply or error reply ends in
        // returning the input unchanged.
        try {
            String path = input.getMediaPath();

            byte[] data;
            // Face detection uploads the whole original file, so the coordinates in the reply
            // refer to the full image, which cropToFace then uses as a clip on the original path.
            if ("Face".equals(key)) {
                data = FileBytesReader.readFileBytes(path);
            } else {
                Bitmap tempBitmap = BitmapFactory.decodeFile(path);
                if (tempBitmap != null) {
                    Rect clipRect = input.getClipRect();
                    Rect rect = new Rect();
                    // With no stored clip, fixClipRect fills rect with a region of the decoded
                    // size that matches ratio. Otherwise the stored clip is copied, so the crop
                    // below leaves the input's Rect untouched.
                    if (clipRect.isEmpty()) {
                        MiscUtils.fixClipRect(ratio, tempBitmap.getWidth(),
                                tempBitmap.getHeight(), rect);
                    } else {
                        rect = new Rect(clipRect);
                    }

                    Bitmap b = Bitmap.createBitmap(tempBitmap, rect.left, rect.top,
                            rect.width(), rect.height());
                    // createBitmap can return the source itself when the region covers the whole
                    // bitmap. The original is recycled only when it is a distinct object, so the
                    // bitmap still in use is never freed.
                    if (b != null && b != tempBitmap) {
                        tempBitmap.recycle();
                        tempBitmap = b;
                    }

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    // Paths ending in png are sent as PNG so transparency survives; everything
                    // else is re-encoded as JPEG at quality 100.
                    tempBitmap.compress(
                            path.toLowerCase().endsWith("png") ? Bitmap.CompressFormat.PNG :
                                    Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    data = byteArrayOutputStream.toByteArray();
                    byteArrayOutputStream.close();
                    tempBitmap.recycle();
                } else {
                    // If decoding fails, the raw file is uploaded without cropping.
                    data = FileBytesReader.readFileBytes(path);
                }
            }

            // The Base64 text is URL-encoded because it goes into a form-style body, where '+',
            // '/' and '=' would otherwise be misread.
            String img = Base64Encoder.encode(data);
            //转码
            img = URLEncoder.encode(img, "UTF-8");
            String param = "image=" + img;

            String result = null;
            // Sketch through Gothic share one style endpoint and differ only in the option value.
            // Segment asks for the foreground only, and Face asks for body keypoints. Any other
            // key leaves result null.
            if ("Comic".equals(key)) {//漫画
                result = HttpPoster.post("https://aip.baidubce.com/rest/2.0/image-process/v1/selfie_anime", accessToken, param);
            } else if ("Sketch".equals(key)) {
                result = HttpPoster.post("https://aip.baidubce.com/rest/2.0/image-process/v1/style_trans", accessToken, param + "&option=pencil");
            } else if ("Cartoon".equals(key)) {
                result = HttpPoster.post("https://aip.baidubce.com/rest/2.0/image-process/v1/style_trans", accessToken, param + "&option=cartoon");
            } else if ("Color_pencil".equals(key)) {
                result = HttpPoster.post("https://aip.baidubce.com/rest/2.0/image-process/v1/style_trans", accessToken, param + "&option=color_pencil");
            } else if ("Warm".equals(key)) {
                result = HttpPoster.post("https://aip.baidubce.com/rest/2.0/image-process/v1/style_trans", accessToken, param + "&option=warm");
            } else if ("Wave".equals(key)) {
                result = HttpPoster.post("https://aip.baidubce.com/rest/2.0/image-process/v1/style_trans", accessToken, param + "&option=wave");
            } else if ("Lavender".equals(key)) {
                result = HttpPoster.post("https://aip.baidubce.com/rest/2.0/image-process/v1/style_trans", accessToken, param + "&option=lavender");
            } else if ("Mononoke".equals(key)) {
                result = HttpPoster.post("https://aip.baidubce.com/rest/2.0/image-process/v1/style_trans", accessToken, param + "&option=mononoke");
            } else if ("Scream".equals(key)) {
                result = HttpPoster.post("https://aip.baidubce.com/rest/2.0/image-process/v1/style_trans", accessToken, param + "&option=scream");
            } else if ("Gothic".equals(key)) {
                result = HttpPoster.post("https://aip.baidubce.com/rest/2.0/image-process/v1/style_trans", accessToken, param + "&option=gothic");
            } else if ("Segment".equals(key)) {//分割
                result = HttpPoster.post("https://aip.baidubce.com/rest/2.0/image-classify/v1/body_seg", accessToken, param + "&type=foreground");
            } else if ("Face".equals(key)) {
                result = HttpPoster.post("https://aip.baidubce.com/rest/2.0/image-classify/v1/body_analysis", accessToken, param);
            }

            if (!TextUtils.isEmpty(result)) {
                JSONObject jsonObject = new JSONObject(result);
                if ("Face".equals(key)) {
                    // A missing person_num reads as 0, so the Face branch falls through to
                    // returning the input unchanged.
                    int num = jsonObject.optInt("person_num");
                    if (num > 0) {
                        return cropToFace(input, ratio, jsonObject.optJSONArray("person_info"));
                    }
                } else {
                    String img64;
                    if ("Segment".equals(key)) {
                        // Segmentation returns its picture under foreground, while the style
                        // endpoints use image. An empty value is logged together with the whole
                        // reply.
                        img64 = jsonObject.optString("foreground");
                    } else {
                        img64 = jsonObject.optString("image");
                    }
                    if (!TextUtils.isEmpty(img64)) {
                        data = android.util.Base64.decode(img64, Base64.DEFAULT);
                        // The temp name is built from the source path's hash and the key, and the
                        // decoded reply is always stored with a png extension, whatever the input
                        // format was.
                        String tempPath = StoragePaths.newTempFilePath("temp_" + (path.hashCode()) + "_" + key, "png");
                        BitmapLoader.saveBytes(data, tempPath);
                        MediaObject newMedia = new MediaObject(tempPath);
                        Rect rect = new Rect();
                        // The clip is recomputed from ratio over the whole new image instead of
                        // copying the input's clip, since the uploaded bytes were normally already
                        // cropped.
                        MiscUtils.fixClipRect(ratio, newMedia.getWidth(), newMedia.getHeight(), rect);
                        newMedia.setClipRect(rect);
                        //旋转
                        newMedia.setAngle(input.getAngle());
                        // Rotation and filters carry over, so the result differs from the input
                        // only in its processed pixels.
                        List<VisualFilterConfig> list = input.getFilterList();
                        if (list != null && list.size() > 0) {
                            newMedia.changeFilterList(list);
                        }
                        return newMedia;
                    } else {
                        Log.e(TAG, "onProcess: " + result);
                    }
                }
            } else {
                Log.e(TAG, "onProcess: result is null ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return input;
    }

    /**
     * Moves the clip onto the first person's head. The box spans right_ear.x to left_ear.x
     * horizontally and top_head.y to neck.y vertically, and is then stretched to match ratio. If
     * no head passes the checks, the input's existing clip is kept.
     */
    private static MediaObject cropToFace(MediaObject input, float ratio, JSONArray jsonArray) {
        Rect faceRect = new Rect();
        int count = jsonArray.length();
        // Only the first reported person is examined, even when the reply lists several.
        count = Math.min(count, 1);
        for (int i = 0; i < count; i++) {
            try {
                JSONObject person = jsonArray.getJSONObject(i);
                JSONObject location = person.optJSONObject("location");
                // The person is skipped unless a location block has a score above 0.03 and
                // body_parts is present.
                boolean isLocation = location != null && location.optDouble("score") > 0.03;
                JSONObject body_parts = person.optJSONObject("body_parts");
                if (body_parts == null || !isLocation) {
                    continue;
                }
                int facePoint = 0;
                if (isPointConfident(null, body_parts.optJSONObject("top_head"), null)) {
                    facePoint++;
                }

                if (isPointConfident(null, body_parts.optJSONObject("neck"), null)) {
                    facePoint++;
                }

                if (isPointConfident(null, body_parts.optJSONObject("right_ear"), null)) {
                    facePoint++;
                }

                if (isPointConfident(null, body_parts.optJSONObject("left_ear"), null)) {
                    facePoint++;
                }

                // At least three of the four keypoints must pass isPointConfident, but all four
                // coordinates are then read to build the box.
                if (facePoint >= 3) {
                    faceRect.set(body_parts.optJSONObject("right_ear").optInt("x"),
                            body_parts.optJSONObject("top_head").optInt("y"),
                            body_parts.optJSONObject("left_ear").optInt("x"),
                            body_parts.optJSONObject("neck").optInt("y"));
                    // The ratio is width over height. Example: a 200x100 box with ratio 1 gives
                    // 2.0 > 1, so the target height is 200 and the inset is (100-200)/2 = -50; the
                    // negative inset grows the box 50 px above and below, to 200x200. A 100x200
                    // box grows 50 px left and right in the same way.
                    float rectF = faceRect.width() / (faceRect.height() + 0.0f);
                    Log.e(TAG, "onParseBody:------------ >" + faceRect + " >" + ratio + " >" + rectF);
                    if (rectF > ratio) {
                        float left = (faceRect.width() / ratio);
                        faceRect.inset(0, (int) ((faceRect.height() - left) / 2.0F));
                    } else if (rectF < ratio) {
                        float top = (faceRect.height() * ratio);
                        faceRect.inset((int) ((faceRect.width() - top) / 2.0F), 0);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            MediaObject newMedia = new MediaObject(input.getMediaPath());
            // An empty faceRect means no head qualified, so the new object copies the input's
            // float clip instead.
            if (!faceRect.isEmpty()) {
                newMedia.setClipRectF(new RectF(faceRect));
                // The input is updated too, so the caller's original object also carries the face
                // clip.
                input.setClipRectF(new RectF(faceRect));
            } else {
                newMedia.setClipRectF(input.getClipRectF());
            }
            newMedia.setAngle(input.getAngle());
            return newMedia;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A token that is already cached stays in use until it expires, even if the credentials change
     * here.
     */
    public static void setCredentials(String apiKey, String secretKey) {
        BaiduAiUtil.apiKey = apiKey;
        BaiduAiUtil.secretKey = secretKey;
    }

    public static boolean isConfigured() {
        return !TextUtils.isEmpty(apiKey) && !TextUtils.isEmpty(secretKey);
    }


    /**
     * A keypoint counts only when its score is above 0.2. A missing score reads as NaN through
     * optDouble, which fails the comparison.
     */
    private static boolean isPointConfident(Canvas canvas, JSONObject point, Paint paint) {
        return point.optDouble("score") > 0.2;
    }

    private static void refreshToken() {
        // tokenExpiry starts at 0, so the first call always requests a token.
        if (System.currentTimeMillis() > tokenExpiry || TextUtils.isEmpty(accessToken)) {
            String postDataStr = HttpClient.get("https://aip.baidubce" + ".com/oauth/2.0/token", new NameValuePair("grant_type", "client_credentials"), new NameValuePair("client_id", apiKey), new NameValuePair("client_secret", secretKey));
            if (!TextUtils.isEmpty(postDataStr)) {
                try {
                    JSONObject jsonObject = new JSONObject(postDataStr);
                    accessToken = jsonObject.optString("access_token");
                    int second = jsonObject.optInt("expires_in");
                    // expires_in is in seconds, and multiplying by 1000L makes the product a long
                    // so it cannot overflow an int. For example, 3600 gives an expiry 3,600,000 ms
                    // from now. A missing field reads as 0, which makes the token stale at once.
                    tokenExpiry = second * 1000L + System.currentTimeMillis();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
