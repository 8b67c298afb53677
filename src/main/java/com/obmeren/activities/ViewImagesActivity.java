/*
 * Shows a swipeable pager of image files passed in through intent extras and offers toolbar
 * actions on the page on screen: send it back for cropping, build a one-page PDF from it, share
 * it, or delete it. The position of the page on screen is kept in currentIndex, which the pager
 * listener updates and every action reads. A PDF request runs through PdfTask: onPreExecute raises
 * pdfInProgress and shows the progress dialog, the background step calls writePdf to fill a new
 * file under storageDir/Documents, and onPostExecute either opens the rename dialog or announces
 * and opens the file. onCreate must set up the image loader and then setupViews, because the
 * actions depend on storageDir, imagePaths and the adapter that setupViews fills.
 */
package com.obmeren.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.cam.scanner.R;
import com.obmeren.application.ScannerApplication;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import base.BaseActivity;
import app.scanner.adapters.ImagePagerAdapter;
import utils.AdsHelper;
import utils.AppConstants;
import utils.OpenCounter;
import utils.PreferenceHelper;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Use library images loader
 * Crops previously saved image
 * Generate pdf from current image
 * Can share current image
 * Can delete current image
 */
public class ViewImagesActivity extends BaseActivity {
    /**
     * Shows one page per entry of imagePaths. After a delete, its current item is read back to
     * refresh the title.
     */
    private ViewPager viewPager;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    /**
     * Holds the most recently started PDF task. It is cancelled in onPause and also before a
     * replacement task is started.
     */
    private PdfTask pdfTask;
    private ImagePagerAdapter imageAdapter;
    /**
     * Raw list of path strings, so each read is cast to String. setupViews replaces it with the
     * intent's "images" list and hands this same object to the adapter, so a removal here changes
     * what the pager shows once the adapter is notified.
     */
    private ArrayList imagePaths = new ArrayList<>();
    /**
     * Index into imagePaths of the page on screen. It starts from the "current_index" extra, then
     * follows onPageSelected, and every menu action reads it.
     */
    private int currentIndex = 0;
    private LinearLayout adsLayout;
    /**
     * Set to true in onPreExecute and set back to false in onPostExecute or onCancelled. While it
     * is true, PDF taps are ignored, so at most one task writes at a time.
     */
    private boolean pdfInProgress = false;

