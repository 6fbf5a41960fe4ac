/*
 * Resolves a font family and style string to a Typeface, with two caches: raw typefaces per family
 * and styled typefaces per family-and-style pair. getTypeface checks the styled cache first, then
 * loadFont tries the provider's fetched font, then the provider's asset path, then
 * fonts/<family><extension> in assets, and applyStyle derives the requested style from the loaded
 * face.
 */
package com.anim.core.asset;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.anim.core.FontProvider;
import com.anim.core.model.MutablePair;

import java.util.HashMap;
import java.util.Map;

/** Loads typefaces from a font provider or the assets folder and caches them by family and style. */
public class FontLoader {

  private final AssetManager assets;

  private String extension = ".ttf";
  private FontProvider fontProvider;
  /**
   * Reused for every lookup so a cache hit allocates nothing; it is never stored as a map key,
   * because changing it afterwards would corrupt the HashMap.
   */
  private final MutablePair<String> lookupKey = new MutablePair<>();
  private final Map<MutablePair<String>, Typeface> typefaceCache = new HashMap<>();
  /**
   * Only fonts found through the fonts/ fallback are stored here, so provider fonts are fetched
   * again each time typefaceCache misses for that family.
   */
  private final Map<String, Typeface> nameCache = new HashMap<>();

  public FontLoader(Context context, FontProvider fontProvider) {
    this.fontProvider = fontProvider;
    assets = context.getAssets();
  }

  private Typeface applyStyle(Typeface typeface, String style) {
    int styleInt;
    // Case-sensitive substring tests: "BoldItalic" gives BOLD_ITALIC and "Light" gives NORMAL;
    // style must be non-null.
    final boolean isItalic = style.contains("Italic");
    final boolean isBold = style.contains("Bold");
    if (isItalic && isBold) {
      styleInt = Typeface.BOLD_ITALIC;
    } else if (isItalic) {
      styleInt = Typeface.ITALIC;
    } else if (isBold) {
      styleInt = Typeface.BOLD;
    } else {
      styleInt = Typeface.NORMAL;
    }

    if (typeface.getStyle() == styleInt) {
      return typeface;
    }
    return Typeface.create(typeface, styleInt);
  }

  private Typeface loadFont(String family) {
    Typeface typeface;
    typeface = nameCache.get(family);
    if (typeface != null) {
      return typeface;
    }
    typeface = fontProvider != null ? fontProvider.fetchFont(family) : null;
    if (fontProvider != null && typeface == null) {
      final String path = fontProvider.getFontPath(family);
      if (path != null) {
        typeface = Typeface.createFromAsset(assets, path);
      }
    }
    if (typeface == null) {
      try {
        String path = "fonts/" + family + extension;
        typeface = Typeface.createFromAsset(assets, path);
        nameCache.put(family, typeface);
      } catch (Exception e) {
        e.printStackTrace();
        typeface = null;
      }
    }
    return typeface;
  }

  /**
   * fontFamily: 名称， fontStyle: Bold，Italic
   */
  public Typeface getTypeface(String fontFamily, String fontStyle) {
    lookupKey.set(fontFamily, fontStyle);
    Typeface typeface = typefaceCache.get(lookupKey);
    // A failed load caches nothing, so a missing family is retried on every call and null is
    // returned.
    if (typeface != null) return typeface;

    Typeface loadedFont = loadFont(fontFamily);
    if (loadedFont != null) {
      typeface = applyStyle(loadedFont, fontStyle);
      MutablePair<String> key = new MutablePair<>();
      key.set(fontFamily, fontStyle);
      typefaceCache.put(key, typeface);
    }
    return typeface;
  }
}
