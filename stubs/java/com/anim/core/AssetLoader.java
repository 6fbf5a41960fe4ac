// Stand-in for com.anim.core.AssetLoader of the renamed animation renderer (not served by any
// registry). Written from its callers (ImageAssetManager); members they call only.
package com.anim.core;

import com.alvaza.models.AEFragmentInfo;

/**
 * Supplies the picture (or group) for an image asset of an animation.
 */
public abstract class AssetLoader {

    public abstract Result load(PermissionChecker asset);

    public abstract Result loadRecyclable(PermissionChecker asset);

    public abstract void clear();

    /**
     * What a loader gives back for one asset; subclasses hold the value and go back to a pool on
     * recycle.
     */
    public abstract static class Result<T> {

        public abstract Object getValue();

        public abstract AEFragmentInfo.LayerInfo getLayerInfo();

        public abstract void recycle();

        @SuppressWarnings("unchecked")
        public T getContent() {
            return (T) getValue();
        }
    }
}
