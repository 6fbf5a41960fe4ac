package com.dalrivio.publik.filtersort;

import java.util.List;

/**
 * Result of a catalogue load. The models post it on the main thread.
 */
public interface DataCallback<T> {

    /**
     * The request failed, or the server answered with a non-zero code.
     */
    void onFailed();

    void onSuccess(List<T> list);
}
