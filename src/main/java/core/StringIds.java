/*
 * Names the messages shown when an image fails to load, a crop fails, processing fails or a save
 * fails.
 */
package core;

import com.cam.scanner.R;

/**
 * The scan screens' messages.
 */
public class StringIds {
    public static final int imageLoadError = R.string.image_load_error;
    public static final int cropError = R.string.crop_error;
    public static final int processingFailed = R.string.processing_failed;
    public static final int saveFailed = R.string.save_failed;
}
