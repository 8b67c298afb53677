/*
 * Keeps static counters for the rate prompt and the full-screen ad, and shows the rate dialog.
 * show passes the ad on to InterstitialHelper and counts it in adCount. isShown looks only at
 * InterstitialHelper's count, and isRated reads the saved flag that the dialog's positive button
 * sets.
 */
package utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cam.scanner.R;

/**
 * Counters that decide when to ask for a rating and when to show the full-screen ad.
 */
public class OpenCounter {
    /** Times the viewer was opened since the last rate prompt. */
    public static int openCount = 0;
    /** Full-screen ads shown in this run. */
    public static int adCount = 0;

    public static boolean isRated(Context context) {
        return PreferenceHelper.getPrefs(context).getBoolean(AppConstants.KEY_RATED, false);
    }

    public static boolean isShown(Context context) {
        return InterstitialHelper.shownCount > 0;
    }

    public static void show(Activity activity) {
        InterstitialHelper.show(activity);
        adCount++;
    }

    /** Asks for a rating: rating opens the store page; later asks again after more opens. */
    public static void showRateDialog(Activity activity) {
        // Reset as soon as the dialog is shown, whatever the user picks, so counting starts over.
        // Later only closes the dialog.
        openCount = 0;
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.rate) + activity.getString(R.string.app_name))
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.five_stars, (dialog, which) -> {
                    // Saved before the store is opened, so isRated is true even if opening the
                    // store fails.
                    PreferenceHelper.getPrefs(activity).edit().putBoolean(AppConstants.KEY_RATED, true).apply();
                    String page = "details?id=" + activity.getPackageName();
                    try {
                        // The market scheme opens the store app. When no app handles it, the same
                        // page opens on the store's website.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + page)));
                    } catch (ActivityNotFoundException e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + page)));
                    }
                })
                .setNeutralButton(R.string.later, null)
                .show();
    }
}
