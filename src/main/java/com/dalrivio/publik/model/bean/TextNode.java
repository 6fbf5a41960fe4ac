/*
 * Holds one text line's content, timing and look as plain fields read through getters. copy() is
 * the only way to get a second node with the same values. It writes every field into a new node,
 * so later edits to one node's text or style leave the other as it was.
 */
package com.dalrivio.publik.model.bean;

/**
 * One line of a text-animation (zishuo) clip: the text, its range and its animation time in
 * seconds, and its look (colours as "#rrggbb" strings).
 */
public class TextNode {
    private String text;
    private float begin;
    private float end;
    private float animDuration;
    private String font;
    private String fontPath;
    private String textColor;
    private String strokeColor;
    /**
     * Stroke and shadow sizes and alpha are stored as given; nothing here checks their range.
     */
    private float strokeWidth;
    private float shadowSize;
    private float alpha;

    /**
     * Copies field by field. The strings are shared between the two nodes, which is harmless
     * because Java strings are immutable, so the two nodes stay independent.
     */
    public TextNode copy() {
        TextNode node = new TextNode();
        node.text = text;
        node.begin = begin;
        node.end = end;
        node.animDuration = animDuration;
        node.font = font;
        node.fontPath = fontPath;
        node.textColor = textColor;
        node.strokeColor = strokeColor;
        node.strokeWidth = strokeWidth;
        node.shadowSize = shadowSize;
        node.alpha = alpha;
        return node;
    }

    public String getText() {
        return text;
    }

    public float getBegin() {
        return begin;
    }

    public float getEnd() {
        return end;
    }

    public float getAnimDuration() {
        return animDuration;
    }

    public String getFont() {
        return font;
    }

    public String getFontPath() {
        return fontPath;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public float getShadowSize() {
        return shadowSize;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
}
