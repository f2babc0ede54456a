/*
 * Wraps this app's private shared-preferences file named by kPREFERENCES_NAME and removes single
 * keys from it.
 */
package com.elnonia.library.util;

import android.content.Context;
import android.content.SharedPreferences;

public class BlingPreferences {
    private static final String kPREFERENCES_NAME = "BlingPreferences";

    private final SharedPreferences _preferences;

    private BlingPreferences(SharedPreferences preferences) {
        _preferences = preferences;
    }

    public static BlingPreferences create(Context context) {
        return new BlingPreferences(context.getSharedPreferences(kPREFERENCES_NAME, Context.MODE_PRIVATE));
    }

    public void deleteKey(String key) {
        // apply changes memory at once and writes to disk in the background; an absent key is left
        // as it is.
        _preferences.edit().remove(key).apply();
    }
}
