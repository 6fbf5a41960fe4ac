package com.alvaza.models;

import java.util.List;

/**
 * An AE (animation) template fragment: its size, duration, layers and the trimmed part used.
 * Times are in seconds.
 */
public interface AEFragmentInfo {

    AEFragmentInfo copy();

    /**
     * 模版时长(秒)
     */
    float getDuration();

    float getFPS();

    int getHeight();

    /**
     * 所有图层
     */
    List<LayerInfo> getLayers();

    float getTrimEnd();

    float getTrimStart();

    String getVersion();

    int getWidth();

    boolean isUseAllScene();

    void setImagesFolder(String imagesFolder);

    /**
     * 渲染模型: 0或1
     */
    void setRenderType(int renderType);

    void setTrimEnd(float trimEnd);

    void setTrimStart(float trimStart);

    AEFragmentInfo setUseAllScene(boolean useAllScene);

    /**
     * 图层类型
     */
    enum LayerType {
        /**
         * 未分类
         */
        UNKNOWN,
        /**
         * 可编辑(可替换)图层
         */
        EDIT,
        /**
         * 不可编辑图层
         */
        NONE_EDIT
    }

    /**
     * 图层回调
     */
    interface LayerCallBack {
    }

    /**
     * One time range of a layer, in seconds on the template's timeline.
     */
    interface TimeLine {

        float getEndTime();

        float getStartTime();
    }

    /**
     * 图层信息
     */
    interface LayerInfo {

        LayerInfo copy();

        float getAspectRatio();

        float getEndTime();

        LayerType getLayerType();

        MediaObject getMediaObject();

        String getName();

        String getPath();

        String getRefId();

        float getStartTime();

        List<TimeLine> getTimeLine();

        void setCallBack(LayerCallBack callBack);

        LayerInfo setLayerType(LayerType layerType);

        void setMediaObject(MediaObject mediaObject);

        void setPath(String path);
    }

    /**
     * Stretches a fragment to another duration: the first fixedStart and the last fixedEnd seconds
     * keep their speed, the part between them loops.
     */
    class FlexibleTimeParam {
        private final float mFixedStart;
        private final float mFixedEnd;
        private final boolean mFixedStartVisibility;

        /**
         * @param fixedStart           seconds at the start that play once
         * @param fixedEnd             seconds at the end that play once
         * @param fixedStartVisibility whether the fixed start is shown before the loop
         */
        public FlexibleTimeParam(float fixedStart, float fixedEnd, boolean fixedStartVisibility) {
            mFixedStart = fixedStart;
            mFixedEnd = fixedEnd;
            mFixedStartVisibility = fixedStartVisibility;
        }

        public float getFixedEnd() {
            return mFixedEnd;
        }

        public float getFixedStart() {
            return mFixedStart;
        }

        public boolean isFixedStartVisibility() {
            return mFixedStartVisibility;
        }
    }
}
