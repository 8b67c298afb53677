/*
 * Shows an exported scan image and lets the user turn it into a one-page PDF, share it or delete
 * it. onCreate configures the Universal Image Loader singleton and then calls setupViews, which
 * picks the storage folder and loads the image path from the "exported_image" extra. Loading falls
 * through a chain: a screen-sized ScanHolder decode, then ImageLoader, then Picasso, then Glide.
 * The PDF menu action starts a PdfExportTask that calls writePdf off the main thread, writing into
 * storageDir/Documents; handleResult then either asks for a name or opens the file in a viewer.
 * The exporting flag and the pdfTask field are shared between the menu handler, the task callbacks
 * and onPause, and storageDir must be set by setupViews before any export.
 */
package com.obmeren.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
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
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cam.scanner.R;
import com.obmeren.application.ScannerApplication;
import com.obmeren.gesture.GestureImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.IOException;

import utils.AppConstants;
import utils.PreferenceHelper;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import scan.ScanHolder;
import base.BaseActivity;
import utils.AdsHelper;
import utils.OpenCounter;
import filepath.PathUtils;

public class ExportedImageActivity extends BaseActivity {

    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private GestureImageView imageView;
    private Bitmap bitmap;
    /**
     * True from onPreExecute until handleResult or onCancelled runs; while it is set, taps on the
     * PDF action are ignored.
     */
    private boolean exporting = false;
    /**
     * Most recent export task; onPause cancels it, and a new PDF request replaces it once the
     * previous run has finished.
     */
    private PdfExportTask pdfTask;
    /**
     * Empty until setupViews runs; both the export folder and the rename target are built as
     * storageDir + "/Documents".
     */
    private String storageDir = "";
    private LinearLayout adsLayout;
    /**
     * Mutable width and height pair; writePdf changes its fields in place after fitDimensions
     * returns a fresh instance.
     */
    private class Dimensions
    {
        public int width;
        public int height;
        Dimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
    /**
     * Shown while ImageLoader is working and hidden by whichever loader succeeds or reports
     * failure.
     */
    private ProgressBar progressBar;

