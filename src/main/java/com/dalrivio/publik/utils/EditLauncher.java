package com.dalrivio.publik.utils;

import android.app.Activity;
import android.content.Intent;

import com.alvaza.models.Scene;

import java.util.ArrayList;

/**
 * Opens the full editor with scenes from a screen of this layer (the editor's class is named, as
 * it sits in the layer above). The editor saves them as a new draft ("param_create_short").
 */
public class EditLauncher {

    private static final String EDITOR = "com.dalrivio.pro.VideoEditActivity";

    public static void launch(Activity activity, ArrayList<Scene> scenes, int requestCode) {
        Intent intent = new Intent();
        intent.setClassName(activity, EDITOR);
        intent.putExtra("param_create_short", true);
        intent.putParcelableArrayListExtra("intent_extra_scene", scenes);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(0, 0);
    }
}
