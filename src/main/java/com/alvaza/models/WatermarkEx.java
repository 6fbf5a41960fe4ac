package com.alvaza.models;

import com.alvaza.exception.InvalidArgumentException;

/**
 * 水印 shown in the player as a media object of its own: its position and size are those of the
 * media object (show rectangle, angle ...).
 */
public class WatermarkEx extends MediaObject {

    /**
     * @param path 水印图片路径
     */
    public WatermarkEx(String path) throws InvalidArgumentException {
        super(path);
    }
}
