/*
 * Reads and writes booleans in the default shared preferences. Writes use apply, so they are
 * queued and saved in the background.
 */
package com.garlelix.qbot1.uitls;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceUtils {

    public static boolean getPrefBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setPrefBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