    /**
     * Last fallback, reached only from ImageLoader's failure callback: Picasso is tried first and
     * Glide only if Picasso reports an error.
     */
    private void loadImage(final String imagePath) {
        int width = AppConstants.getScreenWidth();
        // The ratio cancels out, so this is the screen height up to rounding; for a 1080 by 2340
        // screen, 1080 * (2340 / 1080) gives 2340.
        int height = (int) ((double)width * ((double)AppConstants.getScreenHeight() / (double)AppConstants.getScreenWidth()));

        // centerInside with resize(800, 800) scales so the whole image fits an 800 by 800 box with
        // its aspect ratio kept; a 3000 by 4000 photo comes out at 600 by 800.
        Picasso.get().load(new File(imagePath)).noFade().resize(800, 800).centerInside().into(imageView, new Callback() {

            @Override
            public void onSuccess() {
                imageView.requestFocus();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {

                // Returning false from both listener methods lets Glide carry on with its normal
                // handling of the target after the progress bar is hidden.
                Glide.with(ExportedImageActivity.this)
                        .load(new File(imagePath))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                progressBar.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                Toast.makeText(ExportedImageActivity.this, "Error occured while image loading.", Toast.LENGTH_SHORT).show();
                                progressBar.setVisibility(View.GONE);
                                return false;
                            }
                        }).override(width, height)
                        .into(imageView);
            }
        });
    }

    /**
     * Uses only the first external media directory and appends "/RapidScanner" without creating
     * it; returns null when the platform reports no such directory.
     */
    private File getRapidScannerDir() {
        File[] externalMediaDirs = getExternalMediaDirs();
        if (externalMediaDirs != null && externalMediaDirs.length > 0) {
            return new File(externalMediaDirs[0].getAbsolutePath() + "/RapidScanner");
        }
        return null;
    }

    /**
     * Must run before setupViews, because the ImageLoader singleton has to be initialised before
     * displayImage is called on it.
     */
    private void initImageLoader() {

        // Initialize ImageLoader with configuration.
        int screenWidth = AppConstants.getScreenWidth();
        int screenHeight = AppConstants.getScreenHeight();

        // No memory or disk caching for display, so each load decodes the file again; EXIF
        // orientation is honoured and downsampling uses power-of-two steps.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();

        File cacheDir = StorageUtils.getCacheDirectory(this);

        // Loader-wide limits: three worker threads in FIFO order, decoded images capped at screen
        // size, a 2 MB LRU memory cache and a disk cache in the app cache directory.
        ImageLoaderConfiguration  config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(screenWidth, screenHeight) // max width, max height, i.e. the screen width and height
                .diskCacheExtraOptions(screenWidth, screenHeight, null)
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
                .defaultDisplayImageOptions(defaultOptions)
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);
    }

    private void setupViews() {
        // From Android 11 the app's external media folder is used; older versions use the
        // application-wide root path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            storageDir = getRapidScannerDir().getAbsolutePath();
        } else {
            storageDir = ScannerApplication.rootPath;
        }

        // Drops the static scanned bitmap held by ScanHolder so no earlier scan stays referenced
        // while this screen is open.
        ScanHolder.scannedBitmap = null;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (PreferenceHelper.getPrefs(this).getBoolean("dark_theme", false)) {
            progressDialog = new ProgressDialog(this, R.style.DarkProgressDialog);
        } else {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getString(R.string.gen_pdf));
        // Touches outside the dialog do not dismiss it while a PDF is being generated.
        progressDialog.setCanceledOnTouchOutside(false);

        adsLayout = (LinearLayout) findViewById(R.id.exportedAdsLayout);
        imageView = (GestureImageView) findViewById(R.id.exportedImageView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Intent intent = getIntent();
        // May be null when the extra is missing; new File(null) then throws inside the try, and
        // the null check below toasts and finishes the screen.
        String imagePath = intent.getStringExtra("exported_image");
        boolean imageLoaded = false;
        // First attempt: decode scaled to the screen size and apply the orientation fix. If the
        // result is null or an exception is thrown, the ImageLoader fallback below runs.
        try {
            File imageFile = new File(imagePath);
            Uri imageUri = PathUtils.getUri(imageFile);
            // Decodes at most roughly screen size and then rotates by the image's orientation
            // data; a null result or any exception leaves imageLoaded false.
            Bitmap imageBitmap = ScanHolder.fixOrientation(this, ScanHolder.decodeScaledBitmap(this, imageUri, AppConstants.getScreenWidth(), AppConstants.getScreenHeight(), true), imageUri);
            if (imageBitmap != null) {
                imageLoaded = true;
                bitmap = imageBitmap;
                progressBar.setVisibility(View.GONE);
                imageView.setImageBitmap(imageBitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!imageLoaded) {
            if (imagePath != null) {
                // Second attempt through ImageLoader with a file URI; on failure it toasts the
                // reason and hands the same path to loadImage.
                ImageLoader.getInstance().displayImage(Uri.fromFile(new File(imagePath)).toString(), imageView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        String message = null;
                        // Maps the loader's failure type to a string resource that prefixes the
                        // "trying again" toast.
                        switch (failReason.getType()) {
                            case IO_ERROR:
                                message = getString(R.string.io_error);
                                break;
                            case DECODING_ERROR:
                                message = getString(R.string.decode_error);
                                break;
                            case NETWORK_DENIED:
                                message = getString(R.string.download_denied);
                                break;
                            case OUT_OF_MEMORY:
                                message = getString(R.string.out_of_memory);
                                break;
                            case UNKNOWN:
                                message = getString(R.string.unknow_error);
                        }

                        if (!isFinishing()) {
                            Toast.makeText(ExportedImageActivity.this, message + getString(R.string.trying_load), Toast.LENGTH_SHORT).show();
                        }
                        loadImage(imagePath);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        progressBar.setVisibility(View.GONE);
                        // Keeps the decoded bitmap, as the first attempt does, after the image is
                        // shown.
                        bitmap = loadedImage;
                    }


                });
            }else {
                // Without a path there is nothing to show, so the screen closes straight away.
                if(!isFinishing()) {
                    Toast.makeText(ExportedImageActivity.this, R.string.problem_scan_loading, Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        }

        // Written on every visit to this screen, not only the first.
        PreferenceHelper.getPrefs(this).edit().putBoolean(AppConstants.PREF_FLAG_SHOWN, true).apply();
        // Pro users never see the banner area; non-pro users get ads resumed into it in onResume.
        if (PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_IS_PRO, false)) {
            adsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * super finishes the screen first; non-pro users may then see a full-screen ad, only while
     * OpenCounter.adCount is below 1 and OpenCounter reports none already shown.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_IS_PRO, false)) {
            // app not ad free so show full screen ad on back pressed
            if (OpenCounter.adCount < 1) {
                if (!OpenCounter.isShown(this)) {
                    OpenCounter.show(this);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before setupViews looks up views, and the image loader must be
        // initialised before setupViews may call displayImage.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_image_screen);
        initImageLoader();
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // groupId also serves as the item id, so all three items share id 0 and
        // onOptionsItemSelected tells them apart by title; changing a title string breaks its
        // action.
        final int groupId = 0;

        if (PreferenceHelper.getPrefs(this).getBoolean("dark_theme", false)) {
            // Orders 9, 10 and 11 keep PDF, Share and Delete in that sequence; the dark branch
            // differs only in icons.
            final MenuItem pdfItem = menu.add(groupId, groupId, 9, "PDF");
            pdfItem.setIcon(R.drawable.ic_pdf_dark_mode);
            pdfItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem shareItem = menu.add(groupId, groupId, 10, "Share");
            shareItem.setIcon(R.drawable.ic_share_dm);
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem deleteItem = menu.add(groupId, groupId, 11, "Delete");
            deleteItem.setIcon(R.drawable.ic_delete_dm);
            deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            final MenuItem pdfItem = menu.add(groupId, groupId, 9, "PDF");
            pdfItem.setIcon(R.drawable.ic_pdf);
            pdfItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem shareItem = menu.add(groupId, groupId, 10, "Share");
            shareItem.setIcon(R.drawable.ic_share_white);
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem deleteItem = menu.add(groupId, groupId, 11, "Delete");
            deleteItem.setIcon(R.drawable.ic_delete);
            deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes through onBackPressed so it gets the same ad handling as the
        // back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getTitle().toString().equalsIgnoreCase("PDF")) {
            // A new task instance is created per export because an AsyncTask can execute only
            // once; the earlier instance is cancelled and dropped first.
            if (!exporting) {
                if (pdfTask != null) {
                    pdfTask.cancel(true);
                    pdfTask = null;
                }
                pdfTask = new PdfExportTask();
                pdfTask.execute();
            }
        } else if (item.getTitle().toString().equalsIgnoreCase("Share")) {
            // Shares the original image file named by the intent extra, not a generated PDF.
            shareImage(getIntent().getStringExtra("exported_image"));
        } else if (item.getTitle().toString().equalsIgnoreCase("Delete")) {
            if (!isFinishing()) {
                showDeleteDialog();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty name keeps the dialog open with a hint. Otherwise ".pdf" is appended if missing,
     * and the file is always moved into storageDir/Documents. An existing name keeps the dialog
     * open, so no PDF is replaced; otherwise it closes whether or not the rename succeeds.
     */
    private void renameFile(EditText editText, String filePath, Dialog dialog, View view) {
        if (TextUtils.isEmpty(editText.getText().toString())) {
            Toast.makeText(this, getString(R.string.enter_name), Toast.LENGTH_SHORT).show();
        } else {
            try {
                File file = new File(filePath);
                // If the generated PDF is gone, nothing is renamed and the dialog still closes
                // below.
                if (file.exists()) {
                    String newFileName = editText.getText().toString();
                    // The check is case-sensitive: "Invoice" becomes "Invoice.pdf", and
                    // "report.PDF" becomes "report.PDF.pdf".
                    if (!newFileName.endsWith(".pdf")) {
                        newFileName = newFileName + ".pdf";
                    }
                    String dir = storageDir + "/Documents";
                    File newFile = new File(dir + "/" + newFileName);
                    if (newFile.exists()) {
                        Toast.makeText(ExportedImageActivity.this, getString(R.string.already_exists), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // renameTo reports failure by returning false rather than throwing, which
                    // leads to the rename_error toast; on success the renamed file is opened.
                    if (file.renameTo(newFile)) {
                        AppConstants.scanFile(ExportedImageActivity.this, newFile);
                        if (!isFinishing()) {
                            Toast.makeText(ExportedImageActivity.this, getString(R.string.pdf_saved) + newFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                        }
                        openPdf(newFile.getAbsolutePath());
                    } else {
                        if (!isFinishing()) {
                            Toast.makeText(ExportedImageActivity.this, R.string.rename_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                dialog.dismiss();
            } catch (Exception e) {
                Toast.makeText(ExportedImageActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        }
    }

    /**
     * Setting empty text fires the TextWatcher in showRenameDialog, which then hides the close
     * icon.
     */
    private static void clearText(EditText editText, View view) {
        editText.setText("");
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (!PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_IS_PRO, false)) {
            AdsHelper.pause();
        }

        // cancel(true) makes onCancelled run instead of onPostExecute; doInBackground does not
        // check for cancellation, so a PDF may still be written, but no rename dialog or viewer
        // follows.
        if (pdfTask != null) {
            pdfTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!PreferenceHelper.getPrefs(this).getBoolean(AppConstants.KEY_IS_PRO, false)) {
            // Ads are resumed into the same layout that setupViews hides for pro users, so only
            // non-pro users reach this call.
            AdsHelper.resume(adsLayout);
        }
    }

    private void openPdfInStore() {
        try {
            // Tries the store app through the market: scheme; if no app handles it, the store page
            // opens in a browser instead.
            Intent appStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader"));
            startActivity(appStore);
        } catch (android.content.ActivityNotFoundException browser) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader"));
            startActivity(browserIntent);
        }
    }

    private void showRenameDialog(View view, String filePath) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the user must pick rename or cancel; both paths end by dismissing it.
        dialog.setCancelable(false);
        View dialogView;
        if (PreferenceHelper.getPrefs(this).getBoolean("dark_theme", false)) {
            dialogView = View.inflate(this, R.layout.common_popup_dark_theme, null);
        } else {
            dialogView = View.inflate(this, R.layout.common_popup, null);
        }
        dialog.setContentView(dialogView);

        EditText editText = (EditText) dialogView.findViewById(R.id.commonInput);
        final ImageView closeIcon = (ImageView) dialogView.findViewById(R.id.renameCloseIcon);

        final File file = new File(filePath);
        if (file.exists()) {
            String fileName = file.getName();
            // Pre-fills the name up to the first dot, so "Doc_123.pdf" shows "Doc_123" and
            // "my.scan.pdf" shows "my"; generated names contain ".pdf", so a dot is present.
            editText.setText(fileName.substring(0, fileName.indexOf(".")));
            editText.setSelection(editText.getText().length());
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is visible only while the field holds text.
                if (TextUtils.isEmpty(s.toString())) {
                    closeIcon.setVisibility(View.GONE);
                } else {
                    closeIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        dialogView.findViewById(R.id.renameTextView).setOnClickListener(v -> renameFile(editText, filePath, dialog, v));
        // Cancel keeps the generated name, reports where it was saved and opens it.
        dialogView.findViewById(R.id.cancelTextView).setOnClickListener(v -> {
            Toast.makeText(ExportedImageActivity.this, ExportedImageActivity.this.getString(R.string.pdf_saved) + file.getAbsolutePath().toString(), Toast.LENGTH_SHORT).show();
            openPdf(file.getAbsolutePath().toString());
            dialog.dismiss();
        });
        closeIcon.setOnClickListener(v -> clearText(editText, v));
        dialog.show();

    }


    private void shareImage(String imagePath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The type is fixed to JPEG whatever format the file actually has.
        shareIntent.setType("image/jpeg");
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, "com.cam.scanner.fileProvider", new File(imagePath));
        } else {
            uri = Uri.fromFile(new File(imagePath));
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image)));
    }

    private void showDeleteDialog() {
        final AlertDialog.Builder builder;
        if (PreferenceHelper.getPrefs(this).getBoolean("dark_theme", false)) {
            builder = new AlertDialog.Builder(this, R.style.AlertDialogDarkTheme);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setMessage(R.string.delete_confirm);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Deletes the file named by the intent extra and closes the screen; if the
                    // file no longer exists, the dialog simply closes and the screen stays.
                    File file = new File(getIntent().getStringExtra("exported_image"));
                    if (file.exists()) {
                        file.delete();
                        AppConstants.scanFile(ExportedImageActivity.this, file);
                        finish();
                    }
                } catch (Exception e) {

                }
            }
        });
        // A null listener on the negative button just dismisses the dialog.
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    private void writePdf(File file) throws IOException {
        PDDocument document = new PDDocument();

        PDPage page;
        // PAPER_SIZE 0 (the default) gives A4, 1 gives Letter, and any other value gives Legal.
        int pageSize = PreferenceHelper.getPrefs(this).getInt(AppConstants.PAPER_SIZE, 0);
        if (pageSize == 0) {
            page = new PDPage(PDRectangle.A4);
        } else if (pageSize == 1) {
            page = new PDPage(PDRectangle.LETTER);
        } else {
            page = new PDPage(PDRectangle.LEGAL);
        }

        document.addPage(page);

        PDImageXObject pdImageXObject;
        PDPageContentStream contentStream = new PDPageContentStream(document, page);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // Decodes the full-resolution file, not the screen-sized bitmap shown on screen; a null
        // decode result leads to an exception that generatePdf catches and turns into the error
        // toast.
        Bitmap bmp = BitmapFactory.decodeFile(getIntent().getStringExtra("exported_image"), options);
        // pdf_output 40 embeds the JPEG at quality 0.4 and 50, the default, at 0.5, both at 72
        // dpi; any other value uses JPEGFactory's default quality.
        int output = PreferenceHelper.getPrefs(this).getInt("pdf_output", 50);

        if (output == 40) {
            pdImageXObject = JPEGFactory.createFromImage(document, bmp, 0.4f, 72);
        } else if (output == 50) {
            pdImageXObject = JPEGFactory.createFromImage(document, bmp, 0.5f, 72);
        } else {
            pdImageXObject = JPEGFactory.createFromImage(document, bmp);
        }

        Dimensions imageDimensions = new Dimensions(bmp.getWidth(), bmp.getHeight());
        // Scales the bitmap down to the page in points; A4 casts to 595 by 841, so a 2480 by 3508
        // scan becomes 595 by 841 (595 * 3508 / 2480 = 841).
        imageDimensions = fitDimensions(imageDimensions,
                new Dimensions((int) page.getMediaBox().createRetranslatedRectangle().getWidth(),
                        (int) page.getMediaBox().createRetranslatedRectangle().getHeight()));

        int startX, startY;
        // A leftover width is halved to centre the image; with none left, as in the A4 example,
        // startX becomes 10 and the width 575, leaving 10-point margins on both sides.
        startX = (int) page.getMediaBox().getWidth() - imageDimensions.width;
        if (startX > 0) {
            startX = startX / 2;
        } else {
            startX += 10;
            imageDimensions.width = imageDimensions.width - 20;
        }
        // PDF y counts up from the bottom: a 400 by 300 image on A4 gets startY 541 and height
        // 280, so it spans 541 to 821, 20 points below the top edge; a full-height image gets
        // startY 10 and loses 20 points of height.
        startY = (int) page.getMediaBox().getHeight() - imageDimensions.height;
        if (startY > 0) {
            imageDimensions.height = imageDimensions.height - 20;
        } else {
            startY += 10;
            imageDimensions.height = imageDimensions.height - 20;
        }

        contentStream.drawImage(pdImageXObject, startX, startY, imageDimensions.width, imageDimensions.height);

        // The content stream has to be closed before the document is protected and saved, or the
        // drawn image is not written out.
        contentStream.close();

        // Encryption applies only when enabled and the stored password is non-blank; the same
        // string becomes both owner and user password, with default permissions and a 128-bit key.
        if(PreferenceHelper.getPrefs(this).getBoolean(AppConstants.PDF_PASSWORD_ENABLED, false)) {
            String password = PreferenceHelper.getPrefs(this).getString(AppConstants.PDF_PASSWORD, "");
            if(!password.trim().isEmpty()) {
                AccessPermission accessPermission = new AccessPermission();
                StandardProtectionPolicy stpp = new StandardProtectionPolicy(password, password, accessPermission);
                stpp.setEncryptionKeyLength(128);
                document.protect(stpp);
            }
        }

        document.save(file);
        document.close();
        // Recycled only after saving, since the embedded image was built from this bitmap.
        bmp.recycle();
    }

    private void openPdf(String filePath) {
        Intent intent;
        try {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Grants the viewer read access to the content URI; setFlags replaces any earlier
                // flags on this intent.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(this, "com.cam.scanner.fileProvider", new File(filePath)), "application/pdf");
            } else {
                intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/pdf");
            }
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            if (!isFinishing()) {
                Toast.makeText(ExportedImageActivity.this, R.string.no_app_found, Toast.LENGTH_LONG).show();
            }
            openPdfInStore();
        }
    }

    /**
     * Shrinks to fit but never enlarges, keeping the aspect ratio with integer division: 1000 by
     * 3000 into 595 by 841 first becomes 595 by 1785 from the width step, then 280 by 841 from the
     * height step (1000 * 841 / 3000).
     */
    public Dimensions fitDimensions(Dimensions source, Dimensions destination) {
        int source_width = source.width;
        int source_height = source.height;

        int destination_width = destination.width;
        int destination_height = destination.height;

        int new_width = source_width;
        int new_height = source_height;

        if (source_width > destination_width) {
            new_width = destination_width;
            new_height = (destination_width * source_height) / source_width;
        }

        // The height step recomputes the width from the original source size, not from the width
        // step's result, so it does not compound rounding.
        if (new_height > destination_height) {
            new_height = destination_height;
            new_width = (source_width * destination_height) / source_height;
        }
        Dimensions out = new Dimensions(new_width, new_height);
        return out;
    }

    private class PdfExportTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return generatePdf(params);
        }

        protected String generatePdf(Void... params) {
            // Creates storageDir/Documents if it is missing; the rename step later moves files
            // within this same folder.
            final String dir = storageDir + "/Documents";
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            }
            // The millisecond timestamp keeps names distinct between exports.
            String fileName = "Doc_" + System.currentTimeMillis() + ".pdf";
            File pdfFile = new File(dir, fileName);
            try {
                writePdf(pdfFile);
                return pdfFile.getAbsolutePath();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so handleResult may touch dialogs and start activities.
            handleResult(result);
        }

        /**
         * Clears the export flag before anything else so the PDF action works again. Asks for a
         * name by default (ASK_RENAME defaults to true).
         */
        protected void handleResult(String result) {
            exporting = false;
            if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result != null) {
                if (PreferenceHelper.getPrefs(ExportedImageActivity.this).getBoolean(AppConstants.ASK_RENAME, true)) {
                    // When the screen is finishing, no dialog is shown and the PDF is opened
                    // directly, without the saved toast.
                    if (!isFinishing()) {
                        showRenameDialog(imageView, result);
                    } else {
                        if (!isFinishing()) {
                            Toast.makeText(ExportedImageActivity.this, getString(R.string.pdf_saved) + result, Toast.LENGTH_SHORT).show();
                        }
                        openPdf(result);
                    }
                } else {
                    if (!isFinishing()) {
                        Toast.makeText(ExportedImageActivity.this, getString(R.string.pdf_saved) + result, Toast.LENGTH_SHORT).show();
                    }
                    openPdf(result);
                }
            } else {
                if (!isFinishing()) {
                    Toast.makeText(ExportedImageActivity.this, getString(R.string.pdf_gen_error), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread before the background work starts, so a second tap on PDF
            // during export is ignored.
            exporting = true;
            if (!isFinishing()) {
                progressDialog.show();
            }
        }

        // a cancelled task never reaches onPostExecute, so release the export state here
        @Override
        protected void onCancelled(String result) {
            exporting = false;
            if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
