/*
 * Lets the user mark a document's four corners on a picture and then crops the picture to them.
 * The image named by the intent's path extra is loaded with Glide, falling back to Universal Image
 * Loader and then Picasso, and copied into workingBitmap. That full-size image is the one
 * rotations replace and scans crop from. A fitted copy is shown in the image view, and native
 * corner detection places the polygon over it; the rotate buttons run RotateTask, which turns
 * workingBitmap and detects the corners again. The scan button runs ScanTask, which
 * perspective-crops workingBitmap in native code, leaves the result in ScanHolder.scannedBitmap
 * and opens ResultActivity, whose successful result is passed back to this activity's caller.
 */
package com.scanlibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import core.DimenIds;
import core.LayoutIds;
import core.StringIds;
import core.BitmapRotator;
import core.ViewIds;

import scan.ScanHolder;

public class ScanActivity extends android.app.Activity{

    static {
        // Runs when the class is first initialised, so the native methods declared in this class
        // are bound before any of them is called.
        System.loadLibrary("opencv_java3");
        System.loadLibrary("Scanner");
    }

    private ImageView scanButton;
    /**
     * Native corner detection on the given bitmap; it returns eight floats, which detectCorners
     * unpacks into four corners.
     */
    public static native float[] getPoints(Bitmap bitmap);
    private FrameLayout container;
    /**
     * Native perspective crop of the given bitmap to four corners, passed in the key order 0 to 3
     * of the polygon map and already scaled to that bitmap's pixels by cropToPolygon.
     */
    public static native Bitmap getScannedBitmap(Bitmap bitmap, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4);
    private PolygonView polygonView;
    private ImageView imageView;
    /**
     * Full-size image that every loader success path fills, that RotateTask replaces and that
     * ScanTask crops; the view only ever shows a fitted copy of it.
     */
    private Bitmap workingBitmap;
    private ProgressBar progressBar;
    private ScanTask scanTask;
    /**
     * Set from RotateTask.onPreExecute until its onPostExecute, which the cancelled path also
     * reaches; the rotate handlers ignore taps while it is set.
     */
    private boolean rotating = false;
    public static native Bitmap getMagicColorBitmap(Bitmap bitmap);
    private RotateTask rotateTask;
    public static int quality = 80;
    /**
     * Request code for the ResultActivity launch in ScanTask; onActivityResult only acts on
     * results that carry it.
     */
    private int requestCode = 7;
    /**
     * Replaced in initViews by the intent's path extra, which may be null when the caller sent
     * none.
     */
    private String imagePath = "";

    // getPoints returns the four x coordinates followed by the four y coordinates.
    private List<PointF> detectCorners(Bitmap bmp) {
        float[] data = getPoints(bmp);
        float TOPLEFTX = data[0];
        float TOPRIGHTX = data[1];
        float BOTTOMRIGHTX = data[2];
        float BOTTOMLEFTX = data[3];
        float TOPLEFTY = data[4];
        float TOPRIGHTY = data[5];
        float BOTTOMRIGHTY = data[6];
        float BOTTOMLEFTY = data[7];
        List<PointF> pointFs = new ArrayList<>();
        pointFs.add(new PointF(TOPLEFTX, TOPLEFTY));
        pointFs.add(new PointF(TOPRIGHTX, TOPRIGHTY));
        pointFs.add(new PointF(BOTTOMRIGHTX, BOTTOMRIGHTY));
        pointFs.add(new PointF(BOTTOMLEFTX, BOTTOMLEFTY));
        return pointFs;
    }

    /**
     * Runs detection and hands the raw corners to resolvePoints, which orders them or swaps in the
     * whole-image corners.
     */
    private Map<Integer, PointF> detectCornerMap(Bitmap bmp) {
        List<PointF> pointFs = detectCorners(bmp);
        return resolvePoints(bmp, pointFs);
    }

    /**
     * Whole-image corners: keys 0 and 1 hold the top corners and keys 2 and 3 the bottom ones,
     * e.g. (0,0), (800,0), (0,600) and (800,600) for an 800×600 bitmap.
     */
    private Map<Integer, PointF> getDefaultCorners(Bitmap bmp) {
        Map<Integer, PointF> pointFMap = new HashMap<>();
        pointFMap.put(0, new PointF(0, 0));
        pointFMap.put(1, new PointF(bmp.getWidth(), 0));
        pointFMap.put(2, new PointF(0, bmp.getHeight()));
        pointFMap.put(3, new PointF(bmp.getWidth(), bmp.getHeight()));
        return pointFMap;
    }

