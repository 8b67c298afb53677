/*
 * Decodes the crop at the given URI and shows it. The filter buttons ask the host activity for
 * filtered versions of the unfiltered crop. Done writes whichever image is showing as a JPEG into
 * the app folder. Its absolute path is set as the activity's result before the activity closes.
 */
package com.scanlibrary;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.cam.scanner.R;
import com.obmeren.application.ScannerApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import core.StringIds;
import scan.ScanHolder;
import utils.AppConstants;

/**
 * Shows the crop as it is or in gray, magic colour or black and white, and when done saves the
 * shown image into the app folder as the result screen does and returns its path to the caller.
 */
public class ScannedResultFragment extends Fragment {
    /**
     * original is the crop as loaded and is never replaced; shown is what the view displays and
     * what save() writes.
     */
    private Bitmap original, shown;
    private ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scan_scanned_result, container, false);
        imageView = view.findViewById(R.id.previewView);
        Uri uri = getArguments().getParcelable("scannedResult");
        try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
            original = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            original = null;
        }
        // A crop that cannot be opened or decoded closes the scan. The view is still returned
        // because onCreateView must return one.
        if (original == null) {
            Toast.makeText(getActivity(), StringIds.imageLoadError, Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return view;
        }
        show(original);
        ScanActivityyo host = (ScanActivityyo) getActivity();
        view.findViewById(R.id.originalButton).setOnClickListener(v -> show(original));
        // Each filter starts from original, not from shown, so pressing filters in turn never
        // stacks them.
        view.findViewById(R.id.grayButton).setOnClickListener(v -> show(host.getGrayBitmap(original)));
        view.findViewById(R.id.magicButton).setOnClickListener(v -> show(host.getMagicColorBitmap(original)));
        view.findViewById(R.id.bwButton).setOnClickListener(v -> show(host.getBWBitmap(original)));
        view.findViewById(R.id.doneButton).setOnClickListener(v -> save());
        return view;
    }

    private void show(Bitmap bitmap) {
        shown = bitmap;
        imageView.setImageBitmap(bitmap);
    }

    private void save() {
        // On Android 11 and later, the folder goes under the app's media directory with the same
        // folder name as rootPath. Earlier versions use rootPath itself.
        File folder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? new File(getActivity().getExternalMediaDirs()[0], new File(ScannerApplication.rootPath).getName())
                : new File(ScannerApplication.rootPath);
        // The millisecond timestamp gives each save its own name, so earlier scans are not
        // overwritten.
        File file = new File(folder, "Scanned_" + System.currentTimeMillis() + ".jpg");
        // The quality setting is mapped to a JPEG quality: 40 gives 80, 50 gives 90, and any other
        // value gives 100.
        int quality = ScanActivity.quality == 40 ? 80 : ScanActivity.quality == 50 ? 90 : 100;
        // The folder is created before the stream opens, because opening a file in a folder that
        // does not exist fails.
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shown.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            // On a failed write, the screen stays open with no result set, so the user can try
            // again.
            Toast.makeText(getActivity(), StringIds.saveFailed, Toast.LENGTH_SHORT).show();
            return;
        }
        AppConstants.scanFile(getActivity(), file);
        // The caller reads the saved file's absolute path from the result under
        // ScanHolder.KEY_SCANNED_RESULT.
        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(ScanHolder.KEY_SCANNED_RESULT, file.getAbsolutePath()));
        getActivity().finish();
    }
}
