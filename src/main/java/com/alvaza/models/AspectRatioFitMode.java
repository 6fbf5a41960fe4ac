package com.alvaza.models;

/**
 * How a media fits its show rectangle.
 */
public enum AspectRatioFitMode {
    /**
     * 保持比例, fitted inside the rectangle
     */
    KEEP_ASPECTRATIO,
    /**
     * 保持比例, covering the rectangle
     */
    KEEP_ASPECTRATIO_EXPANDING,
    /**
     * 忽略比例, stretched to the rectangle
     */
    IGNORE_ASPECTRATIO
}
