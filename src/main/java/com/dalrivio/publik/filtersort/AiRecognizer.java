package com.dalrivio.publik.filtersort;

import android.content.Context;

import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.Scene;
import com.dalrivio.publik.model.bean.FindText;

import java.util.List;

/**
 * Speech recognition of the edit's sound into subtitles. It needs a cloud recognition service,
 * and this build has none: it is not available, and a request reports no result.
 */
public class AiRecognizer extends ScrollDataModel {

    public interface RecognitionCallback {
        /**
         * The recognised sentences, or null and an error message (null: a plain failure).
         */
        void onResult(List<FindText.TextInfo> texts, String errorMsg);
    }

    private volatile boolean mCancelled;

    public AiRecognizer(Context context) {
        super(null);
    }

    /**
     * Whether a recognition service can be used: none in this build.
     */
    public static boolean isAvailable() {
        return false;
    }

    /**
     * Whether the scenes hold sound to recognise (a video with its sound on).
     */
    public boolean canRecognize(List<Scene> scenes) {
        if (!isAvailable() || scenes == null) {
            return false;
        }
        for (Scene scene : scenes) {
            for (MediaObject media : scene.getAllMedia()) {
                if (media.getMediaType() == MediaType.MEDIA_VIDEO_TYPE && !media.isAudioMute()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Without a service the callback gets no result (on the main thread), unless cancelled.
     */
    public void recognize(Context context, List<Scene> scenes, final RecognitionCallback callback) {
        mCancelled = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCancelled && !isDestroyed && callback != null) {
                    callback.onResult(null, null);
                }
            }
        });
    }

    public void cancel() {
        mCancelled = true;
    }
}
