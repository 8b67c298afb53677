/*
 * Starts the PDF library and records the folder path used by the scan screens to save files. Both
 * happen in onCreate, which runs before any screen opens, so readers can rely on them.
 */
package com.obmeren.application;

import android.app.Application;
import android.os.Environment;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

/**
 * The application: holds the app folder at the root of shared storage, where the app keeps its
 * data before Android 11 and where older installs left it; readies the PDF library.
 */
public class ScannerApplication extends Application {
    public static String rootPath;

    @Override
    public void onCreate() {
        super.onCreate();
        // The PDF library needs its resources loaded once with a context before any document work.
        PDFBoxResourceLoader.init(getApplicationContext());
        // The path is static and null until this line runs. Only its last segment is reused on
        // Android 11 and later.
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner";
    }
}
