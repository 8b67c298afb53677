/*
 * Robolectric tests of the two ways the home screen brings a picture into the scanner: the camera
 * and the gallery picker. Each test launches the home screen with helpers from MainActivityTest,
 * reads the intents it starts through its shadow, and answers them with receiveResult, playing the
 * camera, the picker and the scan screens itself. scanAndSave drives the crop screen and then the
 * result screen, and it returns the crop screen's answer for the home screen. resetStatics runs
 * before each test and clearMedia after it, because the tests share AppConstants.capturedPhotoPath
 * and files on disk.
 */
package com.obmeren.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.cam.scanner.R;
import com.google.android.gms.ads.AdActivity;
import com.scanlibrary.ResultActivity;
import com.scanlibrary.ScanActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import scan.ScanHolder;
import utils.AppConstants;

import static com.obmeren.activities.MainActivityTest.app;
import static com.obmeren.activities.MainActivityTest.launch;
import static com.obmeren.activities.MainActivityTest.open;
import static com.obmeren.activities.MainActivityTest.pagePhoto;
import static com.obmeren.activities.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureAndPickTest {
    @Before
    public void setUp() {
        MainActivityTest.resetStatics();
    }

    @After
    public void tearDown() {
        MainActivityTest.clearMedia();
    }

    /** Crops and saves the picture on the scan screens and returns their answer to the home screen. */
    private static Intent scanAndSave(Intent scanRequest) throws Exception {
        ScanActivity crop = open(ScanActivity.class, scanRequest);
        // The scan button is pressed only once the corner view is visible, which the test takes as
        // the picture having loaded.
        waitFor("corners shown", () -> crop.findViewById(R.id.polygonView).getVisibility() == View.VISIBLE);
        crop.findViewById(R.id.scanButton).performClick();
        // The result screen may be started later than the click, so the test peeks until it
        // appears and then takes it, which removes it from the queue.
        waitFor("result screen opened", () -> shadowOf(crop).peekNextStartedActivityForResult() != null);
        Intent resultRequest = shadowOf(crop).getNextStartedActivityForResult().intent;
        ResultActivity result = open(ResultActivity.class, resultRequest);
        result.findViewById(R.id.saveButton).performClick();
        waitFor("saved", result::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        // Nothing passes the result screen's answer to the separately built crop screen here, so
        // the test delivers it by hand; the crop screen must then finish with its own answer.
        shadowOf(crop).receiveResult(resultRequest, Activity.RESULT_OK, shadowOf(result).getResultIntent());
        assertTrue(crop.isFinishing());
        return shadowOf(crop).getResultIntent();
    }

    @Test
    public void cameraPhotoIsCroppedSavedAndShown() throws Exception {
        MainActivity home = launch(true);
        home.findViewById(R.id.cameraBtn).performClick();
        // The camera button starts an image capture for a result; its output must be the
        // FileProvider URI for the path kept in AppConstants.capturedPhotoPath, inside the app
        // folder's ScanCaptured directory.
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(AppConstants.capturedPhotoPath);
        assertEquals(FileProvider.getUriForFile(home, output.getAuthority(), photo), output);
        assertEquals(new File(MainActivityTest.appFolder(), "ScanCaptured"), photo.getParentFile());
        // The process ends while the camera is open, the camera writes the photo, and the screen
        // comes back from its saved state; its start-up cleanup keeps the pending photo.
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(home, state);
        // A new process would start with this static path empty, so only the saved bundle can
        // bring the pending path back.
        AppConstants.capturedPhotoPath = "";
        pagePhoto(photo);
        // Rebuilds the home screen from the saved bundle with its original intent, as after a
        // process restart.
        home = Robolectric.buildActivity(MainActivity.class, home.getIntent()).setup(state).get();
        CountDownLatch cleanedUp = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this countdown runs only after
        // any task queued earlier, such as start-up cleanup; waiting on it gives the file check
        // below its meaning.
        AsyncTask.SERIAL_EXECUTOR.execute(cleanedUp::countDown);
        waitFor("start-up cleanup run", () -> cleanedUp.getCount() == 0);
        assertTrue("pending photo kept", photo.exists());
        // The camera answers with no data because the photo is already at the output path; the
        // restored screen must take the path from its saved state.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        // The scan request carries the photo's file URI as a string, not a plain path.
        assertEquals(Uri.fromFile(photo).toString(), scan.intent.getStringExtra(ScanHolder.KEY_IMAGE_PATH));
        Intent saved = scanAndSave(scan.intent);
        // The crop screen's answer goes back under the original scan request so the home screen
        // matches it to that request.
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, saved);

        Intent export = shadowOf(home).getNextStartedActivity();
        String path = saved.getStringExtra(ScanHolder.KEY_SCANNED_RESULT);
        assertTrue(new File(path).isFile());
        // The saved file's path is handed unchanged to the export screen as the exported_image
        // extra.
        assertEquals(path, export.getStringExtra("exported_image"));
        ExportedImageActivity shown = open(ExportedImageActivity.class, export);
        assertNotNull(((ImageView) shown.findViewById(R.id.exportedImageView)).getDrawable());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.exportedAdsLayout).getVisibility());
        // Leaving the scan shows the full-screen ad to a user who is not pro.
        shown.onBackPressed();
        // The ad screen is read from the application's queue of started activities, not from the
        // export screen's queue.
        assertEquals(AdActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickedPictureGoesToTheCropAndFailedAnswersStartNothing() throws Exception {
        MainActivity home = launch(true);
        home.findViewById(R.id.galleryBtn).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // The picked picture is written into the cache directory, and its file URI is what the
        // picker returns.
        Uri picked = Uri.fromFile(pagePhoto(new File(home.getCacheDir(), "picked.jpg")));
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(picked.toString(), scan.getStringExtra(ScanHolder.KEY_IMAGE_PATH));

        // A RESULT_OK answer with no data means nothing was picked: a toast appears and no scan
        // starts, which the checks at the end confirm.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, null);
        assertEquals(home.getString(R.string.error_sel_photo), ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.cameraBtn).performClick();
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        // Empties the queue of started activities so the checks at the end see only what the
        // canceled answers start.
        shadowOf(app()).clearNextStartedActivities();
        shadowOf(home).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // A canceled capture clears the pending photo path.
        assertEquals("", AppConstants.capturedPhotoPath);
        shadowOf(home).receiveResult(scan, Activity.RESULT_CANCELED, null);
        // Neither canceled answer may start a screen, with or without a result.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
