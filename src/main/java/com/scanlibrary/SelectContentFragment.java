/*
 * Launches the camera or the picker once, when first created. It remembers the camera's output URI
 * across recreation and passes the returned image to the host through ScanCallbacks. Any other
 * outcome closes the host activity.
 */
package com.scanlibrary;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.cam.scanner.R;

import java.io.File;

import scan.ScanHolder;

/**
 * Opens the image source that the "selectContent" argument names, the camera or the picker, and
 * hands the chosen image on; a source that answers with no image closes the scan.
 */
public class SelectContentFragment extends Fragment {
    /**
     * The request code for the one launch; it is checked again when the result comes back.
     */
    private static final int REQUEST_IMAGE = 1;
    /**
     * Set only in camera mode. When set, it names the file the camera writes to; it decides where
     * the image is read from in onActivityResult.
     */
    private Uri captureUri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.scan_select_content, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, the launch has already happened, so only the URI is restored and the
        // pending result can still be read from it. Launching again here would open a second
        // camera or picker.
        if (savedInstanceState != null) {
            captureUri = savedInstanceState.getParcelable("captureUri");
            return;
        }
        Intent intent;
        // A missing "selectContent" argument means the camera.
        if (getArguments().getInt("selectContent", ScanHolder.OPEN_CAMERA) == ScanHolder.OPEN_CAMERA) {
            File photo = new File(getActivity().getExternalMediaDirs()[0], "capture_" + System.currentTimeMillis() + ".jpg");
            // The camera app writes to this content URI, which the app's file provider serves. The
            // flags let that app write to it and read it.
            captureUri = FileProvider.getUriForFile(getActivity(), "com.cam.scanner.fileProvider", photo);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("captureUri", captureUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // In camera mode, the image is the file given to the camera, whatever data holds. In
        // picker mode, it is the URI the picker returns, or null when there is none.
        Uri image = captureUri != null ? captureUri : data == null ? null : data.getData();
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && image != null) {
            ((ScanCallbacks) getActivity()).showSelectedBitmap(image);
        } else {
            // A cancel, a different request, or no image all close the scan.
            getActivity().finish();
        }
    }
}
