// Stand-in for the ad SDK's banner (not served by the registry): a plain gray placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdSize adSize = AdSize.BANNER;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * This stub sets the text at once, with no network request and no listener callback as in the
     * SDK.
     */
    public void loadAd(AdRequest request) {
        setText("Ad");
        setMinHeight((int) (adSize.height * getResources().getDisplayMetrics().density));
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
