/*
 * Returns the app's default shared preferences, the one file that the AppConstants preference keys
 * are read from and written to.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's one preferences file, which every screen reads and writes.
 */
public class PreferenceHelper {
    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
