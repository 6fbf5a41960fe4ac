/*
 * Loads an AE template and installs its parts into the recorder: the AE fragment, background
 * media, blend effects and looping music. loadTemplate either parses the template's data path
 * asynchronously with AEFragmentUtils.load or reuses a fragment that is already parsed. In both
 * cases it calls applyTemplate before reporting through ApplyCallback. applyTemplate clears the
 * recorder's resources before adding the new parts, and clearResources clears them without
 * installing anything.
 */
package com.dalrivio.lite.ae;

import android.text.TextUtils;

import com.alvaza.Music;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.MediaObject;
import com.alvaza.recorder.api.RecorderCore;
import com.alvaza.utils.AEFragmentUtils;
import com.alvaza.utils.Log;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.lite.ae.model.BackgroundMedia;

import java.util.Arrays;

/**
 * AE 模板替换工具
 */
public class TemplateApplier {
    /**
     * Passes false to clearAllResource, while applyTemplate passes true whenever a template
     * follows.
     */
    public static void clearResources(){
        RecorderCore.clearAllResource(false);
    }

    /**
     * A null template, or one without a data path, goes straight to applyTemplate. That clears the
     * recorder and, for a non-null template that already holds a fragment, installs it. The
     * callback is not called on this path.
     */
    public static void loadTemplate(final AETemplateInfo aeTemplateInfo,final ApplyCallback callback) {
        if (aeTemplateInfo == null || TextUtils.isEmpty(aeTemplateInfo.getDataPath())) {
            applyTemplate(aeTemplateInfo);
            return;
        }
        //添加占位
        if (aeTemplateInfo.getAEFragmentInfo() == null) {
            // Before loading, the template's media list is replaced by a list holding only the
            // camera media item.
            aeTemplateInfo.setMediaList(Arrays.asList(RecorderCore.getCameraMedia()));
            try {
                //加载AE模板
                AEFragmentUtils.load(aeTemplateInfo.getDataPath(), new AEFragmentUtils.AEFragmentListener() {
                    @Override
                    public void onLoadFailed(int i, String s) {
                        Log.e("RecorderAETemplateUtils", "Load ae template failed."
                                + "code:" + i + ",info:" + s);
                        if (null != callback) {
                            callback.onFailed(s);
                        }
                    }

                    @Override
                    public void onLoadComplete(AEFragmentInfo aeFragmentInfo) {
                        // The fragment is stored on the template first, so that applyTemplate can
                        // find it.
                        aeTemplateInfo.setAEFragmentInfo(false, aeFragmentInfo);
                        applyTemplate(aeTemplateInfo);

                        if (null != callback) {
                            callback.onLoaded(aeTemplateInfo);
                        }
                    }
                });
            } catch (InvalidArgumentException e) {
                if (null != callback) {
                    callback.onFailed(e.getMessage());
                }
            }
        } else {
            // Reuses the parsed fragment: the media list is reset to the camera item, the same
            // fragment is passed back through setAEFragmentInfo, and the template is applied and
            // reported synchronously.
            aeTemplateInfo.setMediaList(Arrays.asList(RecorderCore.getCameraMedia()));
            aeTemplateInfo.setAEFragmentInfo(false, aeTemplateInfo.getAEFragmentInfo());
            applyTemplate(aeTemplateInfo);
            if (null != callback) {
                callback.onLoaded(aeTemplateInfo);
            }
        }
    }

    private static void applyTemplate(AETemplateInfo aeTemplateInfo) {
        // The flag is true whenever a template follows; a null template only clears the recorder.
        RecorderCore.clearAllResource(aeTemplateInfo != null);
        if (aeTemplateInfo == null) {
            return;
        }

        if (aeTemplateInfo.getAEFragmentInfo() != null) {
            RecorderCore.addAEFragment(aeTemplateInfo.getAEFragmentInfo());
            // Every background and blend effect inherits the template's forced software-decoding
            // setting before it is added.
            for (BackgroundMedia backgroundMedia : aeTemplateInfo.getBackgroundMediaList()) {
                MediaObject background = backgroundMedia.getMediaObject();
                background.setForceSWDecoder(aeTemplateInfo.isForceSWDecoder());
                RecorderCore.addBackgroundMediaObject(background);
            }
            for (BlendEffectObject blendEffectObject : aeTemplateInfo.getBlendEffectList()) {
                blendEffectObject.setForceSWDecoder(aeTemplateInfo.isForceSWDecoder());
                RecorderCore.addBlendEffect(blendEffectObject);
            }

            Music music = aeTemplateInfo.getMusic();
            if (music != null) {
                // Template music is always set to repeat, whatever its own setting was.
                music.setEnableRepeat(true);
                RecorderCore.addMusic(music);
            }
        }

    }

    /**
     * onLoaded fires after the template has been applied. onFailed carries the loader's message or
     * the exception message.
     */
    public interface ApplyCallback {
        void onLoaded(AETemplateInfo aeTemplateInfo);

        void onFailed(String errInfo);
    }

}
