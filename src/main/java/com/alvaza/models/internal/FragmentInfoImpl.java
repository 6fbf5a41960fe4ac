/*
 * Describes an animation composition as an editable template: its size, duration and frame rate
 * taken from the composition, trim points, render mode, images folder and its layers. setLayers
 * gives each layer of unknown type an edit or non-edit type by name and sorts the layers by the
 * start of their first time line. partitionLayers must follow to fill the editable and
 * non-editable lists that getLayer and their getters read. The list getters return new lists, but
 * the layer objects in them are shared.
 */
package com.alvaza.models.internal;

import com.animation.core.AnimationComposition;
import com.alvaza.models.AEFragmentInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentInfoImpl implements AEFragmentInfo {
    //可替换图层标记
    private static final String REPLACEABLE_KEY = "Replaceable".toLowerCase();
    //来自图片的图层标记
    private static final String FROM_PIC_KEY = "fromPic".toLowerCase();

    public int editLevel;
    // output frame rate, set once the timeline is prepared
    public int frameRate;

    //动画工程
    private AnimationComposition composition;

    private int width;
    private int height;
    //所有图层信息
    private List<AEFragmentInfo.LayerInfo> layers = new ArrayList<>();
    //可编辑图层
    private List<LayerInfoImpl> editableLayers = new ArrayList<>();

    //非编辑图层
    private List<LayerInfoImpl> nonEditableLayers = new ArrayList<>();

    //编辑模版截取起点
    private float trimStart = 0;
    //编辑模版截取终点
    private float trimEnd = 0;
    //渲染模型: 0或1
    private int renderMode = 0;

    private boolean useAllScene;

    private String imagesFolder;

    public FragmentInfoImpl(AnimationComposition composition) {
        // Width and height are read once from the composition bounds and never refreshed.
        this.composition = composition;
        width = composition.getBounds().width();
        height = composition.getBounds().height();

    }

    /**
     * Copies only the composition and size; copy fills in the other fields.
     */
    private FragmentInfoImpl(FragmentInfoImpl item) {
        this.composition = item.composition;
        width = composition.getBounds().width();
        height = composition.getBounds().height();
    }

    public String getImagesFolder() {
        return imagesFolder;
    }

    public AEFragmentInfo.LayerInfo getLayer(String refId) {
        // Looks in the editable list, then the non-editable one; a match in the second overwrites
        // one from the first. Returns null if neither list holds the refId, including before
        // partitionLayers has run.
        AEFragmentInfo.LayerInfo target = null;
        int neSize = editableLayers.size();
        for (int i = 0; i < neSize; i++) {
            AEFragmentInfo.LayerInfo item = editableLayers.get(i);
            if (item.getRefId().equals(refId)) {
                target = item;
                break;
            }
        }
        neSize = nonEditableLayers.size();

        for (int i = 0; i < neSize; i++) {
            AEFragmentInfo.LayerInfo item = nonEditableLayers.get(i);
            if (item.getRefId().equals(refId)) {
                target = item;
                break;
            }
        }
        return target;
    }


    /**
     * 获取可编辑的素材列表
     */
    public List<LayerInfoImpl> getEditableLayers() {
        ArrayList<LayerInfoImpl> result = new ArrayList<>(editableLayers);

        return result;
    }

    /**
     * 获取非编辑的素材列表
     */
    public List<LayerInfoImpl> getNonEditableLayers() {
        return new ArrayList<>(nonEditableLayers);
    }

    public float getAspectRatio() {
        // A height of 0 yields infinity or NaN from the float division.
        return (float) width / height;
    }

    /**
     * layers列表分类并排序
     */
    public void setLayers(List<LayerInfoImpl> layers, int mEditLevel) {
        // Replaces the previous layers even when the new list is null or empty, leaving none.
        this.layers.clear();
        if (layers != null) {
            if (layers.size() > 0) {
                for (AEFragmentInfo.LayerInfo item : layers) {
                    // Only layers still UNKNOWN are typed; types set earlier are kept. The name is
                    // lower-cased, so matching ignores case.
                    if (item.getLayerType() == AEFragmentInfo.LayerType.UNKNOWN) {
                        String name = item.getName().toLowerCase();
                        // At edit level 2 or more a layer is editable only if its name starts with
                        // "replaceable" or contains "frompic"; below that every layer is editable
                        // unless its name mentions a background.
                        if (mEditLevel >= 2) {
                            if (name.startsWith(REPLACEABLE_KEY)
                                    || name.contains(FROM_PIC_KEY)) {
                                item.setLayerType(AEFragmentInfo.LayerType.EDIT);
                            } else {
                                item.setLayerType(AEFragmentInfo.LayerType.NONE_EDIT);
                            }
                        } else {
                            if (name.contains("background".toLowerCase()) || name.contains(
                                    "背景".toLowerCase())) {
                                item.setLayerType(AEFragmentInfo.LayerType.NONE_EDIT);
                            } else {
                                item.setLayerType(AEFragmentInfo.LayerType.EDIT);
                            }
                        }
                    }
                }

                //图层按第一条时间线的起始时间排序
                Collections.sort(layers);
                // The caller's list was sorted in place above, so it shares this order; layers
                // without time lines compare equal to every other layer.
                this.layers.addAll(layers);
            }
        }
    }

    @Override
    public AEFragmentInfo copy() {
        // editLevel and frameRate keep their defaults in the copy. The full layer list gets copies
        // through copy, and the two partitioned lists get separate duplicates, so the copy's
        // partitioned lists do not hold the same objects as its layers list.
        FragmentInfoImpl copy = new FragmentInfoImpl(this);
        copy.trimStart = trimStart;
        copy.trimEnd = trimEnd;
        copy.useAllScene = useAllScene;
        copy.imagesFolder = imagesFolder;
        copy.renderMode = renderMode;
        if (layers != null) {
            int size = layers.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    copy.layers.add(layers.get(i).copy());
                }
            }
        }
        if (editableLayers != null) {
            int size = editableLayers.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    copy.editableLayers.add(editableLayers.get(i).duplicate());
                }
            }
        }

        if (nonEditableLayers != null) {
            int size = nonEditableLayers.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    copy.nonEditableLayers.add(nonEditableLayers.get(i).duplicate());
                }
            }
        }
        return copy;

    }

    public int getRenderType(){
        return renderMode;
    }

    @Override
    public float getDuration() {
        // The composition's duration divided by 1000; seekTo in FragTimeLineInfo multiplies
        // seconds by 1000 before passing them on.
        return composition.getDuration() / 1000f;
    }


    @Override
    public float getFPS() {
        return composition.getFrameRate();
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public List<AEFragmentInfo.LayerInfo> getLayers() {
        List<AEFragmentInfo.LayerInfo> result = new ArrayList<>();
        result.addAll(layers);
        return result;
    }

    @Override
    public float getTrimEnd() {
        return trimEnd;
    }

    @Override
    public float getTrimStart() {
        return trimStart;
    }

    @Override
    public String getVersion() {
        return "";
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public boolean isUseAllScene() {
        return useAllScene;
    }

    public AnimationComposition getComposition() {
        return composition;
    }

    /**
     * AE工程按图层进行分类，
     * 分为非编辑图层
     * 可编辑图层
     */
    public void partitionLayers() {
        // Rebuilds both lists from the current layers; UNKNOWN layers go into neither. Each layer
        // must be a LayerInfoImpl or the cast fails.
        editableLayers.clear();
        nonEditableLayers.clear();
        for (AEFragmentInfo.LayerInfo item : layers) {

            if (item.getLayerType() == AEFragmentInfo.LayerType.NONE_EDIT)
                nonEditableLayers.add((LayerInfoImpl) item);
            else if (item.getLayerType() == AEFragmentInfo.LayerType.EDIT) {
                editableLayers.add((LayerInfoImpl) item);

            }

        }
    }

    @Override
    public void setImagesFolder(String imagesFolder) {
        this.imagesFolder = imagesFolder;
    }

    @Override
    public void setRenderType(int renderType) {
        // Values other than 0 and 1 are ignored, keeping the previous mode;
        // FragTimeLineInfo.render draws offscreen for mode 1.
        if(renderType == 0 || renderType == 1)
            this.renderMode = renderType;
    }

    @Override
    public void setTrimEnd(float trimEnd) {
        this.trimEnd = trimEnd;
    }

    @Override
    public void setTrimStart(float trimStart) {
        this.trimStart = trimStart;

    }

    @Override
    public AEFragmentInfo setUseAllScene(boolean useAllScene) {
        this.useAllScene = useAllScene;
        return this;
    }

    @Override
    public String toString() {
        return "AEFragmentInfoImpl{" +
                "mLottieComposition=" + composition +
                ", mListLayerInfo=" + layers +
                ", width=" + width +
                ", height=" + height +
                ", nTrimStart=" + trimStart +
                ", nTrimEnd=" + trimEnd +
                ", editableLayers=" + editableLayers +
                ", noneEditLayers=" + nonEditableLayers +
                ", mUseAllScene=" + useAllScene +
                '}';
    }

}