    /**
     * Base folder for generated PDFs, which go into its "/Documents" child. It stays empty until
     * setupViews picks a location by OS version.
     */
    private String storageDir = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_images_screen);
        initImageLoader();
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (PreferenceHelper.getPrefs(this).getBoolean("dark_theme", false)) {
            
            MenuItem crop = menu.add(0, 0, 8, "Crop");
            crop.setIcon(R.drawable.ic_crop_dm);
            crop.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            
            MenuItem pdf = menu.add(0, 0, 9, "PDF");
            pdf.setIcon(R.drawable.ic_pdf_dark_mode);
            pdf.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            
            MenuItem share = menu.add(0, 0, 10, "Share");
            share.setIcon(R.drawable.ic_share_dm);
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

           
            MenuItem delete = menu.add(0, 0, 11, "Delete");
            delete.setIcon(R.drawable.ic_delete_dm);
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
           
            MenuItem crop = menu.add(0, 0, 8, "Crop");
            crop.setIcon(R.drawable.ic_crop_icon);
            crop.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            
            MenuItem pdf = menu.add(0, 0, 9, "PDF");
            pdf.setIcon(R.drawable.ic_pdf);
            pdf.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            
            MenuItem share = menu.add(0, 0, 10, "Share");
            share.setIcon(R.drawable.ic_share_white);
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            
            MenuItem delete = menu.add(0, 0, 11, "Delete");
            delete.setIcon(R.drawable.ic_delete);
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getTitle().toString().equalsIgnoreCase("Crop")) {
            // Hands the current image to MainActivity as a file URI with view_flag set. CLEAR_TOP
            // lets an existing MainActivity instance receive it, and this screen then finishes.
            startActivity(
                    new Intent(ViewImagesActivity.this, MainActivity.class)
                            .putExtra("view_flag", true)
                            .putExtra("view_path", Uri.fromFile(new File((String) imagePaths.get(currentIndex))).toString())
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        } else if (item.getTitle().toString().equalsIgnoreCase("PDF")) {
            if (!pdfInProgress) {
                // A leftover task reference, such as one cancelled in onPause, is cancelled again
                // and dropped so that only the new task is tracked.
                if (pdfTask != null) {
                    pdfTask.cancel(true);
                    pdfTask = null;
                }
                pdfTask = new PdfTask();
                pdfTask.execute(new Void[0]);
            }
        } else if (item.getTitle().toString().equalsIgnoreCase("Share")) {
            shareImage((String) imagePaths.get(currentIndex));
        } else if (item.getTitle().toString().equalsIgnoreCase("Delete")) {
            
            // The dialog is only built while the activity is not finishing, so it is never
            // attached to a closing window.
            if (!isFinishing()) {
                showDeleteDialog();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_IS_PRO, false)) {
            AdsHelper.pause();
        }

        if (pdfTask != null) {
            pdfTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_IS_PRO, false)) {
            AdsHelper.resume(adsLayout);
        }

    }

    /**
     * Takes the first entry of getExternalMediaDirs and appends a fixed subfolder name. The result
     * is null when the array is null or empty. The folder is not created here; PdfTask's mkdirs
     * creates it together with Documents.
     */
    private File getAppMediaDir() {
        File[] result = getExternalMediaDirs();
        return result != null && result.length > 0 ? new File(result[0].getAbsolutePath() + "/RapidScanner") : null;
    }

    /**
     * Configures the process-wide ImageLoader singleton. The display options skip memory and disk
     * caching, honour EXIF orientation, and subsample by powers of two, with cache dimensions
     * capped at the screen size. The memory cache is an LRU limited to 2 * 1024 * 1024 = 2,097,152
     * bytes, and loading uses three threads in FIFO order.
     */
    private void initImageLoader() {
        final int MAX_WIDTH = AppConstants.getScreenWidth();
        final int MAX_HEIGHT = AppConstants.getScreenHeight();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();

        File cacheDir = StorageUtils.getCacheDirectory(this);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(MAX_WIDTH, MAX_HEIGHT) 
                .diskCacheExtraOptions(MAX_WIDTH, MAX_HEIGHT, null)
                .threadPoolSize(3) 
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13) 
                .diskCache(new UnlimitedDiskCache(cacheDir)) 
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(this)) 
                .imageDecoder(new BaseImageDecoder(true))
                .defaultDisplayImageOptions(options)
                .writeDebugLogs()
                .build();

        ImageLoader.getInstance().init(config);
    }

    private void setupViews() {
        // Below Android 11 (API 30) the shared application root path is used; from Android 11 on,
        // the app's own external media folder is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            storageDir = ScannerApplication.rootPath;
        } else {
            storageDir = getAppMediaDir().getAbsolutePath();
        }
        toolbar = findViewById(R.id.toolbar);
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (PreferenceHelper.getPrefs(this).getBoolean("dark_theme", false)) {
            // A single dialog is created here and reused by every PdfTask run. Touching outside it
            // does not dismiss it.
            progressDialog = new ProgressDialog(this, R.style.DarkProgressDialog);
        } else {
            progressDialog = new ProgressDialog(ViewImagesActivity.this);
        }
        progressDialog.setMessage(getString(R.string.gen_pdf));
        progressDialog.setCanceledOnTouchOutside(false);
        viewPager = findViewById(R.id.mPager);
        adsLayout = findViewById(R.id.pagerAdsLayout);
        // Replaces the initial empty list. The adapter below receives this exact list object.
        imagePaths = getIntent().getStringArrayListExtra("images");
        imageAdapter = new ImagePagerAdapter(ViewImagesActivity.this, imagePaths);
        viewPager.setAdapter(imageAdapter);
        // The pager and currentIndex read the same extra with the same default of 0, so they start
        // in agreement even though setCurrentItem may not fire onPageSelected.
        viewPager.setCurrentItem(getIntent().getIntExtra("current_index", 0));
        currentIndex = getIntent().getIntExtra("current_index", 0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps currentIndex and the title in step with every page change, which the menu
                // actions rely on.
                currentIndex = position;
                updateActionBarTitle(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        if (!PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_IS_PRO, false)) { // ads is enable
            // For non-pro users, the rate prompt appears once adCount is below 1 and openCount has
            // reached 2. If the user has already rated, openCount is reset to 0 instead.
            if (OpenCounter.adCount < 1 && OpenCounter.openCount >= 2) {
                if (!OpenCounter.isRated(this)) {
                    OpenCounter.showRateDialog(this);
                } else {
                    OpenCounter.openCount = 0;
                }
            }
        }

        // Sets the title for the starting page, since no page-change callback has fired yet.
        updateActionBarTitle(currentIndex);
        if (PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_IS_PRO, false)) {
            adsLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Sends the file as image/jpeg through a chooser. From Android 7 (API 24) on, a FileProvider
     * content URI under the app's authority is used; older versions get a plain file URI.
     */
    private void shareImage(String file) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ? FileProvider.getUriForFile(this, "com.cam.scanner.fileProvider", new File(file))
                : Uri.fromFile(new File(file)));
        startActivity(Intent.createChooser(share, getString(R.string.share_image)));
    }

    /**
     * Builds a one-page PDF from the current image. The paper size comes from the PAPER_SIZE
     * preference: 0 gives A4, 1 gives Letter, and any other value gives Legal. The bitmap is
     * decoded at full size, encoded as JPEG, fitted to the page with scaleToFit and then placed
     * with margins. Any exception propagates to doPdfGeneration, which turns it into a null
     * result.
     */
    private void writePdf(File outputFile) throws IOException {
        PDDocument document = new PDDocument();

        
        int pageSize = PreferenceHelper.getPrefs(this).getInt(AppConstants.PAPER_SIZE, 0);
        PDPage page;
        if (pageSize == 0) { // A4 Size
            page = new PDPage(PDRectangle.A4);
        } else if (pageSize == 1) { // Letter size
            page = new PDPage(PDRectangle.LETTER);
        } else {
            page = new PDPage(PDRectangle.LEGAL);
        }

        document.addPage(page);

        // The content stream must be closed before the document is protected or saved, so the
        // drawing operations are flushed into the page.
        PDPageContentStream contentStream = new PDPageContentStream(document, page);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;

        Bitmap observerBitmap = BitmapFactory.decodeFile((String) imagePaths.get(currentIndex), options);

        PDImageXObject pdImageXObject;
        // A "pdf_output" value of 40 or 50 gives JPEG quality 0.4 or 0.5 at 72 dpi. Any other
        // value uses the library's default quality.
        int outputQuality = PreferenceHelper.getPrefs(this).getInt("pdf_output", 50);
        if (outputQuality == 40) {
            pdImageXObject = JPEGFactory.createFromImage(document, observerBitmap, 0.4f, 72);
        } else if (outputQuality == 50) {
            pdImageXObject = JPEGFactory.createFromImage(document, observerBitmap, 0.5f, 72);
        } else {
            pdImageXObject = JPEGFactory.createFromImage(document, observerBitmap);
        }
        
        ImageSize size = scaleToFit(new ImageSize(observerBitmap.getWidth(), observerBitmap.getHeight()),
                new ImageSize((int) page.getMediaBox().createRetranslatedRectangle().getWidth(),
                        (int) page.getMediaBox().createRetranslatedRectangle().getHeight()));

        // Worked example on A4 (media box 595 by 841 after int casts) with a 3000x4000 photo.
        // scaleToFit gives 595x793, so deltaX is 0, which becomes 10 with a width of 575. deltaY
        // is 48, so the height becomes 773. The image is drawn at (10, 48) with a size of 575x773,
        // where PDF y is measured from the bottom edge.
        int deltaX = ((int) page.getMediaBox().getWidth() - size.width);
        if (deltaX > 0) {
            deltaX = deltaX / 2;
        } else {
            deltaX += 10;
            size.width -= 20;
        }
        // A 400x300 image on A4 is not enlarged: deltaX is 195, halved to 97; deltaY is 541 and
        // stays as the bottom offset, while the height drops to 280.
        int deltaY = ((int) page.getMediaBox().getHeight() - size.height);
        if (deltaY > 0) {
            size.height -= 20;
        } else {
            deltaY += 10;
            size.height -= 20;
        }
        contentStream.drawImage(pdImageXObject, deltaX, deltaY, size.width, size.height);
        contentStream.close();

        // Set protection policy of PDF
        if(PreferenceHelper.getPrefs(this).getBoolean(AppConstants.PDF_PASSWORD_ENABLED, false)) {
            // Protection is applied only when the feature is enabled and the stored password is
            // not blank. The same string becomes both the owner and the user password, with
            // default permissions and a 128-bit key.
            String pass = PreferenceHelper.getPrefs(this).getString(AppConstants.PDF_PASSWORD, "");
            if(!pass.trim().isEmpty()) {
                AccessPermission ap = new AccessPermission();
                StandardProtectionPolicy spp = new StandardProtectionPolicy(pass, pass, ap);
                spp.setEncryptionKeyLength(128);
                document.protect(spp);
            }
        }


        // Saving happens after protect, so the file on disk is already encrypted. The bitmap is
        // recycled only after the document is closed.
        document.save(outputFile);
        document.close();

        observerBitmap.recycle();
    }

      
    /**
     * Uses raw generic types: doInBackground and onPostExecute cast to and from the typed helpers
     * below.
     */
    private class PdfTask extends AsyncTask {
        /**
         * Runs on the background thread. It creates storageDir/Documents if needed, names the file
         * "Doc_<current millis>.pdf", and returns its absolute path, or null when writePdf throws
         * anything.
         */
        protected String doPdfGeneration(Void... args) {

            String outputPath = storageDir + "/Documents";
            File photoDir = new File(outputPath);
            if (!photoDir.exists()) {
                photoDir.mkdirs();
            }

            String mFileName = "Doc_" + System.currentTimeMillis() + ".pdf";
            File mOutputFile = new File(outputPath, mFileName);
            try {
                writePdf(mOutputFile);
                return mOutputFile.getAbsolutePath();
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Runs on the UI thread. It clears the busy flag and hides the progress dialog first,
         * whatever the result. When the ASK_RENAME preference is on (the default) and the activity
         * is alive, the rename dialog takes over; otherwise the path is shown in a toast and the
         * PDF is opened. A null result only shows an error toast.
         */
        protected void onPdfGenerated(String result) {
            pdfInProgress = false;
            if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result != null) {
                if (PreferenceHelper.getPrefs(ViewImagesActivity.this).getBoolean(AppConstants.ASK_RENAME, true)) {
                    if (!ViewImagesActivity.this.isFinishing()) {
                        showRenameDialog(viewPager, result);
                    } else {
                        if (!ViewImagesActivity.this.isFinishing()) {
                            Toast.makeText(ViewImagesActivity.this, getString(R.string.pdf_saved) + result, Toast.LENGTH_SHORT).show();
                        }
                        openPdf(result);
                    }
                } else {
                    if (!ViewImagesActivity.this.isFinishing()) {
                        Toast.makeText(ViewImagesActivity.this, getString(R.string.pdf_saved) + result, Toast.LENGTH_SHORT).show();
                    }
                    openPdf(result);
                }

            } else {
                if (!ViewImagesActivity.this.isFinishing()) {
                    Toast.makeText(ViewImagesActivity.this, getString(R.string.pdf_gen_error), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doPdfGeneration((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPdfGenerated((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The flag is raised here on the UI thread, before any background work, so a second
            // tap that arrives during generation is ignored.
            pdfInProgress = true;
            if (!ViewImagesActivity.this.isFinishing()) {
                progressDialog.show();
            }
        }

        // a cancelled task never reaches onPostExecute, so release the PDF state here
        @Override
        protected void onCancelled(Object result) {
            pdfInProgress = false;
            if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Prefills the input with the generated name up to its first dot, so "Doc_123.pdf" becomes
     * "Doc_123". The dialog cannot be dismissed with Back; it closes only through Rename, through
     * Cancel (which keeps the generated name and opens the PDF), or after an exception.
     */
    private void showRenameDialog(View parent, String createdPdfPath) {
        final Dialog mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(false);
        View dialogView;
        if(PreferenceHelper.getPrefs(this).getBoolean("dark_theme", false)) {
            dialogView = View.inflate(this, R.layout.common_popup_dark_theme, null);
        } else {
            dialogView = View.inflate(this, R.layout.common_popup, null);
        }
        mDialog.setContentView(dialogView);
        final EditText input = dialogView.findViewById(R.id.commonInput);
        ImageView close = dialogView.findViewById(R.id.renameCloseIcon);
        final String path = createdPdfPath;
        File src = new File(path);
        if (src.exists()) {
            String name = src.getName();
            input.setText(name.substring(0, name.indexOf(".")));
            input.setSelection(input.getText().length());
        }

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is shown only while the field has text. Clearing the field
                // through the icon fires this watcher and hides the icon again.
                if (TextUtils.isEmpty(s.toString())) {
                    close.setVisibility(View.GONE);
                } else {
                    close.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        dialogView.findViewById(R.id.renameTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name shows a toast and leaves the dialog open.
                if (TextUtils.isEmpty(input.getText().toString())) {
                    Toast.makeText(ViewImagesActivity.this, getString(R.string.enter_name), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        File fromFile = new File(path);
                        if (fromFile.exists()) {
                            String toPath = storageDir + "/Documents";
                            String newName;
                            String tempName = input.getText().toString();
                            // "report" becomes "report.pdf" and "report.pdf" stays as it is. The
                            // check is case-sensitive, so "report.PDF" becomes "report.PDF.pdf".
                            if (!tempName.endsWith(".pdf")) {
                                newName = tempName + ".pdf";
                            } else {
                                newName = tempName;
                            }

                            
                            // The rename stays inside the same Documents folder. renameTo returns
                            // false on failure instead of throwing. An existing name is rejected
                            // and the dialog stays open, so no PDF is replaced.
                            File toFile = new File(toPath + "/" + newName);
                            if (toFile.exists()) {
                                Toast.makeText(ViewImagesActivity.this, getString(R.string.already_exists), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // On success, the renamed file is passed to AppConstants.scanFile,
                            // announced in a toast and opened. A false result only shows the
                            // rename error toast.
                            if (fromFile.renameTo(toFile)) {
                                AppConstants.scanFile(ViewImagesActivity.this, toFile);
                                if (!ViewImagesActivity.this.isFinishing()) {
                                    Toast.makeText(ViewImagesActivity.this, getString(R.string.pdf_saved) + toFile.getAbsolutePath().toString(), Toast.LENGTH_SHORT).show();
                                }
                                openPdf(toFile.getAbsolutePath().toString());
                            } else {
                                if (!ViewImagesActivity.this.isFinishing()) {
                                    Toast.makeText(ViewImagesActivity.this, getString(R.string.rename_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        // Reached after a successful or failed rename, or when the source file no
                        // longer exists. Only the existing-name case above returns early and keeps
                        // the dialog open.
                        mDialog.dismiss();
                    } catch (Exception e) {
                        if (!ViewImagesActivity.this.isFinishing()) {
                            Toast.makeText(ViewImagesActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        mDialog.dismiss();
                    }
                }
            }
        });
        // Cancel keeps the generated file under its original name, announces it and opens it.
        dialogView.findViewById(R.id.cancelTextView).setOnClickListener(v -> saveAndOpenPdf(src, mDialog, v));

        close.setOnClickListener(v -> clearText(input, v));
        mDialog.show();
    }


    /**
     * Asks for confirmation; "No" just closes the alert. On "Yes", the file at currentIndex is
     * deleted only if it exists, its path is removed from the list it shares with the adapter, the
     * adapter is refreshed and the file is passed to AppConstants.scanFile. When no images remain
     * the screen finishes; otherwise the title follows the pager's own current item. Any exception
     * is swallowed and nothing is shown.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder alertDialog;
        if(PreferenceHelper.getPrefs(this).getBoolean("dark_theme", false)) {
            alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogDarkTheme);
        } else {
            alertDialog = new AlertDialog.Builder(this);
        }
        alertDialog.setMessage(getString(R.string.delete_confirm));
        alertDialog.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            final File sourceFile = new File((String) imagePaths.get(currentIndex));
                            if (sourceFile.exists()) {
                                sourceFile.delete();
                                imagePaths.remove(currentIndex);
                                imageAdapter.notifyDataSetChanged();
                                AppConstants.scanFile(ViewImagesActivity.this, sourceFile);

                                
                                if (imagePaths.size() == 0) {
                                    finish();
                                } else {
                                    int currentIndex = viewPager.getCurrentItem();
                                    updateActionBarTitle(currentIndex);
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
        alertDialog.setNegativeButton(getString(R.string.no), null);
        alertDialog.show();
    }

    /**
     * Opens the file with ACTION_VIEW as application/pdf. From Android 7 on, it uses a
     * FileProvider URI with a read grant; older versions get a file URI. When no app can handle
     * it, a long toast appears and the store page of a PDF reader is opened instead.
     */
    private void openPdf(String path) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri = FileProvider.getUriForFile(this, "com.cam.scanner.fileProvider", new File(path));
                intent.setDataAndType(uri, "application/pdf");
            } else {
                intent.setDataAndType(Uri.fromFile(new File(path)), "application/pdf");
            }
            startActivity(intent);
        } catch (ActivityNotFoundException ane) {
            if (!isFinishing()) {
                Toast.makeText(this, getString(R.string.no_app_found), Toast.LENGTH_LONG).show();
            }
            openPdfReaderStore();
        }
    }

    /**
     * Setting empty text triggers the input's watcher, which hides the clear icon.
     */
    private static void clearText(EditText editText, View v) {
        editText.setText("");
    }

    /**
     * Used for the rename dialog's Cancel button: the PDF keeps the name doPdfGeneration gave it.
     */
    private void saveAndOpenPdf(File dest, Dialog dialog, View v) {
        Toast.makeText(ViewImagesActivity.this, getString(R.string.pdf_saved) + dest.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        openPdf(dest.getAbsolutePath());
        dialog.dismiss();
    }

    /**
     * digitGroups is floor(log base 1024 of size). For 1536 that is 1, so the value shown is 1.5
     * with unit "KB"; for 500 it is 0, giving "500 B". Zero or a negative size returns "0" with no
     * unit, and the unit table goes up to TB.
     */
    public String formatFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }


    /**
     * Tries the store app's market: URI first and falls back to the same listing over https when
     * no app handles that scheme.
     */
    private void openPdfReaderStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader")));
        }
    }

    /**
     * The title is the text between the last slash and the last dot, so "/a/Scan_1.jpg" gives
     * "Scan_1". The subtitle is the formatted size, set only when the file exists. Any exception,
     * such as an index out of range or a path with no dot, is swallowed and leaves the previous
     * title in place.
     */
    private void updateActionBarTitle(int index) {
        try {
            String path = (String) imagePaths.get(index);
            String name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
            getSupportActionBar().setTitle(name);
            File src = new File((String) imagePaths.get(index));
            if (src.exists()) {
                long fileLength = src.length();
                getSupportActionBar().setSubtitle(formatFileSize(fileLength));
            }
        } catch (Exception e) {
        }
    }



    /**
     * A mutable width and height pair; writePdf shrinks its fields in place after scaling.
     */
    private class ImageSize {
        public int width;
        public int height;

        ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    
    /**
     * Never enlarges: a source that already fits, such as 300x200 in 595x841, is returned
     * unchanged. Integer division truncates each scaled side.
     */
    public ImageSize scaleToFit(ImageSize srcSize, ImageSize dstSize) {
        // Scale the source size down so it fits inside the destination size
        int srcWidth = srcSize.width;
        int srcHeight = srcSize.height;
        int dstWidth = dstSize.width;
        int dstHeight = dstSize.height;
        int newWidth = dstWidth;
        int newHeight = dstHeight;

        // Width pass. A source wider than the target is set to the target width, and its height is
        // scaled by the same ratio.
        if (srcWidth > dstWidth) {
            newWidth = dstWidth;
            newHeight = srcHeight * dstWidth / srcWidth;
        } else {
            newWidth = srcWidth;
            newHeight = srcHeight;
        }

        // Height pass, recomputed from the source ratio. Example: 1000x3000 into 595x841 first
        // gives 595x1785, which is too tall, so the result becomes 1000*841/3000 = 280 by 841.
        if (newHeight > dstHeight) {
            newHeight = dstHeight;
            newWidth = srcWidth * dstHeight / srcHeight;
        }

        ImageSize scaled = new ImageSize(newWidth, newHeight);
        return scaled;
    }

}
