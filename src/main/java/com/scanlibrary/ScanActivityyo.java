/*
 * Hosts a scanning flow as fragments stacked in one container and declares native image methods
 * bound to the libraries loaded in its static block. It starts with SelectContentFragment, which
 * receives the intent's selectContent value. Through ScanCallbacks, fragments ask it to push the
 * selected-bitmap or scanned-result fragment, each with its uri as an argument. Back pops a pushed
 * fragment or closes the activity.
 */
package com.scanlibrary;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import core.LayoutIds;
import core.ViewIds;

public class ScanActivityyo extends Activity implements ScanCallbacks {
    static {
        System.loadLibrary("opencv_java3");
        System.loadLibrary("Scanner");
    }

    /**
     * The first fragment is added without going onto the back stack, and it receives
     * selectContent, which is 0 when the intent lacks it.
     */
    private void showContentFragment() {
        Fragment contentFragment = new SelectContentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("selectContent", getSelectContent());
        contentFragment.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(ViewIds.fragmentContainer, contentFragment);
        transaction.commit();
    }

    /**
     * Adds the result fragment over the current one and records it on the back stack under its
     * class name.
     */
    @Override
    public void showScannedResult(Uri uri) {
        Fragment scannedResultFragment = new ScannedResultFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("scannedResult", uri);
        scannedResultFragment.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(ViewIds.fragmentContainer, scannedResultFragment);
        transaction.addToBackStack(ScannedResultFragment.class.toString());
        transaction.commit();
    }

    @Override
    public void showSelectedBitmap(Uri uri) {
        Fragment selectedBitmapFragment = new SelectedBitmapFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("selectedBitmap", uri);
        selectedBitmapFragment.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(ViewIds.fragmentContainer, selectedBitmapFragment);
        transaction.addToBackStack(SelectedBitmapFragment.class.toString());
        transaction.commit();
    }

    protected int getSelectContent() {
        return this.getIntent().getIntExtra("selectContent", 0);
    }

    @Override
    public void onBackPressed() {
        // The first fragment is not on the back stack, so with a single pushed fragment back
        // finishes the activity instead of popping.
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.fragmentHostLayout);
        // After recreation the fragments come back by themselves.
        if (savedInstanceState == null) {
            showContentFragment();
        }
    }

    /**
     * Instance native methods, unlike the static ones in ScanActivity.
     */
    public native float[] getPoints(Bitmap bitmap);
    public native Bitmap getScannedBitmap(Bitmap bitmap, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4);
    public native Bitmap getGrayBitmap(Bitmap bitmap);
    public native Bitmap getMagicColorBitmap(Bitmap bitmap);
    public native Bitmap getBWBitmap(Bitmap bitmap);
}
