/*
 * Checks that the licence screen loads the bundled license.html asset into its WebView, and that
 * the asset mentions the Apache License 2.0.
 */
package com.obmeren.activities;

import android.webkit.WebView;

import com.cam.scanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseWebViewActivityTest {
    @Test
    public void showsTheLicencePageFromAssets() throws Exception {
        LicenseWebViewActivity activity = Robolectric.buildActivity(LicenseWebViewActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.licenseWebView);
        assertEquals("file:///android_asset/license.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("license.html")) {
            // The "\\A" delimiter makes Scanner return the whole stream as a single token.
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("Apache License 2.0"));
        }
    }
}
