// Stand-in for the ad SDK (not served by the registry); this host shows no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * This stub does nothing, unlike the SDK's setup.
     */
    public static void initialize(Context context) {
    }
}
