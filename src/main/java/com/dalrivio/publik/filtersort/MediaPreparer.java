package com.dalrivio.publik.filtersort;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.models.MediaObject;

import java.io.File;
import java.util.List;

/**
 * Checks picked media before they are used: each file must still be there and each video must
 * have a length. The check runs off the main thread; the callbacks come on the main thread.
 */
public class MediaPreparer {
    private Context mContext;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public MediaPreparer(Context context) {
        mContext = context;
    }

    public void prepare(final List<MediaObject> list, final PrepareCallback callback) {
        callback.onPrepareStart();
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                boolean ok = list != null && list.size() > 0;
                if (ok) {
                    for (MediaObject media : list) {
                        if (media == null || !new File(media.getMediaPath()).exists()
                                || media.getDuration() <= 0) {
                            ok = false;
                            break;
                        }
                    }
                }
                final boolean prepared = ok;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (prepared) {
                            callback.onPrepared(list);
                        } else {
                            callback.onFailed();
                        }
                    }
                });
            }
        });
    }

    /**
     * onPrepared is the one a caller must handle; the others are optional.
     */
    public static abstract class PrepareCallback {

        public void onPrepareStart() {
        }

        public void onFailed() {
        }

        public abstract void onPrepared(List<MediaObject> list);
    }
}
