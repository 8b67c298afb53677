/*
 * Holds one full-screen ad in a static field. load builds it with the application context and
 * requests an ad. show displays it and counts each call in shownCount, and release drops it so
 * that the next show loads again.
 */
package utils;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The full-screen ad for users who are not pro.
 */
public class InterstitialHelper {
    public static int actionCount = 0;
    public static int shownCount = 0;
    private static InterstitialAd interstitialAd;

    public static void load(Activity activity) {
        interstitialAd = new InterstitialAd(activity.getApplicationContext());
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public static void release() {
        interstitialAd = null;
    }

    /** Shows the full-screen ad, loading it first when none is loaded. */
    public static void show(Activity activity) {
        if (interstitialAd == null || !interstitialAd.isLoaded()) load(activity);
        interstitialAd.show();
        // Counted on every call. OpenCounter.isShown reads this count.
        shownCount++;
    }
}
