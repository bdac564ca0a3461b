/*
 * Opens the plug-in's app-private SharedPreferences file under one fixed name; the tests read keys
 * such as "LCN" and "RTMQ_ATTEMPT" from it.
 */
package com.evsara.unityinapppurchase;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The plug-in's own preferences file.
 */
public class StorageHelper {

    private static final String PREFS_NAME = "com.evsara.unityinapppurchase";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getPrefsEditor(Context context) {
        // Nothing is saved until the caller runs apply or commit.
        return getPrefs(context).edit();
    }
}
