package com.alvaza.base.downfile.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.base.lib.utils.ThreadPoolUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one URL to a file over HTTP. The file is written beside the save path as ".tmp" and
 * renamed when complete, so a save path that exists always holds a whole file. With an empty save
 * path the file goes to the app's cache directory. Callbacks come on the main thread.
 */
public class DownLoadUtils {

    private static final String TAG = "DownLoadUtils";
    /**
     * Downloads that have started and not ended, for forceCancelAll.
     */
    private static final Set<DownLoadUtils> mRunning = new HashSet<>();

    private final Context mContext;
    private final long mId;
    private final String mUrl;
    private final String mSavePath;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private int mInterval = 1;
    private int mItemTime = 0;
    private int mRetryCount = 0;
    private int mTimeout = 30;
    private int mBufferSize = 8;
    private boolean mPost = false;
    private volatile boolean mCancel = false;

    public DownLoadUtils(Context context, long id, String url, String savePath) {
        mContext = context != null ? context.getApplicationContext() : null;
        mId = id;
        mUrl = url;
        mSavePath = savePath;
    }

    /**
     * Progress is reported when it has grown by at least this many percent.
     */
    public void setInterval(int percent) {
        mInterval = Math.max(1, percent);
    }

    /**
     * At least this many milliseconds pass between two progress reports.
     */
    public void setItemTime(int ms) {
        mItemTime = Math.max(0, ms);
    }

    /**
     * @param retryCount     further tries after a failed read
     * @param timeoutSeconds connect and read timeout
     * @param bufferSize     read buffer in KB
     */
    public void setConfig(int retryCount, int timeoutSeconds, int bufferSize) {
        mRetryCount = Math.max(0, retryCount);
        if (timeoutSeconds > 0) {
            mTimeout = timeoutSeconds;
        }
        if (bufferSize > 0) {
            mBufferSize = bufferSize;
        }
    }

    /**
     * true sends the request as POST, false (the default) as GET.
     */
    public void setMethod(boolean post) {
        mPost = post;
    }

    /**
     * Stops this download; its listener gets Canceled.
     */
    public void setCancel() {
        mCancel = true;
    }

    /**
     * Stops every running download.
     */
    public static void forceCancelAll() {
        synchronized (mRunning) {
            for (DownLoadUtils item : mRunning) {
                item.mCancel = true;
            }
        }
    }

    /**
     * Starts the download on a pool thread.
     */
    public void DownFile(final IDownFileListener listener) {
        mCancel = false;
        synchronized (mRunning) {
            mRunning.add(this);
        }
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                try {
                    download(listener);
                } finally {
                    synchronized (mRunning) {
                        mRunning.remove(DownLoadUtils.this);
                    }
                }
            }
        });
    }

    private File getTarget() {
        if (!TextUtils.isEmpty(mSavePath)) {
            return new File(mSavePath);
        }
        File dir = mContext != null ? mContext.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
        return new File(dir, "download_" + mId);
    }

    private void download(IDownFileListener listener) {
        if (TextUtils.isEmpty(mUrl)) {
            onFailed(listener, -2);
            return;
        }
        if (mContext != null && CoreUtils.checkNetworkInfo(mContext) == 0) {
            onFailed(listener, -1);
            return;
        }
        File target = getTarget();
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File temp = new File(target.getAbsolutePath() + ".tmp");
        int code = -2;
        for (int attempt = 0; attempt <= mRetryCount && !mCancel; attempt++) {
            code = fetch(temp, listener);
            if (code != -2) {
                // Done, no network, or an answer from the server: trying again would not help.
                break;
            }
        }
        if (mCancel) {
            temp.delete();
            postCanceled(listener);
            return;
        }
        if (code != 0) {
            temp.delete();
            onFailed(listener, code);
            return;
        }
        if (target.exists()) {
            target.delete();
        }
        if (!temp.renameTo(target)) {
            temp.delete();
            onFailed(listener, -2);
            return;
        }
        postFinished(listener, target.getAbsolutePath());
    }

    /**
     * @return 0 when the whole body was written, -1 when the host cannot be reached, an HTTP
     * status for an error answer, -2 when reading or writing failed or it was cancelled
     */
    private int fetch(File temp, final IDownFileListener listener) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setRequestMethod(mPost ? "POST" : "GET");
            conn.setConnectTimeout(mTimeout * 1000);
            conn.setReadTimeout(mTimeout * 1000);
            conn.setInstanceFollowRedirects(true);
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                LogUtil.e(TAG, "download " + mUrl + " failed: HTTP " + status);
                return status;
            }
            long total = conn.getContentLengthLong();
            in = conn.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[mBufferSize * 1024];
            long done = 0;
            int lastProgress = 0;
            long lastTime = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (mCancel) {
                    return -2;
                }
                out.write(buffer, 0, read);
                done += read;
                if (total > 0) {
                    int progress = (int) (done * 100 / total);
                    long now = System.currentTimeMillis();
                    if (progress < 100 && progress - lastProgress >= mInterval && now - lastTime >= mItemTime) {
                        lastProgress = progress;
                        lastTime = now;
                        postProgress(listener, progress);
                    }
                }
            }
            out.flush();
            if (total > 0 && done != total) {
                LogUtil.e(TAG, "download " + mUrl + " incomplete: " + done + "/" + total);
                return -2;
            }
            postProgress(listener, 100);
            return 0;
        } catch (UnknownHostException | ConnectException e) {
            LogUtil.e(TAG, "download " + mUrl + " failed: " + e);
            return -1;
        } catch (IOException e) {
            LogUtil.e(TAG, "download " + mUrl + " failed: " + e);
            return -2;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void postProgress(final IDownFileListener listener, final int progress) {
        if (listener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(mId, progress);
            }
        });
    }

    /**
     * A listener that knows onFailed gets it; any other is told Canceled.
     */
    private void onFailed(final IDownFileListener listener, final int code) {
        if (listener instanceof IDownListener) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((IDownListener) listener).onFailed(mId, code);
                }
            });
        } else {
            postCanceled(listener);
        }
    }

    private void postFinished(final IDownFileListener listener, final String path) {
        if (listener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.Finished(mId, path);
            }
        });
    }

    private void postCanceled(final IDownFileListener listener) {
        if (listener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.Canceled(mId);
            }
        });
    }
}
