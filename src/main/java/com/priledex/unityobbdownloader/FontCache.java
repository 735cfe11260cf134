package com.priledex.unityobbdownloader;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces loaded from the app's assets, each once. initialize must run before the custom-font
 * views are inflated.
 */
public final class FontCache {
    private static FontCache sInstance;

    private final AssetManager assets;
    private final Map<String, Typeface> fonts = new HashMap<>();

    private FontCache(AssetManager assets) {
        this.assets = assets;
    }

    public static void initialize(AssetManager assets) {
        sInstance = new FontCache(assets);
    }

    public static FontCache getInstance() {
        return sInstance;
    }

    /**
     * Returns null when the asset cannot be loaded as a font.
     */
    public synchronized Typeface getFont(String assetPath) {
        Typeface font = fonts.get(assetPath);
        if (font == null) {
            try {
                font = Typeface.createFromAsset(assets, assetPath);
                fonts.put(assetPath, font);
            } catch (RuntimeException e) {
                Log.e("FontCache", "Cannot load font " + assetPath, e);
            }
        }
        return font;
    }
}
