// Stand-in for com.anim.core.ImageAssetLoader of the renamed animation renderer (not served by
// any registry). Written from its callers (AEFragmentTimelinePreparer, ImageAssetManager).
package com.anim.core;

/**
 * An asset loader with a fallback: recyclable loads go to loadFallback and clear to reset.
 */
public abstract class ImageAssetLoader extends AssetLoader {

    @Override
    public abstract Result<?> load(PermissionChecker asset);

    public abstract Result<?> loadFallback(PermissionChecker asset);

    public abstract void reset();

    @Override
    public Result<?> loadRecyclable(PermissionChecker asset) {
        return loadFallback(asset);
    }

    @Override
    public void clear() {
        reset();
    }
}
