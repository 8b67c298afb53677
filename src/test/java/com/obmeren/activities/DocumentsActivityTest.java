/*
 * Tests the screen that lists the app's saved PDFs, opened from the home screen's drawer. setUp
 * resets the static ad counter and selection flag, starts the home screen, and places three PDFs
 * an hour apart plus a text file in the Documents folder; tearDown calls wipe. The helpers open
 * the screen and wait for its progress bar to go, read row names through the RecyclerView's view
 * holders, sort from the menu and pick a choice from a row's bottom sheet. The tests cover
 * ordering, search, opening, sharing, renaming, deleting, multi-select and when the rate prompt
 * appears.
 */
package com.obmeren.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.cam.scanner.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.gallery.GalleryFragment;
import utils.AppConstants;
import utils.OpenCounter;
import utils.PreferenceHelper;

import static com.obmeren.activities.Screens.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentsActivityTest {
    /**
     * A fresh home screen is built for each test and is the only way the tests reach the documents
     * screen.
     */
    private MainActivity home;
    private File documents;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.addExternalDir("storage");
        // Reset so that one test's ad count or selection flag cannot change another test's
        // outcome.
        OpenCounter.adCount = 0;
        GalleryFragment.actionModeActive = false;
        home = startHome();
        documents = new File(folder(), "Documents");
        // Times an hour apart give a known date order, newest first: a.pdf, C.pdf, b.pdf; the
        // capital C lets the name sorts show that case is ignored.
        long hour = 3600_000, now = System.currentTimeMillis();
        pdf(documents, "b.pdf", now - 3 * hour);
        pdf(documents, "C.pdf", now - 2 * hour);
        pdf(documents, "a.pdf", now - hour);
        // A file that is not a PDF; no expected list includes it.
        assertTrue(new File(documents, "notes.txt").createNewFile());
    }

    @After
    public void tearDown() throws Exception {
        wipe();
    }

    /** Opens the screen from the home screen's drawer and waits for the list. */
    private DocumentsActivity open() throws Exception {
        NavigationView drawer = home.findViewById(R.id.nav_view);
        // Calls the navigation handler directly with the scanned-documents item instead of opening
        // the drawer, then builds the screen from the intent it started.
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_scanned));
        Intent intent = shadowOf(home).getNextStartedActivity();
        DocumentsActivity activity = Robolectric.buildActivity(DocumentsActivity.class, intent).setup().get();
        waitLoaded(activity);
        return activity;
    }

    private static void waitLoaded(DocumentsActivity activity) throws Exception {
        // The progress bar going away marks the load as finished.
        waitFor("PDFs listed", () -> activity.findViewById(R.id.dastavejPB).getVisibility() == View.GONE);
    }

    private static View row(DocumentsActivity activity, int position) {
        // Idling lets the list lay out its rows; findViewHolderForAdapterPosition has no holder
        // for a row that is not laid out, so the position must be on screen.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.galleryRecyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> names(DocumentsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.galleryRecyclerView);
        List<String> names = new ArrayList<>();
        // A hidden list, as when a search finds nothing, yields no names, so an empty and a hidden
        // list give the same empty result.
        for (int i = 0; list.isShown() && i < list.getAdapter().getItemCount(); i++)
            names.add(((TextView) row(activity, i).findViewById(R.id.nameTextView)).getText().toString());
        return names;
    }

    private static void sort(DocumentsActivity activity, int item, String... expected) throws Exception {
        shadowOf(activity).clickMenuItem(item);
        // The shown list is emptied at once and refilled only when the load's result reaches the
        // main thread.
        backgroundDone();
        // The count is read before waiting for the load, so zero shows that the list was cleared
        // and not yet refilled.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.galleryRecyclerView)).getAdapter().getItemCount());
        waitLoaded(activity);
        // Each sort must leave only the PDFs, in the requested order.
        assertEquals(asList(expected), names(activity));
    }

    /** Taps a row's option button and picks the sheet's choice. */
    private static void sheet(DocumentsActivity activity, int position, String choice) {
        click(row(activity, position).findViewById(R.id.optionImageView));
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        ListView choices = sheet.findViewById(R.id.mListViewItems);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < choices.getAdapter().getCount(); i++)
            shown.add(((TextView) choices.getAdapter().getView(i, null, choices).findViewById(R.id.mVideoTitle)).getText().toString());
        // Every row's sheet must offer the same four choices in this order.
        assertEquals(asList("Open", "Rename", "Share", "Delete"), shown);
        int index = shown.indexOf(choice);
        // The choice is clicked by its position in the shown list, and the list's item listener
        // receives that position.
        choices.performItemClick(choices.getChildAt(index), index, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing an entry must close the sheet.
        assertFalse(sheet.isShowing());
    }

    @Test
    public void listsThePdfsNewestFirstAndSortsFourWays() throws Exception {
        DocumentsActivity activity = open();
        // Without a chosen sort, the list is newest first.
        assertEquals(asList("a.pdf", "C.pdf", "b.pdf"), names(activity));
        sort(activity, R.id.sort_by_date_asc, "b.pdf", "C.pdf", "a.pdf");
        // Names sort without regard to case: a, b, C ascending and C, b, a descending.
        sort(activity, R.id.sort_by_name_asc, "a.pdf", "b.pdf", "C.pdf");
        sort(activity, R.id.sort_by_name_desc, "C.pdf", "b.pdf", "a.pdf");
        sort(activity, R.id.sort_by_date_desc, "a.pdf", "C.pdf", "b.pdf");
    }

    @Test
    public void searchShowsMatchesThatRowsActOnAndClearShowsAll() throws Exception {
        DocumentsActivity activity = open();
        EditText search = activity.findViewById(R.id.searchInput);
        View clear = activity.findViewById(R.id.closeIcon);
        search.setText("zz");
        // A search with no match hides the list and shows the no-data text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noDataFoundTextView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.galleryRecyclerView).getVisibility());
        search.setText("c");
        // The search ignores case: "c" matches only C.pdf, and the clear icon appears once there
        // is text.
        assertEquals(asList("C.pdf"), names(activity));
        assertEquals(View.VISIBLE, clear.getVisibility());
        // Rows act on the filtered items, so row 0 opens C.pdf and not a.pdf.
        click(row(activity, 0));
        assertOpensPdf(started(activity), "C.pdf");

        sheet(activity, 0, "Delete");
        // The confirmation names the number of documents, here one.
        assertEquals("Delete 1 document?", answer(true));
        waitFor("deleted", () -> !new File(documents, "C.pdf").exists());
        waitFor("gone from the list", () -> names(activity).isEmpty());
        click(clear);
        assertEquals(View.GONE, clear.getVisibility());
        // Clearing the search restores the remaining files in newest-first order.
        assertEquals(asList("a.pdf", "b.pdf"), names(activity));
    }

    @Test
    public void tapOpensThePdf() throws Exception {
        DocumentsActivity activity = open();
        // Row 1 of the default order is C.pdf.
        click(row(activity, 1));
        assertOpensPdf(started(activity), "C.pdf");
    }

    @Test
    public void optionSheetOpensSharesRenamesAndDeletes() throws Exception {
        DocumentsActivity activity = open();
        sheet(activity, 1, "Open");
        assertOpensPdf(started(activity), "C.pdf");
        sheet(activity, 2, "Share");
        // Row 2 of the default order is b.pdf, shared as a PDF.
        assertSends(started(activity), "application/pdf", "b.pdf");

        sheet(activity, 1, "Rename");
        android.app.Dialog prompt = renamePrompt();
        EditText name = prompt.findViewById(R.id.commonInput);
        // The prompt offers the name without its .pdf extension.
        assertEquals("C", name.getText().toString());
        name.setText("a");
        click(prompt.findViewById(R.id.renameTextView));
        // "a" would collide with a.pdf, so a toast appears, the prompt stays open and no file is
        // renamed.
        assertEquals(activity.getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isShowing());
        name.setText("Invoice");
        click(prompt.findViewById(R.id.renameTextView));
        assertFalse(prompt.isShowing());
        assertFalse(new File(documents, "C.pdf").exists());
        assertTrue(new File(documents, "Invoice.pdf").exists());
        // The renamed file keeps C.pdf's place in the date order.
        assertEquals(asList("a.pdf", "Invoice.pdf", "b.pdf"), names(activity));

        // After the rename, row 2 is still b.pdf.
        sheet(activity, 2, "Delete");
        assertEquals("Delete 1 document?", answer(true));
        waitFor("deleted", () -> !new File(documents, "b.pdf").exists());
        waitFor("gone from the list", () -> names(activity).equals(asList("a.pdf", "Invoice.pdf")));
    }

    @Test
    public void longPressSelectsAndTheBarSharesAndDeletes() throws Exception {
        DocumentsActivity activity = open();
        Toolbar bar = activity.findViewById(R.id.cabMain);
        // A long press starts selection and the toolbar title counts the selected rows.
        assertTrue(row(activity, 0).performLongClick());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("1 selected", bar.getTitle().toString());
        // While rows are selected, a tap toggles a row instead of opening it.
        click(row(activity, 2));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("2 selected", bar.getTitle().toString());

        // Sharing sends the selected files in list order, a.pdf then b.pdf, and then ends the
        // selection, hiding the bar and clearing the static flag.
        assertTrue(bar.getMenu().performIdentifierAction(R.id.share_cab, 0));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("application/pdf", send.getType());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("a.pdf", streams.get(0).getLastPathSegment());
        assertEquals("b.pdf", streams.get(1).getLastPathSegment());
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(GalleryFragment.actionModeActive);

        // A new selection of rows 0 and 1 picks a.pdf and C.pdf.
        assertTrue(row(activity, 0).performLongClick());
        click(row(activity, 1));
        assertTrue(bar.getMenu().performIdentifierAction(R.id.done, 0));
        // The confirmation message turns plural for two documents.
        assertEquals("Delete 2 documents?", answer(true));
        waitFor("deleted", () -> !new File(documents, "a.pdf").exists() && !new File(documents, "C.pdf").exists());
        waitFor("gone from the list", () -> names(activity).equals(asList("b.pdf")));
    }

    /** Whether opening the screen brings up a new rate prompt. */
    private boolean prompts() throws Exception {
        // Compares the latest alert dialog by identity before and after opening, since a prompt
        // from an earlier open would still be the latest one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        open();
        return ShadowAlertDialog.getLatestAlertDialog() != before;
    }

    @Test
    public void ratePromptShowsUntilRatedOrAnAdNeverToPro() throws Exception {
        // The first open, with no ad count, no rating and no pro flag, shows a prompt.
        assertTrue(prompts());
        OpenCounter.adCount = 1;
        // An ad count of 1 is enough to suppress the prompt.
        assertFalse(prompts());
        OpenCounter.adCount = 0;
        PreferenceHelper.getPrefs(app()).edit().putBoolean(AppConstants.KEY_RATED, true).apply();
        // Having rated suppresses the prompt even with the ad count back at zero.
        assertFalse(prompts());
        PreferenceHelper.getPrefs(app()).edit().putBoolean(AppConstants.KEY_RATED, false)
                .putBoolean(AppConstants.KEY_IS_PRO, true).apply();
        // A pro user who has not rated gets no prompt.
        assertFalse(prompts());
    }
}
