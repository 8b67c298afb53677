/*
 * Displays the format and text of a scan result passed in through the launching Intent's extras.
 * It also offers one always-visible action-bar item that copies the result to the clipboard.
 * onCreate inflates the layout before setupViews looks up the views. The copy handler reads the
 * text extra again rather than the label, so the copied text has no label prefix.
 */
package com.obmeren.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.cam.scanner.R;

import base.BaseActivity;
import utils.AppConstants;
import utils.PreferenceHelper;

public class QRBarDetailsActivity extends BaseActivity {

    private TextView codeTypeView, resultView;

    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbarQRD);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.scan_result);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        codeTypeView = findViewById(R.id.scanCodeTypeTV);
        resultView = findViewById(R.id.scanResultTV);
        // Each label is the string resource followed directly by the extra's value, with no
        // separator added here.
        codeTypeView.setText(getString(R.string.format_found) + getIntent().getStringExtra(AppConstants.EXTRA_RESULT_FORMAT));
        resultView.setText(getString(R.string.data) + getIntent().getStringExtra(AppConstants.EXTRA_RESULT_TEXT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_bar_details_screen);
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The two branches differ only in the icon; the dark_theme preference, false when unset,
        // picks the dark-mode icon.
        if (PreferenceHelper.getPrefs(this).getBoolean("dark_theme", false)) {
            // Group 0, item id 0, order 9; the id is never checked later, because any item other
            // than Up is treated as copy.
            MenuItem mi = menu.add(0, 0, 9, "Copy");
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mi.setIcon(R.drawable.ic_copy_dm);
        } else {
            MenuItem mi = menu.add(0, 0, 9, "Copy");
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mi.setIcon(R.drawable.ic_copy);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("RapidScanner", getIntent().getStringExtra(AppConstants.EXTRA_RESULT_TEXT));
                clipboard.setPrimaryClip(clipData);
                // The toast is skipped while the activity is finishing; any exception from
                // clipboard access falls to the catch, which shows a generic error toast instead.
                if (!isFinishing())
                    Toast.makeText(this, R.string.data_copied, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.some_went_wrong), Toast.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
