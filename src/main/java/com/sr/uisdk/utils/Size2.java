/*
 * Mutable width/height pair with public fields, so fixOutputSize can rewrite a size in place
 * through setSize or by direct assignment.
 */
package com.sr.uisdk.utils;

public class Size2 {
    public int width,height;

    public Size2() {
    }

    public Size2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "Size " + "w:" + width + ",h:" + height;
    }
}
