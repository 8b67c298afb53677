/*
 * Drives the home screen's scan gallery under Robolectric. start builds MainActivity, takes the
 * one app folder it made under the external media dir, empties it and its Documents folder, writes
 * JPEG scans with rising modification times, and pauses and resumes the screen to reload them. The
 * helpers work the grid, the contextual bar, each tile's sheet and the dialogs. waitFor idles the
 * main looper until background work lands. start must run first, because every other helper uses
 * controller, main, dir and grid. The tests cover ordering, search, the instructions banner,
 * viewer intents, renaming, deleting, selection, sharing and PDF export (page size, pages,
 * password, quality).
 */
package app.gallery;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.cam.scanner.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obmeren.activities.MainActivity;
import com.obmeren.activities.ViewImagesActivity;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import utils.AppConstants;
import utils.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that every tile is laid out. */
@Config(qualifiers = "w360dp-h1000dp")
@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private File dir;
    private RecyclerView grid;
    /**
     * Starts an hour in the past. Each scan written is one minute newer than the last, across
     * every addScans call of a test, so all times are distinct and the scans keep their order.
     */
    private long time = System.currentTimeMillis() - 3_600_000;

    @Before
    public void setUp() {
        // Gives the device an external storage dir, so that getExternalMediaDirs has a place for
        // the app folder.
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // These are static, so they outlive a test and are reset before each one.
        GalleryFragment.actionModeActive = false;
        AppConstants.capturedPhotoPath = "";
    }

    /** Other tests find the device storage as it was. */
    @After
    public void removeAppFolder() throws Exception {
        // dir is null when a test failed before start found the folder.
        if (dir == null) return;
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(dir.toPath())) {
            // The reversed path order puts children before their parent, so each folder is already
            // empty when it is deleted.
            files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    /**
     * Idles the main looper and sleeps 10 ms up to 1000 times, about ten seconds, so that
     * background threads can finish. It then asserts the condition, and a timeout fails with the
     * message what.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Starts the home screen, puts the scans (oldest first) into the app folder and comes back to it. */
    private void start(String... scans) throws Exception {
        // setup runs create, start and resume, so the screen has made its folder by now.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        File[] folders = main.getExternalMediaDirs()[0].listFiles(File::isDirectory);
        // Exactly one folder is expected: the app folder the screen made.
        assertEquals(1, folders.length);
        dir = folders[0];
        // The external storage outlives a test: leave only the folders the screen made.
        for (File folder : new File[]{dir, new File(dir, "Documents")}) {
            // Only files go, so subfolders such as Documents stay.
            for (File file : folder.listFiles(File::isFile)) assertTrue(file.delete());
        }
        // The scans are written after the screen's first load, so the reload below is needed
        // before they show.
        addScans(scans);
        grid = main.findViewById(R.id.galleryRecyclerView);
        reload(scans.length);
    }

    private void addScans(String... scans) throws Exception {
        // A detailed picture, so that the JPEG quality shows in its size.
        Bitmap page = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        // The fixed seed makes the picture, and so the JPEG sizes, the same on every run.
        java.util.Random random = new java.util.Random(7);
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 120; x++) page.setPixel(x, y, Color.rgb(random.nextInt(256), 200, x * 2));
        }
        for (String name : scans) {
            File file = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                page.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Raising time makes the scans of later addScans calls newer still, as
            // instructionsShowWithTwoScansUntilClosed needs.
            file.setLastModified(time += 60_000);
        }
    }

    /** Leaves the screen and comes back, which reloads the folder, and waits for count tiles. */
    private void reload(int count) throws Exception {
        // Pausing and resuming makes the screen read the folder again.
        controller.pause().resume();
        // Waits until the progress bar is gone, the adapter holds count items and the last tile is
        // bound, so tile can reach every position. With count 0 only the first two checks matter.
        waitFor("loaded", () -> main.findViewById(R.id.galleryPB).getVisibility() == View.GONE
                && grid.getAdapter().getItemCount() == count
                && (count == 0 || grid.findViewHolderForAdapterPosition(count - 1) != null));
    }

    private View tile(int position) {
        // findViewHolderForAdapterPosition gives null for a tile that is not laid out, so callers
        // wait for the tile first.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> shown() throws Exception {
        // Reads each tile's name label in adapter order, waiting for each tile to be bound. The
        // names are shown without their extension.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            int at = i;
            waitFor("tile bound", () -> grid.findViewHolderForAdapterPosition(at) != null);
            names.add(((TextView) tile(i).findViewById(R.id.scanNameTV)).getText().toString());
        }
        return names;
    }

    private Toolbar bar() {
        return main.findViewById(R.id.cabMain);
    }

    private int selectedCount() {
        // The grid's adapter is a drag-select adapter, so the selection count comes from it.
        return ((DragSelectRecyclerViewAdapter<?>) grid.getAdapter()).getSelectedCount();
    }

    /** Long-presses the first tile, lifts the finger, then taps the others. */
    private void select(int first, int... others) throws Exception {
        // A long press starts a drag selection, and the up event ends the drag, so the taps that
        // follow toggle single tiles.
        tile(first).findViewById(R.id.commonImageView).performLongClick();
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        for (int other : others) tile(other).findViewById(R.id.commonImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The bar's title carries the count, so select(0, 2) expects 2.
        assertEquals(main.getString(R.string.cab_title, 1 + others.length), bar().getTitle().toString());
    }

    private void barItem(int id) {
        // performIdentifierAction returns true only when something handled the item.
        assertTrue(bar().getMenu().performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sheetRow(int position, int row) {
        // The more button opens a bottom sheet with four rows. In the tests below, row 0 opens the
        // viewer, 1 renames, 2 shares and 3 deletes.
        tile(position).findViewById(R.id.moreIV).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        ListView rows = sheet.findViewById(R.id.mListViewItems);
        assertEquals(4, rows.getAdapter().getCount());
        rows.performItemClick(null, row, 0);
        // Picking a row closes the sheet.
        assertFalse(sheet.isShowing());
    }

    private AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    private static Intent shared(Intent chooser) {
        // A single share goes out wrapped in a chooser, which holds the real intent in
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private long streamLength(Uri uri) throws Exception {
        // Counts the bytes behind the URI through the content resolver, so that a shared or viewed
        // stream can be compared with the file's length.
        try (InputStream in = main.getContentResolver().openInputStream(uri)) {
            long n = 0;
            while (in.read() >= 0) n++;
            return n;
        }
    }

    @Test
    public void listsNewestFirstAndSortsByTheMenu() throws Exception {
        // Written b, c, a, so a is the newest and newest-first gives a, c, b.
        start("b.jpg", "c.jpg", "a.jpg");
        assertEquals(Arrays.asList("a", "c", "b"), shown());
        assertEquals(View.GONE, main.findViewById(R.id.noDataFoundTextView).getVisibility());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Each menu item is paired with the order it must give. The last one, date descending,
        // brings back the starting order.
        int[] items = {R.id.sort_by_date_asc, R.id.sort_by_name_asc, R.id.sort_by_name_desc, R.id.sort_by_date_desc};
        String[][] orders = {{"b", "c", "a"}, {"a", "b", "c"}, {"c", "b", "a"}, {"a", "c", "b"}};
        for (int i = 0; i < items.length; i++) {
            assertTrue(toolbar.getMenu().findItem(items[i]).isCheckable());
            toolbar.getMenu().performIdentifierAction(items[i], 0);
            waitFor("reloaded", () -> main.findViewById(R.id.galleryPB).getVisibility() == View.GONE
                    && grid.getAdapter().getItemCount() == 3);
            assertEquals(Arrays.asList(orders[i]), shown());
            int item = items[i];
            // The check mark can follow the reload, so it is waited for.
            waitFor("order checked", () -> toolbar.getMenu().findItem(item).isChecked());
        }
    }

    @Test
    public void searchFiltersByFileNameAndShowsNoDataWithoutMatch() throws Exception {
        start("invoice_1.jpg", "receipt.jpg", "Invoice_2.jpg");
        SearchView search = main.findViewById(R.id.searchView);
        // The match ignores case, so INVOICE finds both invoices, newest first.
        search.setQuery("INVOICE", false);
        assertEquals(Arrays.asList("Invoice_2", "invoice_1"), shown());
        // The viewer gets only the filtered list, with the index of the tapped tile in that list.
        tile(1).findViewById(R.id.commonImageView).performClick();
        Intent viewer = nextStarted();
        assertEquals(Arrays.asList(new File(dir, "Invoice_2.jpg").getPath(), new File(dir, "invoice_1.jpg").getPath()),
                viewer.getStringArrayListExtra("images"));
        assertEquals(1, viewer.getIntExtra("current_index", -1));

        // The folder's own name is not part of a scan's name.
        search.setQuery(dir.getName(), false);
        // With no match, the no-data text shows and the grid is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.noDataFoundTextView).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());

        // An empty query brings back all three scans, newest first.
        search.setQuery("", false);
        assertEquals(Arrays.asList("Invoice_2", "receipt", "invoice_1"), shown());
        assertEquals(View.GONE, main.findViewById(R.id.noDataFoundTextView).getVisibility());
    }

    @Test
    public void instructionsShowWithTwoScansUntilClosed() throws Exception {
        start("a.jpg");
        View banner = main.findViewById(R.id.instructionsLayout);
        // With a single scan, the banner stays hidden.
        assertEquals(View.GONE, banner.getVisibility());
        addScans("b.jpg");
        reload(2);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Closing the banner is remembered: it stays hidden after a reload and on a new home
        // screen.
        main.findViewById(R.id.closeTextView).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        reload(2);
        assertEquals(View.GONE, banner.getVisibility());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView otherGrid = again.findViewById(R.id.galleryRecyclerView);
        waitFor("loaded again", () -> otherGrid.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, again.findViewById(R.id.instructionsLayout).getVisibility());
    }

    @Test
    public void tapOnThumbnailOpensTheViewerAtThatScan() throws Exception {
        // Newest first, tile 1 is b.jpg, the middle scan.
        start("a.jpg", "b.jpg", "c.jpg");
        tile(1).findViewById(R.id.commonImageView).performClick();
        Intent viewer = nextStarted();
        assertEquals(ViewImagesActivity.class.getName(), viewer.getComponent().getClassName());
        List<String> images = viewer.getStringArrayListExtra("images");
        assertEquals(new File(dir, "b.jpg").getPath(), images.get(viewer.getIntExtra("current_index", -1)));
        assertEquals(3, images.size());
    }

    @Test
    public void sheetOpensTheViewerAndSharesTheScanAsAnImage() throws Exception {
        // Newest first puts b at 0 and a at 1, so the sheet of tile 1 acts on a.jpg.
        start("a.jpg", "b.jpg");
        sheetRow(1, 0);
        Intent viewer = nextStarted();
        assertEquals(ViewImagesActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("current_index", -1));
        assertEquals(new File(dir, "a.jpg").getPath(), viewer.getStringArrayListExtra("images").get(1));

        sheetRow(1, 2);
        Intent send = shared(nextStarted());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The shared stream must carry the whole file, byte for byte in length.
        assertEquals(new File(dir, "a.jpg").length(), streamLength(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void sheetRenameRefusesEmptyAndExistingNamesAndRenamesTheFile() throws Exception {
        // Tile 0 is b.jpg, the newer scan, and the prompt starts with its name without the
        // extension.
        start("a.jpg", "b.jpg");
        sheetRow(0, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.commonInput);
        assertEquals("b", name.getText().toString());

        // An empty name and the name of another scan are both refused with a toast, and the dialog
        // and the file stay.
        name.setText("");
        dialog.findViewById(R.id.renameTextView).performClick();
        assertEquals(main.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        name.setText("a");
        dialog.findViewById(R.id.renameTextView).performClick();
        assertEquals(main.getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(new File(dir, "b.jpg").exists());

        // A new name closes the dialog and renames the file, keeping the .jpg extension.
        name.setText("minutes");
        dialog.findViewById(R.id.renameTextView).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(new File(dir, "b.jpg").exists());
        assertTrue(new File(dir, "minutes.jpg").exists());
        assertEquals(Arrays.asList("minutes", "a"), shown());
    }

    @Test
    public void sheetDeleteRemovesTheFileAndItsTileAfterConfirming() throws Exception {
        start("a.jpg", "b.jpg");
        sheetRow(0, 3);
        AlertDialog confirm = latestAlert();
        // The message is built from the count, with the singular ending for one scan.
        assertEquals(main.getString(R.string.delete_mul) + 1 + main.getString(R.string.scan_ques),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> grid.getAdapter().getItemCount() == 1);
        assertFalse(new File(dir, "b.jpg").exists());
        assertEquals(Arrays.asList("a"), shown());
    }

    @Test
    public void longPressAndDragSelectTilesAndClosingTheBarClearsThem() throws Exception {
        // Newest first, the tiles hold d, c, b and a at positions 0 to 3.
        start("a.jpg", "b.jpg", "c.jpg", "d.jpg");
        tile(0).findViewById(R.id.commonImageView).performLongClick();
        assertEquals(View.VISIBLE, bar().getVisibility());
        assertEquals(main.getString(R.string.cab_title, 1), bar().getTitle().toString());

        View third = tile(2);
        // A move over the third tile's centre during the drag selects every tile from the first to
        // it, three in all.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                third.getX() + third.getWidth() / 2f, third.getY() + third.getHeight() / 2f, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.cab_title, 3), bar().getTitle().toString());
        // Selected tiles show a foreground, and unselected ones have none.
        assertTrue(tile(1).getForeground() != null && tile(2).getForeground() != null);
        assertNull(tile(3).getForeground());
        // While selecting, a tap toggles a tile instead of opening the viewer.
        tile(3).findViewById(R.id.commonImageView).performClick();
        tile(0).findViewById(R.id.commonImageView).performClick();
        assertEquals(main.getString(R.string.cab_title, 3), bar().getTitle().toString());
        assertNull(nextStarted());

        // The bar's image button closes it, and the loop clicks whichever child that is.
        for (int i = 0; i < bar().getChildCount(); i++) {
            if (bar().getChildAt(i) instanceof ImageButton) bar().getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bar().getVisibility());
        assertEquals(0, selectedCount());
        assertNull(tile(2).getForeground());
        // Once the bar is closed, a tap opens the viewer again.
        tile(2).findViewById(R.id.commonImageView).performClick();
        assertEquals(ViewImagesActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void barShareSendsOneOrSeveralScans() throws Exception {
        // Newest first, tile 0 is c.jpg and tile 2 is a.jpg.
        start("a.jpg", "b.jpg", "c.jpg");
        select(0);
        barItem(R.id.share_cab);
        Intent one = shared(nextStarted());
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals(new File(dir, "c.jpg").length(), streamLength(one.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertEquals(View.GONE, bar().getVisibility());

        select(0, 2);
        barItem(R.id.share_cab);
        // Several scans go out as one SEND_MULTIPLE intent, not wrapped in a chooser.
        Intent several = nextStarted();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals("image/jpeg", several.getType());
        ArrayList<Uri> streams = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        // The second stream is a.jpg's, matching the order in which the tiles were picked.
        assertEquals(new File(dir, "a.jpg").length(), streamLength(streams.get(1)));
        assertEquals(0, selectedCount());
    }

    @Test
    public void barDeleteRemovesTheSelectedScansAfterConfirming() throws Exception {
        start("a.jpg", "b.jpg", "c.jpg");
        // Tiles 0 and 1 are c.jpg and b.jpg, so only a.jpg is left.
        select(0, 1);
        barItem(R.id.done);
        AlertDialog confirm = latestAlert();
        // With two scans, the message takes the plural ending.
        assertEquals(main.getString(R.string.delete_mul) + 2 + main.getString(R.string.scans_ques),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> grid.getAdapter().getItemCount() == 1);
        assertFalse(new File(dir, "c.jpg").exists() || new File(dir, "b.jpg").exists());
        assertEquals(Arrays.asList("a"), shown());
        assertEquals(View.GONE, bar().getVisibility());
    }

    /** Picks the page choice (0: one image a page, 1: two) and confirms it. */
    private void choosePages(int choice) {
        barItem(R.id.pdf_cab);
        AlertDialog pages = latestAlert();
        assertEquals(main.getString(R.string.page_choice), ((TextView) pages.findViewById(R.id.alertTitle)).getText().toString());
        // The list item picks the layout, and the positive button starts the PDF.
        pages.getListView().performItemClick(null, choice, 0);
        pages.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private File documents() {
        // PDFs are written into this subfolder of the app folder.
        return new File(dir, "Documents");
    }

    @Test
    public void pdfOneImageAPageOnA4IsRenamedAndOpened() throws Exception {
        start("a.jpg", "b.jpg", "c.jpg");
        File old = new File(documents(), "old.pdf");
        // A three-byte file stands in for an older PDF. Its length shows later whether it was
        // overwritten.
        java.nio.file.Files.write(old.toPath(), new byte[]{1, 2, 3});
        select(0, 1, 2);
        choosePages(0);
        // The rename prompt comes after the background work, so the test waits for a dialog with a
        // name field.
        waitFor("rename prompt", () -> ShadowDialog.getLatestDialog().findViewById(R.id.commonInput) != null);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.commonInput);
        // The name of a PDF that is there already is refused, and that PDF kept.
        name.setText("old");
        rename.findViewById(R.id.renameTextView).performClick();
        assertEquals(main.getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());
        assertEquals(3, old.length());
        name.setText("report");
        rename.findViewById(R.id.renameTextView).performClick();

        File pdf = new File(documents(), "report.pdf");
        // The folder holds the untouched old.pdf and the new report.pdf.
        assertEquals(2, documents().list().length);
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(3, document.getNumberOfPages());
            // The page sizes are in PDF points, compared within half a point.
            assertEquals(PDRectangle.A4.getWidth(), document.getPage(0).getMediaBox().getWidth(), 0.5f);
            assertEquals(PDRectangle.A4.getHeight(), document.getPage(0).getMediaBox().getHeight(), 0.5f);
        }
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The view intent must point at the finished PDF, equal in length.
        assertEquals(pdf.length(), streamLength(view.getData()));
    }

    @Test
    public void leavingWhileAPdfIsMadeLetsTheNextOneStart() throws Exception {
        start("a.jpg");
        // The background queue is held, so the PDF is still to be made when the screen is left.
        java.util.concurrent.CountDownLatch busy = com.obmeren.activities.Screens.holdBackground();
        select(0);
        choosePages(0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The screen is paused while the PDF is still queued, and only then is the work let
        // through.
        controller.pause();
        busy.countDown();
        controller.resume();
        waitFor("loaded", () -> grid.getAdapter().getItemCount() == 1 && grid.findViewHolderForAdapterPosition(0) != null);
        // The progress dialog must be gone after the return, and the next PDF request must open a
        // new page-choice dialog, not find the old one.
        assertFalse(progress.isShowing());
        select(0);
        barItem(R.id.pdf_cab);
        assertTrue(ShadowDialog.getLatestDialog() != progress && latestAlert().isShowing());
    }

    @Test
    public void pdfTwoImagesAPageOnLetterWithPasswordAndNoViewerOffersTheStore() throws Exception {
        start("a.jpg", "b.jpg", "c.jpg");
        // A paper size of 1 gives Letter, and the password is turned on. Turning off the rename
        // prompt lets the PDF be made straight away.
        PreferenceHelper.getPrefs(main).edit().putInt(AppConstants.PAPER_SIZE, 1)
                .putBoolean(AppConstants.PDF_PASSWORD_ENABLED, true).putString(AppConstants.PDF_PASSWORD, "secret")
                .putBoolean(AppConstants.ASK_RENAME, false).apply();
        // Only the store intent of a PDF viewer resolves to an activity. checkActivities makes
        // starting any other intent fail, so viewing the PDF fails and the screen offers the
        // store.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store.app";
        storeApp.activityInfo.name = "store.app.Details";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        select(0, 1, 2);
        choosePages(1);
        // peek leaves the intent in place, so the assertion below can still take it with
        // nextStarted.
        waitFor("viewer asked for", () -> shadowOf(main).peekNextStartedActivity() != null);

        assertEquals(main.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
        assertEquals(store.getData(), nextStarted().getData());
        File pdf = documents().listFiles()[0];
        try {
            // Loading without the password must throw InvalidPasswordException. fail throws an
            // assertion error, which the catch below does not swallow.
            PDDocument.load(pdf).close();
            fail("opened without the password");
        } catch (InvalidPasswordException expected) {
        }
        try (PDDocument document = PDDocument.load(pdf, "secret")) {
            // Three images at two a page make two pages.
            assertEquals(2, document.getNumberOfPages());
            assertEquals(PDRectangle.LETTER.getWidth(), document.getPage(1).getMediaBox().getWidth(), 0.5f);
            assertEquals(PDRectangle.LETTER.getHeight(), document.getPage(1).getMediaBox().getHeight(), 0.5f);
        }
    }

    @Test
    public void pdfQualitySettingSetsTheImageCompression() throws Exception {
        start("a.jpg");
        // Turning off the rename prompt lets each PDF be made without a dialog.
        PreferenceHelper.getPrefs(main).edit().putBoolean(AppConstants.ASK_RENAME, false).apply();
        long[] sizes = new long[3];
        int[] qualities = {40, 50, 60};
        for (int i = 0; i < 3; i++) {
            // The same scan is made into a PDF at qualities of 40, 50 and 60.
            PreferenceHelper.getPrefs(main).edit().putInt("pdf_output", qualities[i]).apply();
            select(0);
            choosePages(0);
            waitFor("opened", () -> shadowOf(main).peekNextStartedActivity() != null);
            // Taking the view intent clears it, so the next round waits for a new one.
            nextStarted();
            File[] pdfs = documents().listFiles();
            // The sort assumes that the generated names sort in the order the PDFs were made, so
            // pdfs[i] is the i-th PDF.
            Arrays.sort(pdfs);
            try (PDDocument document = PDDocument.load(pdfs[i])) {
                PDResources resources = document.getPage(0).getResources();
                // The length of the page's single image stream shows how hard the image was
                // compressed.
                sizes[i] = ((PDImageXObject) resources.getXObject(resources.getXObjectNames().iterator().next()))
                        .getCOSObject().getLength();
            }
        }
        // Higher quality must give a larger image. The detailed picture from addScans makes that
        // difference show.
        assertTrue(Arrays.toString(sizes), sizes[0] < sizes[1] && sizes[1] < sizes[2]);
    }
}
