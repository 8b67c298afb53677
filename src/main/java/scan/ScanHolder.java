/*
 * Carries scan data between screens through intent-extra keys and static fields, and decodes saved
 * scans. decodeScaledBitmap reads the image's bounds, picks a power-of-two sample size, decodes,
 * and can then scale the result down to fit. fixOrientation takes that result and the same URI,
 * and turns the bitmap by the image's EXIF orientation. darkTheme and scannedBitmap are static, so
 * they last as long as the process and any screen may read or replace them.
 */
package scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

import utils.AppConstants;

/**
 * What the scan screens hand on: the image to crop in, the saved scan's path out, the crop from
 * the crop screen to the result screen, and the theme flag; and the decoding of a saved scan.
 */
public class ScanHolder {
    /** Extra: the URI (file: or content:) of the image to crop. */
    public static final String KEY_IMAGE_PATH = "image_path";
    /** Result extra: the path of the saved scan. */
    public static final String KEY_SCANNED_RESULT = "scanned_result";
    /** Values of ScanActivityyo's "selectContent" extra: the image source it opens. */
    public static final int OPEN_CAMERA = 0;
    public static final int OPEN_MEDIA = 1;
    public static boolean darkTheme;
    public static Bitmap scannedBitmap;

    /** How far the result screen's intro panel slides away: the screen's height. */
    public static float slideDistance() {
        // Comes from the system display metrics, so no context is needed.
        return AppConstants.getScreenHeight();
    }

    /**
     * Decodes the image sampled down by powers of two while it stays at least the requested
     * size; with fit, the result is then scaled to fit within that size.
     */
    public static Bitmap decodeScaledBitmap(Context context, Uri uri, int reqWidth, int reqHeight, boolean fit) throws IOException {
        // The first pass only reads the size: with inJustDecodeBounds set, no pixels are decoded
        // and outWidth and outHeight are filled in.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A stream is opened for each pass because the first pass reads its stream through.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // Doubles the sample while the next halving still meets both requested sides. For a
        // 4000x3000 image and a 1000x1000 request, 2 gives 2000x1500, while 4 would give only 750
        // rows, so 2 is kept. If the bounds could not be read, outWidth is -1 and the sample stays
        // 1.
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= reqWidth && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // Returned as it is when decoding failed, when fit is off or when the image already fits.
        if (bitmap == null || !fit || (bitmap.getWidth() <= reqWidth && bitmap.getHeight() <= reqHeight)) return bitmap;
        // The smaller ratio keeps the aspect ratio and makes both sides fit: 2000x1500 in
        // 1000x1000 gives 0.5 and so 1000x750.
        float scale = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /** Turns the bitmap upright as the image's EXIF orientation says. */
    public static Bitmap fixOrientation(Context context, Bitmap bitmap, Uri uri) throws IOException {
        // Null in gives null out, so it can take decodeScaledBitmap's result directly.
        if (bitmap == null) return null;
        int orientation;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // A missing orientation tag counts as normal.
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        // Only the three rotations are handled. Flipped and transposed orientations give 0, and
        // the bitmap is returned unchanged.
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The rotated copy swaps width and height for 90 and 270, and filtering is on.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
