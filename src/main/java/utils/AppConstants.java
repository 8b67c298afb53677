package utils;

import android.content.Context;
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

    /** Tells the media scanner about a file that was written, renamed or deleted. */
    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
