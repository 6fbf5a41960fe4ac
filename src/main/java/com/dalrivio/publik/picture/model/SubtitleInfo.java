/*
 * Holds one picture text's content, style, placement and rotation as plain fields. Several members
 * are alternate names for the same field: getColor and getTextColor, getSize and getTextSize,
 * getAngle and getRotation, and getX/setX for the centre. Writing through any alias changes what
 * all of them return.
 */
package com.dalrivio.publik.picture.model;

import android.graphics.Color;

/**
 * A text put on a picture: the text, its colour, its size (picture pixels), bold and italic, its
 * centre (normalized to the picture) and its rotation in degrees.
 */
public class SubtitleInfo {
    private String text;
    /**
     * A new text is white at 80 picture pixels, neither bold nor italic. Its centre is 0,0, the
     * picture's top-left corner, until it is placed.
     */
    private int textColor = Color.WHITE;
    private float textSize = 80;
    private boolean bold;
    private boolean italic;
    private float centerX;
    private float centerY;
    private float rotation;

    public SubtitleInfo(String text) {
        this.text = text;
    }

    /**
     * Copies every field, so edits to the copy leave the source as it was. The text string is
     * shared, which is harmless because strings are immutable.
     */
    public SubtitleInfo(SubtitleInfo info) {
        text = info.text;
        textColor = info.textColor;
        textSize = info.textSize;
        bold = info.bold;
        italic = info.italic;
        centerX = info.centerX;
        centerY = info.centerY;
        rotation = info.rotation;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Returns the same field as getTextColor.
     */
    public int getColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    /**
     * Returns the same field as getTextSize.
     */
    public float getSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    /**
     * Same as the centre.
     */
    public float getX() {
        return centerX;
    }

    /**
     * Writes centerX, so setX and setCenterX are interchangeable; setY does the same for centerY.
     */
    public void setX(float x) {
        centerX = x;
    }

    public float getY() {
        return centerY;
    }

    public void setY(float y) {
        centerY = y;
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * Returns the same field as getRotation.
     */
    public float getAngle() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
