package com.alvaza.models;

/**
 * 媒体类型
 */
public enum MediaType {
    /**
     * 视频
     */
    MEDIA_VIDEO_TYPE,
    /**
     * 图片
     */
    MEDIA_IMAGE_TYPE
}
