/*
 * Keeps one banner ad view in a static field that all screens share. init starts the ads library,
 * resume puts the banner into the given layout and resumes it, and pause and destroy follow the
 * screen's lifecycle. resume builds a fresh banner whenever the stored one sits in another layout,
 * so a screen gets its own banner after a switch.
 */
package utils;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

/**
 * The banner at the bottom of the screens of users who are not pro.
 */
public class AdsHelper {
    private static AdView adView;

    public static void init(Activity activity) {
        MobileAds.initialize(activity);
    }

    /** Shows the banner in the layout, loading one there first if it has none. */
    public static void resume(LinearLayout adsLayout) {
        // A banner that is already in this layout is only resumed, not loaded again.
        if (adView == null || adView.getParent() != adsLayout) {
            adView = new AdView(adsLayout.getContext());
            adView.setAdSize(AdSize.BANNER);
            adsLayout.removeAllViews();
            adsLayout.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        }
        adView.resume();
    }

    public static void pause() {
        if (adView != null) adView.pause();
    }

    public static void destroy() {
        if (adView != null) adView.destroy();
        // Cleared so that the next resume builds and loads a new banner.
        adView = null;
    }
}
