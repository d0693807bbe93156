/*
 * Holds an AssetManager and builds a new Typeface from fonts/regular.ttf on each call; nothing is
 * cached between calls.
 */
package com.dalvevel.gabbychat.Utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * Loads the app's fonts from assets/fonts.
 */
public class Fonts {

    private AssetManager assetManager;

    public Fonts(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    public Typeface getTypefaceRegular() {
        return Typeface.createFromAsset(assetManager, "fonts/regular.ttf");
    }
}
