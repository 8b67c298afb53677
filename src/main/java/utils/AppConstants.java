/*
 * Holds the keys and static values that screens share: intent-extra names, preference keys read
 * and written through PreferenceHelper, capture paths passed between screens through static
 * fields, and small display helpers. The static fields last as long as the process, so a screen
 * that reads them sees whatever another screen last stored. The gallery tests reset
 * capturedPhotoPath for that reason.
 */
package utils;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Preference keys and intent extras, one key for each value.
 */
public class AppConstants {
    // Intent extras.
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_RESULT_TEXT = "extra_result_text";
    public static final String EXTRA_RESULT_FORMAT = "extra_result_format";

    // Preference keys.
    public static final String KEY_SCANNED = "key_scanned";
    public static final String PAPER_SIZE = "paper_size";
    public static final String PAPER_MARGINS = "paper_margins";
    public static final String ASK_RENAME = "ask_rename";
    public static final String PDF_PASSWORD_ENABLED = "pdf_password_enabled";
    public static final String PDF_PASSWORD = "pdf_password";
    public static final String CONSENT_DONE = "consent_check";
    public static final String INSTRUCTIONS_DISMISSED = "instructions_dismissed";
    public static final String PREF_FLAG_SHOWN = "flag_shown";
    public static final String KEY_IS_PRO = "is_pro";
    public static final String KEY_OPEN_COUNT = "open_count";
    public static final String KEY_RATED = "rated";
    public static final String KEY_SHOW_RATE = "show_rate";
    public static final String KEY_EXIT_RATE_SHOWN = "exit_rate_shown";
    public static final String KEY_DATA_MIGRATED = "data_migrated";

    public static final boolean DEBUG = false;

    // The capture in progress, and the image handed to the crop screen from a viewer.
    public static String capturedPhotoPath = "";
    public static String viewPath = "";
    public static boolean fromCamera = false;

    public static int getScreenWidth() {
        // Taken from the system resources, so no context is needed. The value is the whole display
        // in pixels, not the window.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static float dpToPx(float dp, Context context) {
        // 16 dp at density 2.0 gives 32 px, and the result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** Tells the media scanner about a file that was written, renamed or deleted. */
    public static void scanFile(Context context, File file) {
        // The mime types and the completion callback are null, so the scanner works out the type
        // itself and reports nothing when it ends.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