    /**
     * Polygon points are in the coordinates of the image shown in the view, so each is multiplied
     * by the ratio of the bitmap's size to the view's size. For example, a 2000-pixel-wide bitmap
     * in a 1000-pixel-wide view gives xRatio 2, turning x = 150 into 300. The view needs a size
     * first, since a zero width or height makes the float ratio infinite.
     */
    private Bitmap cropToPolygon(Bitmap bmp, Map<Integer, PointF> pointFMap) {
        float xRatio = (float) bmp.getWidth() / imageView.getWidth();
        float yRatio = (float) bmp.getHeight() / imageView.getHeight();
        float x1 = (pointFMap.get(0).x) * xRatio;
        float x2 = (pointFMap.get(1).x) * xRatio;
        float x3 = (pointFMap.get(2).x) * xRatio;
        float x4 = (pointFMap.get(3).x) * xRatio;
        float y1 = (pointFMap.get(0).y) * yRatio;
        float y2 = (pointFMap.get(1).y) * yRatio;
        float y3 = (pointFMap.get(2).y) * yRatio;
        float y4 = (pointFMap.get(3).y) * yRatio;
        return getScannedBitmap(bmp, x1, y1, x2, y2, x3, y3, x4, y4);
    }

    /**
     * Reads the full display size from system resources, independent of this activity's layout;
     * initImageLoader uses width and height as the loader's maximum cached image size.
     */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Binds the views and starts loading the image, so it must run after setContentView, because
     * every lookup uses the inflated layout.
     */
    private void initViews() {
        progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
        imageView = (ImageView) findViewById(ViewIds.sourceImageView);
        scanButton = (ImageView) findViewById(ViewIds.scanButton);
        scanButton.setOnClickListener(new ScanClickListener());
        container = (FrameLayout) findViewById(ViewIds.sourceFrame);
        polygonView = (PolygonView) findViewById(ViewIds.polygonView);
        imagePath = getIntent().getStringExtra(ScanHolder.KEY_IMAGE_PATH);

        if(imagePath != null) {
            imageUri = Uri.parse(imagePath);
            if(imageUri != null) {
                // Glide is tried first. Each success path in this chain copies the bitmap into
                // workingBitmap, shows it through displayImage and hides the progress bar, so
                // whichever loader succeeds leaves the same state.
                Glide.with(this)
                        .asBitmap()
                        .load(imageUri)
                        .listener(new RequestListener<Bitmap>() {
                            // Glide could not load the image: fall back to the other image loaders.
                            @Override
                            public boolean onLoadFailed(GlideException e,
                                             Object model, Target<Bitmap> target,
                                             boolean isFirstResource) {

                                // Second try, on the process-wide loader configured in
                                // initImageLoader; it also places its bitmap on imageView itself.
                                ImageLoader.getInstance().displayImage(imageUri.toString(), imageView, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String s, View view) {
                                    }

                                    @Override
                                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                        // Called with the bitmap's own size, scaleBitmap returns a
                                        // separate same-size ARGB_8888 copy that becomes
                                        // workingBitmap.
                                        double bWidth = bitmap.getWidth();
                                        double bHeight = bitmap.getHeight();
                                        workingBitmap = scaleBitmap(bitmap, (int) bWidth, (int) bHeight);
                                        if (workingBitmap != null) {
                                            displayImage(workingBitmap);
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onLoadingFailed(String s, View view, FailReason loadFailure) {

                                        // Each listed failure type hands the load on to Picasso,
                                        // the last of the three loaders.
                                        switch (loadFailure.getType()) {

                                            case IO_ERROR:
                                            case DECODING_ERROR:
                                            case NETWORK_DENIED:
                                            case OUT_OF_MEMORY:
                                            case UNKNOWN:
                                                Picasso.get()
                                                        .load(imageUri)
                                                        .into(imageView, new Callback() {
                                                            @Override
                                                            public void onSuccess() {
                                                                // Picasso has already put its result into imageView,
                                                                // so the bitmap is read back from the view's
                                                                // drawable.
                                                                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                                                                double bWidth = bitmap.getWidth();
                                                                double bHeight = bitmap.getHeight();
                                                                workingBitmap = scaleBitmap(bitmap, (int) bWidth, (int) bHeight);
                                                                if (workingBitmap != null) {
                                                                    displayImage(workingBitmap);
                                                                    progressBar.setVisibility(View.GONE);
                                                                }
                                                            }

                                                            @Override
                                                            public void onError(Exception e) {

                                                            }
                                                        });
                                                break;
                                        }
                                    }
                                });

                                // Returning false lets Glide carry on with its own failure
                                // handling on imageView while the fallback runs separately.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource,
                                             Object model,
                                             Target<Bitmap> target,
                                             DataSource dataSource,
                                             boolean isFirstResource) {
                                double bWidth = resource.getWidth();
                                double bHeight = resource.getHeight();
                                workingBitmap = scaleBitmap(resource, (int) bWidth, (int) bHeight);
                                if (workingBitmap != null) {
                                    displayImage(workingBitmap);
                                    progressBar.setVisibility(View.GONE);
                                }
                                // Returning false lets Glide also set the resource on imageView;
                                // the layout callback in displayImage later replaces it with the
                                // fitted copy.
                                return false;
                            }
                        })
                        .into(imageView);

            }else{
                Toast.makeText(this, StringIds.imageLoadError, Toast.LENGTH_SHORT).show();
                finish();
            }
        }else{
            // Without a path there is nothing to load, so the error is shown and the activity ends
            // at once.
            Toast.makeText(this, StringIds.imageLoadError, Toast.LENGTH_SHORT).show();
            finish();
        }

