package com.alvaza.base.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Device, screen and network helpers shared by the engine and the UI.
 */
public class CoreUtils {

    private static Context mContext;
    private static DisplayMetrics mMetrics;

    /**
     * Keeps the application context and its display metrics. Later calls refresh them.
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mMetrics = mContext.getResources().getDisplayMetrics();
    }

    /**
     * The metrics of the context given to init, or the system metrics before init.
     */
    public static DisplayMetrics getMetrics() {
        if (mMetrics == null) {
            if (mContext != null) {
                mMetrics = mContext.getResources().getDisplayMetrics();
            } else {
                return Resources.getSystem().getDisplayMetrics();
            }
        }
        return mMetrics;
    }

    public static int dpToPixel(float dp) {
        return Math.round(dp * getMetrics().density);
    }

    public static int dip2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Copies an asset to a file; missing parent directories are created. A copy that fails is
     * deleted.
     *
     * @return true when the file was written
     */
    public static boolean assetRes2File(AssetManager am, String assetPath, String dstPath) {
        if (am == null || TextUtils.isEmpty(assetPath) || TextUtils.isEmpty(dstPath)) {
            return false;
        }
        File dst = FileUtils.buildFile(new File(dstPath), false);
        try {
            InputStream in = am.open(assetPath);
            OutputStream out;
            try {
                out = new FileOutputStream(dst);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            dst.delete();
            return false;
        }
    }

    /**
     * 0 without a connection, 1 on Wi-Fi, 2 on mobile data, 3 on any other connected network.
     */
    @SuppressWarnings("deprecation")
    public static int checkNetworkInfo(Context context) {
        if (context == null) {
            return 0;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return 0;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
            return 1;
        }
        if (type == ConnectivityManager.TYPE_MOBILE) {
            return 2;
        }
        return 3;
    }

    /**
     * The versionName of the context's package, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean hasIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasJELLY_BEAN_MR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasL() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean hasP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * True when the screen has a navigation bar: the real display is taller (or wider) than the
     * area given to apps.
     */
    @SuppressWarnings("deprecation")
    public static boolean checkDeviceVirtualBar(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return false;
        }
        Display display = wm.getDefaultDisplay();
        Point real = new Point();
        Point usable = new Point();
        display.getRealSize(real);
        display.getSize(usable);
        return real.y > usable.y || real.x > usable.x;
    }

    /**
     * Hides the navigation bar; it comes back for a moment on a swipe from the edge.
     */
    @SuppressWarnings("deprecation")
    public static void hideVirtualBar(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (hasKitKat()) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(flags);
    }
}
