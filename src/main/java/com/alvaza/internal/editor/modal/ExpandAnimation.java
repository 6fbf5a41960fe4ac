package com.alvaza.internal.editor.modal;

/**
 * A caption that is revealed (or hidden) by growing from one side.
 */
public class ExpandAnimation {

    public enum Direction {
        LEFT, TOP, RIGHT, BOTTOM
    }

    public static class Params {
        public final Direction direction;
        /**
         * true reveals the caption, false hides it.
         */
        public final boolean expand;

        public Params(Direction direction, boolean expand) {
            this.direction = direction;
            this.expand = expand;
        }
    }
}
