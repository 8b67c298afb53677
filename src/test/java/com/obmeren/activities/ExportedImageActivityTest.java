/*
 * Tests the screen that shows one finished scan, driving it under Robolectric through its menu,
 * prompts, back press and delete confirmation. setUp zeroes the static ad counters, releases the
 * interstitial, starts the home screen and writes a fresh 600 by 800 JPEG into the app folder.
 * tearDown wipes those files again. open hands that file's path to the screen, and each test then
 * checks the files, toasts and started intents the screen leaves behind.
 */
package com.obmeren.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.cam.scanner.R;
import com.google.android.gms.ads.AdActivity;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import utils.AppConstants;
import utils.InterstitialHelper;
import utils.OpenCounter;
import utils.PreferenceHelper;

import static com.obmeren.activities.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportedImageActivityTest {
    /**
     * The JPEG written in setUp for each test. open passes its absolute path, and the PDF, share
     * and delete tests read or remove it.
     */
    private File scan;

    @Before
    public void setUp() throws Exception {
        // Registers an external storage directory so the simulated device has somewhere for the
        // app's folders.
        ShadowEnvironment.addExternalDir("storage");
        // These counters are static and outlive a test in the same JVM. Zeroing them lets the
        // back-press test see a first showing of the full-screen ad.
        OpenCounter.adCount = 0;
        InterstitialHelper.shownCount = 0;
        InterstitialHelper.release();
        startHome();
        scan = jpeg(folder(), "Scanned_1.jpg", 600, 800);
    }

    @After
    public void tearDown() throws Exception {
        // Removes what the test wrote, so that names such as Old.pdf or Receipt.pdf never already
        // exist when the next test starts.
        wipe();
    }

    /** Opens the screen as the home screen does after a scan. */
    private ExportedImageActivity open() {
        // The screen finds the picture to show through the "exported_image" extra, given here as
        // an absolute path.
        Intent intent = new Intent(app(), ExportedImageActivity.class).putExtra("exported_image", scan.getAbsolutePath());
        // setup() runs create, start and resume, so the view is laid out and the image set before
        // any assertion.
        return Robolectric.buildActivity(ExportedImageActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheScanAndMakesAPdfThatIsRenamedAndOpened() throws Exception {
        ExportedImageActivity activity = open();
        // A drawable must already be present right after setup, so the scan is loaded during
        // creation.
        assertNotNull(((ImageView) activity.findViewById(R.id.exportedImageView)).getDrawable());

        menu(activity, "PDF");
        Dialog prompt = renamePrompt();
        EditText name = prompt.findViewById(R.id.commonInput);
        // The suggested name is "Doc_" followed by digits only.
        assertTrue(name.getText().toString().matches("Doc_\\d+"));
        // An empty name is refused with the enter_name toast, and the prompt stays open for
        // another try.
        name.setText("");
        click(prompt.findViewById(R.id.renameTextView));
        assertEquals(activity.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isShowing());
        // The name of a PDF that is there already is refused, and that PDF kept.
        File documents = new File(folder(), "Documents");
        // A one-byte Old.pdf is written into Documents so that its length afterwards shows whether
        // the refused name overwrote it.
        File old = new File(documents, "Old.pdf");
        java.nio.file.Files.write(old.toPath(), new byte[]{1});
        name.setText("Old");
        click(prompt.findViewById(R.id.renameTextView));
        assertEquals(activity.getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isShowing());
        // Still one byte long, so the existing PDF was left untouched.
        assertEquals(1, old.length());

        name.setText("Receipt");
        click(prompt.findViewById(R.id.renameTextView));
        // A new, non-empty name closes the prompt, saves the PDF under that name and opens it.
        assertFalse(prompt.isShowing());
        assertOpensPdf(started(activity), "Receipt.pdf");
        // Exactly two files, Old.pdf and Receipt.pdf, so no extra Doc_ file was left beside the
        // renamed one.
        assertEquals(2, documents.list().length);
        try (PDDocument document = PDDocument.load(new File(documents, "Receipt.pdf"))) {
            // With default settings the page width is A4, within half a point.
            assertEquals(PDRectangle.A4.getWidth(), document.getPage(0).getMediaBox().getWidth(), 0.5f);
        }
    }

    @Test
    public void pdfFollowsTheSettingsAndWithoutAViewerTheStoreOpens() throws Exception {
        // Turns off the rename prompt so the PDF is made at once. Also picks paper setting 1 and
        // enables password protection with the given password.
        PreferenceHelper.getPrefs(app()).edit().putBoolean(AppConstants.ASK_RENAME, false)
                .putInt(AppConstants.PAPER_SIZE, 1).putBoolean(AppConstants.PDF_PASSWORD_ENABLED, true)
                .putString(AppConstants.PDF_PASSWORD, "secret").apply();
        // No PDF viewer resolves, so the returned store Uri is what the screen is expected to open
        // instead.
        Uri store = onlyTheStoreAnswers();
        ExportedImageActivity activity = open();

        menu(activity, "PDF");
        // The start is not recorded at once, so the test waits for it before checking the toast.
        waitFor("store opened", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(activity.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getData());
        // Taking element 0 relies on the new PDF being the only file in Documents.
        File pdf = new File(folder(), "Documents").listFiles()[0];
        // Loading without the password must fail, proving the file was encrypted.
        assertThrows(InvalidPasswordException.class, () -> PDDocument.load(pdf));
        try (PDDocument document = PDDocument.load(pdf, "secret")) {
            // Paper setting 1 is expected to give a Letter-height page, within half a point.
            assertEquals(PDRectangle.LETTER.getHeight(), document.getPage(0).getMediaBox().getHeight(), 0.5f);
        }

        // A scan that is gone by then gives the error message.
        assertTrue(scan.delete());
        // Choosing PDF after the scan file is gone must end in the pdf_gen_error toast.
        menu(activity, "PDF");
        waitFor("error shown", () -> activity.getString(R.string.pdf_gen_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareSendsTheScan() {
        ExportedImageActivity activity = open();
        menu(activity, "Share");
        // The shared intent must carry the JPEG type and the scan's file name.
        assertSends(started(activity), "image/jpeg", scan.getName());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheScanAndCloses() {
        ExportedImageActivity activity = open();
        menu(activity, "Delete");
        // Declining the confirmation, whose message is delete_confirm, keeps both the file and the
        // screen.
        assertEquals(activity.getString(R.string.delete_confirm), answer(false));
        assertTrue(scan.exists());
        assertFalse(activity.isFinishing());

        menu(activity, "Delete");
        // Confirming deletes the file and finishes the screen.
        answer(true);
        assertFalse(scan.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backShowsTheFullScreenAdOnceAndNeverToProUsers() {
        ExportedImageActivity activity = open();
        activity.onBackPressed();
        // The first back press finishes the screen and starts the ads library's AdActivity. That
        // start is recorded on the application, not the screen.
        assertTrue(activity.isFinishing());
        assertEquals(AdActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // A second screen's back press starts nothing, because the counters now show the ad was
        // already used.
        open().onBackPressed();
        assertNull(shadowOf(app()).getNextStartedActivity());

        // The counters are reset first, so the pro flag is the one thing that can explain the
        // missing ad below.
        OpenCounter.adCount = 0;
        InterstitialHelper.shownCount = 0;
        PreferenceHelper.getPrefs(app()).edit().putBoolean(AppConstants.KEY_IS_PRO, true).apply();
        ExportedImageActivity pro = open();
        pro.onBackPressed();
        assertTrue(pro.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
