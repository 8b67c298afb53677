/*
 * Shows the scanned page held in ScanHolder.scannedBitmap, lets the user rotate, invert or filter
 * it, and saves the chosen version as a JPEG whose path goes back to the calling activity.
 * onCreate inflates the layout. setupViews wires the views and starts the entry animations, whose
 * end runs filter 9 as the default, and applyDarkTheme then recolours for the dark theme. Filters,
 * rotations and saves run in AsyncTasks that read original and write original or filtered. The
 * shared processing flag keeps the handlers from starting new work while a task runs, and onPause
 * cancels any task still held.
 */
package com.scanlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import core.BitmapRotator;
import core.DrawableIds;
import core.LayoutIds;
import core.MatProcessor;
import core.StringIds;
import core.ViewIds;

import scan.ScanHolder;
import utils.AppConstants;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

import filters.FilterProcessor;

public class ResultActivity extends Activity {

    /**
     * original is the page as scanned and is replaced by each rotation. filtered is the result of
     * the last filter, invert or original choice, and stays null until one of those sets it.
     * Saving and the rotation preview fall back to original while filtered is null.
     */
    private Bitmap original, filtered;
    /**
     * Shared busy flag: tasks set it on the main thread when they start and clear it when they
     * finish or are cancelled. The filter, original, invert and rotate handlers do nothing while
     * it is true, so only one of those operations runs at a time.
     */
    private boolean processing = false;
    private ImageView previewView;
    private ImageView rotateLeftButton, rotateRightButton;
    private LinearLayout slideLayout;
    private ImageView saveButton;
    /**
     * Each entry of the filter strip is a layout that takes the click, plus a label and an icon.
     * Choosing an entry gives its icon the selected drawable and its label the highlight colour,
     * and puts the theme's unselected drawable and colour on the other entries.
     */
    private LinearLayout originalButton, filter2Button, filter8Button, filter4Button, filter6Button, filter9Button;
    private TextView originalLabel, filter2Label, filter8Label, filter4Label, filter6Label, filter9Label;
    private ImageView originalIcon, filter2Icon, filter8Icon, filter4Icon, filter6Icon, filter9Icon;
    private TextView filter1Label, filter3Label, filter5Label, filter7Label;
    private ImageView filter1Icon, filter3Icon, filter5Icon, filter7Icon;
    private LinearLayout filter3Button, filter5Button, filter7Button;
    /**
     * The latest instance of each task kind is kept so that a new click of that kind, a new filter
     * (for saveTask) or onPause can cancel it. An AsyncTask can be executed only once, so every
     * click builds a new one.
     */
    private RotateTask rotateTask;
    private FilterTask filterTask;
    private SaveImageTask saveTask;
    /**
     * Directory for saved scans. It is set in setupViews before any click can reach SaveImageTask,
     * whose filePath field reads it when the task is built.
     */
    private String saveDirectory = "";
    private ImageView resetIcon, shareIcon, retakeIcon, doneIcon, helpIcon;
    /**
     * One progress bar is shared by the three task kinds: each shows it as it starts, and
     * onPostExecute or onPause hides it.
     */
    private ProgressBar progressBar;

    /**
     * Builds the RapidScanner folder path inside the first of the app's external media
     * directories, and returns null when the system reports none. Only the path is built here;
     * nothing in this method creates the folder.
     */
    private File getRapidScannerDir() {
        File[] dirs = getExternalMediaDirs();
        if (dirs != null && dirs.length > 0) {
            return new File(dirs[0].getAbsolutePath() + "/RapidScanner");
        }
        return null;
    }

    /**
     * Reads the page handed over through the static ScanHolder.scannedBitmap. SaveImageTask clears
     * that field after a successful save.
     */
    private Bitmap getScannedBitmap() {
        return ScanHolder.scannedBitmap;
    }

