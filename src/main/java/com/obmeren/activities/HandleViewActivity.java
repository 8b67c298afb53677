/*
 * Shows an image that another app passes in with a VIEW intent, and offers Crop and Share actions
 * for it. onCreate sets up the Universal Image Loader and then calls loadImageFromIntent, either
 * at once or after the storage permission is granted on API 23 to 32. That method keeps the
 * intent's content Uri in imageUri and tries to resolve a file path into imagePath. Glide tries to
 * display the Uri first. If Glide fails, the Universal Image Loader tries, and if that also fails,
 * Picasso makes a last attempt that finishes the activity on error. The Crop action depends on
 * imageUri and the Share action depends on imagePath.
 */
package com.obmeren.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.Glide;
import com.cam.scanner.R;
import com.obmeren.gesture.GestureImageView;
import com.squareup.picasso.Picasso;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;

import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.nostra13.universalimageloader.utils.StorageUtils;

import base.BaseActivity;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import utils.AppConstants;
import utils.PreferenceHelper;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Transformation;

import filepath.PathUtils;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;

import com.bumptech.glide.load.DataSource;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;

import java.io.File;

public class HandleViewActivity extends BaseActivity {
    /**
     * Filesystem path resolved from the intent Uri, used only by Share. It is set to null when
     * PathUtils returns an empty result or throws.
     */
    private String imagePath = "";
    /**
     * Data Uri of the VIEW intent. It stays null until loadImageFromIntent runs, and Crop checks
     * it before use.
     */
    private Uri imageUri = null;
    private GestureImageView imageView;
    private ProgressBar progressBar;

    /**
     * Request code used by onCreate and by the dialog's Enable button. onRequestPermissionsResult
     * ignores results that carry any other code.
     */
    private final int permissionRequestCode = 10;

    /**
     * Configures the ImageLoader singleton, which displayImage needs before its first use. Here it
     * serves only as the fallback when Glide fails.
     */
    private void initImageLoader() {
        int mDesiredWidth = AppConstants.getScreenWidth();
        int mDesiredHeight = AppConstants.getScreenHeight();
        // Per-image options: each image skips both caches, EXIF orientation is applied, and
        // decoding downsamples by powers of two. For example, a 4000px-wide image on a 1080px
        // screen decodes at 2000px, because halving again would drop below 1080. Callbacks go to a
        // Handler on the thread running onCreate, which is the main thread.
        DisplayImageOptions imageLoaderOptions= new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();
        // The disk cache below is rooted in the app cache directory returned here.
        File cacheDir = StorageUtils.getCacheDirectory(this);

        // Decoded bitmaps are capped at the screen size, up to three load tasks run in FIFO order,
        // and the memory cache is an LRU of 2 * 1024 * 1024 = 2,097,152 bytes.
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(mDesiredWidth, mDesiredHeight)
                .diskCacheExtraOptions(mDesiredWidth, mDesiredHeight, null)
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
                .defaultDisplayImageOptions(imageLoaderOptions)
                .writeDebugLogs()
                .build();

        // ImageLoader.init does nothing if the singleton was already set up, so a recreated
        // activity keeps the first configuration.
        ImageLoader.getInstance().init(imageLoaderConfiguration);
    }

