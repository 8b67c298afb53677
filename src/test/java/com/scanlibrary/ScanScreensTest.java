/*
 * Robolectric tests for the crop screen ScanActivity and the result screen ResultActivity, run on
 * a synthetic picture: a light four-sided page on a dark ground whose corners are known in PAGE.
 * cropScreen opens ScanActivity with KEY_IMAGE_PATH as MainActivity does and waits until corners
 * are found. openResult presses scan and builds ResultActivity from the intent the crop screen
 * started. The two screens share the static ScanHolder.scannedBitmap, and saving reads the static
 * ScanActivity.quality. waitFor, also used by ScanActivityyoTest, polls a condition while draining
 * the main looper. leaveDuring pauses a screen while its background task is held.
 */
package com.scanlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import com.cam.scanner.R;
import scan.ScanHolder;

import static com.obmeren.activities.Screens.holdBackground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanScreensTest {
    /** The light page's corners in the 480 x 640 picture: top-left, top-right, bottom-left, bottom-right. */
    private static final float[][] PAGE = {{100, 120}, {380, 140}, {90, 520}, {390, 500}};

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("storage");
    }

    /**
     * Up to 1000 rounds, each running the pending main-looper tasks and then sleeping 10 ms so
     * background threads can progress: about 10 s at most. The condition is checked first, so one
     * already true returns at once; one still false fails with the message `what`.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** A light four-sided page on a dark ground, saved as a PNG; returns its URI. */
    static String pagePicture() throws Exception {
        // Portrait, 480 wide and 640 high.
        Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(40, 40, 40));
        Path page = new Path();
        // The outline runs top-left, top-right, bottom-right, bottom-left. PAGE is ordered TL, TR,
        // BL, BR, so following PAGE's order would draw a crossed shape.
        page.moveTo(PAGE[0][0], PAGE[0][1]);
        page.lineTo(PAGE[1][0], PAGE[1][1]);
        page.lineTo(PAGE[3][0], PAGE[3][1]);
        page.lineTo(PAGE[2][0], PAGE[2][1]);
        page.close();
        Paint paint = new Paint();
        paint.setColor(Color.rgb(235, 235, 235));
        canvas.drawPath(page, paint);
        paint.setColor(Color.rgb(60, 60, 60));
        // A dark bar inside the page. At 180 x 20 = 3600 pixels, about 3% of the page, it leaves
        // the light-pixel check in the crop test well above its 85% bar.
        canvas.drawRect(150, 250, 330, 270, paint);
        // The same cache file is overwritten on each call.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless (the 100 is ignored for it), so the page and ground keep their exact
            // colours for corner detection.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    /** Opens the crop screen on the page picture as MainActivity does and waits for the corners. */
    static ActivityController<ScanActivity> cropScreen() throws Exception {
        // The path is passed as a file URI string, the same form the viewer sends as "view_path".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class)
                .putExtra(ScanHolder.KEY_IMAGE_PATH, pagePicture());
        ActivityController<ScanActivity> screen = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        PolygonView corners = screen.get().findViewById(R.id.polygonView);
        // The corner overlay only becomes visible once detection has finished.
        waitFor("corners shown", () -> corners.getVisibility() == View.VISIBLE);
        return screen;
    }

    static ScanActivity openCrop() throws Exception {
        return cropScreen().get();
    }

    /** Taps the button while the background queue is held, leaves the screen and comes back. */
    private static void leaveDuring(ActivityController<?> screen, int button) {
        // The button is tapped while its task is held; the screen is paused, the task released and
        // the screen resumed. This reproduces a task that ends while the screen is away.
        CountDownLatch hold = holdBackground();
        screen.get().findViewById(button).performClick();
        screen.pause();
        hold.countDown();
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingDuringARotationOrAScanLetsBothRunAgain() throws Exception {
        ActivityController<ScanActivity> screen = cropScreen();
        ScanActivity activity = screen.get();
        leaveDuring(screen, R.id.rotateRightButton);
        // The buttons are disabled while a task runs, so all three enabled again means the
        // interrupted rotation let go of its busy state.
        waitFor("buttons back", () -> activity.findViewById(R.id.rotateLeftButton).isEnabled()
                && activity.findViewById(R.id.rotateRightButton).isEnabled() && activity.findViewById(R.id.scanButton).isEnabled());
        leaveDuring(screen, R.id.scanButton);
        // A scan interrupted by leaving must not block the next one, which has to start the result
        // screen.
        activity.findViewById(R.id.scanButton).performClick();
        waitFor("result screen opened", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    }

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void cropFindsThePageAndHandsTheStraightenedPageOn() throws Exception {
        ScanActivity activity = openCrop();
        PolygonView corners = activity.findViewById(R.id.polygonView);
        // Scale from picture pixels to shown pixels; the tolerance of 12 picture pixels is scaled
        // too.
        float scale = shown(activity.findViewById(R.id.sourceImageView)).getWidth() / 480f;
        Map<Integer, PointF> found = corners.getPoints();
        // PolygonView keys 0 to 3 are in the same corner order as PAGE's rows.
        for (int key = 0; key < 4; key++) {
            assertEquals("x of corner " + key, PAGE[key][0] * scale, found.get(key).x, 12 * scale);
            assertEquals("y of corner " + key, PAGE[key][1] * scale, found.get(key).y, 12 * scale);
        }

        activity.findViewById(R.id.scanButton).performClick();
        waitFor("result screen opened", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(ResultActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The crop goes to the result screen through the static ScanHolder.scannedBitmap, not
        // through the intent.
        Bitmap crop = ScanHolder.scannedBitmap;
        assertEquals(295f / 390f, (float) crop.getWidth() / crop.getHeight(), 0.06f);
        int light = 0;
        // Every 4th pixel in both directions is sampled; the page's red of 235 counts as light,
        // the ground's 40 does not.
        for (int y = 0; y < crop.getHeight(); y += 4) {
            for (int x = 0; x < crop.getWidth(); x += 4) if (Color.red(crop.getPixel(x, y)) > 180) light++;
        }
        // For a 300 x 400 crop that is 75 x 100 = 7500 samples, more than 6375 of which must be
        // light.
        assertTrue("the crop holds the light page", light > 0.85 * (crop.getWidth() / 4) * (crop.getHeight() / 4));
    }

    @Test
    public void rotateTurnsTheImageAndFindsTheCornersAgain() throws Exception {
        ScanActivity activity = openCrop();
        ImageView image = activity.findViewById(R.id.sourceImageView);
        PolygonView corners = activity.findViewById(R.id.polygonView);
        Map<Integer, PointF> before = corners.getPoints();
        assertTrue(shown(image).getHeight() > shown(image).getWidth());

        activity.findViewById(R.id.rotateRightButton).performClick();
        waitFor("turned right", () -> shown(image).getWidth() > shown(image).getHeight());
        Map<Integer, PointF> after = corners.getPoints();
        // PointF.equals(x, y) compares against the old top-left coordinates; the corners must be
        // found again, not left in place.
        assertFalse(after.get(0).equals(before.get(0).x, before.get(0).y));
        // After a quarter turn right the page's bottom-left corner is the top-left one.
        float scale = shown(image).getHeight() / 480f;
        assertEquals((640 - PAGE[2][1]) * scale, after.get(0).x, 12 * scale);

        activity.findViewById(R.id.rotateLeftButton).performClick();
        waitFor("turned back", () -> shown(image).getHeight() > shown(image).getWidth());
    }

    @Test
    public void missingImageOrCornersShowTheirMessages() throws Exception {
        // No extras at all, so there is no image: the load error toast and the screen closes.
        ScanActivity empty = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertEquals(empty.getString(R.string.image_load_error), ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());

        ScanActivity activity = openCrop();
        PolygonView corners = activity.findViewById(R.id.polygonView);
        Map<Integer, PointF> three = corners.getPoints();
        // With corner 3 removed only three points remain; scanning must show the crop error and
        // start nothing.
        three.remove(3);
        corners.setPoints(three);
        activity.findViewById(R.id.scanButton).performClick();
        assertEquals(activity.getString(R.string.crop_error), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).peekNextStartedActivityForResult() == null);
    }

    /** Crops the page and opens the result screen as the crop screen does. */
    private static ResultActivity openResult(ScanActivity crop) throws Exception {
        crop.findViewById(R.id.scanButton).performClick();
        waitFor("result screen opened", () -> shadowOf(crop).peekNextStartedActivityForResult() != null);
        // peek leaves the request queued, so the save test can later take it with
        // getNextStartedActivityForResult and answer it.
        Intent intent = shadowOf(crop).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    private static boolean differ(Bitmap a, Bitmap b) {
        // Different sizes count as different; otherwise only every 3rd pixel in each direction is
        // compared, so a change confined to pixels between samples goes unnoticed.
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) return true;
        for (int y = 0; y < a.getHeight(); y += 3) {
            for (int x = 0; x < a.getWidth(); x += 3) if (a.getPixel(x, y) != b.getPixel(x, y)) return true;
        }
        return false;
    }

    @Test
    public void eachFilterChangesThePreview() throws Exception {
        ResultActivity result = openResult(openCrop());
        ImageView preview = result.findViewById(R.id.previewView);
        Bitmap original = shown(preview);

        // After the intro, filter 9 (enhance) runs by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Identity test: a filter puts a new bitmap object into the preview.
        waitFor("enhanced", () -> shown(preview) != original);
        assertTrue(differ(original, shown(preview)));
        assertEquals(View.GONE, result.findViewById(R.id.slideLayout).getVisibility());

        int[] buttons = {R.id.filter2Button, R.id.filter3Button, R.id.filter4Button, R.id.filter5Button,
                R.id.filter6Button, R.id.filter7Button, R.id.filter8Button, R.id.invertButton};
        java.util.List<Bitmap> seen = new java.util.ArrayList<>();
        // Each filter must differ from the original and from every earlier filter's output. The
        // progress bar must also be hidden again before the next button is pressed.
        for (int button : buttons) {
            Bitmap before = shown(preview);
            result.findViewById(button).performClick();
            waitFor("filter applied", () -> shown(preview) != before
                    && result.findViewById(R.id.progressBar).getVisibility() == View.GONE);
            Bitmap filtered = shown(preview);
            assertTrue(differ(original, filtered));
            for (Bitmap other : seen) assertTrue(differ(other, filtered));
            seen.add(filtered);
        }
        result.findViewById(R.id.originalButton).performClick();
        // The original button puts back the very same bitmap object, not a copy.
        assertTrue(shown(preview) == original);

        result.findViewById(R.id.rotateRightButton).performClick();
        // A quarter turn swaps width and height; turning back restores the original width.
        waitFor("turned", () -> shown(preview).getWidth() == original.getHeight());
        result.findViewById(R.id.rotateLeftButton).performClick();
        waitFor("turned back", () -> shown(preview).getWidth() == original.getWidth());
    }

    @Test
    public void leavingDuringARotationOrASaveLetsBothRunAgain() throws Exception {
        // ResultActivity reads its input from ScanHolder.scannedBitmap, so a small blank bitmap is
        // enough to start it without an intent.
        ScanHolder.scannedBitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        ActivityController<ResultActivity> screen = Robolectric.buildActivity(ResultActivity.class).setup();
        ResultActivity result = screen.get();
        for (int button : new int[]{R.id.rotateRightButton, R.id.saveButton}) {
            leaveDuring(screen, button);
            waitFor("buttons back", () -> result.findViewById(R.id.rotateLeftButton).isEnabled()
                    && result.findViewById(R.id.rotateRightButton).isEnabled() && result.findViewById(R.id.saveButton).isEnabled());
        }
    }

    @Test
    public void saveWritesTheScanAndItsPathComesBackToTheCaller() throws Exception {
        ScanActivity crop = openCrop();
        ResultActivity result = openResult(crop);
        Bitmap scan = ScanHolder.scannedBitmap;
        // The private saveDirectory is read by reflection; it must be a folder directly under the
        // first external media directory.
        java.lang.reflect.Field saveDirectory = ResultActivity.class.getDeclaredField("saveDirectory");
        saveDirectory.setAccessible(true);
        File folder = new File((String) saveDirectory.get(result));
        assertEquals(result.getExternalMediaDirs()[0], folder.getParentFile());

        // Without the app folder the write fails and the screen stays.
        if (folder.exists()) {
            try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(folder.toPath())) {
                // Reverse order deletes files before the folders that hold them, so each folder is
                // empty when it is deleted.
                paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        result.findViewById(R.id.saveButton).performClick();
        waitFor("save failed", () -> result.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(result.isFinishing());

        // mkdirs returning true proves the folder was really gone during the failed save.
        assertTrue(folder.mkdirs());
        ScanActivity.quality = 40;
        result.findViewById(R.id.saveButton).performClick();
        waitFor("saved", result::isFinishing);
        Intent saved = shadowOf(result).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        String path = saved.getStringExtra(ScanHolder.KEY_SCANNED_RESULT);
        assertTrue(new File(path).getName().matches("Scanned_\\d+\\.jpg"));
        assertEquals(folder, new File(path).getParentFile());
        assertNotNull(BitmapFactory.decodeFile(path));

        // The best image quality setting writes a larger JPEG than the low one.
        ScanHolder.scannedBitmap = scan;
        ResultActivity best = Robolectric.buildActivity(ResultActivity.class).setup().get();
        ScanActivity.quality = 60;
        best.findViewById(R.id.saveButton).performClick();
        waitFor("saved again", best::isFinishing);
        File bestFile = new File(shadowOf(best).getResultIntent().getStringExtra(ScanHolder.KEY_SCANNED_RESULT));
        assertTrue(bestFile.length() > new File(path).length());

        // The saved path is answered as the result of the crop screen's result-screen request. The
        // crop screen then finishes and passes the same path on to its own caller.
        shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivityForResult().intent, Activity.RESULT_OK, saved);
        assertTrue(crop.isFinishing());
        assertEquals(path, shadowOf(crop).getResultIntent().getStringExtra(ScanHolder.KEY_SCANNED_RESULT));
    }
}
