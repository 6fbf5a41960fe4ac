package com.alvaza.customFilter;

/**
 * A texture a custom filter samples: the sampler name in its shader and the image file bound to it.
 */
public class TextureResource {

    private final String mName;
    private final String mPath;

    public TextureResource(String name, String path) {
        mName = name;
        mPath = path;
    }

    public String getName() {
        return mName;
    }

    public String getPath() {
        return mPath;
    }
}
