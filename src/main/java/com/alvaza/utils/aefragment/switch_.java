package com.alvaza.utils.aefragment;

/**
 * Holder of the pool type used by the asset results (ImageAssetManager): This() takes an object
 * out of the pool, or null when it is empty; This(item) puts one back.
 */
public class switch_ {

    public static class if_<T> extends ObjectPool<T> {

        public if_(int maxSize) {
            super(maxSize);
        }

        public T This() {
            return acquire();
        }

        public boolean This(T item) {
            return release(item);
        }
    }
}
