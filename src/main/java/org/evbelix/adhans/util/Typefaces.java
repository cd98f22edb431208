package org.evbelix.adhans.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads each font from the assets once and keeps it for the whole process.
 */
public class Typefaces {

    private static final HashMap<String, Typeface> sCache = new HashMap<>();

    public static synchronized Typeface get(Context context, String assetPath) {
        Typeface typeface = sCache.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            sCache.put(assetPath, typeface);
        }
        return typeface;
    }
}
