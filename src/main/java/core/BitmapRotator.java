/*
 * Returns a new bitmap turned by the given degrees about its centre, sized to hold the whole
 * turned image.
 */
package core;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Turns a bitmap; a negative angle turns it counter-clockwise.
 */
public class BitmapRotator {
    public static Bitmap rotate(Bitmap source, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The final argument filters the turned pixels so that edges are smoothed.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
