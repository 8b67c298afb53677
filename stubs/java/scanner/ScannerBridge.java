// Stand-in for the native scanner library's work (stubs/native/scanner.c hands each call here),
// done with OpenCV.
package scanner;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

public class ScannerBridge {
    private static Mat toMat(Bitmap bitmap) {
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        return mat;
    }

    private static Bitmap toBitmap(Mat mat) {
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        mat.release();
        return bitmap;
    }

    private static Mat gray(Bitmap bitmap) {
        Mat rgba = toMat(bitmap), gray = new Mat();
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
        rgba.release();
        return gray;
    }

    /**
     * Corners of the largest four-sided outline, or of the whole image where there is none, as
     * top-left, top-right, bottom-right, bottom-left x values, then the y values in that order.
     */
    public static float[] getPoints(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        Point[] corners = {new Point(0, 0), new Point(w, 0), new Point(w, h), new Point(0, h)};
        Mat edges = gray(bitmap);
        Imgproc.GaussianBlur(edges, edges, new Size(5, 5), 0);
        Imgproc.Canny(edges, edges, 50, 150);
        Imgproc.dilate(edges, edges, new Mat());
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(edges, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        edges.release();
        double largest = w * h * 0.05;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray()), polygon = new MatOfPoint2f();
            Imgproc.approxPolyDP(curve, polygon, 0.02 * Imgproc.arcLength(curve, true), true);
            double area = Math.abs(Imgproc.contourArea(polygon));
            if (polygon.total() == 4 && area > largest && Imgproc.isContourConvex(new MatOfPoint(polygon.toArray()))) {
                largest = area;
                corners = order(polygon.toArray());
            }
        }
        float[] points = new float[8];
        for (int i = 0; i < 4; i++) {
            points[i] = (float) corners[i].x;
            points[i + 4] = (float) corners[i].y;
        }
        return points;
    }

    /** Top-left, top-right, bottom-right, bottom-left. */
    private static Point[] order(Point[] p) {
        Point[] ordered = {p[0], p[0], p[0], p[0]};
        for (Point q : p) {
            if (q.x + q.y < ordered[0].x + ordered[0].y) ordered[0] = q;
            if (q.x - q.y > ordered[1].x - ordered[1].y) ordered[1] = q;
            if (q.x + q.y > ordered[2].x + ordered[2].y) ordered[2] = q;
            if (q.y - q.x > ordered[3].y - ordered[3].x) ordered[3] = q;
        }
        return ordered;
    }

    /**
     * Straightens the area within the four points, given top-left, top-right, bottom-left,
     * bottom-right, into an upright rectangle.
     */
    public static Bitmap getScannedBitmap(Bitmap bitmap, float x1, float y1, float x2, float y2,
                                          float x3, float y3, float x4, float y4) {
        double width = Math.max(Math.hypot(x2 - x1, y2 - y1), Math.hypot(x4 - x3, y4 - y3));
        double height = Math.max(Math.hypot(x3 - x1, y3 - y1), Math.hypot(x4 - x2, y4 - y2));
        MatOfPoint2f from = new MatOfPoint2f(new Point(x1, y1), new Point(x2, y2), new Point(x3, y3), new Point(x4, y4));
        MatOfPoint2f to = new MatOfPoint2f(new Point(0, 0), new Point(width, 0), new Point(0, height), new Point(width, height));
        Mat source = toMat(bitmap), result = new Mat();
        Imgproc.warpPerspective(source, result, Imgproc.getPerspectiveTransform(from, to),
                new Size(Math.max(1, Math.round(width)), Math.max(1, Math.round(height))));
        source.release();
        return toBitmap(result);
    }

    /** Contrast and brightness raised. */
    public static Bitmap getMagicColorBitmap(Bitmap bitmap) {
        Mat mat = toMat(bitmap);
        mat.convertTo(mat, -1, 1.5, 20);
        return toBitmap(mat);
    }

    public static Bitmap getGrayBitmap(Bitmap bitmap) {
        return toBitmap(gray(bitmap));
    }

    /** Black and white by an adaptive threshold. */
    public static Bitmap getBWBitmap(Bitmap bitmap) {
        Mat mat = gray(bitmap);
        Imgproc.adaptiveThreshold(mat, mat, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 15, 15);
        return toBitmap(mat);
    }
}
