/*
 * Robolectric tests for ScanActivityyo, which gets its image source from the "selectContent" extra
 * (ScanHolder.OPEN_MEDIA or OPEN_CAMERA) and asks another app for the picture. It then finds the
 * page corners, crops, filters and returns the saved path. pickPage answers the picker with the
 * synthetic page from ScanScreensTest.pagePicture and waits until a four-corner PolygonView
 * exists. The tests press buttons by id and check the preview bitmap, the result intent and the
 * fragment back stack, reusing ScanScreensTest.waitFor.
 */
package com.scanlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.cam.scanner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Map;

import scan.ScanHolder;

import static com.scanlibrary.ScanScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityyoTest {
    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("storage");
    }

    private static ScanActivityyo start(int source) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanActivityyo.class).putExtra("selectContent", source);
        return Robolectric.buildActivity(ScanActivityyo.class, intent).setup().get();
    }

    /** Picks the page picture in the picker and waits for its corners. */
    private static ScanActivityyo pickPage() throws Exception {
        ScanActivityyo activity = start(ScanHolder.OPEN_MEDIA);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // receiveResult delivers the picker's answer as onActivityResult would, with the PNG's
        // file URI as the data.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse(ScanScreensTest.pagePicture())));
        // The polygon view is only there once the corners fragment is inflated, hence the null
        // check before the four-point check.
        waitFor("corners shown", () -> activity.findViewById(R.id.polygonView) != null
                && ((PolygonView) activity.findViewById(R.id.polygonView)).getPoints().size() == 4);
        return activity;
    }

    private static Bitmap preview(Activity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.previewView)).getDrawable()).getBitmap();
    }

    @Test
    public void pickedPageIsCroppedFilteredAndSavedForTheCaller() throws Exception {
        ScanActivityyo activity = pickPage();
        Map<Integer, PointF> corners = ((PolygonView) activity.findViewById(R.id.polygonView)).getPoints();
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.sourceImageView)).getDrawable()).getBitmap();
        // The shown bitmap may be scaled from the 480-pixel-wide picture. For a shown width of 240
        // the scale is 0.5, so corner 0 must lie at x = 50 within 6.
        float scale = shown.getWidth() / 480f;
        // 100 and 500 are the picture's x of the top-left corner and y of the bottom-right corner
        // in ScanScreensTest.PAGE.
        assertEquals(100 * scale, corners.get(0).x, 12 * scale);
        assertEquals(500 * scale, corners.get(3).y, 12 * scale);

        activity.findViewById(R.id.scanButton).performClick();
        waitFor("result shown", () -> activity.findViewById(R.id.previewView) != null);
        Bitmap crop = preview(activity);
        // The straightened page must keep roughly the page's proportions: 295/390, about 0.76,
        // within 0.06.
        assertEquals(295f / 390f, (float) crop.getWidth() / crop.getHeight(), 0.06f);

        activity.findViewById(R.id.grayButton).performClick();
        // A grey pixel has equal red, green and blue; it is taken at half width and a quarter of
        // the height.
        int pixel = preview(activity).getPixel(crop.getWidth() / 2, crop.getHeight() / 4);
        assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
        activity.findViewById(R.id.bwButton).performClick();
        // Every 7th pixel of the middle row must be pure black or pure white in black-and-white
        // mode.
        for (int x = 0; x < crop.getWidth(); x += 7) {
            int red = Color.red(preview(activity).getPixel(x, crop.getHeight() / 2));
            assertTrue(red == 0 || red == 255);
        }
        activity.findViewById(R.id.magicButton).performClick();
        // crop is still the unfiltered preview, so the magic filter must yield different pixels.
        assertFalse(preview(activity).sameAs(crop));

        activity.findViewById(R.id.doneButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra(ScanHolder.KEY_SCANNED_RESULT);
        // The saved scan lies under the first external media directory and must decode as an
        // image.
        assertTrue(path.startsWith(activity.getExternalMediaDirs()[0].getAbsolutePath()));
        assertNotNull(BitmapFactory.decodeFile(path));
    }

    @Test
    public void recreationKeepsOneContentFragment() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanActivityyo.class).putExtra("selectContent", ScanHolder.OPEN_MEDIA);
        // After recreate() the fragment manager restores its fragment; a count of exactly one
        // shows the activity does not add a second content fragment on top.
        ScanActivityyo again = Robolectric.buildActivity(ScanActivityyo.class, intent).setup().recreate().get();
        assertEquals(1, again.getFragmentManager().getFragments().size());
    }

    @Test
    public void noImageClosesAndBackPopsOnlyTheResult() throws Exception {
        ScanActivityyo camera = start(ScanHolder.OPEN_CAMERA);
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture request carries an output location; cancelling it with no data closes the
        // screen.
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(camera).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertTrue(camera.isFinishing());

        ScanActivityyo activity = pickPage();
        activity.findViewById(R.id.scanButton).performClick();
        // Two back-stack entries: the corners screen, then the result screen.
        waitFor("result shown", () -> activity.getFragmentManager().getBackStackEntryCount() == 2);
        // The first back pops only the result and keeps the activity; the second, with one entry
        // left, finishes it.
        activity.onBackPressed();
        waitFor("back at the corners", () -> activity.getFragmentManager().getBackStackEntryCount() == 1);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
