/*
 * Every filter here is a 3×5 colour matrix passed to apply(), which computes new red, green and
 * blue values for each pixel of a copy and keeps alpha. The matrices differ only in their factors
 * and offsets. For example, the warm tint turns (100,100,100) into (130,105,75).
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The result screen's colour filters. Each returns a new bitmap and leaves the input as it is.
 */
public class FilterProcessor {
    /** The two variants of the primary (tint) and secondary (monochrome) styles. */
    public enum FilterType {
        KINAKARO_PHELE, KINAKAR_MADYA
    }

    /** A warm tint, or a cool one. */
    public static Bitmap applyPrimaryStyle(Context context, FilterType type, Bitmap source) {
        // Warm raises red, leaves green near its value and lowers blue; cool swaps the red and
        // blue rows.
        return type == FilterType.KINAKARO_PHELE
                ? apply(source, new float[]{1.1f, 0, 0, 0, 20, 0, 1, 0, 0, 5, 0, 0, 0.85f, 0, -10})
                : apply(source, new float[]{0.85f, 0, 0, 0, -10, 0, 1, 0, 0, 5, 0, 0, 1.1f, 0, 20});
    }

    /** Gray with strong contrast, or a light, soft gray. */
    public static Bitmap applySecondaryStyle(Context context, FilterType type, Bitmap source) {
        // Both variants turn each pixel into one gray from the luma weights, then scale it by c
        // and shift it by offset.
        float c = type == FilterType.KINAKARO_PHELE ? 1.6f : 0.8f;
        // For the first variant, mid-gray 128 gives 128×1.6 − 76.5 ≈ 128 and white goes past 255
        // and is clamped, so mid-gray stays while contrast rises. For the second, 128 gives
        // 128×0.8 + 63.75 ≈ 166, so the image is lighter and flatter.
        float offset = type == FilterType.KINAKARO_PHELE ? -0.3f * 255 : 0.25f * 255;
        float r = 0.299f * c, g = 0.587f * c, b = 0.114f * c;
        return apply(source, new float[]{r, g, b, 0, offset, r, g, b, 0, offset, r, g, b, 0, offset});
    }

    /** Contrast around mid-gray scaled by the intensity. */
    public static Bitmap applyIntensity(Context context, float intensity, Bitmap source) {
        // The offset keeps 128 fixed. Intensity 1 leaves pixels as they are; intensity 1.5 turns
        // 200 into 300 − 64 = 236.
        float offset = 128 * (1 - intensity);
        return apply(source, new float[]{intensity, 0, 0, 0, offset, 0, intensity, 0, 0, offset, 0, 0, intensity, 0, offset});
    }

    /** Stronger colours and a little more light. */
    public static Bitmap applyDefault(Context context, Bitmap source) {
        // The weights sum to 1, so a gray pixel keeps its value apart from the +10. Coloured
        // pixels move away from their gray by a factor of 1.5.
        float s = 1.5f, lr = 0.213f * (1 - s), lg = 0.715f * (1 - s), lb = 0.072f * (1 - s);
        return apply(source, new float[]{lr + s, lg, lb, 0, 10, lr, lg + s, lb, 0, 10, lr, lg, lb + s, 0, 10});
    }

    /**
     * Applies a colour matrix to each pixel: rows for red, green and blue, each with four factors
     * (red, green, blue, alpha) and an offset. Alpha is kept.
     */
    private static Bitmap apply(Bitmap source, float[] m) {
        int width = source.getWidth(), height = source.getHeight();
        // The whole image is read into one int array, so memory grows with width × height.
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // The pixel is unpacked as ARGB. The unsigned shift keeps alpha in 0..255 even when
            // its top bit is set.
            int p = pixels[i], a = p >>> 24, r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            int[] out = new int[3];
            for (int row = 0; row < 3; row++) {
                // Every matrix in this class has a zero alpha factor, so alpha never affects
                // colour.
                float v = m[5 * row] * r + m[5 * row + 1] * g + m[5 * row + 2] * b + m[5 * row + 3] * a + m[5 * row + 4];
                // Rounding and clamping keep each channel within 0 to 255 when offsets or factors
                // push it outside.
                out[row] = Math.max(0, Math.min(255, Math.round(v)));
            }
            // The original alpha is put back with the new colours.
            pixels[i] = a << 24 | out[0] << 16 | out[1] << 8 | out[2];
        }
        // The result is a new ARGB_8888 bitmap of the same size; the source is only read.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
