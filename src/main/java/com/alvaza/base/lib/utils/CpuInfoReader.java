package com.alvaza.base.lib.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads /proc/cpuinfo once; later calls give the text read the first time.
 */
public class CpuInfoReader {

    private static String mCpuInfo;

    /**
     * The whole of /proc/cpuinfo, or "" when it cannot be read.
     */
    public static synchronized String readCpuAllInfo() {
        if (mCpuInfo != null) {
            return mCpuInfo;
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            LogUtil.w("CpuInfoReader", "readCpuAllInfo: " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        mCpuInfo = sb.toString();
        return mCpuInfo;
    }
}
