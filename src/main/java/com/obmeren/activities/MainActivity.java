/*
 * Runs the home screen of an image scanner: it sets up the toolbar, navigation drawer, floating
 * camera and gallery buttons and a gallery fragment, then sends captured or picked images through
 * ScanActivity and on to ExportedImageActivity. Start-up goes through setupViews, which below
 * Android M does the storage and content work directly and otherwise defers it to checkPermissions
 * and onRequestPermissionsResult; from Android R on those also decide whether MigrationTask must
 * copy the old root folder into the external media directory. The pending capture path is shared
 * between currentPhotoPath, the static AppConstants.capturedPhotoPath and the saved instance
 * state, and CleanupTask empties the capture folder only while that static path is empty. The
 * activity also drives a contextual action bar for reported selections, a rate prompt, a two-press
 * exit, a dark-theme switch and pro unlocking through PurchaseManager.
 */
package com.obmeren.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;

import billing.PurchaseDetails;
import billing.PurchaseManager;

import cab.ContextualBar;

import com.cam.scanner.R;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;
import com.scanlibrary.ScanActivity;
import com.obmeren.application.ScannerApplication;

import app.gallery.GalleryFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import listeners.ItemActionListener;
import scan.ScanHolder;
import utils.AdsHelper;
import utils.AppConstants;
import utils.InterstitialHelper;
import utils.PreferenceHelper;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        ContextualBar.Callback {
    /**
     * Request codes passed to startActivityForResult and requestPermissions; onActivityResult and
     * onRequestPermissionsResult branch on them, so each value must stay distinct from the others
     * here.
     */
    private final int galleryRequest = 7;
    private final int cameraRequest = 8;
    private final int scanRequest = 9;
    private final int permissionRequest = 10;
    private final int settingsRequest = 11;
    /**
     * Bundle key under which onSaveInstanceState stores currentPhotoPath and from which setupViews
     * and onRestoreInstanceState read it back.
     */
    private final String KEY_CAPTURED_PHOTO = "capturedPhoto";
    private final String LOG_TAG = "MainActivity----->>";
    /**
     * Holds only the progress dialog built in MigrationTask.onPreExecute; showMigrationDialog uses
     * a local of the same name, so the prompt dialog never reaches this field.
     */
    private Dialog migrationDialog;
    private PurchaseManager billingProcessor;
    private LinearLayout adsLayout;
    private SearchView searchView;
    private FloatingActionButton galleryBtn;
    private NavigationView navigationView;
    private ItemActionListener actionListener;
    private FloatingActionButton cameraBtn;
    private FloatingActionMenu homeMenu;
    /**
     * Path of the file the camera app is asked to write; set by launchCamera or launchImageSource,
     * read in onActivityResult and kept across recreation. Empty means no capture is pending.
     */
    private String currentPhotoPath = "";
    /**
     * True for 2000 ms after a first back press; a second press inside that window leaves the
     * screen.
     */
    private boolean backPressedOnce = false;
    /**
     * Present only while items are selected: onSelectionChanged creates it on the first selection
     * and drops it at zero, and restoreState may rebuild it after recreation.
     */
    private ContextualBar cabHelper;
    /**
     * Each start replaces the task with a fresh instance, since an AsyncTask can execute only
     * once; any previous one is cancelled first.
     */
    private MainActivity.CleanupTask cleanupTask;
    private MainActivity.MigrationTask migrationTask;

    /**
     * Builds the icon swap animation for the floating menu: the icon shrinks to 20% in 50 ms, then
     * grows back over 150 ms.
     */
    private void initFabAnimation() {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animatorClose1 = ObjectAnimator.ofFloat(homeMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator animatorClose2 = ObjectAnimator.ofFloat(homeMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);
        ObjectAnimator animatorOpen1 = ObjectAnimator.ofFloat(homeMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator animatorOpen2 = ObjectAnimator.ofFloat(homeMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);
        animatorClose1.setDuration(50);
        animatorClose2.setDuration(50);
        animatorOpen1.setDuration(150);
        animatorOpen2.setDuration(150);
        animatorOpen1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The icon is swapped as the grow phase starts, while it is at its smallest, so
                // the change is barely visible; isOpened picks the close icon for an open menu and
                // the add-photo icon otherwise.
                homeMenu.getMenuIconView().setImageResource(homeMenu.isOpened() ? R.drawable.ic_close : R.drawable.ic_add_photo);
            }
        });
        set.play(animatorClose1).with(animatorClose2);
        // after(animatorClose1) chains the grow pair behind the shrink pair, for about 200 ms in
        // total.
        set.play(animatorOpen1).with(animatorOpen2).after(animatorClose1);
        // Set on the AnimatorSet, the interpolator applies to all four child animators; a tension
        // of 2 makes the grow pass full size before settling back.
        set.setInterpolator(new OvershootInterpolator(2));
        homeMenu.setIconToggleAnimatorSet(set);
    }

    /**
     * Returns the app folder under the first directory from getExternalMediaDirs, or null when
     * none is reported. It does not create the folder; createAppFolders does.
     */
    private File getRapidScannerDir() {
        File[] mediaPaths = getExternalMediaDirs();
        if (mediaPaths != null && mediaPaths.length > 0) {
            return new File(mediaPaths[0].getAbsolutePath() + "/RapidScanner");
        } else {
            return null;
        }
    }

    /**
     * Wires the toolbar, drawer, floating menu and dark-theme switch, then does the storage and
     * content work directly below Android M, where permissions are granted at install, or hands it
     * to checkPermissions.
     */
    private void setupViews(Bundle savedInstanceState) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        String title = getString(R.string.app_name);
        SpannableString s = new SpannableString(title);
        // The span forces the title text to black whatever colour the toolbar theme would give it.
        s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(s);
        adsLayout = findViewById(R.id.adsLayout);
        searchView = findViewById(R.id.searchView);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState matches the toggle icon to the drawer's current open or closed state, which
        // matters after recreation with the drawer open.
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Pro users get a different drawer menu; clearing first stops the inflated items being
        // added to existing ones.
        if (PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_IS_PRO, false)) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_main_drawer_pro);
        } else {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_main_drawer);
        }
        // Rebuilds a contextual bar that was active before recreation from the state
        // cabHelper.saveState wrote in onSaveInstanceState.
        cabHelper = ContextualBar.restoreState(savedInstanceState, this, this);

        // The captured photo path is restored here and again in onRestoreInstanceState, so the
        // camera result can find the file after recreation and the start-up cleanup keeps it.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CAPTURED_PHOTO))
            currentPhotoPath = AppConstants.capturedPhotoPath = savedInstanceState.getString(KEY_CAPTURED_PHOTO);
        homeMenu = findViewById(R.id.homeMenu);
        cameraBtn = findViewById(R.id.cameraBtn);
        galleryBtn = findViewById(R.id.galleryBtn);
        // A touch outside the open floating menu closes it.
        homeMenu.setClosedOnTouchOutside(true);
        initFabAnimation();
        cameraBtn.setOnClickListener(this::onCameraClick);
        galleryBtn.setOnClickListener(this::onGalleryClick);
        // Below Android M this repeats the granted-permission work of checkPermissions: reload the
        // interstitial for non-pro users, restart cleanup, load the gallery and scan a path passed
        // in the launch intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_IS_PRO, false)) {
                InterstitialHelper.release();
                InterstitialHelper.load(this);
            }
            if (cleanupTask != null) {
                cleanupTask.cancel(true);
            }
            cleanupTask = new MainActivity.CleanupTask();
            cleanupTask.execute();
            loadCameraFragment();
            // A launch intent with view_flag true and a view_path goes straight to ScanActivity; a
            // missing path only shows an error toast.
            if (getIntent().getBooleanExtra("view_flag", false)) {
                String path = getIntent().getStringExtra("view_path");
                if (path == null) {
                    Toast.makeText(this, getString(R.string.error_while_loading), Toast.LENGTH_SHORT).show();
                } else {
                    // mkdirs creates any missing parents, and the exists checks make repeat
                    // launches skip the work.
                    File f;
                    f = new File(ScannerApplication.rootPath);
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner/ScanCaptured");
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner/Documents");
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    // ScanActivity reads the static quality field, so it is set from the
                    // image_output preference, default 50, before each launch.
                    ScanActivity.quality = PreferenceHelper.getPrefs(this).getInt("image_output", 50);
                    startActivityForResult(new Intent(MainActivity.this, ScanActivity.class).putExtra(ScanHolder.KEY_IMAGE_PATH, path), scanRequest);
                }
            }
        } else {
            checkPermissions();
        }
        // Launches are counted only up to 2: the first stores 1, the second stores 2, and from the
        // third on the count stays 2 and the prompt may show if the user has not rated and
        // KEY_SHOW_RATE is set.
        int appOpenedCount = PreferenceHelper.getPrefs(MainActivity.this).getInt(AppConstants.KEY_OPEN_COUNT, 0);
        if (appOpenedCount > 1) {
            if (!PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_RATED, false)
                    && PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_SHOW_RATE, false)) {
                // The isFinishing guard keeps a dialog from being shown on a window that is going
                // away.
                if (!isFinishing())
                    showRateDialog(false);
            }
        } else {
            PreferenceHelper.getPrefs(MainActivity.this).edit().putInt(AppConstants.KEY_OPEN_COUNT, appOpenedCount + 1).apply();
        }
        // The gallery item is checked because that is the content loadCameraFragment shows.
        navigationView.setCheckedItem(R.id.nav_gallery);
        if (PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_IS_PRO, false)) {
            adsLayout.setVisibility(View.GONE);
        }
        // toggle() runs before the listener is attached, so reflecting the saved dark-theme
        // setting does not call onDarkThemeChanged and restart the activity.
        SwitchCompat compat = (SwitchCompat) navigationView.getMenu().findItem(R.id.nav_darktheme).getActionView();
        if (PreferenceHelper.getPrefs(this).getBoolean("dark_theme", false)) {
            ScanHolder.darkTheme = true;
            compat.toggle();
        } else
            ScanHolder.darkTheme = false;
        compat.setOnCheckedChangeListener((buttonView, isChecked) -> onDarkThemeChanged(buttonView, isChecked));
    }

    /**
     * Gives callers the search field found in setupViews; it is null before setupViews runs.
     */
    public SearchView getSearchView() {
        return searchView;
    }

    /**
     * Above Android M launchCamera passes a FileProvider URI and any exception it throws becomes a
     * toast; at Android M and below launchImageSource(0) passes a file URI instead. The menu
     * closes after either path.
     */
    private void onCameraClick(View view) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                launchCamera();
            } catch (Exception e) {
                if (!isFinishing()) {
                    Toast.makeText(MainActivity.this, "Problem while connecting to CAMERA. Ensure that device has camera.", Toast.LENGTH_SHORT).show();
                }
            }
        } else
            launchImageSource(0);
        homeMenu.close(true);
    }

    private void onGalleryClick(View view) {
        launchImageSource(1);
        homeMenu.close(true);
    }

    /**
     * Saves the choice, updates the static ScanHolder.darkTheme flag and starts a new instance
     * under the new setting while this one finishes.
     */
    private void onDarkThemeChanged(CompoundButton buttonView, boolean isChecked) {
        PreferenceHelper.getPrefs(this).edit().putBoolean("dark_theme", isChecked).apply();
        ScanHolder.darkTheme = isChecked;
        startActivity(new Intent(MainActivity.this, MainActivity.class));
        finish();
    }

    /**
     * True only when the install has been updated, per isAppUpdated, and the old root folder
     * ScannerApplication.rootPath exists; a fresh install counts as having no data even if that
     * folder is present.
     */
    private boolean hasExistingData() {
        if (isAppUpdated()) {
            if (AppConstants.DEBUG) {
                Log.d(LOG_TAG, "User updated app.");
            }
            File rapidScannerDir = new File(ScannerApplication.rootPath);
            if (rapidScannerDir.exists()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Below Android R this is always false. From R on it is true when no external media directory
     * is reported or the app folder under the first one does not exist yet.
     */
    private boolean isDataMigrationRequired() {
        boolean migrationRequired = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File[] mediaPaths = getExternalMediaDirs();
            if (mediaPaths == null || mediaPaths.length <= 0
                    || !new File(mediaPaths[0].getAbsolutePath() + "/RapidScanner").exists()) {
                migrationRequired = true;
            }
        }
        return migrationRequired;
    }

    /**
     * Ending the contextual bar asks the listener to clear its selection; with no listener set
     * nothing else happens.
     */
    @Override
    public boolean onDestroyActionMode(ContextualBar cab) {
        if (actionListener != null)
            actionListener.onSelectionCleared();
        return true;
    }

    /**
     * Each contextual bar item is forwarded to the registered listener; true marks the click
     * handled even when no listener is set or the item is not matched.
     */
    @Override
    public boolean onActionItemClicked(MenuItem item) {
        if (item.getItemId() == R.id.pdf_cab) {
            if (actionListener != null)
                actionListener.onPdfAction();
        } else if (item.getItemId() == R.id.done) {
            if (actionListener != null)
                actionListener.onDoneAction();
        } else if (item.getItemId() == R.id.share_cab) {
            if (actionListener != null)
                actionListener.onShareAction();
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ContextualBar cab, Menu menu) {
        return true;
    }

    /**
     * Posted from onBackPressed to close the two-press exit window.
     */
    private void resetBackPressed() {
        backPressedOnce = false;
    }

    private void onExitClick(View view) {
        finish();
    }

    /**
     * Dismisses the prompt and starts a new MigrationTask, cancelling any earlier one; the task's
     * own progress dialog takes over from here.
     */
    private void onMigrateClick(Dialog dialog, View view) {
        if (!isFinishing())
            dialog.dismiss();
        if (migrationTask != null) {
            migrationTask.cancel(true);
        }
        migrationTask = new MainActivity.MigrationTask();
        migrationTask.execute();
    }

    /**
     * Enable reruns checkPermissions, which asks again for anything still missing.
     */
    private void onPermissionRetry(DialogInterface dialog, int which) {
        checkPermissions();
    }

    private void onPermissionDismiss(DialogInterface dialog, int which) {
        finish();
    }

    private boolean onRatingTouch(boolean exit, View v, MotionEvent event) {
        // A tap is several touch events; the store opens once, when the finger lifts.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        // Marking the app as rated stops both the start-up prompt and the exit prompt from showing
        // again.
        PreferenceHelper.getPrefs(MainActivity.this).edit().putBoolean(AppConstants.KEY_RATED, true).apply();
        openPlayStore();
        if (exit) {
            finish();
        }
        return true;
    }

    /**
     * Same effect as lifting a finger on the rating bar. When exit is true the prompt came from a
     * back press, so the activity finishes after the store opens.
     */
    private void onRatingFiveStars(boolean exit, DialogInterface dialog, int which) {
        PreferenceHelper.getPrefs(MainActivity.this).edit().putBoolean(AppConstants.KEY_RATED, true).apply();
        openPlayStore();
        if (exit) {
            finish();
        }
    }

    /**
     * Resets the launch count to 0 without marking the app rated: the next launch stores 1, the
     * one after stores 2, and the third shows the prompt again.
     */
    private void onRatingLater(boolean exit, DialogInterface dialog, int which) {
        PreferenceHelper.getPrefs(MainActivity.this).edit().putInt(AppConstants.KEY_OPEN_COUNT, 0).apply();
        if (exit) {
            finish();
        }
    }

    /**
     * Routes each returned request: camera and gallery images go to ScanActivity under
     * scanRequest, a scan result opens ExportedImageActivity, and a return from the settings
     * request checks permissions again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == cameraRequest) {
            if (resultCode == RESULT_OK) {
                // After recreation the field can be empty while the static path set before the
                // camera started still names the file, so the static is the fallback.
                if (TextUtils.isEmpty(currentPhotoPath)) {
                    currentPhotoPath = AppConstants.capturedPhotoPath;
                }
                ScanActivity.quality = PreferenceHelper.getPrefs(MainActivity.this).getInt("image_output", 50);
                // The path becomes a file URI string, matching the gallery branch, which also
                // passes a URI string under KEY_IMAGE_PATH.
                Uri fileUri = Uri.fromFile(new File(currentPhotoPath));
                startActivityForResult(new Intent(MainActivity.this, ScanActivity.class).putExtra(ScanHolder.KEY_IMAGE_PATH, fileUri.toString()), scanRequest);
            }
            // Both statics are cleared whether or not the capture succeeded, so the next
            // CleanupTask run may empty the capture folder.
            AppConstants.viewPath = "";
            AppConstants.capturedPhotoPath = "";
        } else if (requestCode == galleryRequest) {
            if (resultCode == RESULT_OK) {
                // A missing result intent or URI throws inside the try and ends in the error toast
                // instead of a crash.
                try {
                    String url = data.getData().toString();
                    ScanActivity.quality = PreferenceHelper.getPrefs(MainActivity.this).getInt("image_output", 50);
                    startActivityForResult(new Intent(MainActivity.this, ScanActivity.class).putExtra(ScanHolder.KEY_IMAGE_PATH, url), scanRequest);
                } catch (Exception exc) {
                    if (!isFinishing())
                        Toast.makeText(this, R.string.error_sel_photo, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == scanRequest) {
            if (resultCode == RESULT_OK) {
                // trim() drops surrounding whitespace from the returned path before
                // ExportedImageActivity gets it.
                String scannedImagePath = data.getStringExtra(ScanHolder.KEY_SCANNED_RESULT).trim();
                startActivity(new Intent(MainActivity.this, ExportedImageActivity.class).putExtra("exported_image", scannedImagePath));
            }
        } else if (requestCode == settingsRequest) {
            checkPermissions();
        }
    }

    /**
     * Type 0 prepares a camera capture into a timestamped file under the old root's ScanCaptured
     * folder; any other value opens a content picker for images.
     */
    private void launchImageSource(int type) {
        if (type == 0) {
            AppConstants.fromCamera = true;
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The millisecond clock keeps each capture's name distinct, for example 1234567.jpg.
            String photoName = System.currentTimeMillis() + ".jpg";
            currentPhotoPath = ScannerApplication.rootPath + "/ScanCaptured/" + photoName;
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(currentPhotoPath)));
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Copied to the static so onActivityResult can recover the path and CleanupTask leaves
            // the folder alone while the capture is pending.
            AppConstants.capturedPhotoPath = currentPhotoPath;
            try {
                startActivityForResult(cameraIntent, cameraRequest);
            } catch (Exception e) {
                if (!isFinishing()) {
                    Toast.makeText(MainActivity.this, R.string.problem_camera, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            AppConstants.fromCamera = false;
            // A failure to start the picker is ignored without any message.
            try {
                Intent i = new Intent();
                i.setType("image/*");
                i.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(i, galleryRequest);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Creates the app folder under the first external media directory plus its ScanCaptured and
     * Documents subfolders; with no media directory reported nothing is created.
     */
    private void createAppFolders() {
        File[] mediaPaths = getExternalMediaDirs();
        if (mediaPaths != null && mediaPaths.length > 0) {
            File rapidScannerDir = new File(mediaPaths[0].getAbsolutePath() + "/RapidScanner");
            if (!rapidScannerDir.exists()) {
                rapidScannerDir.mkdir();
            }
            File sc = new File(rapidScannerDir.getAbsolutePath() + "/ScanCaptured");
            if (!sc.exists()) {
                sc.mkdirs();
            }
            File documents = new File(rapidScannerDir.getAbsolutePath() + "/Documents");
            if (!documents.exists()) {
                documents.mkdirs();
            }
        }
    }

    /**
     * Stores the pro flag and relaunches MainActivity so setupViews picks the pro drawer menu and
     * hides the ad area; the current instance finishes.
     */
    private void unlockPro() {
        showToast(getString(R.string.unlock_message));
        PreferenceHelper.getPrefs(this).edit().putBoolean(AppConstants.KEY_IS_PRO, true).apply();
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /**
     * Any owned product counts as pro; otherwise the purchase flow starts for the pro product id.
     */
    private void purchaseOrUnlock() {
        if (billingProcessor.getOwnedProducts().size() > 0) {
            unlockPro();
        } else {
            billingProcessor.purchase(MainActivity.this, "com.rapidscanner.pro");
        }
    }

    /**
     * Tries the store app's market scheme first; when no app handles it, ActivityNotFoundException
     * leads to the store's web page instead.
     */
    private void openPlayStore() {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Puts a new GalleryFragment into the mainView container, replacing whatever was there; a
     * failing commit, such as one after state was saved, is only logged.
     */
    private void loadCameraFragment() {
        GalleryFragment f = new GalleryFragment();
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainView, f);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From Android M on, checks the camera permission and, below Android R, write-storage: on
     * Android 10 both are checked, on Android 11 only the camera. If one is missing the request
     * goes out and the rest happens in onRequestPermissionsResult; otherwise the granted-path work
     * runs here. Below Android M nothing happens.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<>();
            boolean granted = true;
            permissionsList.add(Manifest.permission.CAMERA);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            for (int i = 0; i < permissionsList.size(); i++) {
                if (checkSelfPermission(permissionsList.get(i)) != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            String[] permissions = new String[permissionsList.size()];
            permissionsList.toArray(permissions);
            if (!granted) {
                requestPermissions(permissions, permissionRequest);
            } else {
                //Permission has already granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (AppConstants.DEBUG) {
                        Log.d(LOG_TAG, "Android >= 11.");
                    }
                    // On Android R and later: an already migrated user just gets the folders, an
                    // updated install with an old root folder is prompted to migrate when the new
                    // folder is missing, and anyone else is marked migrated so later launches skip
                    // these checks.
                    if (PreferenceHelper.getPrefs(MainActivity.this).getBoolean(AppConstants.KEY_DATA_MIGRATED, false)) {
                        if (AppConstants.DEBUG) {
                            Log.d(LOG_TAG, "Migrated User.");
                        }
                        createAppFolders();
                    } else if (hasExistingData()) {
                        if (AppConstants.DEBUG) {
                            Log.d(LOG_TAG, "Existing user.");
                        }
                        if (isDataMigrationRequired()) {
                            if (AppConstants.DEBUG) {
                                Log.d(LOG_TAG, "Data migration is required.");
                            }
                            // The prompt is shown, but the steps after this chain still run, so
                            // the interstitial, cleanup and gallery load go ahead while it is up.
                            showMigrationDialog();
                        } else {
                            if (AppConstants.DEBUG) {
                                Log.d(LOG_TAG, "Data migration is not required.");
                            }
                            PreferenceHelper.getPrefs(MainActivity.this).edit().putBoolean(AppConstants.KEY_DATA_MIGRATED, true).apply();
                            createAppFolders();
                        }
                    } else {
                        if (AppConstants.DEBUG) {
                            Log.d(LOG_TAG, "New user.");
                        }
                        PreferenceHelper.getPrefs(MainActivity.this).edit().putBoolean(AppConstants.KEY_DATA_MIGRATED, true).apply();
                        createAppFolders();
                    }
                } else {
                    if (AppConstants.DEBUG) {
                        Log.d(LOG_TAG, "Android < 11.");
                    }
                    // Below Android R the old root under shared external storage is used directly
                    // and only created where missing.
                    File f;
                    f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner");
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner/ScanCaptured");
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                }
                // Non-pro users get a fresh interstitial: the previous one is released before the
                // new load.
                if (!PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_IS_PRO, false)) {
                    InterstitialHelper.release();
                    InterstitialHelper.load(this);
                }
                // Cancelling first keeps only one cleanup task referenced at a time.
                if (cleanupTask != null) {
                    cleanupTask.cancel(true);
                }
                cleanupTask = new MainActivity.CleanupTask();
                cleanupTask.execute();
                loadCameraFragment();
                if (getIntent().getBooleanExtra("view_flag", false)) {
                    String path = getIntent().getStringExtra("view_path");
                    if (path == null) {
                        Toast.makeText(MainActivity.this, getString(R.string.error_while_loading), Toast.LENGTH_SHORT).show();
                    } else {
                        // The launch path is stored in AppConstants.viewPath before scanning;
                        // onActivityResult clears it after a camera result.
                        AppConstants.viewPath = path;
                        ScanActivity.quality = PreferenceHelper.getPrefs(MainActivity.this).getInt("image_output", 50);
                        startActivityForResult(new Intent(MainActivity.this, ScanActivity.class).putExtra(ScanHolder.KEY_IMAGE_PATH, path), scanRequest);
                    }
                }
            }
        }
    }

    /**
     * Shares a plain-text message built from the app name, the share_content string and the
     * package id; the system lets the user pick the receiving app.
     */
    private void shareApp() {
        Intent m_intent = new Intent();
        m_intent.setAction(Intent.ACTION_SEND);
        m_intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + getString(R.string.share_content) +
                getPackageName());
        m_intent.setType("text/plain");
        startActivity(m_intent);
    }

    /**
     * Full-screen, non-cancelable prompt: Migrate starts MigrationTask and Exit finishes the
     * activity.
     */
    private void showMigrationDialog() {
        Dialog migrationDialog = new Dialog(this, R.style.DialogThemeFullScreen);
        migrationDialog.setContentView(R.layout.data_migration_dialog);
        migrationDialog.setCancelable(false);
        migrationDialog.findViewById(R.id.migrateDataBtn).setOnClickListener(view -> onMigrateClick(migrationDialog, view));
        migrationDialog.findViewById(R.id.exitAppBtn).setOnClickListener(view -> onExitClick(view));
        if (!isFinishing()) {
            migrationDialog.show();
        }
    }

    /**
     * Uses the dark dialog style when the dark-theme preference is set; the dialog cannot be
     * cancelled, so the user must choose Enable or Dismiss.
     */
    private void showPermissionDenied() {
        AlertDialog.Builder builder;
        if (PreferenceHelper.getPrefs(MainActivity.this).getBoolean("dark_theme", false))
            builder = new AlertDialog.Builder(this, R.style.AlertDialogDarkTheme);
        else
            builder = new AlertDialog.Builder(this);
        String message = getString(R.string.app_name) + getString(R.string.permission_message) +
                getString(R.string.app_name) + ".";
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.enable), this::onPermissionRetry);
        builder.setNeutralButton(R.string.dismiss, this::onPermissionDismiss);
        builder.show();
    }

    /**
     * Lifting a finger on the rating bar or pressing five stars marks the app rated and opens the
     * store, while Later resets the launch count. exit tells each handler whether to finish the
     * activity afterwards.
     */
    private void showRateDialog(final boolean exit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        View rateView = View.inflate(this, R.layout.rate_view, null);
        String message = getString(R.string.rate) + getString(R.string.app_name);
        builder.setTitle(message);
        builder.setView(rateView);
        TextView rateTV = rateView.findViewById(R.id.rateTextView);
        rateTV.setText(R.string.rate_message);
        rateView.findViewById(R.id.ratingBar).setOnTouchListener((v, event) -> onRatingTouch(exit, v, event));
        builder.setPositiveButton(R.string.five_stars, (dialog, which) -> onRatingFiveStars(exit, dialog, which));
        builder.setNeutralButton(R.string.later, (dialog, which) -> onRatingLater(exit, dialog, which));
        builder.show();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * When billing is unavailable the activity shows a toast and finishes. Otherwise the manager
     * gets callbacks: readiness unlocks pro if a product is already owned, a completed purchase
     * unlocks it, and any error shows the cancelled message.
     */
    private void setupBilling() {
        if (!PurchaseManager.isAvailable(this)) {
            showToast(getString(R.string.iab_error));
            finish();
        } else {
            billingProcessor = new PurchaseManager(this, getString(R.string.license_key), null, new PurchaseManager.Listener() {
                @Override
                public void onReady() {
                    if (billingProcessor.getOwnedProducts().size() > 0) {
                        unlockPro();
                    }
                }

                @Override
                public void onPurchased(String s, PurchaseDetails transactionDetails) {
                    unlockPro();
                }

                @Override
                public void onHistoryRestored() {
                    // purchaseOrUnlock unlocks if the restored history shows an owned product and
                    // starts a purchase otherwise.
                    purchaseOrUnlock();
                }

                @Override
                public void onError(int errorCode, Throwable error) {
                    showToast(getString(R.string.purchase_cancelled));
                }
            });
        }
    }

    /**
     * Ads are initialised only for non-pro users, before setupViews builds the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (!PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_IS_PRO, false)) {
            AdsHelper.init(this);
        }
        setupViews(savedInstanceState);
    }

    /**
     * Resets the interstitial counters kept in static fields of InterstitialHelper and releases
     * the billing connection if one was created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        InterstitialHelper.actionCount = 0;
        InterstitialHelper.shownCount = 0;
        if (billingProcessor != null)
            billingProcessor.release();
    }

    /**
     * Closing the floating menu here leaves it shut when the user returns; ads pause for non-pro
     * users.
     */
    @Override
    protected void onPause() {
        homeMenu.close(true);
        super.onPause();
        if (!PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_IS_PRO, false)) {
            AdsHelper.pause();
        }
    }

    /**
     * Any denied entry shows the retry dialog; otherwise it does the same granted-path work as
     * checkPermissions: storage set-up or the migration prompt, interstitial reload, cleanup,
     * gallery load and an optional scan of the launch path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequest) {
            boolean allPermissionsGranted = true;
            // With empty arrays the loop does not run and the flag stays true.
            for (int i = 0; i < permissions.length; i++) {
                // Check if all permissions are allowed.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            if (!allPermissionsGranted) {
                //If permissions is denied then show the rationale.
                if (!isFinishing())
                    showPermissionDenied();
            } else {
                // Permission has been granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (AppConstants.DEBUG) {
                        Log.d(LOG_TAG, "Android >= 11.");
                    }
                    if (PreferenceHelper.getPrefs(MainActivity.this).getBoolean(AppConstants.KEY_DATA_MIGRATED, false)) {
                        if (AppConstants.DEBUG) {
                            Log.d(LOG_TAG, "Migrated User.");
                        }
                        createAppFolders();
                    } else if (hasExistingData()) {
                        if (AppConstants.DEBUG) {
                            Log.d(LOG_TAG, "Existing user.");
                        }
                        if (isDataMigrationRequired()) {
                            if (AppConstants.DEBUG) {
                                Log.d(LOG_TAG, "Data migration is required.");
                            }
                            showMigrationDialog();
                        } else {
                            if (AppConstants.DEBUG) {
                                Log.d(LOG_TAG, "Data migration is not required.");
                            }
                            PreferenceHelper.getPrefs(MainActivity.this).edit().putBoolean(AppConstants.KEY_DATA_MIGRATED, true).apply();
                            createAppFolders();
                        }
                    } else {
                        if (AppConstants.DEBUG) {
                            Log.d(LOG_TAG, "New user.");
                        }
                        PreferenceHelper.getPrefs(MainActivity.this).edit().putBoolean(AppConstants.KEY_DATA_MIGRATED, true).apply();
                        createAppFolders();
                    }
                } else {
                    if (AppConstants.DEBUG) {
                        Log.d(LOG_TAG, "Android < 11.");
                    }
                    File f;
                    f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner");
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner/ScanCaptured");
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                }
                if (!PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_IS_PRO, false)) {
                    InterstitialHelper.release();
                    InterstitialHelper.load(this);
                }
                if (cleanupTask != null) {
                    cleanupTask.cancel(true);
                }
                cleanupTask = new MainActivity.CleanupTask();
                cleanupTask.execute();
                loadCameraFragment();
                if (getIntent().getBooleanExtra("view_flag", false)) {
                    String path = getIntent().getStringExtra("view_path");
                    if (path == null) {
                        Toast.makeText(this, getString(R.string.error_while_loading), Toast.LENGTH_SHORT).show();
                    } else {
                        AppConstants.viewPath = path;
                        ScanActivity.quality = PreferenceHelper.getPrefs(MainActivity.this).getInt("image_output", 50);
                        startActivityForResult(new Intent(MainActivity.this, ScanActivity.class).putExtra(ScanHolder.KEY_IMAGE_PATH, path), scanRequest);
                    }
                }
            }
        }
    }

    /**
     * Restores the pending capture path before the superclass restores view state; setupViews has
     * already read the same key in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(KEY_CAPTURED_PHOTO))
            currentPhotoPath = savedInstanceState.getString(KEY_CAPTURED_PHOTO);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_IS_PRO, false)) {
            AdsHelper.resume(adsLayout);
        }
    }


    /**
     * Saves the contextual bar state and the capture path only when it is non-empty, so after a
     * restore the field otherwise keeps its empty default.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cabHelper != null)
            cabHelper.saveState(outState);
        if (currentPhotoPath != null && !TextUtils.isEmpty(currentPhotoPath))
            outState.putString(KEY_CAPTURED_PHOTO, currentPhotoPath);
    }

    /**
     * Stops any running cleanup when the activity leaves the screen; cancel(true) may interrupt
     * the worker, and files already deleted stay deleted.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (cleanupTask != null) {
            cleanupTask.cancel(true);
        }
    }

    /**
     * An open drawer is closed first. Otherwise the first press only opens a 2000 ms window:
     * presses 1.5 s apart exit, while presses 2.5 s apart each count as a first press.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (backPressedOnce) {
                // On the exiting press the rate prompt replaces the exit once, only if it has not
                // been shown on exit, the app is not rated and KEY_SHOW_RATE is set;
                // KEY_EXIT_RATE_SHOWN is written first so it never reappears on exit. Every other
                // case leaves and releases the ad helpers.
                if (!PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_EXIT_RATE_SHOWN, false)) {
                    if (!PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_RATED, false)) {
                        if (PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_SHOW_RATE, false)) {
                            PreferenceHelper.getPrefs(this).edit().putBoolean(AppConstants.KEY_EXIT_RATE_SHOWN, true).apply();
                            showRateDialog(true);
                        } else {
                            super.onBackPressed();
                            InterstitialHelper.release();
                            AdsHelper.destroy();
                        }
                    } else {
                        super.onBackPressed();
                        InterstitialHelper.release();
                        AdsHelper.destroy();
                    }
                } else {
                    super.onBackPressed();
                    InterstitialHelper.release();
                    AdsHelper.destroy();
                }
            } else {
                backPressedOnce = true;
                if (!isFinishing()) {
                    Toast.makeText(MainActivity.this, getString(R.string.press_back_exit), Toast.LENGTH_SHORT).show();
                }
                // Handler() binds to the current thread's looper, the main one here, so
                // resetBackPressed runs on the UI thread.
                new Handler().postDelayed(this::resetBackPressed, 2000);
            }
        }
    }

    /**
     * Each item closes the drawer and returns true, except the dark-theme item, which returns
     * early because its switch handles the change. The gallery item does nothing since the gallery
     * is already shown.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_gallery) {
        } else if (id == R.id.nav_scanned) {
            startActivity(new Intent(MainActivity.this, DocumentsActivity.class));
        } else if (id == R.id.nav_go_pro) {
            // The first tap only creates the billing manager, whose onReady callback unlocks pro
            // if a product is already owned; later taps use the existing manager.
            if (billingProcessor == null) {
                if (AppConstants.DEBUG) {
                    Log.d(LOG_TAG, "BP is null.");
                }
                setupBilling();
            } else {
                if (AppConstants.DEBUG) {
                    Log.d(LOG_TAG, "BP is not null.");
                }
                if (billingProcessor.getOwnedProducts().size() > 0) {
                    unlockPro();
                } else {
                    purchaseOrUnlock();
                }
            }
        } else if (id == R.id.nav_manage) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        } else if (id == R.id.nav_darktheme) {
            return true;
        } else if (id == R.id.nav_qrcode) {
            startActivity(new Intent(MainActivity.this, QRBarCodeActivity.class).putExtra(AppConstants.EXTRA_TITLE, getString(R.string.qr_code)));
        } else if (id == R.id.nav_barcode) {
            startActivity(new Intent(MainActivity.this, QRBarCodeActivity.class).putExtra(AppConstants.EXTRA_TITLE, getString(R.string.bar_code)));
        } else if (id == R.id.nav_share) {
            shareApp();
        } else if (id == R.id.nav_rate_app) {
            openPlayStore();
        } else if (id == R.id.nav_more_apps) {
            startActivity(new Intent(MainActivity.this, MoreAppsActivity.class));
        } else if (id == R.id.nav_send) {
            startActivity(new Intent(MainActivity.this, AboutActivity.class));
        } else if (id == R.id.nav_update) {
            openPlayStore();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * A positive count starts the bar on first use and sets its title, so 3 formats cab_title with
     * 3; zero finishes an active bar and drops it, so the next selection builds a new one.
     */
    public void onSelectionChanged(int selectionCount) {
        if (selectionCount > 0) {
            if (cabHelper == null) {
                cabHelper = new ContextualBar(this, R.id.cabMain)
                        .setMenu(R.menu.cab_menu_main)
                        .setBackgroundColorRes(R.color.grid_foreground_selected)
                        .setCloseDrawableRes(R.drawable.ic_close)
                        .start(this);
            }
            cabHelper.setTitleRes(R.string.cab_title, selectionCount);
        } else if (cabHelper != null && cabHelper.isActive()) {
            cabHelper.finish();
            cabHelper = null;
        }
    }

    public void hideHomeTitle() {
        findViewById(R.id.homeTitleTV).setVisibility(View.GONE);
    }

    public void showHomeTitle() {
        findViewById(R.id.homeTitleTV).setVisibility(View.VISIBLE);
    }

    /**
     * Compares the package's first install time with its last update time: they are equal after a
     * fresh install and differ once any update is installed. If the package cannot be found the
     * result is false.
     */
    public boolean isAppUpdated() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime != getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Drops the listener, so contextual bar actions go nowhere until setActionListener registers a
     * new one.
     */
    public void clearActionListener() {
        if (actionListener != null)
            actionListener = null;
    }

    public void setActionListener(ItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Builds the capture path, in the app folder under the external media directory from Android R
     * on and in the old root below that, and asks a camera app to write there through a
     * FileProvider content URI.
     */
    private void launchCamera() {
        AppConstants.fromCamera = true;
        String photoName = System.currentTimeMillis() + ".jpg";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            currentPhotoPath = getRapidScannerDir() + "/ScanCaptured/" + photoName;
        } else {
            currentPhotoPath = ScannerApplication.rootPath + "/ScanCaptured/" + photoName;
        }
        AppConstants.capturedPhotoPath = currentPhotoPath;
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri fileUri;
        // getUriForFile throws IllegalArgumentException for a file outside the paths configured
        // for that authority; onCameraClick catches it and shows a toast.
        fileUri = FileProvider.getUriForFile(this, "com.cam.scanner.fileProvider", new File(currentPhotoPath));
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // The grant flags let the camera app write to the content URI without a storage permission
        // of its own.
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(cameraIntent, cameraRequest);
    }

    /**
     * Runs on the CleanupTask worker thread. It empties the capture folder only when no capture is
     * pending, deleting regular files one at a time and passing each to AppConstants.scanFile;
     * subfolders are left alone and any exception quietly stops the loop.
     */
    private void cleanTempFiles() {
        if (TextUtils.isEmpty(AppConstants.capturedPhotoPath)) {
            File tempDir;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                tempDir = new File(getRapidScannerDir().getAbsolutePath() + "/ScanCaptured");
            } else {
                tempDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner/ScanCaptured");
            }
            if (AppConstants.DEBUG) {
                Log.d(LOG_TAG, "Cleaning folder path : " + tempDir.getAbsolutePath());
            }
            if (tempDir.exists() && tempDir.isDirectory()) {
                try {
                    File[] files = tempDir.listFiles();
                    for (File f : files) {
                        if (f != null && !f.isDirectory()) {
                            //noinspection ResultOfMethodCallIgnored
                            f.delete();
                            AppConstants.scanFile(this, f);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Moves cleanTempFiles off the main thread; the task reports no progress and returns no
     * result.
     */
    private class CleanupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            cleanTempFiles();
            return null;
        }
    }

    /**
     * Copies the old root folder into the app folder under the external media directory, with a
     * full-screen progress dialog during the copy and a result message afterwards. Source and
     * target are fixed when the task is constructed, in onMigrateClick.
     */
    private class MigrationTask extends AsyncTask<Void, Void, Boolean> {
        String sourcePath = ScannerApplication.rootPath;
        String targetPath = getRapidScannerDir().getAbsolutePath();

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The copy runs on the worker thread; an IOException turns into a false result
                // rather than a crash.
                storage.StorageUtils.copyDirectory(new File(sourcePath), getRapidScannerDir());
                if (AppConstants.DEBUG) {
                    Log.d(LOG_TAG, "Data migration is completed.");
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (AppConstants.DEBUG) {
                Log.d(LOG_TAG, "Data migration error.");
            }
            return false;
        }

        /**
         * Closes the dialog and the task's activities, then starts a new MainActivity so the
         * storage checks run again with the migrated flag set.
         */
        private void onFinishClick(View view) {
            if (!isFinishing() && migrationDialog.isShowing())
                migrationDialog.dismiss();
            finishAffinity();
            startActivity(new Intent(MainActivity.this, MainActivity.class));
            finish();
        }

        @Override
        protected void onPostExecute(Boolean copied) {
            super.onPostExecute(copied);
            if (!isFinishing()) {
                // The migrated flag is set even when copying failed, so the prompt is not offered
                // again; createAppFolders then makes sure the target folders exist either way.
                PreferenceHelper.getPrefs(MainActivity.this).edit().putBoolean(AppConstants.KEY_DATA_MIGRATED, true).apply();
                // Releases the keep-screen-on set in onPreExecute.
                if (navigationView != null)
                    navigationView.setKeepScreenOn(false);
                migrationDialog.findViewById(R.id.pleaseWaitTV).setVisibility(View.GONE);
                createAppFolders();
                migrationDialog.findViewById(R.id.migrationProgressBar).setVisibility(View.GONE);
                migrationDialog.findViewById(R.id.okBtn).setVisibility(View.VISIBLE);
                String message;
                if (copied) {
                    message = getString(R.string.data_migration_completed);
                    migrationDialog.findViewById(R.id.okBtn).setVisibility(View.VISIBLE);
                } else {
                    message = getString(R.string.data_migration_error);
                }
                // The message names both folders so the user can see where the files were copied
                // from and to.
                message = message + "\n\n" + sourcePath + "/" + "\n\n" + getString(R.string.to) + "\n\n" + targetPath + "/";
                TextView descriptionTV = migrationDialog.findViewById(R.id.descriptionTV);
                descriptionTV.setText(message);
            }
        }

        /**
         * Runs on the main thread before the copy: keeps the screen awake through a view in the
         * window, then builds and shows the progress dialog naming source and target.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (navigationView != null)
                navigationView.setKeepScreenOn(true);
            migrationDialog = new Dialog(MainActivity.this, R.style.DialogThemeFullScreen);
            migrationDialog.setContentView(R.layout.data_migration_progress_dialog);
            migrationDialog.setCancelable(false);
            migrationDialog.setCanceledOnTouchOutside(false);
            migrationDialog.findViewById(R.id.okBtn).setOnClickListener(this::onFinishClick);
            String message = getString(R.string.migrating_data_from) + "\n\n" + sourcePath + "/" + "\n\n" +
                    getString(R.string.to) + "\n\n" + targetPath + "/";
            TextView descriptionTV = migrationDialog.findViewById(R.id.pleaseWaitTV);
            descriptionTV.setText(message);
            if (!isFinishing())
                migrationDialog.show();
        }
    }
}
