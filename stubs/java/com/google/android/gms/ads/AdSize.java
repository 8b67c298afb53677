// Stand-in for the ad SDK (not served by the registry).
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * This stub keeps only the height, while the SDK's BANNER is also 320 dp wide.
     */
    public static final AdSize BANNER = new AdSize(50);
    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
