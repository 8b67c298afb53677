package scan;

import android.content.res.Resources;
import android.graphics.Bitmap;

/**
 * What the scan screens hand on: the image to crop in, the saved scan's path out, the crop from
 * the crop screen to the result screen, and the theme flag.
 */
public class ScanHolder {
    /** Extra: the URI (file: or content:) of the image to crop. */
    public static final String KEY_IMAGE_PATH = "image_path";
    /** Result extra: the path of the saved scan. */
    public static final String KEY_SCANNED_RESULT = "scanned_result";
    public static boolean darkTheme;
    public static Bitmap scannedBitmap;

    /** How far the result screen's intro panel slides away: the screen's height. */
    public static float slideDistance() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
