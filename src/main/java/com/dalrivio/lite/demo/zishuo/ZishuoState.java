/*
 * Process-wide singleton holding the editor's data: music clips, timed text nodes, subtitle
 * strings, a dirty flag, and the fragment's mode, style position and enabled flag. The list
 * setters clear and refill the held lists, so a list returned by a getter is the same object and
 * sees later changes. getTotalDuration takes the larger of the summed music length and the last
 * text node's end. reset restores every field to its initial value.
 */
package com.dalrivio.lite.demo.zishuo;

import com.alvaza.Music;
import com.dalrivio.publik.model.bean.TextNode;

import java.util.ArrayList;

/**
 * Description 编辑数据
 */
public class ZishuoState {
    /**
     * Created eagerly at class load, so getInstance needs no lazy check.
     */
    private static ZishuoState instance = new ZishuoState();
    private ArrayList<Music> music = new ArrayList<>();
    private ArrayList<TextNode> textNodes = new ArrayList<>();
    public ArrayList<String> subtitles = new ArrayList<>();
    private boolean dirty = false;

    private int mode = 1; // 模式
    private int currentStyle = 0; // 样式
    /**
     * True means the fragment still has to push the default rotate effect; the fragment sets it to
     * false after doing so.
     */
    private boolean enabled = true;

    private ZishuoState() {

    }

    public static ZishuoState getInstance() {
        return instance;
    }



    public void setMode(int mode) {
        this.mode = mode;
    }



    /**
     * Copies the elements into the held list. Passing the list returned by getMusic empties it,
     * because clear runs before addAll.
     */
    public void setMusic(ArrayList<Music> music) {
        if(this.music != null) {
            this.music.clear();
            this.music.addAll(music);
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public ArrayList<Music> getMusic() {
        return music;
    }

    public void setCurrentStyle(int style) {
        currentStyle = style;
    }

    public void setTextNodes(ArrayList<TextNode> textNodes) {
        this.textNodes.clear();
        this.textNodes.addAll(textNodes);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void clearMusic() {
        music.clear();
    }

    public void setSubtitles(ArrayList<String> subtitles) {
        this.subtitles.clear();
        this.subtitles.addAll(subtitles);
    }

    public ArrayList<TextNode> getTextNodes() {
        return textNodes;
    }

    /**
     * Only the last text node is read, so nodes are expected in time order. Example: music 3.0 +
     * 2.5 = 5.5 against a last node ending at 4.0 returns 5.5. Empty lists give 0.
     */
    public float getTotalDuration() {
        float duration = 0;
        for(int i = 0; i < music.size(); i++) {
            duration += music.get(i).getDuration();
        }

        float textDuration = textNodes.size() > 0 ? textNodes.get(textNodes.size() - 1).getEnd() : 0;

        return duration > textDuration ? duration : textDuration;
    }

    public ArrayList<String> getSubtitles() {
        return subtitles;
    }

    /**
     * Resets to the same values as the field initializers, so the next fragment shows rotate mode,
     * style 0, and pushes the default effect again.
     */
    public void reset() {
        music.clear();
        subtitles.clear();
        textNodes.clear();
        mode = 1;
        currentStyle = 0;
        enabled = true;
        dirty = false;
    }

    public boolean isDirty() {
        return dirty;
    }

    public int getMode() {
        return mode;
    }

    public int getCurrentStyle() {
        return currentStyle;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
