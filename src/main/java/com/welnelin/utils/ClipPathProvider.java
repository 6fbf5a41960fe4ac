package com.welnelin.utils;

/**
 * Gives the target of the next split segment when the encoder rolls over to a new file.
 */
public interface ClipPathProvider {
    /**
     * A file path or a content uri; null when there is none.
     */
    String getPath();
}
