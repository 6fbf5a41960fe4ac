/*
 * Keeps the recording size mode in SharedPreferences and turns it into a maximum width/height in
 * pixels. `initContext` must run first, because every other method reads the static preferences
 * field it sets. Users who are not both logged in and VIP are capped at mode 2.
 */
package com.ve.demo.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.synerel.AppConfig;

public class AppConfiguration {


    private static SharedPreferences mSharedPreferences;

    private final static   String RECORDER_SIZE = "recorder_size";

    private static final String VER="ver";

    private final static int VTAG=1;

    public static int getMaxWH() {
        int recorderSizeMode = getRecorderSizeMode();
        return getMaxWH(recorderSizeMode);
    }

    /**
     * Maps mode 0 to 480, 1 to 540 and 3 to 1080; any other value, including the default 2, gives
     * 720.
     */
    public static int getMaxWH(int recorderSizeMode) {
        if (recorderSizeMode == 0) {
            return 480;
        } else if (recorderSizeMode == 1) {
            return 540;
        } else if (recorderSizeMode == 3) {
            return 1080;
        } else {
            return 720;
        }
    }

    public static int getRecorderSizeMode() {
        // Falls back to mode 2 when nothing has been saved yet.
        int recorderSizeMode = mSharedPreferences.getInt(RECORDER_SIZE, 2);
        if(AppConfig.isLogin()&&AppConfig.isVip()){
            return recorderSizeMode;
        }else{
            // For example, a stored 3 for a non-VIP user becomes min(3,2)=2, so `getMaxWH` returns
            // 720 instead of 1080.
            return Math.min(recorderSizeMode,2);
        }
    }

    public static void initContext(Context mContext) {
        mSharedPreferences = mContext.getSharedPreferences("jwrk", 0);
        int mVer=mSharedPreferences.getInt(VER,0);
        // A missing version key reads as 0, which is below `VTAG`, so defaults are written only
        // until `saveRecorderConfig` stamps the version.
        if(mVer<VTAG){
            saveRecorderConfig( 0,2);
        }
    }

    public static void saveRecorderConfig(int waterSizeMode, int recorderSizeMode) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putInt(RECORDER_SIZE, recorderSizeMode);
        edit.putInt(VER,VTAG);
        edit.apply();
    }
}
