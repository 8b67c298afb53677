/*
 * Checks the purchase path behind the drawer's Go Pro item, with PurchaseManager.setOwnedProducts
 * deciding which products count as owned. setUp resets the shared statics through
 * MainActivityTest, and tearDown empties the owned list and clears media so a pro result cannot
 * reach other tests. An unowned purchase must end as cancelled and change nothing. An owned one
 * must set KEY_IS_PRO, restart the home screen without the Go Pro item, and leave no banner or
 * full-screen ad on the screens checked.
 */
package com.obmeren.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.cam.scanner.R;
import com.google.android.material.navigation.NavigationView;

import billing.PurchaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import utils.AppConstants;
import utils.PreferenceHelper;

import static com.obmeren.activities.MainActivityTest.app;
import static com.obmeren.activities.MainActivityTest.drawer;
import static com.obmeren.activities.MainActivityTest.launch;
import static com.obmeren.activities.MainActivityTest.open;
import static com.obmeren.activities.MainActivityTest.pagePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoProTest {
    @Before
    public void setUp() {
        MainActivityTest.resetStatics();
    }

    @After
    public void tearDown() {
        // With no arguments the owned list is empty, so the next test starts as a non-pro user.
        PurchaseManager.setOwnedProducts();
        MainActivityTest.clearMedia();
    }

    /**
     * A pro screen's banner container must be both hidden and empty, so no ad view was even added
     * to it.
     */
    private static void noBanner(LinearLayout ads) {
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
    }

    @Test
    public void unpaidGoProEndsCancelledAndUnlocksNothing() {
        MainActivity home = launch(true);
        drawer(home, R.id.nav_go_pro);
        // Idling the main looper lets the queued work of the purchase flow run before the toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The first tap leaves no toast. Only the second tap ends with purchase_cancelled.
        assertNull(ShadowToast.getTextOfLatestToast());
        drawer(home, R.id.nav_go_pro);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.purchase_cancelled), ShadowToast.getTextOfLatestToast());
        // A cancelled purchase leaves the pro flag false, keeps the screen open and starts
        // nothing.
        assertFalse(PreferenceHelper.getPrefs(home).getBoolean(AppConstants.KEY_IS_PRO, false));
        assertFalse(home.isFinishing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void ownedProUnlocksAndHidesAllAds() throws Exception {
        MainActivity home = launch(true);
        // The product id is the app folder's name under "com." and ".pro".
        PurchaseManager.setOwnedProducts("com." + MainActivityTest.appFolder().getName().toLowerCase() + ".pro");
        drawer(home, R.id.nav_go_pro);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.unlock_message), ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceHelper.getPrefs(home).getBoolean(AppConstants.KEY_IS_PRO, false));
        // Unlocking finishes the home screen and starts a new one. open below builds it from that
        // recorded intent.
        assertTrue(home.isFinishing());

        MainActivity pro = open(MainActivity.class, shadowOf(home).getNextStartedActivity());
        NavigationView nav = pro.findViewById(R.id.nav_view);
        // For a pro user the drawer drops Go Pro and keeps the other items.
        assertNull(nav.getMenu().findItem(R.id.nav_go_pro));
        assertNotNull(nav.getMenu().findItem(R.id.nav_scanned));
        noBanner(pro.findViewById(R.id.adsLayout));

        drawer(pro, R.id.nav_scanned);
        DocumentsActivity documents = open(DocumentsActivity.class, shadowOf(pro).getNextStartedActivity());
        noBanner(documents.findViewById(R.id.adsLayout));

        // A scan is written into the app folder so the exported-image screen has something to
        // show.
        File scan = pagePhoto(new File(MainActivityTest.appFolder(), "Scanned_1.jpg"));
        ExportedImageActivity exported = open(ExportedImageActivity.class,
                new Intent(app(), ExportedImageActivity.class).putExtra("exported_image", scan.getAbsolutePath()));
        noBanner(exported.findViewById(R.id.exportedAdsLayout));
        exported.onBackPressed();
        assertTrue(exported.isFinishing());
        // As a pro user, back finishes the screen without starting any activity.
        assertNull("no full-screen ad", shadowOf(app()).getNextStartedActivity());
    }
}
