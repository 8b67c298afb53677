/*
 * Tests the screen opened by an ACTION_VIEW intent for a picture. It must show the picture, zoom
 * by double tap and by pinch, share it, and hand it on to cropping through the home screen. A view
 * intent with no data must show an error and close. Touches are built by hand as MotionEvents, and
 * the simulated clock is advanced between them so gesture handling sees real gaps in time. setUp
 * and tearDown reuse MainActivityTest's static reset and media cleanup.
 */
package com.obmeren.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.appcompat.widget.Toolbar;

import com.cam.scanner.R;
import com.obmeren.gesture.GestureImageView;
import com.scanlibrary.ScanActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.io.File;

import scan.ScanHolder;
import utils.PreferenceHelper;

import static com.obmeren.activities.MainActivityTest.app;
import static com.obmeren.activities.MainActivityTest.open;
import static com.obmeren.activities.MainActivityTest.pagePhoto;
import static com.obmeren.activities.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HandleViewActivityTest {
    @Before
    public void setUp() {
        MainActivityTest.resetStatics();
    }

    @After
    public void tearDown() {
        MainActivityTest.clearMedia();
    }

    /**
     * Finds a toolbar menu item by its shown title, failing with that title if none matches. This
     * lets the test pass the real item to onOptionsItemSelected.
     */
    private static MenuItem item(HandleViewActivity activity, String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Two down-up pairs at one point, 100 ms apart, form a double tap. The trailing 500 ms moves
     * the clock on, so the next call's first tap is not joined to these.
     */
    private static void doubleTap(GestureImageView view) {
        for (int tap = 0; tap < 2; tap++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            // Down and up share this time, so each tap has zero length.
            long down = SystemClock.uptimeMillis();
            touch(view, down, MotionEvent.ACTION_DOWN, 100, 100);
            touch(view, down, MotionEvent.ACTION_UP, 100, 100);
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
    }

    /** Sends a touch event with one pointer per x, y pair. */
    private static void touch(GestureImageView view, long down, int action, float... xy) {
        // Coordinates come as x, y pairs: four numbers give two pointers, and an odd last value is
        // dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Pointer ids run from 0 in argument order, so the second pair is always pointer 1.
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // The event time is the current simulated clock and the down time is as given. The
        // remaining arguments mean no meta or button state, precision 1 on both axes, and zero
        // device, edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void viewedPictureShowsZoomsCropsAndShares() throws Exception {
        // The picture sits in the cache directory, outside the app folder, like a file handed over
        // by another app.
        File picture = pagePhoto(new File(app().getCacheDir(), "viewed.jpg"));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(picture)).setClass(app(), HandleViewActivity.class);
        HandleViewActivity activity = Robolectric.buildActivity(HandleViewActivity.class, view).setup().get();
        GestureImageView image = activity.findViewById(R.id.viewImageView);
        // The picture is not shown at once, so the test waits until the view has a drawable.
        waitFor("picture shown", () -> image.getDrawable() != null);

        doubleTap(image);
        // One double tap zooms to 2x, and the next returns to 1x.
        assertEquals("double tap zooms in", 2f, image.getZoom(), 0.01f);
        doubleTap(image);
        assertEquals("and back", 1f, image.getZoom(), 0.01f);
        long down = SystemClock.uptimeMillis();
        touch(image, down, MotionEvent.ACTION_DOWN, 200, 300);
        // The second finger goes down with pointer index 1 packed into the action above
        // ACTION_POINTER_INDEX_SHIFT.
        touch(image, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 300, 300, 300);
        // Each step spreads the fingers by 20 px on each side, so the gap grows from 100 by 40 per
        // step to 300 after five steps. That triples the span, but the test only requires a zoom
        // above 1.5.
        for (int step = 1; step <= 5; step++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            touch(image, down, MotionEvent.ACTION_MOVE, 200 - 20 * step, 300, 300 + 20 * step, 300);
        }
        assertTrue("a pinch zooms in", image.getZoom() > 1.5f);

        activity.onOptionsItemSelected(item(activity, "Share"));
        // The share is wrapped in a chooser. The inner SEND intent's stream Uri must end with the
        // picture's file name.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(picture.getName(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        activity.onOptionsItemSelected(item(activity, "Crop"));
        // Crop finishes this screen and starts one with view_flag true and view_path set to the
        // picture's file Uri string.
        assertTrue(activity.isFinishing());
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertTrue(crop.getBooleanExtra("view_flag", false));
        assertEquals(Uri.fromFile(picture).toString(), crop.getStringExtra("view_path"));
        // Camera permission is granted so the home screen goes straight on to scanning.
        shadowOf(app()).grantPermissions(android.Manifest.permission.CAMERA);
        // The scan is saved at the image quality setting, whatever the last scan used.
        PreferenceHelper.getPrefs(app()).edit().putInt("image_output", 40).apply();
        // This quality differs from the stored 40, so the assertion below shows the home screen
        // sets ScanActivity.quality from the setting.
        ScanActivity.quality = 60;
        // open first checks that the crop intent really targets MainActivity.
        MainActivity home = open(MainActivity.class, crop);
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(40, ScanActivity.quality);
        // The picture's Uri is passed on to the scanner under ScanHolder.KEY_IMAGE_PATH.
        assertEquals(Uri.fromFile(picture).toString(), scan.getStringExtra(ScanHolder.KEY_IMAGE_PATH));
    }

    @Test
    public void viewWithoutPictureShowsTheErrorAndCloses() {
        // The view intent carries no data Uri.
        Intent view = new Intent(Intent.ACTION_VIEW).setClass(app(), HandleViewActivity.class);
        HandleViewActivity activity = Robolectric.buildActivity(HandleViewActivity.class, view).setup().get();
        // During setup the screen shows error_corrupt and finishes.
        assertEquals(activity.getString(R.string.error_corrupt), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
