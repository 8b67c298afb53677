/*
 * Robolectric test that tapping a row on the more-apps screen starts a view intent for that app's
 * store listing. The test expects the row to fall back to the https web page when no activity
 * answers the market link, and to use the market link once one does. The helper answer registers a
 * handler for one exact intent, so the test decides which links resolve.
 */
package com.obmeren.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.cam.scanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsActivityTest {
    @Test
    public void rowOpensStorePageAndWebPageWithoutStore() {
        // With activity checking on, starting an intent that nothing resolves throws, so a link
        // can only start after answer has registered a handler for it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MoreAppsActivity activity = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();

        // No store app, only a browser: the web listing.
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.ringting.cutter");
        // Only the web link gets a handler here; the market link for this row still resolves
        // nowhere.
        answer(activity, new Intent(Intent.ACTION_VIEW, web));
        activity.findViewById(R.id.ringTingLayout).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());

        // A store app answers market links.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.quisque"));
        answer(activity, market);
        activity.findViewById(R.id.quisqueLayout).performClick();
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * Adds a handler to the shadow package manager for exactly this intent; the package and class
     * names are arbitrary, since only whether the intent resolves matters.
     */
    private static void answer(MoreAppsActivity activity, Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "other.app";
        app.activityInfo.name = "other.app.Viewer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }
}
