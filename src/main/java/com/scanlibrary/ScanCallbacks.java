/*
 * Lets the scan fragments pass on the chosen image and then its straightened crop, each as a URI.
 */
package com.scanlibrary;

import android.net.Uri;

/**
 * How the scan library's fragments hand their image on to ScanActivityyo.
 */
public interface ScanCallbacks {
    void showSelectedBitmap(Uri uri);

    void showScannedResult(Uri uri);
}
