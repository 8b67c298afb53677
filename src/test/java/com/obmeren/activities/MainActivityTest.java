/*
 * Tests the home screen from launch onward and supplies the static helpers the other activity
 * tests import. A launch follows the launcher intent to ConsentActivity, accepts its form if one
 * shows, and builds MainActivity from the intent that consent started. The first external media
 * folder and several statics persist across tests in one JVM, so each test calls resetStatics
 * before and clearMedia after. The tests then cover permissions, moving an old folder, back
 * presses, drawer items and the dark theme switch.
 */
package com.obmeren.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.gallery.GalleryFragment;
import com.cam.scanner.R;
import com.google.android.material.navigation.NavigationView;
import com.obmeren.application.ScannerApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import utils.AppConstants;
import utils.InterstitialHelper;
import utils.OpenCounter;
import utils.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Returns the Robolectric application, used by every helper here as the context and as the
     * place where app-level starts are recorded.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The state that survives between tests in this JVM. */
    static void resetStatics() {
        ShadowEnvironment.addExternalDir("storage");
        AppConstants.capturedPhotoPath = "";
        AppConstants.viewPath = "";
        // Zeroed so that ad decisions depend only on what the current test does.
        InterstitialHelper.actionCount = 0;
        InterstitialHelper.shownCount = 0;
        OpenCounter.adCount = 0;
        OpenCounter.openCount = 0;
        GalleryFragment.actionModeActive = false;
        // With no owned products, every test starts as a non-pro user unless it sets some.
        billing.PurchaseManager.setOwnedProducts();
    }

    @Before
    public void setUp() {
        resetStatics();
    }

    /** The first media folder stays the same for all tests in the JVM: leave it empty. */
    @After
    public void tearDown() {
        clearMedia();
    }

    static void clearMedia() {
        // Only the folder's contents are removed; the folder itself stays for the next test.
        for (File made : app().getExternalMediaDirs()[0].listFiles()) delete(made);
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. For a plain file
     * listFiles gives null, which ends the recursion. Failed deletes are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Runs up to 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds,
        // and stops as soon as the condition holds. The sleep gives background threads time, and
        // the idle runs the results they post.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On timeout the assertion fails with the given label.
        assertTrue(what, condition.getAsBoolean());
    }

    /** Starts the app from its launcher as Android does, answers the first start's consent form, opens the home screen. */
    static MainActivity launch(boolean cameraAllowed) {
        // launch(false) leaves the camera ungranted, so the home screen's request path can be
        // tested.
        if (cameraAllowed) shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity consent = Robolectric.buildActivity(ConsentActivity.class, launcher).setup().get();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // When no form is showing, as on a later start, nothing is clicked and launch goes
        // straight on.
        if (form != null && form.isShowing()) form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work of the accept click, so consent has started the next activity
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return open(MainActivity.class, shadowOf(consent).getNextStartedActivity());
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checking the component makes a test fail at once if a recorded intent goes to another
        // screen. Clearing the recorded starts means later reads see only starts made after this
        // point.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        shadowOf(app()).clearNextStartedActivities();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The app folder: the only folder MainActivity made in the first media folder. */
    static File appFolder() {
        // Exactly one directory is required, so a folder left by another test fails here instead
        // of yielding the wrong folder.
        File[] made = app().getExternalMediaDirs()[0].listFiles(File::isDirectory);
        assertEquals(1, made.length);
        return made[0];
    }

    /** A JPEG of a light page on a dark ground. */
    static File pagePhoto(File file) throws Exception {
        // A 480 by 640 dark grey picture with a light 280 by 400 rectangle, leaving dark margins
        // of 100 px at the sides and 120 px at top and bottom.
        Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(40, 40, 40));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(235, 235, 235));
        canvas.drawRect(100, 120, 380, 520, paint);
        // Parent folders are made, so callers can aim at folders that do not exist yet, such as
        // the old root in the migration test.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static void drawer(MainActivity activity, int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // performIdentifierAction returns true only when the item exists and is handled, so a
        // missing item fails the assertion.
        assertTrue(nav.getMenu().performIdentifierAction(item, 0));
    }

    @Test
    public void allowedCameraShowsTheHomeScreenAndClearsLeftoverPhotos() throws Exception {
        MainActivity first = launch(true);
        File folder = appFolder();
        File captured = new File(folder, "ScanCaptured");
        // The first launch creates ScanCaptured and Documents inside the app folder.
        assertTrue(captured.isDirectory());
        assertTrue(new File(folder, "Documents").isDirectory());
        assertTrue(first.getSupportFragmentManager().findFragmentById(R.id.mainView) instanceof GalleryFragment);
        assertNotNull(first.getSupportActionBar());
        assertEquals(View.VISIBLE, ((SearchView) first.findViewById(R.id.searchView)).getVisibility());
        assertTrue(first.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertNotNull(((NavigationView) first.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_go_pro));
        assertTrue(first.findViewById(R.id.homeMenu).isShown());
        for (int button : new int[]{R.id.cameraBtn, R.id.galleryBtn}) assertNotNull(first.findViewById(button));
        LinearLayout ads = first.findViewById(R.id.adsLayout);
        assertEquals(View.VISIBLE, ads.getVisibility());
        // The banner's first child is a TextView reading "Ad".
        assertEquals("Ad", ((TextView) ads.getChildAt(0)).getText().toString());

        // A photo left in ScanCaptured must be removed by the next launch, while the folder itself
        // stays.
        File leftover = pagePhoto(new File(captured, "1.jpg"));
        launch(true);
        // The removal is not immediate, so the test waits for it.
        waitFor("leftover photo removed", () -> !leftover.exists());
        assertTrue(captured.isDirectory());
    }

    /** Answers the screen's permission request as the system does when the user refuses. */
    static void refuse(Activity activity) {
        // Robolectric records the permission request as a started-for-result intent listing the
        // permission names. Every name is answered as denied.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] denied = new int[names.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // RESULT_OK with both extras matches the reply the system gives for a permission request,
        // so the screen's permission callback runs.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied));
    }

    @Test
    public void refusedCameraExplainsThenAsksAgainOrCloses() {
        MainActivity activity = launch(false);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
        refuse(activity);
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(explanation).getMessage().toString().contains(activity.getString(R.string.permission_message)));
        // Enable asks again; comparing the request objects by identity shows a new request was
        // made.
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("Enable asks again", asked != shadowOf(activity).getLastRequestedPermission());

        refuse(activity);
        // On the second refusal the neutral button closes the screen, and no fragment was ever
        // added.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.mainView));
    }

    @Test
    public void updatedInstallMovesTheOldFolderOnRequest() throws Exception {
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        // A lastUpdateTime later than firstInstallTime makes the install look updated, the case in
        // which the test expects an offer to move the old folder.
        info.firstInstallTime = 1000;
        info.lastUpdateTime = 2000;
        File old = new File(ScannerApplication.rootPath);
        File oldScan = pagePhoto(new File(old, "Scanned_1.jpg"));
        File newerScan = pagePhoto(new File(old, "Scanned_2.jpg"));
        long now = System.currentTimeMillis();
        // Scanned_1 is two hours old and Scanned_2 one hour old, so newest-first order is
        // Scanned_2, then Scanned_1.
        assertTrue(oldScan.setLastModified(now - 7_200_000) && newerScan.setLastModified(now - 3_600_000));
        assertTrue(new File(old, "Documents").mkdirs());

        MainActivity activity = launch(true);
        // Nothing is moved until the user accepts the offer.
        assertFalse(new File(app().getExternalMediaDirs()[0], old.getName()).exists());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.findViewById(R.id.migrateDataBtn).performClick();
        File moved = new File(app().getExternalMediaDirs()[0], old.getName());
        // The result dialog's OK button is made visible once the move has finished, so the test
        // waits on that.
        waitFor("moved", () -> ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).getVisibility() == View.VISIBLE);
        Dialog result = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) result.findViewById(R.id.descriptionTV)).getText().toString()
                .startsWith(activity.getString(R.string.data_migration_completed)));
        // The copy keeps the original's size and modification time, and the original stays in
        // place.
        assertEquals(oldScan.length(), new File(moved, oldScan.getName()).length());
        assertEquals(oldScan.lastModified(), new File(moved, oldScan.getName()).lastModified());
        assertTrue(new File(moved, "ScanCaptured").isDirectory());
        assertTrue(oldScan.exists());
        // KEY_DATA_MIGRATED is set, so the relaunch below shows no offer.
        assertTrue(PreferenceHelper.getPrefs(activity).getBoolean(AppConstants.KEY_DATA_MIGRATED, false));

        result.findViewById(R.id.okBtn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Clears the dialog record, so the null check below sees only dialogs from the relaunch.
        ShadowDialog.reset();
        RecyclerView gallery = launch(true).findViewById(R.id.galleryRecyclerView);
        assertNull(ShadowDialog.getLatestDialog());
        // The gallery shows the moved scans by when they were scanned, newest first.
        waitFor("moved scans shown", () -> gallery.getAdapter().getItemCount() == 2 && gallery.findViewHolderForAdapterPosition(1) != null);
        for (int i = 0; i < 2; i++) {
            // Position 0 must show Scanned_2 and position 1 Scanned_1.
            assertEquals("Scanned_" + (2 - i), ((TextView) gallery.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.scanNameTV)).getText().toString());
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        MainActivity activity = launch(true);
        activity.onBackPressed();
        // The first press only arms the exit and shows press_back_exit.
        assertEquals(activity.getString(R.string.press_back_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // 2100 ms passes the two-second window, so the next press only arms again and the third,
        // within the window, leaves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse("a press after two seconds only arms again", activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndPages() {
        MainActivity activity = launch(true);
        ShadowActivity shadow = shadowOf(activity);
        // Parallel arrays: each drawer item at an index must start the screen at the same index.
        int[] items = {R.id.nav_scanned, R.id.nav_manage, R.id.nav_more_apps, R.id.nav_send};
        Class<?>[] screens = {DocumentsActivity.class, SettingsActivity.class, MoreAppsActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            drawer(activity, items[i]);
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
        int[] codes = {R.id.nav_qrcode, R.id.nav_barcode};
        int[] titles = {R.string.qr_code, R.string.bar_code};
        for (int i = 0; i < codes.length; i++) {
            drawer(activity, codes[i]);
            Intent scanner = shadow.getNextStartedActivity();
            // The QR and bar code items open the same scanner screen, told apart by EXTRA_TITLE.
            assertEquals(QRBarCodeActivity.class.getName(), scanner.getComponent().getClassName());
            assertEquals(activity.getString(titles[i]), scanner.getStringExtra(AppConstants.EXTRA_TITLE));
        }
        drawer(activity, R.id.nav_share);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text must end with the store listing query for this package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + activity.getPackageName()));
        for (int store : new int[]{R.id.nav_rate_app, R.id.nav_update}) {
            drawer(activity, store);
            Intent page = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("market://details?id=" + activity.getPackageName(), page.getDataString());
        }
        // Without a store app the web page of the listing opens.
        shadowOf(app()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        drawer(activity, R.id.nav_rate_app);
        assertEquals(web.getData(), shadow.getNextStartedActivity().getData());

        drawer(activity, R.id.nav_send);
        AboutActivity about = open(AboutActivity.class, shadow.getNextStartedActivity());
        // The About screen must show the app name and the version string formatted with "1.0".
        for (String text : new String[]{about.getString(R.string.app_name), about.getString(R.string.version, "1.0")}) {
            ArrayList<View> found = new ArrayList<>();
            about.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            assertFalse(text, found.isEmpty());
        }
        about.findViewById(R.id.licensesTV).performClick();
        assertEquals(LicenseWebViewActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void darkThemeSwitchRestartsInTheDarkTheme() {
        MainActivity light = launch(true);
        Menu menu = ((NavigationView) light.findViewById(R.id.nav_view)).getMenu();
        // The switch is the dark theme item's action view, not the item itself.
        SwitchCompat dark = (SwitchCompat) menu.findItem(R.id.nav_darktheme).getActionView();
        assertFalse(dark.isChecked());
        dark.performClick();
        // Toggling saves dark_theme as true and finishes the screen so it restarts.
        assertTrue(PreferenceHelper.getPrefs(light).getBoolean("dark_theme", false));
        assertTrue(light.isFinishing());

        MainActivity again = open(MainActivity.class, shadowOf(light).getNextStartedActivity());
        TypedValue primary = new TypedValue();
        again.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // The restarted screen resolves colorPrimary to the dark theme colour.
        assertEquals(again.getColor(R.color.colorPrimaryDarkTheme), primary.data);
        SwitchCompat shown = (SwitchCompat) ((NavigationView) again.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_darktheme).getActionView();
        assertTrue(shown.isChecked());
        // Setting the switch from the saved state on creation must not start a restart of its own.
        assertFalse("setting the saved state restarts nothing", again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
