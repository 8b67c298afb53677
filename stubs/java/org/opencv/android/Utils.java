// Stand-in for OpenCV's Android helper class, which only OpenCV's Android build has: copies the
// pixels between an Android Bitmap and an RGBA Mat.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[4 * i] = (byte) (pixels[i] >> 16);
            rgba[4 * i + 1] = (byte) (pixels[i] >> 8);
            rgba[4 * i + 2] = (byte) pixels[i];
            rgba[4 * i + 3] = (byte) (pixels[i] >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** The Mat (gray, RGB or RGBA, 8 bits) must have the bitmap's size. */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        Mat rgba = new Mat();
        if (mat.channels() == 1) Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        else if (mat.channels() == 3) Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        else mat.copyTo(rgba);
        byte[] bytes = new byte[(int) rgba.total() * 4];
        rgba.get(0, 0, bytes);
        rgba.release();
        int[] pixels = new int[bytes.length / 4];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (bytes[4 * i + 3] & 0xFF) << 24 | (bytes[4 * i] & 0xFF) << 16
                    | (bytes[4 * i + 1] & 0xFF) << 8 | (bytes[4 * i + 2] & 0xFF);
        }
        // Unlike OpenCV's helper, which throws when the size or type does not match, this stub
        // checks neither, and a Mat smaller than the bitmap makes setPixels fail.
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
