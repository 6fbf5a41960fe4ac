package com.alvaza.base.gallery;

/**
 * The result of a media store query, read item by item. close() releases it.
 */
public interface IImageList {

    int getCount();

    /**
     * @return the item at index, or null when it cannot be read
     */
    IImage getImageAt(int index);

    void close();
}
