/*
 * Static helpers for the recorder: choosing encoder-friendly output sizes, mapping the stored
 * audio-source setting to a codec value, opening content or file URIs, reading a video's duration
 * and dimensions, and reporting storage in megabytes. fixOutputSize asks findVideoCapabilities for
 * the first AVC encoder's limits, clamps the size against them and rounds each side with
 * alignToMultiple. getVideoInfo opens content and file URIs through the ContentResolver itself
 * before handing the descriptor to MediaMetadataRetriever, and falls back to a fixed placeholder
 * when metadata cannot be read. None of the methods keep state between calls.
 */
package com.sr.uisdk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Range;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sr.uisdk.model.VideoInfo2;
import com.alvaza.base.lib.utils.LogUtil;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;

public class MediaUtils {

    /**
     * Maps the stored audio-source setting to a codec value. 0 gives 1. From Android 10 (Q) on, 1
     * gives 2 and 2 gives 3, but on older releases both collapse to 1. Anything else, including
     * the default -1 that SrConfig stores, gives 0.
     */
    public static int toCodecLevel(int value) {
        int v = 0;
        if (value == 1 || value == 2) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                v = 1;
            } else {
                if (value == 1) {
                    v = 2;
                } else if (value == 2) {
                    v = 3;
                }
            }
        } else if (value == 0) {
            v = 1;
        }
        return v;
    }

    /**
     * Rounds to the nearest multiple, and a remainder of half the multiple or more rounds up: with
     * 16, 1279 becomes 1280 and 1270 becomes 1264; with 2, 811 becomes 812. A multiple of 0
     * returns the value unchanged instead of dividing by zero.
     */
    public static int alignToMultiple(int value, int multiple) {
        if (multiple == 0) return value;
        int remainder = value % multiple;
        if (remainder == 0) return value;
        return value + (remainder >= multiple / 2 ? (multiple - remainder) : -remainder);
    }

    /**
     * Scans the codec list in order and returns the video capabilities of the first encoder that
     * lists the MIME type, matched without regard to case; decoders are skipped. Returns null
     * before Lollipop or when no encoder matches.
     */
    @Nullable
    public static MediaCodecInfo.VideoCapabilities findVideoCapabilities(String mimeType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (!info.isEncoder()) {
                    continue;
                }
                String[] types = info.getSupportedTypes();
                for (String type : types) {
                    if (mimeType.equalsIgnoreCase(type)) {
                        MediaCodecInfo.CodecCapabilities codecCapabilities = info.getCapabilitiesForType(mimeType);
                        return codecCapabilities.getVideoCapabilities();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Opens a content or file URI read-only through the ContentResolver and returns its
     * descriptor. Any other path, or an open that fails, yields null, because every exception is
     * caught and printed.
     */
    @Nullable
    public static FileDescriptor openFileDescriptor(Context context, String mPath) {
        FileDescriptor fd = null;
        try {
            if (!TextUtils.isEmpty(mPath) && mPath.startsWith("content") || mPath.startsWith("file")) {
                ContentResolver resolver = context.getContentResolver();
                ParcelFileDescriptor pfd = resolver.openFileDescriptor(Uri.parse(mPath), "r");
                fd = pfd.getFileDescriptor();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fd;
    }

    /**
     * Rewrites outputSize in place so it fits the first AVC encoder's limits. The longer side is
     * capped at the encoder's larger upper bound, itself capped at 3840, and a 16:9 box is built
     * from that cap. Frames narrower than 16:9 keep the box's short side and derive the long side;
     * wider frames keep the long side. Example with generous limits: 1440x1080 gives limit 1440
     * and short side 1440/16*9 = 810, so with aspect 1.333 the width is (int)(810*1.333) = 1080
     * and the result is 1080x810. Nothing changes before Lollipop or when no AVC encoder is found.
     */
    public static void fixOutputSize(Size2 outputSize, boolean is4kSupport) {
        float aspectRatio = (float) outputSize.getWidth() / (float) outputSize.getHeight();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecInfo.VideoCapabilities videoCapabilities = findVideoCapabilities("video/avc");
            if (videoCapabilities != null) {
                Range<Integer> widthRangeL = videoCapabilities.getSupportedWidths();
                Range<Integer> heightRangeL = videoCapabilities.getSupportedHeights();
                LogUtil.i("Utils", "fixOutputSize:  getSupported:" + widthRangeL + "*" + heightRangeL + " src: " + outputSize);
                // Fallback bounds, kept if reading the encoder's upper width or height throws.
                int getSupportW = 1280;
                int getSupportH = 720;
                try {
                    getSupportW = Math.min(3840, widthRangeL.getUpper());
                    getSupportH = Math.min(3840, heightRangeL.getUpper());
                } catch (Exception e) {
                    e.printStackTrace();
                }


                int limitDimension = Math.min(Math.max(outputSize.getWidth(), outputSize.getHeight()), Math.max(getSupportW, getSupportH));
                int limitDimensionShortener = (int) (limitDimension / 16f * 9f);

                // Portrait input is treated as landscape by inverting the ratio, and the swap is
                // undone when setting the size, so a 1080x1440 input comes out as 810x1080.
                boolean exchange = outputSize.getWidth() < outputSize.getHeight();
                if (exchange) {
                    aspectRatio = 1f / aspectRatio;
                }

                if (aspectRatio < 16f / 9f) {
                    int w = (int) (limitDimensionShortener * aspectRatio);
                    if (exchange) {
                        outputSize.setSize(limitDimensionShortener, w);
                    } else
                        outputSize.setSize(w, limitDimensionShortener);
                } else {
                    int w = (int) (limitDimension / (aspectRatio));
                    if (exchange) {
                        outputSize.setSize(w, limitDimension);
                    } else
                        outputSize.setSize(limitDimension, w);
                }
                LogUtil.i("Utils", "fixOutputSize: align: " + is4kSupport + " limit（" + limitDimension + "*" + limitDimensionShortener + "), outputSize:" + outputSize + " aspectRatio:" + aspectRatio);
                // Width goes to a multiple of 16 when is4kSupport is set, otherwise to a multiple
                // of 2; height always goes to a multiple of 2. So 1080x810 stays as it is.
                outputSize.width = alignToMultiple(outputSize.width, is4kSupport ? 16 : 2);
                outputSize.height = alignToMultiple(outputSize.height, 2);
                LogUtil.i("Utils", "fixOutputSize: 1:" + outputSize);

            }
        }
    }

    /**
     * Free space in whole megabytes, since integer division drops the remainder. Returns 0 when
     * StatFs throws, for example on a path it cannot stat.
     */
    public static long getAvailableMB(String mCustomPath) {
        try {
            return new StatFs(mCustomPath).getAvailableBytes() / 1024 / 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads a video's duration, width and height. Content and file URIs are opened through the
     * ContentResolver and passed to the retriever as a descriptor. Any other string, or a URI that
     * fails to open, is handed to MediaMetadataRetriever as a path. Any RuntimeException gives the
     * placeholder VideoInfo2(1, 100, 100); this includes a NumberFormatException when a metadata
     * key is missing. Other throwables release the retriever and are rethrown unchecked.
     */
    @NonNull
    public static VideoInfo2 getVideoInfo(Context context, String uri) {
        try {
            MediaMetadataRetriever mmr = null;
            VideoInfo2 info;
            try {
                mmr = new MediaMetadataRetriever();
                ParcelFileDescriptor pfd = null;
                FileDescriptor fd = null;
                try {
                    if (!TextUtils.isEmpty(uri) && uri.startsWith("content") || uri.startsWith("file")) {
                        pfd = context.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
                        fd = pfd.getFileDescriptor();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The descriptor is closed as soon as the retriever has taken it, whether or not
                // setDataSource succeeds. A failure to close is a checked IOException, which is
                // released and rethrown through the outer catch.
                if (null != fd) {
                    try {
                        mmr.setDataSource(fd);
                    } finally {
                        pfd.close();
                    }
                } else {
                    mmr.setDataSource(uri);
                }

                String time = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                info = new VideoInfo2(Integer.parseInt(time), Integer.parseInt(width), Integer.parseInt(height));
            } catch (RuntimeException ex) {
                if (mmr != null) {
                    mmr.release();
                }
                return new VideoInfo2(1, 100, 100);
            } catch (Throwable e) {
                if (mmr != null) {
                    mmr.release();
                }
                throw e;
            }
            // The retriever is released on the success path as well, after all three values have
            // been parsed.
            mmr.release();
            return info;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Total capacity in whole megabytes, returning 0 on failure in the same way as getAvailableMB.
     */
    public static long getTotalMB(String mCustomPath) {
        try {
            return new StatFs(mCustomPath).getTotalBytes() / 1024 / 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    // Rethrows checked exceptions (such as those from release()) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
