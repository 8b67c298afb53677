/*
 * Lists six app rows, and each row opens the Play Store listing for a fixed package id through
 * openStoreListing. A toolbar with an up arrow sits on top, and any options item closes the
 * screen.
 */
package com.obmeren.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.cam.scanner.R;

import base.BaseActivity;

public class MoreAppsActivity extends BaseActivity {
    private void setupViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.more_apps));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        findViewById(R.id.quisqueLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStoreListing("com.quisque");
            }
        });
        findViewById(R.id.playInfoLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStoreListing("com.device.servicesinfo");
            }
        });
        findViewById(R.id.ringTingLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStoreListing("com.ringting.cutter");
            }
        });
        findViewById(R.id.tapeVoiceLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStoreListing("com.tapevoice");
            }
        });
        findViewById(R.id.ragduLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStoreListing("com.ragdo");
            }
        });

        findViewById(R.id.jHanumanCLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStoreListing("com.jaihanumanchalisa");
            }
        });
    }

    public void openStoreListing(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.more_apps_screen);
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every menu item, including the up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(menuItem);
    }
}
