/*
 * Turns the raw tags of a loaded project into the app's own tag objects and gives transitions and
 * effects the filter ids found for them. resolveTags visits each scene's transition first, then
 * the effect list of each media object in that scene, and finally the project-level effects,
 * changing those objects in place. All lookups go through the FilterManager, EffectRepository and
 * EffectManager singletons, so those must already know the filters and effects. In some failure
 * cases a transition is removed from its scene.
 */
package com.dalrivio.publik.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.internal.LinkedTreeMap;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.Transition;
import com.dalrivio.publik.adapter.EffectsDataAdapter;
import com.dalrivio.publik.cache.EffectRepository;
import com.dalrivio.publik.model.AssetInfo;
import com.dalrivio.publik.model.EffectData;
import com.dalrivio.publik.model.EffectsTag;
import com.dalrivio.publik.model.ShortVideoInfoImp;
import com.dalrivio.publik.model.TransitionTagInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EffectTagResolver {
    public void resolveTags(Context context, ShortVideoInfoImp project) {
        List<Scene> sceneList = project.getSceneList();
        if (sceneList != null && sceneList.size() > 0) {
            int sceneSize = sceneList.size();
            for (int i = 0; i < sceneSize; ++i) {
                Scene scene = sceneList.get(i);
                Transition transition = scene.getTransition();
                if (transition != null) {
                    Object tagObj = transition.getTag();
                    // A map tag is the form Gson gives a JSON object read into an Object field.
                    // Its mPath entry names the transition resource.
                    if (tagObj instanceof LinkedTreeMap) {
                        LinkedTreeMap<String,Object> tag = (LinkedTreeMap) tagObj;
                        // Concatenating with an empty string turns a missing entry into the text
                        // "null" instead of throwing.
                        String url = ""+tag.get("mPath");
                        int filterId = FilterManager.getInstance().getFilterId(url);
                        if (-1 != filterId) {
                            transition.setFilterId(filterId);
                            // 编辑Tag为自己的实体类型
                            try {
                                TransitionTagInfo vitaTransTag = new TransitionTagInfo();
                                // Gson reads JSON numbers into Object as Double, so a sort id of
                                // 3.0 is parsed and then truncated to 3. A missing mSortId becomes
                                // "null", parseDouble throws, and the catch below drops the whole
                                // transition.
                                double aDouble = Double.parseDouble(""+tag.get("mSortId"));
                                vitaTransTag.setSortId((int) aDouble);
                                vitaTransTag.setPath(url);
                                vitaTransTag.setFilterId(filterId);
                                transition.setTag(vitaTransTag);
                            } catch (Exception e) {
                                e.printStackTrace();
                                scene.setTransition(null);
                            }
                        }
                    } else if (tagObj instanceof String) {
                        String filterName = (String) tagObj;
                        int filterId = FilterManager.getInstance().getFilterId(filterName);
                        if (-1 != filterId) {
                            transition.setFilterId(filterId);
                        } else if (filterName.startsWith("asset://transition/")) {
                            AssetInfo assetInfo = new AssetInfo("Json", "",
                                    "", filterName, 0L);
                            if (FilterManager.getInstance().registerAsset(assetInfo,null)) {
                                transition.setFilterId(assetInfo.getFilterId());
                            } else {
                                scene.setTransition(null);
                            }
                        }
                    }
                }
                List<MediaObject> mediaObjectArrayList = scene.getAllMedia();
                int mediaSize = mediaObjectArrayList.size();
                for (int j = 0; j < mediaSize; ++j) {
                    MediaObject media = mediaObjectArrayList.get(j);
                    ArrayList<EffectInfo> effectInfoList = media.getEffectInfos();
                    if (effectInfoList != null) {
                        int infoSize = effectInfoList.size();
                        if (infoSize > 0) {
                            for (int k = 0; k < infoSize; ++k) {
                                EffectInfo info = effectInfoList.get(k);
                                Object objTag = info.getTag();
                                // Only effects whose tag is still a raw map are converted; tags of
                                // any other type are skipped.
                                if (objTag instanceof Map) {
                                    Map oldTags = (Map) objTag;
                                    String key = EffectsTag.getUrl(oldTags);
                                    if (!TextUtils.isEmpty(key)) {
                                        EffectData data = EffectRepository.getInstance().findByUrl(key);
                                        // For a repository hit of a supported type, the effect is
                                        // loaded for this media path, its file path is mapped to
                                        // its filter id, and the map tag is replaced by a typed
                                        // EffectsTag.
                                        if (data != null && EffectsDataAdapter.isSupportedType(data.getType())) {
                                            EffectManager.getInstance().loadEffect(context,data,null,media.getMediaPath());
                                            EffectManager.getInstance().putFilterId(data.getFilePath(),data.getFilterId());
                                            info.setTag(new EffectsTag(data.getName(), data.getUrl(), data.getType(), data.getFilterId()));
                                            info.setFilterId(data.getFilterId());
                                        } else {
                                            // Unknown or unsupported effects keep their map tag
                                            // and take whatever id EffectManager returns for the
                                            // URL.
                                            info.setFilterId(EffectManager.getInstance().getFilterId(key));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        List<EffectInfo> videoEffectList = project.getEffectInfos();
        if (videoEffectList != null) {
            int videoEffectSize = videoEffectList.size();
            for (int i = 0; i < videoEffectSize; ++i) {
                applyFilterId(videoEffectList.get(i));
            }
        }
    }

    /**
     * Only refreshes the id of effects that already carry an EffectsTag with a non-empty URL. Map
     * tags are left alone, so project-level effects are never converted the way per-media ones
     * are.
     */
    private void applyFilterId(EffectInfo info) {
        Object tag = info.getTag();
        if (tag instanceof EffectsTag) {
            EffectsTag effectTag = (EffectsTag) tag;
            String filterPath = effectTag.getUrl();
            if (!TextUtils.isEmpty(filterPath)) {
                info.setFilterId(EffectManager.getInstance().getFilterId(filterPath));
            }
        }
    }

}