    /**
     * Runs the OpenCV chain used by filter 9. The bitmap is copied into a four-channel 8-bit Mat
     * of the same width and height, passed through MatProcessor.process with factor 1.0 and then
     * MatProcessor.postProcess, and the final Mat is copied into a new ARGB_8888 bitmap. It is
     * called from FilterTask.doInBackground, off the main thread.
     */
    private Bitmap enhanceBitmap(Bitmap original) {
        Size size = new Size(original.getWidth(), original.getHeight());
        // Four 8-bit channels match the RGBA layout that Utils.bitmapToMat fills in.
        Mat src = new Mat(size, CvType.CV_8UC4);
        Utils.bitmapToMat(original, src);
        Mat enhanced = MatProcessor.process(src, 1.0);
        // Mat pixel data lives in native memory, which release frees at once instead of waiting
        // for the Java object to be garbage collected.
        src.release();
        Mat result = MatProcessor.postProcess(enhanced);
        // The output size is taken from the processed Mat, not from the input bitmap, so it
        // follows whatever size postProcess returns.
        Bitmap output = Bitmap.createBitmap((int) result.size().width, (int) result.size().height, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(result, output);
        result.release();
        return output;
    }

    /**
     * Called once from onCreate after setContentView, because every findViewById here needs the
     * inflated layout. Listeners are attached in this method, so a click can reach the tasks only
     * after saveDirectory, original and the view fields they use have been set.
     */
    private void setupViews() {
        // From Android 11 (API level R), saves go to RapidScanner under the app's first external
        // media directory. On older releases they go to RapidScanner at the root of shared
        // external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            saveDirectory = getRapidScannerDir().getAbsolutePath();
        } else {
            saveDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner";
        }
        originalIcon = (ImageView) findViewById(ViewIds.originalIcon);
        filter2Icon = (ImageView) findViewById(ViewIds.filter2Icon);
        filter8Icon = (ImageView) findViewById(ViewIds.filter8Icon);
        filter4Icon = (ImageView) findViewById(ViewIds.filter4Icon);
        filter1Icon = (ImageView) findViewById(ViewIds.filter1Icon);
        filter1Label = (TextView) findViewById(ViewIds.filter1Label);
        originalLabel = (TextView) findViewById(ViewIds.originalLabel);
        filter2Label = (TextView) findViewById(ViewIds.filter2Label);
        filter8Label = (TextView) findViewById(ViewIds.filter8Label);
        filter7Button = (LinearLayout) findViewById(ViewIds.filter7Button);
        filter7Label = (TextView) findViewById(ViewIds.filter7Label);
        filter7Icon = (ImageView) findViewById(ViewIds.filter7Icon);
        filter3Icon = (ImageView) findViewById(ViewIds.filter3Icon);
        filter5Icon = (ImageView) findViewById(ViewIds.filter5Icon);
        filter4Label = (TextView) findViewById(ViewIds.filter4Label);
        slideLayout = (LinearLayout) findViewById(ViewIds.slideLayout);
        previewView = (ImageView) findViewById(ViewIds.previewView);
        originalButton = (LinearLayout) findViewById(ViewIds.originalButton);
        // The original, filter 2, filter 8 and filter 4 entries use the named listener classes
        // below; the other entries get anonymous listeners later in this method.
        originalButton.setOnClickListener(new ShowOriginalListener());
        filter2Button = (LinearLayout) findViewById(ViewIds.filter2Button);
        filter2Button.setOnClickListener(new Filter2ClickListener());
        filter8Button = (LinearLayout) findViewById(ViewIds.filter8Button);
        filter8Button.setOnClickListener(new Filter8ClickListener());
        filter4Button = (LinearLayout) findViewById(ViewIds.filter4Button);
        filter6Button = (LinearLayout) findViewById(ViewIds.filter6Button);
        filter9Button = (LinearLayout) findViewById(ViewIds.filter9Button);
        rotateLeftButton = (ImageView) findViewById(ViewIds.rotateLeftButton);
        rotateRightButton = (ImageView) findViewById(ViewIds.rotateRightButton);
        filter5Label = (TextView) findViewById(ViewIds.filter5Label);
        filter3Label = (TextView) findViewById(ViewIds.filter3Label);
        filter3Button = (LinearLayout) findViewById(ViewIds.filter3Button);
        filter5Button = (LinearLayout) findViewById(ViewIds.filter5Button);
        filter9Label = (TextView) findViewById(ViewIds.filter9Label);
        filter9Icon = (ImageView) findViewById(ViewIds.filter9Icon);
        progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
        filter6Icon = (ImageView) findViewById(ViewIds.filter6Icon);
        filter6Label = (TextView) findViewById(ViewIds.filter6Label);
        resetIcon = (ImageView) findViewById(ViewIds.resetIcon);
        shareIcon = (ImageView) findViewById(ViewIds.shareIcon);
        retakeIcon = (ImageView) findViewById(ViewIds.retakeIcon);
        doneIcon = (ImageView) findViewById(ViewIds.doneIcon);
        helpIcon = (ImageView) findViewById(ViewIds.helpIcon);
        filter4Button.setOnClickListener(new Filter4ClickListener());
        // The preview grows from nothing to full size around
        // its own centre.
        Animation scaleAnim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(700L);
        scaleAnim.setFillAfter(true);
        previewView.startAnimation(scaleAnim);
        // The unfiltered scan is shown at once. filtered is still null, so until a filter
        // finishes, a save or rotation works on original.
        Bitmap scanned = getScannedBitmap();
        setPreviewBitmap(scanned);
        original = scanned;
        saveButton = (ImageView) findViewById(ViewIds.saveButton);
        // slideLayout moves vertically by ScanHolder.slideDistance() pixels, with no horizontal
        // movement.
        TranslateAnimation translateAnim = new TranslateAnimation(0f, 0f, 0f, ScanHolder.slideDistance());
        // The 700 ms start offset equals the scale duration, so the slide begins as the preview
        // reaches full size and ends 1400 ms after setup.
        translateAnim.setStartOffset(700L);
        translateAnim.setDuration(700L);
        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // When the slide ends, the layout is hidden so it takes no space, and filter 9 is
                // clicked programmatically, which makes it the default filter. The click passes
                // through that listener's processing check, so it is skipped if a rotation is
                // running at that moment. The listener is registered further down this method,
                // which has long returned by the time the animation ends.
                slideLayout.setVisibility(View.GONE);
                filter9Button.performClick();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        slideLayout.startAnimation(translateAnim);
        saveButton.setOnClickListener(new SaveClickListener());
        // Both rotate buttons pass through the processing check inside rotateLeft and rotateRight.
        rotateLeftButton.setOnClickListener(v -> rotateLeft(v));
        rotateRightButton.setOnClickListener(v -> rotateRight(v));
        // The on-screen back button follows the same path as the system back key.
        findViewById(ViewIds.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Invert runs synchronously on the main thread and, like the other filters, does nothing
        // while a task holds processing. It always starts from original, so inverting twice does
        // not undo itself, and any earlier filter is discarded.
        findViewById(ViewIds.invertButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard matters here too, because invert reads original, which a running
                // RotateTask may be replacing.
                if (processing) return;
                try {
                    // invertBitmap returns a new bitmap, so original keeps its pixels and stays
                    // the input for the other filters.
                    filtered = invertBitmap(original);
                    previewView.setImageBitmap(filtered);
                    originalIcon.setImageResource(DrawableIds.icOriginal);
                    originalLabel.setTextColor(Color.BLACK);
                    filter2Icon.setImageResource(DrawableIds.icFilter2);
                    filter2Label.setTextColor(Color.BLACK);
                    filter8Icon.setImageResource(DrawableIds.icFilter8);
                    filter8Label.setTextColor(Color.BLACK);
                    filter4Icon.setImageResource(DrawableIds.icFilter4);
                    filter4Label.setTextColor(Color.BLACK);
                    filter5Icon.setImageResource(DrawableIds.icFilter4);
                    filter5Label.setTextColor(Color.BLACK);
                    filter6Icon.setImageResource(DrawableIds.icFilter6);
                    filter6Label.setTextColor(Color.BLACK);
                    filter7Icon.setImageResource(DrawableIds.icFilter7);
                    filter7Label.setTextColor(Color.BLACK);
                    filter9Icon.setImageResource(DrawableIds.icFilter9);
                    filter9Label.setTextColor(Color.BLACK);
                    // Invert's result is marked by selecting the filter 1 entry and resetting the
                    // others.
                    filter1Icon.setImageResource(DrawableIds.icFilter1Selected);
                    filter1Label.setTextColor(Color.parseColor("#FF007AE4"));
                } catch (Exception e) {
                    // If the copy or the pixel loop throws, filtered and the preview keep their
                    // previous values and a short toast reports the failure.
                    Toast.makeText(ResultActivity.this, StringIds.processingFailed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        filter3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every filter entry follows this pattern: check the busy flag, cancel the
                // previous filter task, start a new FilterTask with the entry's number, then
                // repaint the strip at once so the selection shows before the result arrives.
                if (!processing) {
                    if (filterTask != null) {
                        filterTask.cancel(true);
                    }
                    // execute calls onPreExecute synchronously on the main thread. processing is
                    // therefore already true when this handler returns, and further taps on any
                    // filter are ignored until the task ends.
                    filterTask = new FilterTask(3);
                    filterTask.execute(new Void[0]);
                    filter3Icon.setImageResource(DrawableIds.icFilter3Selected);
                    filter3Label.setTextColor(Color.parseColor("#FF007AE4"));
                    // Unselected colours depend on the theme: #E5E5E5 text with dark icons in dark
                    // mode, opaque black (Color.BLACK) with the normal icons
                    // otherwise.
                    if (ScanHolder.darkTheme) {
                        originalIcon.setImageResource(DrawableIds.icOriginalDark);
                        originalLabel.setTextColor(Color.parseColor("#E5E5E5"));
                        filter9Icon.setImageResource(DrawableIds.icFilter9Dark);
                        filter9Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter2Icon.setImageResource(DrawableIds.icFilter2Dark);
                        filter2Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter4Icon.setImageResource(DrawableIds.icFilter4Dark);
                        filter4Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter5Icon.setImageResource(DrawableIds.icFilter4Dark);
                        filter5Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter6Icon.setImageResource(DrawableIds.icFilter6Dark);
                        filter6Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter7Icon.setImageResource(DrawableIds.icFilter7Dark);
                        filter7Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter8Icon.setImageResource(DrawableIds.icFilter8Dark);
                        filter8Label.setTextColor(Color.parseColor("#E5E5E5"));
                    } else {
                        originalIcon.setImageResource(DrawableIds.icOriginal);
                        originalLabel.setTextColor(Color.BLACK);
                        filter2Icon.setImageResource(DrawableIds.icFilter2);
                        filter2Label.setTextColor(Color.BLACK);
                        filter8Icon.setImageResource(DrawableIds.icFilter8);
                        filter8Label.setTextColor(Color.BLACK);
                        filter4Icon.setImageResource(DrawableIds.icFilter4);
                        filter4Label.setTextColor(Color.BLACK);
                        filter1Icon.setImageResource(DrawableIds.icFilter1);
                        filter1Label.setTextColor(Color.BLACK);
                        filter5Icon.setImageResource(DrawableIds.icFilter4);
                        filter5Label.setTextColor(Color.BLACK);
                        filter9Icon.setImageResource(DrawableIds.icFilter9);
                        filter9Label.setTextColor(Color.BLACK);
                        filter6Icon.setImageResource(DrawableIds.icFilter6);
                        filter6Label.setTextColor(Color.BLACK);
                        filter7Icon.setImageResource(DrawableIds.icFilter7);
                        filter7Label.setTextColor(Color.BLACK);
                    }
                }
            }
        });
        filter9Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!processing) {
                    if (filterTask != null) {
                        filterTask.cancel(true);
                    }
                    // Filter 9 is the OpenCV enhancement done by enhanceBitmap. It is also the
                    // filter clicked automatically when the entry animation ends.
                    filterTask = new FilterTask(9);
                    filterTask.execute(new Void[0]);
                    filter9Icon.setImageResource(DrawableIds.icFilter9Selected);
                    filter9Label.setTextColor(Color.parseColor("#FF007AE4"));
                    if (ScanHolder.darkTheme) {
                        originalIcon.setImageResource(DrawableIds.icOriginalDark);
                        originalLabel.setTextColor(Color.parseColor("#E5E5E5"));
                        filter2Icon.setImageResource(DrawableIds.icFilter2Dark);
                        filter2Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter3Icon.setImageResource(DrawableIds.icFilter3Dark);
                        filter3Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter4Icon.setImageResource(DrawableIds.icFilter4Dark);
                        filter4Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter5Icon.setImageResource(DrawableIds.icFilter4Dark);
                        filter5Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter6Icon.setImageResource(DrawableIds.icFilter6Dark);
                        filter6Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter7Icon.setImageResource(DrawableIds.icFilter7Dark);
                        filter7Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter8Icon.setImageResource(DrawableIds.icFilter8Dark);
                        filter8Label.setTextColor(Color.parseColor("#E5E5E5"));
                    } else {
                        originalIcon.setImageResource(DrawableIds.icOriginal);
                        originalLabel.setTextColor(Color.BLACK);
                        filter2Icon.setImageResource(DrawableIds.icFilter2);
                        filter2Label.setTextColor(Color.BLACK);
                        filter3Icon.setImageResource(DrawableIds.icFilter3);
                        filter3Label.setTextColor(Color.BLACK);
                        filter8Icon.setImageResource(DrawableIds.icFilter8);
                        filter8Label.setTextColor(Color.BLACK);
                        filter4Icon.setImageResource(DrawableIds.icFilter4);
                        filter4Label.setTextColor(Color.BLACK);
                        filter1Icon.setImageResource(DrawableIds.icFilter1);
                        filter1Label.setTextColor(Color.BLACK);
                        filter5Icon.setImageResource(DrawableIds.icFilter4);
                        filter5Label.setTextColor(Color.BLACK);
                        filter6Icon.setImageResource(DrawableIds.icFilter6);
                        filter6Label.setTextColor(Color.BLACK);
                        filter7Icon.setImageResource(DrawableIds.icFilter7);
                        filter7Label.setTextColor(Color.BLACK);
                    }
                }
            }
        });
        filter5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!processing) {
                    if (filterTask != null) {
                        filterTask.cancel(true);
                    }
                    // Filter 5 shows the filter-4 drawables for both its selected and unselected
                    // states, and the other handlers reset it with those same drawables.
                    filterTask = new FilterTask(5);
                    filterTask.execute(new Void[0]);
                    filter5Icon.setImageResource(DrawableIds.icFilter4Selected);
                    filter5Label.setTextColor(Color.parseColor("#FF007AE4"));
                    if (ScanHolder.darkTheme) {
                        originalIcon.setImageResource(DrawableIds.icOriginalDark);
                        originalLabel.setTextColor(Color.parseColor("#E5E5E5"));
                        filter9Icon.setImageResource(DrawableIds.icFilter9Dark);
                        filter9Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter2Icon.setImageResource(DrawableIds.icFilter2Dark);
                        filter2Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter3Icon.setImageResource(DrawableIds.icFilter3Dark);
                        filter3Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter4Icon.setImageResource(DrawableIds.icFilter4Dark);
                        filter4Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter6Icon.setImageResource(DrawableIds.icFilter6Dark);
                        filter6Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter7Icon.setImageResource(DrawableIds.icFilter7Dark);
                        filter7Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter8Icon.setImageResource(DrawableIds.icFilter8Dark);
                        filter8Label.setTextColor(Color.parseColor("#E5E5E5"));
                    } else {
                        originalIcon.setImageResource(DrawableIds.icOriginal);
                        originalLabel.setTextColor(Color.BLACK);
                        filter2Icon.setImageResource(DrawableIds.icFilter2);
                        filter2Label.setTextColor(Color.BLACK);
                        filter8Icon.setImageResource(DrawableIds.icFilter8);
                        filter8Label.setTextColor(Color.BLACK);
                        filter4Icon.setImageResource(DrawableIds.icFilter4);
                        filter4Label.setTextColor(Color.BLACK);
                        filter3Icon.setImageResource(DrawableIds.icFilter3);
                        filter3Label.setTextColor(Color.BLACK);
                        filter1Icon.setImageResource(DrawableIds.icFilter1);
                        filter1Label.setTextColor(Color.BLACK);
                        filter9Icon.setImageResource(DrawableIds.icFilter9);
                        filter9Label.setTextColor(Color.BLACK);
                        filter6Icon.setImageResource(DrawableIds.icFilter6);
                        filter6Label.setTextColor(Color.BLACK);
                        filter7Icon.setImageResource(DrawableIds.icFilter7);
                        filter7Label.setTextColor(Color.BLACK);
                    }
                }
            }
        });
        filter6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!processing) {
                    if (filterTask != null) {
                        filterTask.cancel(true);
                    }
                    // Filter 6 runs the static ScanActivity.getMagicColorBitmap on original.
                    filterTask = new FilterTask(6);
                    filterTask.execute(new Void[0]);
                    filter6Icon.setImageResource(DrawableIds.icFilter6Selected);
                    filter6Label.setTextColor(Color.parseColor("#FF007AE4"));
                    if (ScanHolder.darkTheme) {
                        originalIcon.setImageResource(DrawableIds.icOriginalDark);
                        originalLabel.setTextColor(Color.parseColor("#E5E5E5"));
                        filter9Icon.setImageResource(DrawableIds.icFilter9Dark);
                        filter9Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter2Icon.setImageResource(DrawableIds.icFilter2Dark);
                        filter2Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter3Icon.setImageResource(DrawableIds.icFilter3Dark);
                        filter3Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter4Icon.setImageResource(DrawableIds.icFilter4Dark);
                        filter4Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter5Icon.setImageResource(DrawableIds.icFilter4Dark);
                        filter5Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter7Icon.setImageResource(DrawableIds.icFilter7Dark);
                        filter7Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter8Icon.setImageResource(DrawableIds.icFilter8Dark);
                        filter8Label.setTextColor(Color.parseColor("#E5E5E5"));
                    } else {
                        originalIcon.setImageResource(DrawableIds.icOriginal);
                        originalLabel.setTextColor(Color.BLACK);
                        filter2Icon.setImageResource(DrawableIds.icFilter2);
                        filter2Label.setTextColor(Color.BLACK);
                        filter8Icon.setImageResource(DrawableIds.icFilter8);
                        filter8Label.setTextColor(Color.BLACK);
                        filter4Icon.setImageResource(DrawableIds.icFilter4);
                        filter4Label.setTextColor(Color.BLACK);
                        filter3Icon.setImageResource(DrawableIds.icFilter3);
                        filter3Label.setTextColor(Color.BLACK);
                        filter1Icon.setImageResource(DrawableIds.icFilter1);
                        filter1Label.setTextColor(Color.BLACK);
                        filter5Icon.setImageResource(DrawableIds.icFilter4);
                        filter5Label.setTextColor(Color.BLACK);
                        filter9Icon.setImageResource(DrawableIds.icFilter9);
                        filter9Label.setTextColor(Color.BLACK);
                        filter7Icon.setImageResource(DrawableIds.icFilter7);
                        filter7Label.setTextColor(Color.BLACK);
                    }
                }
            }
        });
        filter7Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!processing) {
                    if (filterTask != null) {
                        filterTask.cancel(true);
                    }
                    // Filter 7 is FilterProcessor.applyIntensity with an intensity of 2.0.
                    filterTask = new FilterTask(7);
                    filterTask.execute(new Void[0]);
                    filter7Icon.setImageResource(DrawableIds.icFilter7Selected);
                    filter7Label.setTextColor(Color.parseColor("#FF007AE4"));
                    if (ScanHolder.darkTheme) {
                        originalIcon.setImageResource(DrawableIds.icOriginalDark);
                        originalLabel.setTextColor(Color.parseColor("#E5E5E5"));
                        filter9Icon.setImageResource(DrawableIds.icFilter9Dark);
                        filter9Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter2Icon.setImageResource(DrawableIds.icFilter2Dark);
                        filter2Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter3Icon.setImageResource(DrawableIds.icFilter3Dark);
                        filter3Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter4Icon.setImageResource(DrawableIds.icFilter4Dark);
                        filter4Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter5Icon.setImageResource(DrawableIds.icFilter4Dark);
                        filter5Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter6Icon.setImageResource(DrawableIds.icFilter6Dark);
                        filter6Label.setTextColor(Color.parseColor("#E5E5E5"));
                        filter8Icon.setImageResource(DrawableIds.icFilter8Dark);
                        filter8Label.setTextColor(Color.parseColor("#E5E5E5"));
                    } else {
                        originalIcon.setImageResource(DrawableIds.icOriginal);
                        originalLabel.setTextColor(Color.BLACK);
                        filter2Icon.setImageResource(DrawableIds.icFilter2);
                        filter2Label.setTextColor(Color.BLACK);
                        filter8Icon.setImageResource(DrawableIds.icFilter8);
                        filter8Label.setTextColor(Color.BLACK);
                        filter4Icon.setImageResource(DrawableIds.icFilter4);
                        filter4Label.setTextColor(Color.BLACK);
                        filter1Icon.setImageResource(DrawableIds.icFilter1);
                        filter1Label.setTextColor(Color.BLACK);
                        filter3Icon.setImageResource(DrawableIds.icFilter3);
                        filter3Label.setTextColor(Color.BLACK);
                        filter5Icon.setImageResource(DrawableIds.icFilter4);
                        filter5Label.setTextColor(Color.BLACK);
                        filter9Icon.setImageResource(DrawableIds.icFilter9);
                        filter9Label.setTextColor(Color.BLACK);
                        filter6Icon.setImageResource(DrawableIds.icFilter6);
                        filter6Label.setTextColor(Color.BLACK);
                    }
                }
            }
        });
    }

    /**
     * Starts a 90-degree turn to the left (angle -90) on a background task. The rotate and save
     * buttons stay disabled until RotateTask.onPostExecute turns them back on; onCancelled reaches
     * it as well.
     */
    private void rotateLeft(View v) {
        if (!processing) {
            findViewById(ViewIds.rotateLeftButton).setEnabled(false);
            findViewById(ViewIds.rotateRightButton).setEnabled(false);
            findViewById(ViewIds.saveButton).setEnabled(false);
            // Any earlier rotation task is cancelled before the field is replaced, so onPause only
            // ever has one rotation to track.
            if (rotateTask != null) {
                rotateTask.cancel(true);
            }
            // This method uses -90 and rotateRight uses 90. Two left taps turn the page by 180
            // degrees, and a left tap followed by a right tap returns it to its starting
            // orientation.
            rotateTask = new RotateTask(-90);
            rotateTask.execute(new Void[0]);
        }
    }

    private void rotateRight(View v) {
        if (!processing) {
            findViewById(ViewIds.rotateLeftButton).setEnabled(false);
            findViewById(ViewIds.rotateRightButton).setEnabled(false);
            findViewById(ViewIds.saveButton).setEnabled(false);
            if (rotateTask != null) {
                rotateTask.cancel(true);
            }
            rotateTask = new RotateTask(90);
            rotateTask.execute(new Void[0]);
        }
    }

    /**
     * Writes the displayed version to path as a JPEG and reports success as a Boolean for
     * SaveImageTask. It runs on SaveImageTask's background thread. On any exception, such as a
     * path that cannot be opened, it prints the stack trace and returns false.
     */
    private Boolean saveBitmapToFile(String path) {
        // filtered holds whichever filter or original choice was last applied. When nothing has
        // been chosen it is null, and the scan itself is saved.
        Bitmap toSave = (filtered == null) ? original : filtered;
        try {
            // Map the scan quality setting to a JPEG compression quality
            int q = (ScanActivity.quality == 40) ? 80
                    : (ScanActivity.quality == 50) ? 90 : 100;
            // Worked mapping: a quality setting of 40 saves at JPEG quality 80, 50 saves at 90,
            // and any other value, for example 60, saves at 100.
            FileOutputStream out = new FileOutputStream(path);
            // compress encodes the bitmap at quality q straight into the file stream.
            toSave.compress(Bitmap.CompressFormat.JPEG, q, out);
            out.close();
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Recolours the screen only when ScanHolder.darkTheme is set: both panels get the dark
     * background, and the strip entries get the dark drawables and light text. It runs after
     * setupViews because it uses the view fields assigned there. In the light theme the colours
     * stay as the layout was inflated.
     */
    private void applyDarkTheme() {
        if (ScanHolder.darkTheme) {
            // The panels share one dark background colour. The entries below get the same dark
            // drawables and light text that the filter handlers use for unselected entries in dark
            // mode.
            findViewById(ViewIds.topPanel).setBackgroundColor(Color.parseColor("#2B2C32"));
            findViewById(ViewIds.bottomPanel).setBackgroundColor(Color.parseColor("#2B2C32"));
            originalIcon.setImageResource(DrawableIds.icOriginalDark);
            originalLabel.setTextColor(Color.parseColor("#E5E5E5"));
            filter9Icon.setImageResource(DrawableIds.icFilter9Dark);
            filter9Label.setTextColor(Color.parseColor("#E5E5E5"));
            filter2Icon.setImageResource(DrawableIds.icFilter2Dark);
            filter2Label.setTextColor(Color.parseColor("#E5E5E5"));
            filter3Icon.setImageResource(DrawableIds.icFilter3Dark);
            filter3Label.setTextColor(Color.parseColor("#E5E5E5"));
            filter4Icon.setImageResource(DrawableIds.icFilter4Dark);
            filter4Label.setTextColor(Color.parseColor("#E5E5E5"));
            filter5Icon.setImageResource(DrawableIds.icFilter4Dark);
            filter5Label.setTextColor(Color.parseColor("#E5E5E5"));
            filter6Icon.setImageResource(DrawableIds.icFilter6Dark);
            filter6Label.setTextColor(Color.parseColor("#E5E5E5"));
            filter7Icon.setImageResource(DrawableIds.icFilter7Dark);
            filter7Label.setTextColor(Color.parseColor("#E5E5E5"));
            filter8Icon.setImageResource(DrawableIds.icFilter8Dark);
            filter8Label.setTextColor(Color.parseColor("#E5E5E5"));
            try {
                Window window = getWindow();
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is the flag that must
                // be set before setStatusBarColor has any effect. Failures here are ignored so
                // theming problems cannot stop the screen from opening.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor("#141418"));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns a mutable ARGB_8888 copy with every pixel's red, green and blue inverted and alpha
     * kept; the input bitmap keeps its pixels. All pixels are read into one int array, changed in
     * place and written back in a single setPixels call.
     */
    public Bitmap invertBitmap(Bitmap original) {
        Bitmap copy = original.copy(Bitmap.Config.ARGB_8888, true);
        int width = copy.getWidth();
        int height = copy.getHeight();
        // One int per pixel, so a 1000 x 1500 page needs 1,500,000 ints (about 6 MB) on top of the
        // copy itself.
        int size = width * height;
        int[] pixels = new int[size];
        // An offset of 0 and a stride of width pack the rows one after another with no padding.
        copy.getPixels(pixels, 0, width, 0, 0, width, height);
        // Flip the RGB channels, keep alpha
        for (int i = 0; i < size; i++) {
            // Each int is 0xAARRGGBB, and XOR with 0xFFFFFF flips the low 24 bits. For example,
            // 0xFF102030 becomes 0xFFEFDFCF, and opaque white 0xFFFFFFFF becomes opaque black
            // 0xFF000000.
            pixels[i] ^= 0xFFFFFF;
        }
        copy.setPixels(pixels, 0, width, 0, 0, width, height);
        return copy;
    }

    /**
     * Only swaps the preview's bitmap. Callers must be on the main thread, as the click handlers
     * and task callbacks here are.
     */
    public void setPreviewBitmap(Bitmap bitmap) {
        previewView.setImageBitmap(bitmap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityResult);
        setupViews();
        applyDarkTheme();
    }

    /**
     * Leaving the screen stops all background work. Each cancelled task's onCancelled clears
     * processing, and the progress bar is hidden here because onPostExecute will not run (a
     * cancelled rotation's onCancelled runs it).
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Calling cancel on a task that has already finished returns false and fires no callback,
        // so these calls are harmless for finished tasks. The progress bar is hidden whenever a
        // task field is set.
        if (saveTask != null) {
            saveTask.cancel(true);
            progressBar.setVisibility(View.GONE);
        }
        if (rotateTask != null) {
            rotateTask.cancel(true);
            progressBar.setVisibility(View.GONE);
        }
        if (filterTask != null) {
            filterTask.cancel(true);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Rotates original, and filtered when present, by angle degrees on a background thread, then
     * shows whichever one is current. Rotating both keeps the preview and a later save in the same
     * orientation, whichever bitmap is current.
     */
    public class RotateTask extends AsyncTask<Void, Void, Void> {
        private int angle;

        /**
         * The constructor runs on the main thread inside rotateLeft or rotateRight, which is why
         * it can show the progress bar before execute is called.
         */
        public RotateTask(int angle) {
            this.angle = angle;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            // Set on the main thread before the background work starts, so no other guarded
            // handler can start once execute has been called.
            processing = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // original is reassigned from the background thread. The filter, invert and original
            // handlers check processing before reading it, and the save button is disabled while
            // the rotation runs.
            original = BitmapRotator.rotate(original, angle);
            if (filtered != null) {
                filtered = BitmapRotator.rotate(filtered, angle);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the rotation, and is also called from onCancelled. It
            // clears the busy flag and re-enables the three buttons disabled in rotateLeft or
            // rotateRight.
            progressBar.setVisibility(View.GONE);
            if (filtered == null) {
                setPreviewBitmap(original);
            } else {
                setPreviewBitmap(filtered);
            }
            processing = false;
            findViewById(ViewIds.rotateLeftButton).setEnabled(true);
            findViewById(ViewIds.rotateRightButton).setEnabled(true);
            findViewById(ViewIds.saveButton).setEnabled(true);
        }

        /**
         * A rotation that onPause cancels has still turned the bitmaps, so it is shown, and the
         * guard and buttons released, as after a finished one.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            onPostExecute(null);
        }
    }

    /**
     * Runs filter number filterType on original in the background and stores the result in
     * filtered. Types 2 to 9 each pick one transform. Any other number leaves filtered unchanged,
     * and the preview then shows whatever filtered already held.
     */
    public class FilterTask extends AsyncTask<Void, Void, Void> {
        private int filterType;
        /**
         * Set to false when original is null. onPostExecute then shows an error toast instead of a
         * new preview.
         */
        private boolean success = true;

        public FilterTask(int filterType) {
            this.filterType = filterType;
        }

        @Override
        protected void onPreExecute() {
            // Any save task still held is cancelled before filtering begins. Cancelling a save
            // that has already completed has no effect.
            if (saveTask != null) {
                saveTask.cancel(true);
            }
            processing = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Types 2 and 3 use applyPrimaryStyle, and types 4 and 5 use applySecondaryStyle, each
            // pair with KINAKARO_PHELE and then KINAKAR_MADYA. Type 6 is the magic-colour bitmap,
            // 7 is intensity 2.0, 8 is applyDefault and 9 is enhanceBitmap. Every branch starts
            // from original, so filters never stack on one another.
            if (filterType == 2) {
                // original comes from ScanHolder.scannedBitmap and is null if that was null. In
                // that case the filter is skipped and reported as a failure.
                if (original == null) {
                    success = false;
                } else {
                    filtered = FilterProcessor.applyPrimaryStyle(ResultActivity.this, FilterProcessor.FilterType.KINAKARO_PHELE, original);
                }
            } else if (filterType == 3) {
                if (original == null) {
                    success = false;
                } else {
                    filtered = FilterProcessor.applyPrimaryStyle(ResultActivity.this, FilterProcessor.FilterType.KINAKAR_MADYA, original);
                }
            } else if (filterType == 4) {
                if (original == null) {
                    success = false;
                } else {
                    filtered = FilterProcessor.applySecondaryStyle(ResultActivity.this, FilterProcessor.FilterType.KINAKARO_PHELE, original);
                }
            } else if (filterType == 5) {
                if (original == null) {
                    success = false;
                } else {
                    filtered = FilterProcessor.applySecondaryStyle(ResultActivity.this, FilterProcessor.FilterType.KINAKAR_MADYA, original);
                }
            } else if (filterType == 6) {
                if (original == null) {
                    success = false;
                } else {
                    filtered = ScanActivity.getMagicColorBitmap(original);
                }
            } else if (filterType == 7) {
                if (original == null) {
                    success = false;
                } else {
                    filtered = FilterProcessor.applyIntensity(ResultActivity.this, 2.0f, original);
                }
            } else if (filterType == 8) {
                if (original == null) {
                    success = false;
                } else {
                    filtered = FilterProcessor.applyDefault(ResultActivity.this, original);
                }
            } else if (filterType == 9) {
                if (original == null) {
                    success = false;
                } else {
                    // enhanceBitmap does its OpenCV work here, on the background thread.
                    filtered = enhanceBitmap(original);
                }
            }
            // Returns null; the outcome travels through filtered and success, which onPostExecute
            // reads on the main thread after this method returns.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The busy flag is cleared before either outcome, so the strip accepts taps again even
            // when filtering failed.
            processing = false;
            if (!success) {
                progressBar.setVisibility(View.GONE);
                // The isFinishing checks skip the toast and the preview update when the activity
                // is already closing, for example after a save has called finish.
                if (!isFinishing()) {
                    Toast.makeText(ResultActivity.this, getString(StringIds.processingFailed), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            if (!isFinishing()) {
                progressBar.setVisibility(View.GONE);
                previewView.setImageBitmap(filtered);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation by a new filter click or by onPause clears the busy flag. The preview
            // keeps its previous bitmap, although the background work may already have assigned
            // filtered.
            processing = false;
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);
            processing = false;
        }
    }

    /**
     * Saves the current bitmap to a new timestamped JPEG in saveDirectory. On success it hands the
     * path back to the caller and closes the screen. On failure it shows a toast and keeps the
     * screen open, so the user can save again.
     */
    private class SaveImageTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The name is fixed when SaveClickListener builds the task, as saveDirectory + "/Scanned_"
         * + current milliseconds + ".jpg", so each save writes a separate file.
         */
        String filePath = (saveDirectory + "/Scanned_" + System.currentTimeMillis() + ".jpg");

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // processing blocks filter, invert and rotate clicks while the file is written.
            processing = true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Doing the work here keeps JPEG encoding and file writing off the main thread; the
            // returned Boolean becomes onPostExecute's argument.
            return saveBitmapToFile(filePath);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Whatever the outcome, the save button disabled in SaveClickListener is re-enabled
            // and the busy flag is cleared.
            saveButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            processing = false;
            if (result) {
                Intent intent = new Intent();
                // The caller reads the saved path from this extra under ScanHolder.KEY_SCANNED_RESULT.
                intent.putExtra(ScanHolder.KEY_SCANNED_RESULT, filePath);
                // RESULT_OK with the path extra is what the caller receives once finish runs
                // below.
                setResult(RESULT_OK, intent);
                File file = new File(filePath);
                // AppConstants.scanFile is given the new file right after the result is set.
                AppConstants.scanFile(ResultActivity.this, file);
                // The shared bitmap reference is dropped only after a successful save, so after a
                // failed save the scan stays available for another attempt.
                ScanHolder.scannedBitmap = null;
                finish();
            } else {
                Toast.makeText(ResultActivity.this, StringIds.saveFailed, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation by a new filter or by onPause re-enables the save button and clears the
            // busy flag. No toast or result is produced.
            processing = false;
            saveButton.setEnabled(true);
        }
    }

    /**
     * Selects the unfiltered scan. filtered is pointed at the same bitmap as original, so a save
     * writes the scan and the preview shows it. Nothing runs in the background, so processing is
     * only checked, never set.
     */
    private class ShowOriginalListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!processing) {
                filtered = original;
                setPreviewBitmap(filtered);
                originalIcon.setImageResource(DrawableIds.icOriginalSelected);
                originalLabel.setTextColor(Color.parseColor("#FF007AE4"));
                if (ScanHolder.darkTheme) {
                    filter9Icon.setImageResource(DrawableIds.icFilter9Dark);
                    filter9Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter2Icon.setImageResource(DrawableIds.icFilter2Dark);
                    filter2Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter3Icon.setImageResource(DrawableIds.icFilter3Dark);
                    filter3Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter4Icon.setImageResource(DrawableIds.icFilter4Dark);
                    filter4Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter5Icon.setImageResource(DrawableIds.icFilter4Dark);
                    filter5Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter6Icon.setImageResource(DrawableIds.icFilter6Dark);
                    filter6Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter7Icon.setImageResource(DrawableIds.icFilter7Dark);
                    filter7Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter8Icon.setImageResource(DrawableIds.icFilter8Dark);
                    filter8Label.setTextColor(Color.parseColor("#E5E5E5"));
                } else {
                    filter2Icon.setImageResource(DrawableIds.icFilter2);
                    filter2Label.setTextColor(Color.BLACK);
                    filter8Icon.setImageResource(DrawableIds.icFilter8);
                    filter8Label.setTextColor(Color.BLACK);
                    filter4Icon.setImageResource(DrawableIds.icFilter4);
                    filter4Label.setTextColor(Color.BLACK);
                    filter1Icon.setImageResource(DrawableIds.icFilter1);
                    filter1Label.setTextColor(Color.BLACK);
                    filter3Icon.setImageResource(DrawableIds.icFilter3);
                    filter3Label.setTextColor(Color.BLACK);
                    filter5Icon.setImageResource(DrawableIds.icFilter4);
                    filter5Label.setTextColor(Color.BLACK);
                    filter9Icon.setImageResource(DrawableIds.icFilter9);
                    filter9Label.setTextColor(Color.BLACK);
                    filter6Icon.setImageResource(DrawableIds.icFilter6);
                    filter6Label.setTextColor(Color.BLACK);
                    filter7Icon.setImageResource(DrawableIds.icFilter7);
                    filter7Label.setTextColor(Color.BLACK);
                }
            }
        }
    }

    /**
     * Starts a save. This handler does not look at processing. Instead, the save button stays
     * disabled from here until SaveImageTask's onPostExecute or onCancelled turns it back on,
     * which keeps repeated taps from starting a second save.
     */
    private class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            saveButton.setEnabled(false);
            if (saveTask != null) {
                // A save task still held from before is cancelled, so only the newest one can
                // finish. A task that has already completed is unaffected by cancel.
                saveTask.cancel(true);
            }
            saveTask = new SaveImageTask();
            saveTask.execute(new Void[0]);
        }
    }

    /**
     * Filter 2 handler. It follows the same check, cancel, start and repaint steps as the
     * anonymous filter listeners in setupViews.
     */
    private class Filter2ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!processing) {
                if (filterTask != null) {
                    filterTask.cancel(true);
                }
                // Filter 2 is applyPrimaryStyle with KINAKARO_PHELE.
                filterTask = new FilterTask(2);
                filterTask.execute(new Void[0]);
                filter2Icon.setImageResource(DrawableIds.icFilter2Selected);
                filter2Label.setTextColor(Color.parseColor("#FF007AE4"));
                if (ScanHolder.darkTheme) {
                    originalIcon.setImageResource(DrawableIds.icOriginalDark);
                    originalLabel.setTextColor(Color.parseColor("#E5E5E5"));
                    filter9Icon.setImageResource(DrawableIds.icFilter9Dark);
                    filter9Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter3Icon.setImageResource(DrawableIds.icFilter3Dark);
                    filter3Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter4Icon.setImageResource(DrawableIds.icFilter4Dark);
                    filter4Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter5Icon.setImageResource(DrawableIds.icFilter4Dark);
                    filter5Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter6Icon.setImageResource(DrawableIds.icFilter6Dark);
                    filter6Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter7Icon.setImageResource(DrawableIds.icFilter7Dark);
                    filter7Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter8Icon.setImageResource(DrawableIds.icFilter8Dark);
                    filter8Label.setTextColor(Color.parseColor("#E5E5E5"));
                } else {
                    originalIcon.setImageResource(DrawableIds.icOriginal);
                    originalLabel.setTextColor(Color.BLACK);
                    filter8Icon.setImageResource(DrawableIds.icFilter8);
                    filter8Label.setTextColor(Color.BLACK);
                    filter4Icon.setImageResource(DrawableIds.icFilter4);
                    filter4Label.setTextColor(Color.BLACK);
                    filter1Icon.setImageResource(DrawableIds.icFilter1);
                    filter1Label.setTextColor(Color.BLACK);
                    filter3Icon.setImageResource(DrawableIds.icFilter3);
                    filter3Label.setTextColor(Color.BLACK);
                    filter5Icon.setImageResource(DrawableIds.icFilter4);
                    filter5Label.setTextColor(Color.BLACK);
                    filter9Icon.setImageResource(DrawableIds.icFilter9);
                    filter9Label.setTextColor(Color.BLACK);
                    filter6Icon.setImageResource(DrawableIds.icFilter6);
                    filter6Label.setTextColor(Color.BLACK);
                    filter7Icon.setImageResource(DrawableIds.icFilter7);
                    filter7Label.setTextColor(Color.BLACK);
                }
            }
        }
    }

    /**
     * Filter 4 is applySecondaryStyle with KINAKARO_PHELE, started through the same pattern as the
     * other filter entries.
     */
    private class Filter4ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!processing) {
                if (filterTask != null) {
                    filterTask.cancel(true);
                }
                filterTask = new FilterTask(4);
                filterTask.execute(new Void[0]);
                filter4Icon.setImageResource(DrawableIds.icFilter4Selected);
                filter4Label.setTextColor(Color.parseColor("#FF007AE4"));
                if (ScanHolder.darkTheme) {
                    originalIcon.setImageResource(DrawableIds.icOriginalDark);
                    originalLabel.setTextColor(Color.parseColor("#E5E5E5"));
                    filter9Icon.setImageResource(DrawableIds.icFilter9Dark);
                    filter9Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter2Icon.setImageResource(DrawableIds.icFilter2Dark);
                    filter2Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter3Icon.setImageResource(DrawableIds.icFilter3Dark);
                    filter3Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter5Icon.setImageResource(DrawableIds.icFilter4Dark);
                    filter5Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter6Icon.setImageResource(DrawableIds.icFilter6Dark);
                    filter6Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter7Icon.setImageResource(DrawableIds.icFilter7Dark);
                    filter7Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter8Icon.setImageResource(DrawableIds.icFilter8Dark);
                    filter8Label.setTextColor(Color.parseColor("#E5E5E5"));
                } else {
                    originalIcon.setImageResource(DrawableIds.icOriginal);
                    originalLabel.setTextColor(Color.BLACK);
                    filter2Icon.setImageResource(DrawableIds.icFilter2);
                    filter2Label.setTextColor(Color.BLACK);
                    filter8Icon.setImageResource(DrawableIds.icFilter8);
                    filter8Label.setTextColor(Color.BLACK);
                    filter1Icon.setImageResource(DrawableIds.icFilter1);
                    filter1Label.setTextColor(Color.BLACK);
                    filter3Icon.setImageResource(DrawableIds.icFilter3);
                    filter3Label.setTextColor(Color.BLACK);
                    filter5Icon.setImageResource(DrawableIds.icFilter4);
                    filter5Label.setTextColor(Color.BLACK);
                    filter9Icon.setImageResource(DrawableIds.icFilter9);
                    filter9Label.setTextColor(Color.BLACK);
                    filter6Icon.setImageResource(DrawableIds.icFilter6);
                    filter6Label.setTextColor(Color.BLACK);
                    filter7Icon.setImageResource(DrawableIds.icFilter7);
                    filter7Label.setTextColor(Color.BLACK);
                }
            }
        }
    }

    /**
     * Filter 8 is FilterProcessor.applyDefault on original, started through the same pattern as
     * the other filter entries.
     */
    private class Filter8ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!processing) {
                if (filterTask != null) {
                    filterTask.cancel(true);
                }
                // Storing the new task in the field lets onPause and the next filter click cancel
                // it.
                filterTask = new FilterTask(8);
                filterTask.execute(new Void[0]);
                filter8Icon.setImageResource(DrawableIds.icFilter8Selected);
                filter8Label.setTextColor(Color.parseColor("#FF007AE4"));
                if (ScanHolder.darkTheme) {
                    originalIcon.setImageResource(DrawableIds.icOriginalDark);
                    originalLabel.setTextColor(Color.parseColor("#E5E5E5"));
                    filter9Icon.setImageResource(DrawableIds.icFilter9Dark);
                    filter9Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter2Icon.setImageResource(DrawableIds.icFilter2Dark);
                    filter2Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter3Icon.setImageResource(DrawableIds.icFilter3Dark);
                    filter3Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter4Icon.setImageResource(DrawableIds.icFilter4Dark);
                    filter4Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter5Icon.setImageResource(DrawableIds.icFilter4Dark);
                    filter5Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter6Icon.setImageResource(DrawableIds.icFilter6Dark);
                    filter6Label.setTextColor(Color.parseColor("#E5E5E5"));
                    filter7Icon.setImageResource(DrawableIds.icFilter7Dark);
                    filter7Label.setTextColor(Color.parseColor("#E5E5E5"));
                } else {
                    previewView.setImageBitmap(filtered);
                    originalIcon.setImageResource(DrawableIds.icOriginal);
                    originalLabel.setTextColor(Color.BLACK);
                    filter2Icon.setImageResource(DrawableIds.icFilter2);
                    filter2Label.setTextColor(Color.BLACK);
                    filter4Icon.setImageResource(DrawableIds.icFilter4);
                    filter4Label.setTextColor(Color.BLACK);
                    filter1Icon.setImageResource(DrawableIds.icFilter1);
                    filter1Label.setTextColor(Color.BLACK);
                    filter3Icon.setImageResource(DrawableIds.icFilter3);
                    filter3Label.setTextColor(Color.BLACK);
                    filter5Icon.setImageResource(DrawableIds.icFilter4);
                    filter5Label.setTextColor(Color.BLACK);
                    filter9Icon.setImageResource(DrawableIds.icFilter9);
                    filter9Label.setTextColor(Color.BLACK);
                    filter6Icon.setImageResource(DrawableIds.icFilter6);
                    filter6Label.setTextColor(Color.BLACK);
                    filter7Icon.setImageResource(DrawableIds.icFilter7);
                    filter7Label.setTextColor(Color.BLACK);
                }
            }
        }
    }
}
