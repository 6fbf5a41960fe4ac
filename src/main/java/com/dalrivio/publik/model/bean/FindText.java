package com.dalrivio.publik.model.bean;

/**
 * The result of speech recognition over the video's audio.
 */
public class FindText {

    /**
     * One recognised sentence and its range on the timeline, in seconds.
     */
    public static class TextInfo {
        private String text;
        private float start;
        private float end;

        public TextInfo(String text, float start, float end) {
            this.text = text;
            this.start = start;
            this.end = end;
        }

        public String getText() {
            return text;
        }

        public float getStart() {
            return start;
        }

        public float getEnd() {
            return end;
        }
    }
}
