/*
 * Evens out the lighting of a page with process and then stretches its contrast with postProcess,
 * all in OpenCV Mats. Each step returns a new Mat. postProcess also releases its input, so the
 * caller must not use that Mat afterwards.
 */
package core;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Document enhancement: evens out the lighting of a page and stretches its contrast.
 */
public class MatProcessor {
    /**
     * Divides each channel of the RGBA page by its blurred background, so shadows and uneven
     * lighting turn to white paper; gain scales the result. Returns a new RGB Mat.
     */
    public static Mat process(Mat rgba, double gain) {
        Mat rgb = new Mat(), background = new Mat(), result = new Mat();
        Imgproc.cvtColor(rgba, rgb, Imgproc.COLOR_RGBA2RGB);
        // The blur is wide, about a quarter of the longer side, and always odd, because
        // GaussianBlur needs an odd kernel. For example, 1000×800 gives 1000/8 = 125 by integer
        // division, then 125×2+1 = 251.
        double kernel = Math.max(rgb.cols(), rgb.rows()) / 8 * 2 + 1;
        Imgproc.GaussianBlur(rgb, background, new Size(kernel, kernel), 0);
        // Each pixel becomes pixel × 255 × gain ÷ background. Paper that matches its blurred
        // surroundings comes out near 255×gain, while ink stays darker. Results are limited to the
        // 8-bit range.
        Core.divide(rgb, background, result, 255 * gain);
        rgb.release();
        background.release();
        return result;
    }

    /** Stretches the contrast to the full range and releases the input; returns a new Mat. */
    public static Mat postProcess(Mat enhanced) {
        Mat result = new Mat();
        // The darkest value is mapped to 0 and the brightest to 255, spreading everything in
        // between.
        Core.normalize(enhanced, result, 0, 255, Core.NORM_MINMAX);
        enhanced.release();
        return result;
    }
}
