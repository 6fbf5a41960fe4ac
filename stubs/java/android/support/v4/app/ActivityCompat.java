// Stand-in for the old support library's ActivityCompat (com.android.support:support-compat, not in the
// build: its resources clash with androidx core's). ARouter's runtime (arouter-api 1.5.2) calls it to start
// the routed activity; on Android the support-to-androidx rewrite points these calls at androidx, and this
// class hands them on to androidx in the same way.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

public class ActivityCompat {

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode, Bundle options) {
        androidx.core.app.ActivityCompat.startActivityForResult(activity, intent, requestCode, options);
    }

    public static void startActivity(Context context, Intent intent, Bundle options) {
        ContextCompat.startActivity(context, intent, options);
    }
}
