/*
 * Loads an edit into a VirtualVideo in a fixed order: scenes, the outer titling and effects flag,
 * special effects, filter, MV, caption words, subtitles, sticker subtitles and finally collages.
 * Scenes go first, so everything added after can be placed over them.
 */
package com.dalrivio.pro.helper;

import com.alvaza.VirtualVideo;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.Scene;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.caption.CaptionLiteObject;
import com.dalrivio.publik.model.CollageInfo;
import com.dalrivio.publik.model.StickerInfo;
import com.dalrivio.publik.model.WordInfo;
import com.dalrivio.publik.utils.CollageUtils;
import com.dalrivio.publik.utils.EditParams;
import com.dalrivio.publik.utils.VideoEffectUtils;

import java.util.List;

/**
 * Puts an edit into a video: the scenes, the special effects, the filter, the MV, the subtitles and
 * stickers, and the picture-in-picture media. The sound is added apart (SoundMixer).
 *
 * 加载编辑数据到虚拟视频
 */
public class VideoLoader {

    /**
     * Any list may be null. The collages become the ones CollageUtils changes later.
     */
    public static void load(VirtualVideo video, List<Scene> scenes, List<EffectInfo> effects,
                            VisualFilterConfig filter, boolean enableTitlingAndSpEffectOuter,
                            List<WordInfo> words, List<CaptionLiteObject> subtitles,
                            List<StickerInfo> stickers, List<CollageInfo> collages, EditParams params) {
        // A null video makes the whole call a no-op; otherwise params must not be null, since the
        // MV id is read from it.
        if (video == null) {
            return;
        }
        if (scenes != null) {
            for (Scene scene : scenes) {
                video.addScene(scene);
            }
        }
        video.setEnableTitlingAndSpEffectOuter(enableTitlingAndSpEffectOuter);
        VideoEffectUtils.addEffects(video, effects);
        if (filter != null) {
            // An invalid filter is only logged; the rest of the edit still loads without it.
            try {
                video.changeFilter(filter);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }
        video.setMV(params.getMvId());
        if (words != null) {
            for (WordInfo word : words) {
                // Null words and words without a caption object are skipped.
                if (word != null && word.getCaptionObject() != null) {
                    video.addCaption(word.getCaptionObject());
                }
            }
        }
        if (subtitles != null) {
            for (CaptionLiteObject subtitle : subtitles) {
                video.addSubtitle(subtitle);
            }
        }
        if (stickers != null) {
            for (StickerInfo sticker : stickers) {
                // Each part of a sticker is added as a subtitle, the same way as the plain
                // subtitles above; the sticker entries themselves must not be null.
                List<CaptionLiteObject> list = sticker.getList();
                if (list != null) {
                    for (CaptionLiteObject object : list) {
                        video.addSubtitle(object);
                    }
                }
            }
        }
        CollageUtils.attachCollages(video, collages);
    }
}
