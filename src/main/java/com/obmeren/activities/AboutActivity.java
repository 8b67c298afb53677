/*
 * Shows the version read from the installed package, opens the licence page on a tap, and closes
 * on the toolbar's up arrow. It relies on BaseActivity having set the theme before the layout is
 * inflated.
 */
package com.obmeren.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cam.scanner.R;

import base.BaseActivity;

/**
 * The app's name and version, and the licences of the libraries it ships.
 */
public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_screen);
        // The toolbar must become the action bar first; otherwise the two getSupportActionBar
        // calls below would have no bar to return.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The version comes from the package manager, not from a constant. If the lookup fails,
        // only the stack trace is printed and the text view keeps its layout text.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.versionTV)).setText(getString(R.string.version, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        findViewById(R.id.licensesTV).setOnClickListener(v -> startActivity(new Intent(this, LicenseWebViewActivity.class)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen and returns to the one below it. The item is still
        // passed to super, which keeps its default handling.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
