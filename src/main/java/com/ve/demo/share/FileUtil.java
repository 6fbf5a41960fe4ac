package com.ve.demo.share;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.File;

/**
 * Uris for sharing files with other apps.
 */
public class FileUtil {

    /**
     * From API 24 a file is shared through the app's FileProvider (authority
     * "&lt;package&gt;.fileprovider"); before that as a file uri. The type is kept for callers that
     * share media of a given kind.
     */
    public static Uri getFileUri(Context context, String type, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return androidx.core.content.FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }
}
