/*
 * Robolectric tests that drive ViewImagesActivity the way the gallery opens it, with an intent
 * carrying the list of scan paths and a start index. setUp resets the static OpenCounter counters,
 * calls startHome and writes three JPEGs of different sizes into folder(). Each test can then tell
 * which scan the viewer acted on by its name or its pixel size. Each test opens the viewer, moves
 * its ViewPager, fires a menu item by title and checks the action bar title, the started intents,
 * the files on disk, the toasts and the dialogs. tearDown wipes the files after every test.
 */
package com.obmeren.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.cam.scanner.R;
import com.scanlibrary.ScanActivity;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.stream.IntStream;

import scan.ScanHolder;
import utils.AppConstants;
import utils.OpenCounter;
import utils.PreferenceHelper;

import static com.obmeren.activities.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewImagesActivityTest {
    /**
     * Absolute paths in the order written, so index i is Scanned_{i+1}; the whole list goes into
     * the "images" extra.
     */
    private final ArrayList<String> scans = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.addExternalDir("storage");
        // The counters are static, so they keep their values from earlier tests; zero keeps the
        // rate prompt from opening, since the rate test shows it needs an openCount of 2.
        OpenCounter.openCount = 0;
        OpenCounter.adCount = 0;
        startHome();
        // The three sizes differ (600x800, 800x600, 500x500), so the PDF test can prove it
        // embedded the second scan by its 800x600 image.
        scans.add(jpeg(folder(), "Scanned_1.jpg", 600, 800).getAbsolutePath());
        scans.add(jpeg(folder(), "Scanned_2.jpg", 800, 600).getAbsolutePath());
        scans.add(jpeg(folder(), "Scanned_3.jpg", 500, 500).getAbsolutePath());
    }

    @After
    public void tearDown() throws Exception {
        wipe();
    }

    /** Opens the viewer as the gallery does on a tap on a scan. */
    private ViewImagesActivity open(int index) {
        // "current_index" picks the first page shown, for example 1 opens on Scanned_2.
        Intent intent = new Intent(app(), ViewImagesActivity.class).putExtra("images", scans).putExtra("current_index", index);
        // setup() runs the activity through create, start, resume and making it visible, so menus
        // and views are ready.
        return Robolectric.buildActivity(ViewImagesActivity.class, intent).setup().get();
    }

    private static String title(ViewImagesActivity activity) {
        // Read from the support action bar; the tests expect the scan's file name without ".jpg".
        return activity.getSupportActionBar().getTitle().toString();
    }

    private static ViewPager pager(ViewImagesActivity activity) {
        return activity.findViewById(R.id.mPager);
    }

    @Test
    public void swipingMovesBetweenTheScansAndTheTitleFollows() throws Exception {
        ViewImagesActivity activity = open(1);
        ViewPager pager = pager(activity);
        assertEquals("Scanned_2", title(activity));
        // With the ViewPager's default offscreen limit of one, opening at index 1 builds pages 0,
        // 1 and 2, so all three children must exist and each must hold its decoded image.
        waitFor("pages shown", () -> pager.getChildCount() == 3 && IntStream.range(0, 3).allMatch(i ->
                ((ImageView) pager.getChildAt(i).findViewById(R.id.mcurrentImageViewPager)).getDrawable() != null));

        // The title is asserted straight after the move with no waiting, so the page-change
        // handling updates it at once.
        pager.setCurrentItem(2);
        assertEquals("Scanned_3", title(activity));
        pager.setCurrentItem(0);
        assertEquals("Scanned_1", title(activity));
    }

    @Test
    public void cropHandsTheShownScanToTheCropScreen() {
        ViewImagesActivity activity = open(0);
        pager(activity).setCurrentItem(2);
        menu(activity, "Crop");
        // The viewer does not start ScanActivity itself: it starts MainActivity with "view_flag"
        // and the scan as a file URI string in "view_path", then finishes.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("view_flag", false));
        String path = Uri.fromFile(new File(scans.get(2))).toString();
        assertEquals(path, home.getStringExtra("view_path"));
        assertTrue(activity.isFinishing());

        // Building MainActivity from that very intent checks the second half of the hand-off:
        // MainActivity must start ScanActivity for a result with the same URI under
        // KEY_IMAGE_PATH.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(path, crop.getStringExtra(ScanHolder.KEY_IMAGE_PATH));
    }

    @Test
    public void pdfIsMadeOfTheShownScanAndOpened() throws Exception {
        ViewImagesActivity activity = open(0);
        pager(activity).setCurrentItem(1);
        menu(activity, "PDF");
        Dialog prompt = renamePrompt();
        // The name of a PDF that is there already is refused, and that PDF kept.
        File old = new File(folder(), "Documents/Old.pdf");
        // A one-byte file, so the length check below proves the refused save did not overwrite it.
        java.nio.file.Files.write(old.toPath(), new byte[]{1});
        ((android.widget.EditText) prompt.findViewById(R.id.commonInput)).setText("Old");
        click(prompt.findViewById(R.id.renameTextView));
        assertEquals(activity.getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isShowing());
        assertEquals(1, old.length());
        assertTrue(old.delete());
        // Cancel still makes the PDF under a default name. Old.pdf was deleted just before, so the
        // PDF folder then holds only the new file at index 0.
        click(prompt.findViewById(R.id.cancelTextView));
        assertFalse(prompt.isShowing());
        File pdf = new File(folder(), "Documents").listFiles()[0];
        assertTrue(pdf.getName().matches("Doc_\\d+\\.pdf"));
        assertEquals(activity.getString(R.string.pdf_saved) + pdf.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertOpensPdf(started(activity), pdf.getName());
        try (PDDocument document = PDDocument.load(pdf)) {
            PDResources resources = document.getPage(0).getResources();
            // The first image XObject on page 0; 800x600 shows that Scanned_2 was embedded at its
            // own pixel size.
            PDImageXObject image = (PDImageXObject) resources.getXObject(resources.getXObjectNames().iterator().next());
            assertEquals(800, image.getWidth());
            assertEquals(600, image.getHeight());
        }
        // A scan that is gone by then gives the error message.
        assertTrue(new File(scans.get(1)).delete());
        menu(activity, "PDF");
        waitFor("error shown", () -> activity.getString(R.string.pdf_gen_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void leavingWhileAPdfIsMadeLetsTheNextOneStart() throws Exception {
        // No "current_index" extra, so the viewer opens on its default page.
        Intent intent = new Intent(app(), ViewImagesActivity.class).putExtra("images", scans);
        org.robolectric.android.controller.ActivityController<ViewImagesActivity> screen =
                Robolectric.buildActivity(ViewImagesActivity.class, intent).setup();
        // While the latch is up, the background work is held. The screen is paused before the work
        // may finish and resumed after it does, which is the order an interrupted PDF run takes.
        java.util.concurrent.CountDownLatch hold = holdBackground();
        menu(screen.get(), "PDF");
        Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        screen.pause();
        hold.countDown();
        screen.resume();
        // After the interruption the progress dialog must close, and a new PDF request must reach
        // the rename prompt again rather than being blocked by the first run.
        waitFor("progress closed", () -> !progress.isShowing());
        menu(screen.get(), "PDF");
        renamePrompt();
    }

    @Test
    public void shareSendsTheShownScan() {
        ViewImagesActivity activity = open(0);
        pager(activity).setCurrentItem(2);
        menu(activity, "Share");
        // assertSends checks the JPEG type and that the file sent is the scan on screen,
        // Scanned_3.jpg.
        assertSends(started(activity), "image/jpeg", "Scanned_3.jpg");
    }

    private static void confirmDelete(ViewImagesActivity activity) {
        menu(activity, "Delete");
        // answer(true) confirms the delete dialog.
        answer(true);
    }

    @Test
    public void deleteRemovesTheShownScanAndTheLastOneClosesTheViewer() {
        // Opening at the last scan and deleting it shows that the viewer then falls back to the
        // previous one (Scanned_2), with the adapter down to 2 pages.
        ViewImagesActivity activity = open(2);
        confirmDelete(activity);
        assertFalse(new File(folder(), "Scanned_3.jpg").exists());
        assertEquals(2, pager(activity).getAdapter().getCount());
        assertEquals("Scanned_2", title(activity));

        confirmDelete(activity);
        assertFalse(new File(folder(), "Scanned_2.jpg").exists());
        assertEquals("Scanned_1", title(activity));
        assertFalse(activity.isFinishing());

        confirmDelete(activity);
        assertFalse(new File(folder(), "Scanned_1.jpg").exists());
        // Deleting the only scan left closes the viewer; earlier deletes kept it open.
        assertTrue(activity.isFinishing());
    }

    /** Whether opening the viewer brings up a new rate prompt. */
    private boolean prompts() {
        // ShadowAlertDialog keeps the latest dialog, so an identity change after open(0) means a
        // new dialog appeared.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        open(0);
        return ShadowAlertDialog.getLatestAlertDialog() != before;
    }

    @Test
    public void ratePromptFollowsTheCountersAndRatingOpensTheStore() {
        // Cases with no prompt: an openCount of 1; an openCount of 2 with adCount 1; an openCount
        // of 2 with the pro flag set. Only openCount 2, adCount 0 and no pro flag bring the prompt
        // below.
        OpenCounter.openCount = 1;
        assertFalse(prompts());
        OpenCounter.openCount = 2;
        OpenCounter.adCount = 1;
        assertFalse(prompts());
        OpenCounter.adCount = 0;
        PreferenceHelper.getPrefs(app()).edit().putBoolean(AppConstants.KEY_IS_PRO, true).apply();
        assertFalse(prompts());
        PreferenceHelper.getPrefs(app()).edit().putBoolean(AppConstants.KEY_IS_PRO, false).apply();

        ViewImagesActivity activity = open(0);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        // Showing the prompt resets openCount to 0, so it does not come back on the next open.
        assertEquals(0, OpenCounter.openCount);
        click(rate.getButton(DialogInterface.BUTTON_POSITIVE));
        // The positive button opens the store page for this app's own package.
        assertEquals(Uri.parse("market://details?id=" + app().getPackageName()), shadowOf(activity).getNextStartedActivity().getData());

        OpenCounter.openCount = 2;
        // After the user rated once, an openCount of 2 no longer brings the prompt, yet the count
        // is still reset to 0.
        assertFalse(prompts());
        assertEquals(0, OpenCounter.openCount);
    }
}
