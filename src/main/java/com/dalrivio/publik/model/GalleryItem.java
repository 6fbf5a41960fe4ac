package com.dalrivio.publik.model;

import com.alvaza.base.gallery.IImage;

/**
 * One video or picture of the device's gallery, with its pick state in the album.
 */
public class GalleryItem {
    public IImage media;
    public boolean selected = false;

    public GalleryItem(IImage media) {
        this.media = media;
    }
}
