// Stand-in for the ad SDK's full-screen ad screen: a plain placeholder that a tap closes.
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class AdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stub shows only placeholder text, where the SDK's screen shows the loaded ad.
        TextView placeholder = new TextView(this);
        placeholder.setText("Ad (tap to close)");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setOnClickListener(v -> finish());
        setContentView(placeholder);
    }
}
