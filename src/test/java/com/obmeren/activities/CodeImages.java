/*
 * Builds test pictures of codes. qr renders a ZXing QR matrix to a black and white bitmap, png
 * writes any bitmap as a PNG file and returns that file, and nv21Frame places a bitmap's grey
 * levels into an NV21 camera frame.
 */
package com.obmeren.activities;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

/** Pictures of codes for the scanner tests. */
final class CodeImages {
    private CodeImages() {
    }

    /** A QR code of the text, black on white, size x size with a quiet zone. */
    static Bitmap qr(String text, int size) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        return bitmap;
    }

    static File png(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A camera preview frame (NV21) of the given size with the code's luminance centred on (cx, cy). */
    static byte[] nv21Frame(Bitmap code, int width, int height, int cx, int cy) {
        // NV21 holds a full luminance plane followed by interleaved chroma at a quarter of the
        // pixels each for V and U, so 1.5 bytes a pixel; 640 x 480 needs 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        // Chroma is set to 128, the neutral value, so outside the code the frame is plain white.
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // The code must lie wholly inside the frame: a 200-pixel code centred at (320, 240) in 640
        // x 480 covers x 220 to 419 and y 140 to 339.
        int left = cx - code.getWidth() / 2, top = cy - code.getHeight() / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Only the luminance plane is written; for the black and white pixels that qr
                // draws, the red channel equals the grey level, 0 or 255.
                frame[(top + y) * width + left + x] = (byte) Color.red(code.getPixel(x, y));
            }
        }
        return frame;
    }
}
