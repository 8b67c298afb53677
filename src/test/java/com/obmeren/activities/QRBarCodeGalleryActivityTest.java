/*
 * Robolectric tests for decoding a picture chosen from the gallery. Setting up the screen makes it
 * start an image picker. pick answers that request with a PNG file and waits until the picture is
 * shown. The tests then tap decode and check for a details screen with the code, a nothing-found
 * toast for a blank picture, and that the screen finishes when the picker is cancelled.
 */
package com.obmeren.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.cam.scanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import utils.AppConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRBarCodeGalleryActivityTest {
    /** Opens the screen, answers its picker request with the picture and waits until it shows. */
    private QRBarCodeGalleryActivity pick(Bitmap picture) throws Exception {
        // Setup alone makes the screen start its picker, so the next started intent is that
        // request.
        QRBarCodeGalleryActivity activity = Robolectric.buildActivity(QRBarCodeGalleryActivity.class).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        // The picture is written as a PNG in the cache dir, and its file Uri is returned as the
        // picker's data.
        File file = CodeImages.png(picture, new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png"));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ImageView shown = activity.findViewById(R.id.selectedIV);
        // Waits up to 500 × 10 ms (about 5 s), since the picked picture appears asynchronously.
        for (int i = 0; i < 500 && shown.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("the picked picture is shown", shown.getDrawable() != null);
        return activity;
    }

    @Test
    public void decodeOpensDetailsWithTheCodeInThePicture() throws Exception {
        QRBarCodeGalleryActivity activity = pick(CodeImages.qr("picked code", 300));
        activity.findViewById(R.id.decodeBtn).performClick();

        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRBarDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("QR_CODE", details.getStringExtra(AppConstants.EXTRA_RESULT_FORMAT));
        assertEquals("picked code", details.getStringExtra(AppConstants.EXTRA_RESULT_TEXT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pictureWithoutCodeShowsNothingFound() throws Exception {
        // An all-white 300×300 bitmap holds no code, so decoding must find nothing and start no
        // screen.
        Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        QRBarCodeGalleryActivity activity = pick(blank);
        activity.findViewById(R.id.decodeBtn).performClick();

        assertEquals(activity.getString(R.string.nothing_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelledPickerClosesTheScreen() {
        QRBarCodeGalleryActivity activity = Robolectric.buildActivity(QRBarCodeGalleryActivity.class).setup().get();
        // A cancelled result with null data is given to the picker request the screen started.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
