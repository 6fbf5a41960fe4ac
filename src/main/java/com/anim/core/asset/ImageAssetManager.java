/*
 * Supplies bitmaps for layer ids, held in size-bounded LRU caches whose removals recycle the
 * bitmap. get sends whitelisted ids through the recycle cache and all others through the memory
 * cache, or the plain map when useMemoryCache is false. Each path checks its cache, then the
 * custom AssetLoader, then decodes the layer's file from the folder, and results come back wrapped
 * in pooled BitmapResult objects. Files that fail to decode are remembered by file name until
 * clear, and setFolder must be called before any decode can succeed.
 */
package com.anim.core.asset;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.anim.core.AssetLoader;
import com.anim.core.PermissionChecker;
import com.alvaza.graphics.BitmapEx;
import com.alvaza.graphics.BitmapExFactory;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.internal.LayerInfoProvider;
import com.alvaza.utils.aefragment.ObjectPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ImageAssetManager {

  /**
   * Static, so these locks are shared by every instance and serialize cache writes across all
   * managers.
   */
  private static final Object bitmapLock = new Object();
  private static final Object recycleLock = new Object();
  private final Map<String, PermissionChecker> layers;
  private final Context context;
  private String folder;
  private final Map<String, BitmapEx> diskCache = new HashMap<>();
  private LayerInfoProvider layerProvider;
  private ArrayList<String> whitelist = null;
  private boolean useMemoryCache = true;

  private AssetLoader loader;
  /**
   * Holds file names, not layer ids; guarded by synchronizing on the list itself.
   */
  private ArrayList<String> failedIds = new ArrayList<>();
  private LruCache<String, BitmapEx> memoryCache;
  private boolean lowMemory;
  private LruCache<String, BitmapEx> recycleCache;

  public ImageAssetManager(
      Context context,
      AssetLoader loader,
      Map<String, PermissionChecker> assets,
      boolean lowMemory) {
    this.lowMemory = lowMemory;
    this.context = context;
    if (useMemoryCache) {
      initCaches();
    }
    layers = assets;
    setLoader(loader);
  }

  /**
   * Caches the decoded bitmap under the layer id (in the recycle cache when recycle is true) and
   * returns it with its layer info; returns null with no folder set, for a previously failed file,
   * or on any decode failure.
   */
  private AssetLoader.Result decodeAsset(PermissionChecker layer, boolean recycle) {
    if (TextUtils.isEmpty(folder)) {
      return null;
    }
    final String id = layer.getFileName();

    // The folder already ends in '/', so "images/" plus "a.png" gives "images/a.png".
    String filename = folder + id;
    synchronized (failedIds) {
      if (failedIds.contains(id)) {
        return null;
      }
    }
    InputStream is = null;
    BitmapEx bitmap = null;

    try {
      // A folder starting with '/' is read as a file path, anything else as a path inside the app
      // assets.
      if (folder.startsWith("/")) {
        is = new FileInputStream(filename);
      } else {
        is = context.getAssets().open(filename);
      }
      bitmap = decodeStream(is);
    } catch (IOException e) {
      Log.w("ImageAssetManager", "readJPGById>Unable to open", e);
      synchronized (failedIds) {
        failedIds.add(id);
      }
      return null;
    } catch (Exception e) {
      // Unlike the IOException branch this falls through with bitmap still null, which the check
      // below turns into a null return.
      Log.w("ImageAssetManager", "readJPGById: " + " exception:" + e);
      synchronized (failedIds) {
        failedIds.add(id);
      }
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
    }

    if (bitmap == null) {
      return null;
    }
    if (recycle) {
      putRecycleBitmap(layer.getId(), bitmap);
    } else {
      putBitmap(layer.getId(), bitmap);
    }

    return BitmapResult.obtain(bitmap, findLayerInfo(layer.getId()));
  }

  private BitmapEx decodeStream(InputStream stream) throws Exception {
    BitmapExFactory.Options options = new BitmapExFactory.Options();
    options.inScaled = true;
    options.inDensity = 160;
    return BitmapExFactory.decodeStream(stream, null, options);
  }

  /**
   * Returns the bitmap previously stored under id, or null; a null or already recycled bitmap is
   * not stored.
   */
  private BitmapEx putBitmap(String id, BitmapEx bitmap) {
    synchronized (bitmapLock) {
      if (bitmap == null || bitmap.isRecycled()) {
        return null;
      }
      if (!useMemoryCache) {
        return diskCache.put(id, bitmap);
      } else {
        return memoryCache.put(id, bitmap);
      }
    }
  }

  private BitmapEx putRecycleBitmap(String id, BitmapEx bitmap) {
    synchronized (recycleLock) {
      if (bitmap == null || bitmap.isRecycled()) {
        return null;
      }
      return recycleCache.put(id, bitmap);
    }
  }

  private void initCaches() {
    // Budgets are in bytes because sizeOf returns getByteCount: 30 MiB for the memory cache and 10
    // MiB for the recycle cache when lowMemory, otherwise 60 and 20 MiB.
    final int memoryCacheSize = lowMemory ? 30 * 1024 * 1024 : 60 * 1024 * 1024;
    memoryCache =
        new LruCache<String, BitmapEx>(memoryCacheSize) {
          // A recycled bitmap counts as zero bytes.
          protected int sizeOfBitmap(String id, BitmapEx bitmap) {
            if (bitmap != null && !bitmap.isRecycled()) {
              return bitmap.getByteCount();
            }
            return 0;
          }

          // Runs on eviction, on replacement by put and on evictAll, and recycles the removed
          // bitmap, so a bitmap already handed out in a BitmapResult becomes unusable once its
          // entry leaves the cache.
          protected void entryRemovedBitmap(
              boolean evicted, String id, BitmapEx oldValue, BitmapEx newValue) {
            super.entryRemoved(evicted, id, oldValue, newValue);
            if (oldValue != null) {
              synchronized (oldValue) {
                oldValue.recycle();
              }
            }
          }

          // These final overrides delegate to the helpers above, which is how LruCache reaches
          // them.
          @Override
          protected final void entryRemoved(
              boolean evicted, String key, BitmapEx oldValue, BitmapEx newValue) {
            entryRemovedBitmap(evicted, key, oldValue, newValue);
          }

          @Override
          protected final int sizeOf(String key, BitmapEx value) {
            return sizeOfBitmap(key, value);
          }
        };

    final int recycleCacheSize = lowMemory ? 10 * 1024 * 1024 : 20 * 1024 * 1024;
    // Same sizing and recycle-on-removal rules as the memory cache.
    recycleCache =
        new LruCache<String, BitmapEx>(recycleCacheSize) {
          protected int sizeOfBitmap(String id, BitmapEx bitmap) {
            if (bitmap != null && !bitmap.isRecycled()) {
              return bitmap.getByteCount();
            }
            return 0;
          }

          protected void entryRemovedBitmap(
              boolean evicted, String id, BitmapEx oldValue, BitmapEx newValue) {
            super.entryRemoved(evicted, id, oldValue, newValue);
            if (oldValue != null) {
              synchronized (oldValue) {
                oldValue.recycle();
              }
            }
          }

          @Override
          protected final void entryRemoved(
              boolean evicted, String key, BitmapEx oldValue, BitmapEx newValue) {
            entryRemovedBitmap(evicted, key, oldValue, newValue);
          }

          @Override
          protected final int sizeOf(String key, BitmapEx value) {
            return sizeOfBitmap(key, value);
          }
        };
  }

  /**
   * Null when no LayerInfoProvider has been set.
   */
  private AEFragmentInfo.LayerInfo findLayerInfo(String id) {
    if (layerProvider != null) {
      return layerProvider.getLayerInfo(id);
    }
    return null;
  }

  /**
   * A cache hit returns at once; otherwise only ids present in layers can be loaded, and unknown
   * ids give null.
   */
  private AssetLoader.Result loadBitmap(String id) {
    BitmapEx bitmap = null;
    if (useMemoryCache) {
      bitmap = memoryCache.get(id);
    } else {
      bitmap = diskCache.get(id);
    }
    if (bitmap != null) {
      return BitmapResult.obtain(bitmap, findLayerInfo(id));
    }

    final PermissionChecker layer = layers.get(id);
    if (layer == null) {
      return null;
    }
    // Locking on the layer keeps two threads from running the loader or decoder for the same layer
    // at once, while different layers proceed in parallel.
    synchronized (layer) {
      if (loader != null) { // 自定义
        AssetLoader.Result result = loader.load(layer);
        if (result != null) {
          // A non-null value wins, but only BitmapResult values are cached, so a GroupResult comes
          // from the loader on each call; an empty result goes back to its pool before the decode
          // fallback.
          if (result.getValue() != null) {
            if (result instanceof BitmapResult) {
              putBitmap(id, ((BitmapResult) result).getBitmap());
            }
            return result;
          }
          result.recycle();
        }
      }
      return decodeAsset(layer, false);
    }
  }

  /**
   * Same lookup order as loadBitmap, but through recycleCache and loader.loadRecyclable.
   */
  private AssetLoader.Result loadRecycleBitmap(String id) {
    BitmapEx bitmap = recycleCache.get(id);
    if (bitmap != null) {
      return BitmapResult.obtain(bitmap, findLayerInfo(id));
    }

    final PermissionChecker layer = layers.get(id);
    if (layer == null) {
      return null;
    }
    synchronized (layer) {
      if (loader != null) { // 自定义
        AssetLoader.Result result = loader.loadRecyclable(layer);
        if (result != null) {
          if (result.getValue() != null) {
            if (result instanceof BitmapResult) {
              putRecycleBitmap(id, ((BitmapResult) result).getBitmap());
            }
            return result;
          }
          result.recycle();
        }
      }
      return decodeAsset(layer, true);
    }
  }

  /**
   * Besides recycling all cached bitmaps, this drops the whitelist so every later get uses
   * loadBitmap, and empties failedIds so previously failed files are decoded again.
   */
  public void clear() {
    evictAll();
    if (whitelist != null) {
      whitelist.clear();
      whitelist = null;
    }

    if (failedIds != null) {
      synchronized (failedIds) {
        failedIds.clear();
      }
    }

    if (loader != null) {
      loader.clear();
    }
  }

  public void setLoader(AssetLoader loader) {
    this.loader = loader;
  }

  public void setLayerProvider(LayerInfoProvider layerProvider) {
    this.layerProvider = layerProvider;
  }

  public void setFolder(String folder) {
    this.folder = folder;
    // Appends a trailing '/', so "images" becomes "images/"; null or empty is kept, which makes
    // decodeAsset return null.
    if (!TextUtils.isEmpty(folder) && this.folder.charAt(this.folder.length() - 1) != '/') {
      this.folder = this.folder + '/';
    }
  }

  public void setWhitelist(ArrayList<String> list) {
    this.whitelist = list;
  }

  public boolean isSameContext(Context other) {
    // Two null contexts count as the same; otherwise equals decides.
    return (other == null && context == null) || context.equals(other);
  }

  public void evictAll() {
    synchronized (bitmapLock) {
      if (useMemoryCache) {
        // evictAll on the LruCache recycles every bitmap through entryRemoved.
        if (memoryCache.size() > 0) {
          memoryCache.evictAll();
        }
      } else {
        if (diskCache.size() > 0) {
          BitmapEx bitmapEx;
          Iterator<Map.Entry<String, BitmapEx>> iterator = diskCache.entrySet().iterator();
          while (iterator.hasNext()) {
            bitmapEx = iterator.next().getValue();
            if (bitmapEx != null) {
              // The plain map has no removal hook, so bitmaps are recycled here by hand under
              // their own monitor.
              synchronized (bitmapEx) {
                bitmapEx.recycle();
              }
            }
            iterator.remove();
          }
          diskCache.clear();
        }
      }
    }

    if (recycleCache.size() > 0) {
      synchronized (recycleLock) {
        recycleCache.evictAll();
      }
    }
  }

  /**
   * Fills the recycle cache for id ahead of use; the returned result is discarded.
   */
  public void preload(String id) {
    loadRecycleBitmap(id);
  }

  public void release(String id) {
    // Loads through loadBitmap, which may decode the file, then recycles only the result; for a
    // BitmapResult that clears the wrapper and returns it to the pool while the bitmap stays
    // cached.
    AssetLoader.Result loadResult = loadBitmap(id);
    if (loadResult != null) {
      loadResult.recycle();
    }
  }

  public AssetLoader.Result get(String id) {
    // Whitelist membership picks the cache: listed ids use the recycle cache and
    // loader.loadRecyclable.
    if (whitelist != null && whitelist.contains(id)) { // 白名单
      return loadRecycleBitmap(id);
    } else {
      return loadBitmap(id);
    }
  }

  /**
   * Pooled wrapper pairing a bitmap with its layer info; after recycle both fields are null, so a
   * caller must not read a result it has recycled.
   */
  public static class BitmapResult extends AssetLoader.Result {

    static ObjectPool<BitmapResult> pool = new ObjectPool<>(20);

    private BitmapEx bitmap;

    private AEFragmentInfo.LayerInfo layerInfo;

    private BitmapResult() {
    }

    /**
     * A non-null result from pool.acquire() is reused; otherwise a new one is made. Both fields are
     * overwritten either way.
     */
    public static BitmapResult obtain(BitmapEx b, AEFragmentInfo.LayerInfo l) {
      BitmapResult r = pool.acquire();
      if (r == null) {
        r = new BitmapResult();
        r.bitmap = b;
        r.layerInfo = l;
      } else {
        r.bitmap = b;
        r.layerInfo = l;
      }
      return r;
    }

    @Override
    public Object getValue() {
      return getBitmap();
    }

    @Override
    public AEFragmentInfo.LayerInfo getLayerInfo() {
      return layerInfo;
    }

    @Override
    public void recycle() {
      // Clearing the references first keeps pooled wrappers from holding bitmaps.
      bitmap = null;
      layerInfo = null;
      pool.release(this);
    }

    public BitmapEx getBitmap() {
      return bitmap;
    }
  }

  /**
   * Pooled wrapper for an MGroup value; the manager never caches it.
   */
  public static class GroupResult extends AssetLoader.Result {

    static ObjectPool<GroupResult> pool = new ObjectPool<>(20);

    private MGroup group;

    private AEFragmentInfo.LayerInfo layerInfo;

    private GroupResult(MGroup g, AEFragmentInfo.LayerInfo l) {
      group = g;
      layerInfo = l;
    }

    /**
     * A pooled instance gets both fields overwritten, while a new one takes them in the
     * constructor.
     */
    public static GroupResult obtain(MGroup g, AEFragmentInfo.LayerInfo l) {
      GroupResult r = pool.acquire();
      if (r == null) {
        r = new GroupResult(g, l);
      } else {
        r.layerInfo = l;
        r.group = g;
      }
      return r;
    }

    @Override
    public Object getValue() {
      return getGroup();
    }

    @Override
    public AEFragmentInfo.LayerInfo getLayerInfo() {
      return layerInfo;
    }

    @Override
    public void recycle() {
      group = null;
      layerInfo = null;
      pool.release(this);
    }

    public MGroup getGroup() {
      return group;
    }
  }
}
