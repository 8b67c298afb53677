/*
 * Decodes the chosen image, then waits for layout before fitting it to the frame. It asks the host
 * for corner guesses, falls back to the full image when they are not a usable shape, and sizes the
 * PolygonView over it. On scan, it scales the dragged corners back to the decoded image, asks the
 * host for the straightened crop, writes it as a PNG to the cache, and hands its URI on.
 */
package com.scanlibrary;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.cam.scanner.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import core.DimenIds;
import core.StringIds;
import scan.ScanHolder;
import utils.AppConstants;

/**
 * Shows the chosen image with the corners that ScanActivityyo finds on a PolygonView, lets the
 * user drag them, and hands the straightened crop on.
 */
public class SelectedBitmapFragment extends Fragment {
    /**
     * original is the decoded image at full decoded size; shown is the copy fitted to the frame,
     * whose pixels the corners are measured in.
     */
    private Bitmap original, shown;
    private ImageView imageView;
    private PolygonView polygonView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scan_selected_bitmap, container, false);
        imageView = view.findViewById(R.id.sourceImageView);
        polygonView = view.findViewById(R.id.polygonView);
        view.findViewById(R.id.scanButton).setOnClickListener(v -> crop());
        Uri uri = getArguments().getParcelable("selectedBitmap");
        try {
            // The screen's width and height are passed as the size to decode to.
            original = ScanHolder.decodeScaledBitmap(getActivity(), uri, AppConstants.getScreenWidth(), AppConstants.getScreenHeight(), false);
        } catch (IOException e) {
            original = null;
        }
        if (original == null) {
            Toast.makeText(getActivity(), StringIds.imageLoadError, Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return view;
        }
        View frame = view.findViewById(R.id.sourceFrame);
        // The frame has no size until layout, so the fitting is posted to run afterwards.
        frame.post(() -> showWithCorners(frame.getWidth(), frame.getHeight()));
        return view;
    }

    /** Fits the image into the frame and puts the corners that the scanner finds on it. */
    private void showWithCorners(int width, int height) {
        // The smaller ratio fits the whole image in the frame. For example, a 1080×1500 frame and
        // a 2000×3000 image give min(0.54, 0.5) = 0.5, so the image is shown at 1000×1500. Each
        // side is kept at least 1 pixel.
        float scale = Math.min((float) width / original.getWidth(), (float) height / original.getHeight());
        shown = Bitmap.createScaledBitmap(original, Math.max(1, Math.round(original.getWidth() * scale)),
                Math.max(1, Math.round(original.getHeight() * scale)), true);
        imageView.setImageBitmap(shown);
        float[] p = ((ScanActivityyo) getActivity()).getPoints(shown);
        // The host returns four x values followed by four y values, so point i is (p[i], p[i+4]).
        Map<Integer, PointF> corners = polygonView.getOrderedPoints(Arrays.asList(new PointF(p[0], p[4]),
                new PointF(p[1], p[5]), new PointF(p[2], p[6]), new PointF(p[3], p[7])));
        // Guesses that collide in one quarter, lie on a line or cross over are replaced by the
        // four corners of the whole image.
        if (!polygonView.isValidShape(corners)) {
            corners = new HashMap<>();
            corners.put(0, new PointF(0, 0));
            corners.put(1, new PointF(shown.getWidth(), 0));
            corners.put(2, new PointF(0, shown.getHeight()));
            corners.put(3, new PointF(shown.getWidth(), shown.getHeight()));
        }
        polygonView.setPoints(corners);
        int padding = (int) getResources().getDimension(DimenIds.scanPadding);
        // The overlay is the shown image plus the padding on every side, matching the margin
        // PolygonView uses, so its inner area lines up with the image.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(shown.getWidth() + 2 * padding, shown.getHeight() + 2 * padding);
        params.gravity = Gravity.CENTER;
        polygonView.setLayoutParams(params);
        polygonView.setVisibility(View.VISIBLE);
    }

    private void crop() {
        Map<Integer, PointF> points = polygonView.getPoints();
        if (shown == null || points.size() != 4) {
            Toast.makeText(getActivity(), StringIds.cropError, Toast.LENGTH_SHORT).show();
            return;
        }
        // Corners are in shown pixels and are scaled up to the decoded image. For example,
        // 2000/1000 gives 2, so (100, 50) becomes (200, 100).
        float s = (float) original.getWidth() / shown.getWidth();
        // The corners are passed in key order: top-left, top-right, bottom-left, bottom-right.
        Bitmap crop = ((ScanActivityyo) getActivity()).getScannedBitmap(original,
                points.get(0).x * s, points.get(0).y * s, points.get(1).x * s, points.get(1).y * s,
                points.get(2).x * s, points.get(2).y * s, points.get(3).x * s, points.get(3).y * s);
        // The crop is written losslessly as a PNG to the cache so that no quality is lost before
        // the final save.
        File file = new File(getActivity().getCacheDir(), "crop_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            crop.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Toast.makeText(getActivity(), StringIds.cropError, Toast.LENGTH_SHORT).show();
            return;
        }
        ((ScanCallbacks) getActivity()).showScannedResult(Uri.fromFile(file));
    }
}
