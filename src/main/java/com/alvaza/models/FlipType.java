package com.alvaza.models;

/**
 * 镜像类型. The order is the engine's flip mode (0 none, 1 horizontal, 2 vertical, 3 both).
 */
public enum FlipType {
    /**
     * 不镜像
     */
    FLIP_TYPE_NONE,
    /**
     * 左右镜像
     */
    FLIP_TYPE_HORIZONTAL,
    /**
     * 上下镜像
     */
    FLIP_TYPE_VERTICAL,
    /**
     * 上下左右镜像
     */
    FLIP_TYPE_VERTICAL_HORIZONTAL
}
