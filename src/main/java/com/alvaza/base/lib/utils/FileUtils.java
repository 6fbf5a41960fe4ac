package com.alvaza.base.lib.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: existence checks, recursive delete and copies with progress.
 */
public class FileUtils {

    /**
     * Progress of a copy. onProgress gets the done part and the whole (in percent, so all is
     * 100); returning true stops the copy. pro == all is the last call of a finished copy.
     */
    public interface IExport2 {
        void onError();

        boolean onProgress(int pro, int all);
    }

    public static boolean isExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * Also accepts a content:// or file:// URI, which exists when it can be opened.
     */
    public static boolean isExist(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (context != null && (path.startsWith("content://") || path.startsWith("file://"))) {
            ParcelFileDescriptor pfd = null;
            try {
                pfd = context.getContentResolver().openFileDescriptor(Uri.parse(path), "r");
                return pfd != null;
            } catch (Exception e) {
                return false;
            } finally {
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return isExist(path);
    }

    public static void deleteAll(String path) {
        if (!TextUtils.isEmpty(path)) {
            deleteAll(new File(path));
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void deleteAll(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteAll(child);
                }
            }
        }
        file.delete();
    }

    /**
     * Makes sure the file can be written: a directory is created with its parents; for a file only
     * the parents are created.
     */
    public static File buildFile(File file, boolean isDirectory) {
        if (isDirectory) {
            file.mkdirs();
        } else {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
        }
        return file;
    }

    /**
     * Free space in MB on the volume holding path, or 0 when it cannot be read.
     */
    public static long getAvailableMB(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        if (file == null) {
            return 0;
        }
        try {
            StatFs statFs = new StatFs(file.getAbsolutePath());
            return statFs.getAvailableBytes() / (1024L * 1024L);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Copies on the calling thread. The listener, when given, is called on this thread too.
     *
     * @return true when the whole file was copied
     */
    public static boolean syncCopyFile(File src, File dst, IExport2 listener) {
        try {
            boolean done = copy(src, dst, listener, null);
            if (!done) {
                dst.delete();
            }
            return done;
        } catch (IOException e) {
            e.printStackTrace();
            dst.delete();
            if (listener != null) {
                listener.onError();
            }
            return false;
        }
    }

    /**
     * Copies on a new thread; the listener is called on the main thread. A copy stopped by the
     * listener or failed leaves no destination file.
     */
    public static void AsyncCopyFile(final File src, final File dst, final IExport2 listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!copy(src, dst, listener, handler)) {
                        dst.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    dst.delete();
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError();
                            }
                        });
                    }
                }
            }
        }, "AsyncCopyFile").start();
    }

    /**
     * @return false when the listener stopped the copy
     */
    private static boolean copy(File src, File dst, IExport2 listener, Handler handler) throws IOException {
        buildFile(dst, false);
        long total = src.length();
        InputStream in = new FileInputStream(src);
        OutputStream out;
        try {
            out = new FileOutputStream(dst);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[64 * 1024];
            long copied = 0;
            int lastPercent = -1;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                copied += read;
                int percent = total > 0 ? (int) (copied * 100 / total) : 100;
                // Each percent is reported once; 100 is left for the end.
                if (listener != null && percent != lastPercent && percent < 100) {
                    lastPercent = percent;
                    if (report(listener, handler, percent, 100)) {
                        return false;
                    }
                }
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }
        if (listener != null) {
            report(listener, handler, 100, 100);
        }
        return true;
    }

    /**
     * Calls onProgress on the handler's thread (or here without one) and waits for its answer.
     */
    private static boolean report(final IExport2 listener, Handler handler, final int pro, final int all) {
        if (handler == null) {
            return listener.onProgress(pro, all);
        }
        final boolean[] result = new boolean[1];
        final Object lock = new Object();
        final boolean[] answered = new boolean[1];
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean stop = listener.onProgress(pro, all);
                synchronized (lock) {
                    result[0] = stop;
                    answered[0] = true;
                    lock.notifyAll();
                }
            }
        });
        if (pro >= all) {
            // The last call needs no answer.
            return false;
        }
        synchronized (lock) {
            while (!answered[0]) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    return true;
                }
            }
            return result[0];
        }
    }
}
