/*
 * Fills a list supplied by the caller with template entries in a fixed order: nine are always
 * added, and a tenth, Light, only when a folder path is given.
 */
package com.dalrivio.lite.quik;

import android.text.TextUtils;

import com.dalrivio.lite.R;

import java.util.List;

class TemplateListBuilder {

    /**
     * Appends without clearing, so calling this twice on the same list duplicates every entry.
     */
    static void addTemplates(List<QuikHandler.TemplateInfo> quikTemplates,
                                     String grammyPath, String boxedPath, String epicPath,
                                     String slicePath, String sunnyPath, String radicalPath,
                                     String lovePath, String collagePath,
                                     String jollyPath, String folderPath) {
        quikTemplates.add(new QuikHandler.TemplateInfo(QuikHandler.QuikTemplate.Grammy, R.drawable.veliteuisdk_qk_grammy, grammyPath, "Grammy", true));
        quikTemplates.add(new QuikHandler.TemplateInfo(QuikHandler.QuikTemplate.Boxed, R.drawable.veliteuisdk_qk_boxed, boxedPath, "Boxed", true));
        quikTemplates.add(new QuikHandler.TemplateInfo(QuikHandler.QuikTemplate.Epic, R.drawable.veliteuisdk_qk_action, epicPath, "Epic", true));
        quikTemplates.add(new QuikHandler.TemplateInfo(QuikHandler.QuikTemplate.Slice, R.drawable.veliteuisdk_qk_slice, slicePath, "Slice", true));
        quikTemplates.add(new QuikHandler.TemplateInfo(QuikHandler.QuikTemplate.Sunny, R.drawable.veliteuisdk_qk_sunny, sunnyPath, "Sunny", true));
        // Radical reuses the Epic drawable and is labelled "Raw".
        quikTemplates.add(new QuikHandler.TemplateInfo(QuikHandler.QuikTemplate.Radical, R.drawable.veliteuisdk_qk_action, radicalPath, "Raw", false));
        quikTemplates.add(new QuikHandler.TemplateInfo(QuikHandler.QuikTemplate.Love, R.drawable.veliteuisdk_qk_love, lovePath, "Love", false));
        quikTemplates.add(new QuikHandler.TemplateInfo(QuikHandler.QuikTemplate.Collage, R.drawable.veliteuisdk_qk_collage, collagePath, "Collage", false));
        quikTemplates.add(new QuikHandler.TemplateInfo(QuikHandler.QuikTemplate.Jolly, R.drawable.veliteuisdk_qk_jolly, jollyPath, "Jolly", false));

        // TextUtils.isEmpty is true for both null and "", so either one skips the Light entry.
        if (!TextUtils.isEmpty(folderPath)) {
            // The file names are appended with no separator, so folderPath must end with one. For
            // example, a folder ending in "/" yields that folder followed directly by
            // "screen.mp4".
            quikTemplates.add(new QuikHandler.TemplateInfo(QuikHandler.QuikTemplate.Light, R.drawable.veliteuisdk_qk_light, folderPath + "veliteuisdk_music.mp3", folderPath + "screen.mp4", "Light.lottie", false));
        }
    }
}