    /**
     * Binds the toolbar, imageView and progressBar, then validates the intent. A missing action, a
     * non-VIEW action or missing data each show error_corrupt and finish. The loader callbacks
     * below use the views bound here, so this method must run before any load starts.
     */
    private void loadImageFromIntent() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        imageView = (GestureImageView) findViewById(R.id.viewImageView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        String action = getIntent().getAction();
        if (action != null) {
            if (!action.equals(Intent.ACTION_VIEW)) {
                Toast.makeText(this, getString(R.string.error_corrupt),
                        Toast.LENGTH_SHORT).show();
                finish();
            } else if (getIntent().getData() != null) {
                try {
                    // A path that is empty or cannot be resolved leaves imagePath null. Sharing
                    // then throws in both share helpers, and the Share action falls through to the
                    // some_went_wrong toast.
                    imagePath = PathUtils.getPath(this,
                            getIntent().getData());
                    if (TextUtils.isEmpty(imagePath)) imagePath = null;
                } catch (Exception e) {
                    imagePath = null;
                }
                imageUri = getIntent().getData();
                if (imageUri != null) {
                    // The listener returns false in both callbacks, so Glide still does its own
                    // handling of the target, such as placing the drawable in imageView.
                    Glide.with(this)
                            .load(imageUri)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return onDrawableReady(drawable, model, target, dataSource, isFirstResource);
                                }

                                // Glide failure: the same Uri, as a string, goes to the Universal
                                // Image Loader, whose BaseImageDownloader accepts content and file
                                // schemes.
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // Fall back to the image loader when Glide fails
                                    ImageLoader.getInstance()
                                            .displayImage(imageUri.toString(), imageView, new SimpleImageLoadingListener() {
                                                @Override
                                                public void onLoadingStarted(String path, View v) {
                                                    progressBar.setVisibility(View.VISIBLE);
                                                }

                                                @Override
                                                public void onLoadingComplete(String path, View v, Bitmap b) {
                                                    progressBar.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void onLoadingFailed(String imgUri, View view, FailReason failReason) {
                                                    String message = null;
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
                                                            break;
                                                    }

                                                    Toast.makeText(HandleViewActivity.this,
                                                            message + getString(R.string.trying_load),
                                                            Toast.LENGTH_SHORT).show();

                                                    loadImageIntoView();
                                                }
                                            });
                                    return false;
                                }

                                // Glide success hides the spinner. Returning false lets Glide set
                                // the drawable into imageView itself.
                                public boolean onDrawableReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    progressBar.setVisibility(View.GONE);
                                    return false;
                                }
                            }).into(imageView);

                } else {
                    Toast.makeText(this, getString(R.string.error_corrupt),
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                Toast.makeText(this, getString(R.string.error_corrupt),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Toast.makeText(this, getString(R.string.error_corrupt),
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Handler for the permission dialog's Dismiss button. It ignores both arguments and closes the
     * activity.
     */
    private void finishOnDialogClick(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * On API 24 and up, wraps the file in a content Uri under the named FileProvider authority.
     * getUriForFile throws IllegalArgumentException when the file lies outside the provider's
     * configured paths. Below API 24 it uses a plain file Uri.
     */
    private void shareImageWithFileProvider(String imagePath) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this,"com.cam.scanner.fileProvider", new File(imagePath)) : Uri.fromFile(new File(imagePath)));
        startActivity(Intent.createChooser(share, getString(R.string.share_image)));
    }

    private void shareImageWithFileUri(String imagePath) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        startActivity(Intent.createChooser(share, getString(R.string.share_image)));
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Enable requests the permission
     * again, which brings another result to onRequestPermissionsResult. Dismiss finishes the
     * activity.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.app_name) + getString(R.string.permission_message) + getString(R.string.app_name) + ".");
        builder.setCancelable(false);
        builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        });
        builder.setNeutralButton("Dismiss", (dialogInterface, i) -> {
            finishOnDialogClick(dialogInterface, i);
        });
        builder.show();
    }

    /**
     * Last load attempt. Picasso scales the image to the screen width while keeping its aspect
     * ratio. desiredHeight is width * (height / width), which is the screen height up to rounding;
     * for example, 1080 * (2340 / 1080.0) = 2340.
     */
    private void loadImageIntoView() {
        final int desiredHeight = (int) (AppConstants.getScreenWidth() * ((double)
                AppConstants.getScreenHeight() / AppConstants.getScreenWidth()));
        Transformation imageTransformation = new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                int targetWidth = AppConstants.getScreenWidth();

                double aspectRatio = (double) source.getHeight() / (double)
                        source.getWidth();
                // Example: a 4000x3000 source on a 1080px-wide screen gives a ratio of 0.75 and a
                // height of 810. A 5000x2 source gives 0.0004 * 1080 = 0.43, which truncates to 0,
                // so the fallback below uses desiredHeight.
                int targetHeight = (int) (targetWidth * aspectRatio);
                if (targetHeight == 0) targetHeight = desiredHeight;
                // With filter set to false, the bitmap is scaled without bilinear filtering.
                Bitmap result = Bitmap.createScaledBitmap(source, targetWidth,
                        targetHeight, false);
                // Picasso requires the transformation to recycle the source when it returns a new
                // bitmap.
                if (result != source) {
                    // Same bitmap is returned if sizes are the same
                    source.recycle();
                }
                return result;
            }

            @Override
            public String key() {
                // The key is constant, so Picasso's cache treats this transformation as the same
                // one whatever the screen width.
                return "transformation" + " desiredWidth";
            }
        };
        Picasso.get()
                .load(imageUri)
                .transform(imageTransformation)
                .noFade()
                .into(imageView, new Callback() {
                    @Override
                    public void onError(Exception e) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(HandleViewActivity.this, getString(R.string.problem_loading_image), Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onSuccess() {
                        imageView.requestFocus();
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * initImageLoader runs before either load path. From API 23 to 32 the storage permission is
     * checked at runtime, and loading waits for onRequestPermissionsResult when it is missing. Below
     * 23 the permission is granted at install, and from 33 the system denies it without asking, so
     * loading starts at once.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.view_image_layout);
        initImageLoader();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            else loadImageFromIntent();
        } else loadImageFromIntent();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The dark_theme preference only chooses the icon set. Both branches add Crop (order 10)
        // and Share (order 11) with item id 0, so onOptionsItemSelected tells them apart by title.
        boolean isDarkTheme = PreferenceHelper.getPrefs(this)
                .getBoolean("dark_theme", false);
        if (isDarkTheme) {
            MenuItem item = menu.add(0, 0, 10, "Crop");
            item.setIcon(R.drawable.ic_crop_dm);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem item2 = menu.add(0, 0, 11, "Share");
            item2.setIcon(R.drawable.ic_share_dm);
            item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem item = menu.add(0, 0, 10, "Crop");
            item.setIcon(R.drawable.ic_crop_icon);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem item2 = menu.add(0, 0, 11, "Share");
            item2.setIcon(R.drawable.ic_share_white);
            item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        } else if (menuItem.getTitle().toString().equalsIgnoreCase("Crop")) {
            if (imageUri != null) {
                // Crop hands the Uri string and view_flag to MainActivity, then closes this
                // screen.
                Intent intent = new Intent(this, MainActivity.class).putExtra("view_flag", true).putExtra("view_path", imageUri.toString());
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(this, getString(R.string.trying_load), Toast.LENGTH_SHORT).show();
            }
        } else if (menuItem.getTitle().toString().equalsIgnoreCase("Share")) {
            // Share tries a file Uri first and the FileProvider Uri second. An exception from both
            // shows a toast.
            try {
                shareImageWithFileUri(imagePath);
            } catch (Exception e) {
                try {
                    shareImageWithFileProvider(imagePath);
                } catch (Exception providerError) {
                    Toast.makeText(this, getString(R.string.some_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        if (requestCode == permissionRequestCode) {
            // Grants are ANDed over all results. Empty arrays, which a cancelled request returns,
            // leave isGranted true, so loading proceeds.
            boolean isGranted = true;
            for (int i = 0; i < permissions.length; i++) {
                isGranted = isGranted && (grantResult[i] == PackageManager.PERMISSION_GRANTED);
            }
            if (!isGranted) {
                showPermissionDialog();
            } else loadImageFromIntent();
            super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