        findViewById(ViewIds.rotateLeftButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // workingBitmap stays null until a loader succeeds, so taps before then only show
                // the crop error.
                if(workingBitmap!=null) {
                    // All three action buttons stay disabled until RotateTask finishes or is
                    // cancelled, so no scan or second rotation can start on a bitmap that is being
                    // replaced.
                    if (!rotating) {
                        findViewById(ViewIds.rotateLeftButton).setEnabled(false);
                        findViewById(ViewIds.rotateRightButton).setEnabled(false);
                        findViewById(ViewIds.scanButton).setEnabled(false);
                        // Any earlier task is cancelled before its reference is overwritten.
                        if (rotateTask != null)
                            rotateTask.cancel(true);
                        // The left button passes -90 to BitmapRotator; the right button's handler
                        // is the same with 90.
                        rotateTask = new RotateTask(-90);
                        rotateTask.execute();
                    }
                }else{
                    showErrorToast();
                }
            }
        });

        findViewById(ViewIds.rotateRightButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(workingBitmap!=null) {
                    if (!rotating) {
                        findViewById(ViewIds.rotateLeftButton).setEnabled(false);
                        findViewById(ViewIds.rotateRightButton).setEnabled(false);
                        findViewById(ViewIds.scanButton).setEnabled(false);
                        if (rotateTask != null)
                            rotateTask.cancel(true);
                        rotateTask = new RotateTask(90);
                        rotateTask.execute();
                    }
                }else{
                    showErrorToast();
                }
            }
        });

        findViewById(ViewIds.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Default back handling finishes the activity without setting a result of its own.
                onBackPressed();
            }
        });

    }

    /**
     * Parsed from imagePath in initViews; the loader callbacks read it later, so it is kept as a
     * field.
     */
    private Uri imageUri = null;
    /**
     * Configures the process-wide Universal Image Loader that initViews falls back to. Displayed
     * images skip memory and disk caching, follow EXIF orientation, are subsampled by powers of
     * two and are decoded as ARGB_8888. Loading uses three threads in first-in-first-out order, a
     * 2 MB LRU memory cache and a disk cache in the app's cache directory.
     */
    private void initImageLoader() {
            int w = getScreenWidth();
            int h = getScreenHeight();
        // The loader configured here is the same ImageLoader.getInstance() instance that initViews falls back to, so
        // this must run before initViews.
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
                .memoryCacheExtraOptions(w, h)
                .diskCacheExtraOptions(w, h, null)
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

    /**
     * A scan needs exactly four corners; any other count makes the scan button show the crop
     * error.
     */
    private boolean hasFourPoints(Map<Integer, PointF> pointFMap) {
        return pointFMap.size() == 4;
    }

    /**
     * PolygonView orders the raw points into its keyed map; if it rejects that shape, the
     * whole-image corners are used instead.
     */
    private Map<Integer, PointF> resolvePoints(Bitmap bmp, List<PointF> pointFs) {
        Map<Integer, PointF> pointInfo = polygonView.getOrderedPoints(pointFs);
        if(!polygonView.isValidShape(pointInfo)) {
            pointInfo = getDefaultCorners(bmp);
        }
        return pointInfo;
    }

    /**
     * Scales the bitmap to fit inside WIDTH×HEIGHT while keeping its aspect ratio. For example,
     * 2000×1000 into 1000×800 gives a factor of 0.5 and a 1000×500 result.
     */
    private Bitmap fitBitmap(Bitmap originalBitmap, int WIDTH, int HEIGHT) {
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, originalBitmap.getWidth(), originalBitmap
                .getHeight()), new RectF(0, 0, WIDTH, HEIGHT),
                Matrix.ScaleToFit.CENTER);
        return Bitmap.createBitmap(originalBitmap, 0, 0,
                originalBitmap.getWidth(), originalBitmap.getHeight(), m, true);
    }

    /**
     * Waits for the container's next global layout so that its size is known; the listener removes
     * itself first, so each call does the work once.
     */
    private void displayImage(final Bitmap source) {
        final ViewTreeObserver vto = container.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int WIDTH = container.getWidth();
                int HEIGHT = container.getHeight();
                // While the container still has no size, the source is fitted to its own size,
                // which keeps it unscaled.
                if(WIDTH==0||HEIGHT==0) {
                   WIDTH = source.getWidth();
                    HEIGHT = source.getHeight();
                }
                Bitmap scaledBitmap = fitBitmap(source, WIDTH, HEIGHT);
                imageView.setImageBitmap(scaledBitmap);

                // Corners are detected on the fitted bitmap now in the view, so they come out in
                // displayed coordinates, as cropToPolygon expects.
                Bitmap tempBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                Map<Integer, PointF> pointFMap = detectCornerMap(tempBitmap);
                polygonView.setPoints(pointFMap);
                polygonView.setVisibility(View.VISIBLE);
                int padding = (int) getResources().getDimension(DimenIds.scanPadding);
                // The polygon view gets the bitmap's size plus the padding on every side and is
                // centred like the image; for example, a 1000×500 bitmap with 16 px padding gives
                // a 1032×532 view.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(tempBitmap.getWidth() + 2 * padding, tempBitmap.getHeight() + 2 * padding);
                layoutParams.gravity = Gravity.CENTER;
                polygonView.setLayoutParams(layoutParams);
            }
        });
    }
    /**
     * Same steps as displayImage but run at once, because after a rotation the container is
     * already laid out. Corners are detected again on the new orientation, so any earlier moves of
     * the polygon are replaced.
     */
    private void redisplay(final Bitmap source) {
        int WIDTH = container.getWidth();
        int HEIGHT = container.getHeight();
        if(WIDTH==0||HEIGHT==0) {
            WIDTH = source.getWidth();
            HEIGHT = source.getHeight();
        }

        Bitmap scaledBitmap = fitBitmap(source, WIDTH, HEIGHT);
        imageView.setImageBitmap(scaledBitmap);

        Bitmap tempBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        Map<Integer, PointF> pointFMap = detectCornerMap(scaledBitmap);
        polygonView.setPoints(pointFMap);
        polygonView.setVisibility(View.VISIBLE);
        int padding = (int) getResources().getDimension(DimenIds.scanPadding);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(tempBitmap.getWidth() + 2 * padding, tempBitmap.getHeight() + 2 * padding);
        layoutParams.gravity = Gravity.CENTER;
        polygonView.setLayoutParams(layoutParams);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only a successful return from the ResultActivity started by ScanTask ends this activity,
        // and the result path is passed back under the same key. Any other result leaves the user
        // on this screen.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK){
            String path = data.getStringExtra(ScanHolder.KEY_SCANNED_RESULT);
            Intent intent = new Intent();
            intent.putExtra(ScanHolder.KEY_SCANNED_RESULT, path);
            setResult(RESULT_OK, intent);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loader must be configured before initViews can fall back to it, and setupStatusBar
        // comes last because it looks up topBar in the inflated layout.
        initImageLoader();
        setContentView(LayoutIds.scanLayout);
        initViews();
        setupStatusBar();
    }

    /**
     * Only the dark theme changes anything: the top bar and status bar get dark colours, and any
     * exception from the window calls is swallowed, so the activity still opens.
     */
    private void setupStatusBar() {
        boolean showStatusBar = ScanHolder.darkTheme;
        if(showStatusBar) {
            findViewById(ViewIds.topBar)
                    .setBackgroundColor(Color.parseColor("#2B2C32"));
            try {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor("#141418"));
            }catch(Exception e){
            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute. A cancelled scan never
        // starts ResultActivity. A cancelled rotation still turns workingBitmap, so it is shown
        // and the buttons come back as after a finished one.
        if(scanTask!=null) {
            scanTask.cancel(true);
            progressBar.setVisibility(View.GONE);
        }
        if(rotateTask!=null) {
            rotateTask.cancel(true);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shown by the rotate buttons before an image exists and by the scan button when the polygon
     * does not have four points.
     */
    private void showErrorToast() {
        Toast.makeText(this, StringIds.cropError, Toast.LENGTH_SHORT).show();
    }

    /**
     * Scans with the points currently held by the polygon view, including any corners the user has
     * dragged.
     */
    private class ScanClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            // scanInProgress is set in onPreExecute and cleared in onPostExecute or onCancelled,
            // so taps in between only show the message.
            if(!scanInProgress){
                Map<Integer, PointF> points = polygonView.getPoints();
                if (hasFourPoints(points)) {
                    scanTask = new ScanTask(points);
                    scanTask.execute();
                } else {
                    showErrorToast();
                }
            } else {
                Toast.makeText(ScanActivity.this, "Scanning in progress...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean scanInProgress = false;
    /**
     * Turns workingBitmap by the given angle off the UI thread, then restores the buttons and
     * redisplays it on the UI thread.
     */
    public class RotateTask extends AsyncTask<Void, Void, Void> {
        private int angle;
        public RotateTask(int angle){
            this.angle = angle;
        }
        @Override
        protected void onPreExecute() {
            rotating = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The rotated result replaces workingBitmap, so later scans and rotations start from
            // the turned image.
            workingBitmap = BitmapRotator.rotate(workingBitmap, angle);
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            onPostExecute(null);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            rotating = false;
            progressBar.setVisibility(View.GONE);
            findViewById(ViewIds.rotateLeftButton).setEnabled(true);
            findViewById(ViewIds.rotateRightButton).setEnabled(true);
            findViewById(ViewIds.scanButton).setEnabled(true);
            redisplay(workingBitmap);
        }
    }

    /**
     * Crops workingBitmap to the given polygon off the UI thread, then opens ResultActivity with
     * requestCode so that onActivityResult can pass its answer on.
     */
    private class ScanTask extends AsyncTask<Void, Void, Bitmap> {

        private Map<Integer, PointF> pointFMap;

        public ScanTask(Map<Integer, PointF> pointFMap) {
            this.pointFMap = pointFMap;
        }

        @Override
        protected void onPreExecute() {
            scanInProgress = true;
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // cropToPolygon reads imageView's size from this background thread to convert the
            // points to workingBitmap's pixels.
            Bitmap bitmap = cropToPolygon(workingBitmap, pointFMap);

            // The crop is fitted into workingBitmap's width and height with its aspect ratio kept,
            // and it is stored in ScanHolder.scannedBitmap because the intent that opens
            // ResultActivity carries no image.
            Bitmap magic = ScanHolder.scannedBitmap = scaleDown(bitmap,workingBitmap.getWidth(), workingBitmap.getHeight());
            if(bitmap!=null) bitmap.recycle();
            return magic;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            scanInProgress = false;
            super.onPostExecute(bitmap);
            progressBar.setVisibility(View.GONE);
            Intent intent = new Intent(ScanActivity.this, ResultActivity.class);
            startActivityForResult(intent, requestCode);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            scanInProgress = false;
        }

    }
    /**
     * Fits the bitmap into the given box with its aspect ratio kept, enlarging smaller bitmaps as
     * well. For example, 1200×600 (ratio 2) into 1000×1000 keeps the width of 1000 and gives a
     * height of 500, while 600×1200 gives 500×1000. If either limit is zero or negative, the
     * bitmap is returned unchanged.
     */
    private static Bitmap scaleDown(Bitmap bitmap, int maxImageWidth, int maxImageHeight) {
        int newWidth = maxImageWidth;
        int newHeight = maxImageHeight;
        if (maxImageHeight > 0 && maxImageWidth > 0) {
            float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
            if ((float) newWidth / newHeight > ratio)
                newWidth = (int) (newHeight * ratio);
            else
                newHeight = (int) (newWidth / ratio);
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }
        return bitmap;
    }
    /**
     * Draws the source centred and scaled about the centre into a new ARGB_8888 bitmap of the
     * requested size, with bitmap filtering. Every call in this class passes the source's own
     * size, so the scale is 1 and the result is a same-size copy.
     */
    public Bitmap scaleBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight) {
        Bitmap scaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Matrix m = new Matrix();
        m.setScale((float) dstWidth / unscaledBitmap.getWidth(), (float) dstHeight / unscaledBitmap.getHeight(), dstWidth / 2.0F, dstHeight / 2.0F);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(m);

        canvas.drawBitmap(unscaledBitmap, dstWidth / 2.0F - unscaledBitmap.getWidth()/2, dstHeight / 2.0F - unscaledBitmap.getHeight()/2,  new Paint(Paint.FILTER_BITMAP_FLAG));

        return scaledBitmap;
    }
}
