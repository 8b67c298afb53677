/*
 * Live camera scanner built on ZXingScannerView. The EXTRA_TITLE string chooses whether only QR
 * codes or a set of other barcode formats are decoded. On a decode, handleResult stops the camera,
 * plays an optional beep and opens QRBarDetailsActivity with the text and format. The camera
 * starts in onResume and stops in onPause and in handleResult. The beep player is released in
 * onStop and recreated in onResume. A flash toggle and a gallery button sit beside the preview.
 */
package com.obmeren.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.cam.scanner.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import base.BaseActivity;

import utils.AppConstants;
import utils.PreferenceHelper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class QRBarCodeActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
    /**
     * The player may be null after a failed create or after onStop, so every use checks it or
     * creates it again.
     */
    private MediaPlayer player;
    private FloatingActionButton flashButton;
    private ZXingScannerView scannerView;

    /**
     * Tracks only which icon to show. The flash itself is toggled through scannerView, and both
     * start off.
     */
    private boolean flashOn = false;

    private boolean hasFlashFeature() {
        return getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    private void setupViews() {
        // Marks in preferences that the scanner was opened, each time this screen is set up.
        PreferenceHelper.getPrefs(this).edit()
                .putBoolean(AppConstants.KEY_SCANNED, true).apply();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarQR);
        setSupportActionBar(toolbar);
        try {
            // MediaPlayer.create returns null on failure, and the exception catch covers anything
            // it throws.
            player = MediaPlayer.create(this, R.raw.scanner_beep);
        } catch (Exception e) {
            // ignored
        }
        scannerView = (ZXingScannerView) findViewById(R.id.scannerView);
        scannerView.setAutoFocus(true);
        flashButton = (FloatingActionButton) findViewById(R.id.toggleFlashFAB);
        // Devices without a camera flash never see the toggle.
        if (!hasFlashFeature()) flashButton.setVisibility(View.GONE);
        //Keep screen on while scanning depends on preference
        if (PreferenceHelper.getPrefs(this).getBoolean("keep_screen_on", false)) {
            scannerView.setKeepScreenOn(true);
        }
        // Callers must pass EXTRA_TITLE, because the equals call below dereferences it.
        String title = getIntent().getStringExtra(AppConstants.EXTRA_TITLE);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Only an exact match with the qr_code string restricts decoding to QR. Any other title
        // enables the 16 formats below, which do not include QR_CODE.
        if (title.equals(getString(R.string.qr_code))) {
            //Formats for qr code
            List<BarcodeFormat> formats = new ArrayList<>();
            formats.add(BarcodeFormat.QR_CODE);
            scannerView.setFormats(formats);
        } else {
            //Formats for bar code
            List<BarcodeFormat> formats = new ArrayList<>();
            formats.add(BarcodeFormat.AZTEC);
            formats.add(BarcodeFormat.CODABAR);
            formats.add(BarcodeFormat.CODE_39);
            formats.add(BarcodeFormat.CODE_93);
            formats.add(BarcodeFormat.CODE_128);
            formats.add(BarcodeFormat.DATA_MATRIX);
            formats.add(BarcodeFormat.EAN_8);
            formats.add(BarcodeFormat.EAN_13);
            formats.add(BarcodeFormat.ITF);
            formats.add(BarcodeFormat.MAXICODE);
            formats.add(BarcodeFormat.PDF_417);
            formats.add(BarcodeFormat.RSS_14);
            formats.add(BarcodeFormat.RSS_EXPANDED);
            formats.add(BarcodeFormat.UPC_A);
            formats.add(BarcodeFormat.UPC_E);
            formats.add(BarcodeFormat.UPC_EAN_EXTENSION);
            scannerView.setFormats(formats);
        }
        flashButton.setOnClickListener( (View view) -> {
            toggleFlash(view);
        });
        findViewById(R.id.pickFromGalleryBtn).setOnClickListener( (View view) -> {
            openGallery(view);
        });
    }

    /**
     * The icon swaps to ic_flash_off when the flash turns on and back to ic_flash_on when it turns
     * off.
     */
    private void toggleFlash(View view) {
        if (flashOn) {
            flashButton.setImageResource(R.drawable.ic_flash_on);
            flashOn = false;
        } else {
            flashButton.setImageResource(R.drawable.ic_flash_off);
            flashOn = true;
        }
        scannerView.toggleFlash();
    }

    private void openGallery(View view) {
        startActivity(new Intent(QRBarCodeActivity.this,
                QRBarCodeGalleryActivity.class));
    }

    @Override
    public void handleResult(Result scanResult) {
        // Stopping the camera stops further results. It restarts only in onResume, after the user
        // comes back from the details screen.
        scannerView.stopCamera();
        // Sound is on unless the enable_sound preference is set to false.
        if (PreferenceHelper.getPrefs(this).getBoolean("enable_sound", true)) {
            try {
                if (player != null) player.start();
                else {
                    // If create returns null, start throws and the catch swallows it, so the scan
                    // still proceeds without sound.
                    player = MediaPlayer.create(this, R.raw.scanner_beep);
                    player.start();
                }
            } catch (Exception e) {
                // ignored
            }
        }
        String text = scanResult.getText().toString();
        // An empty string is passed when there is no text, and likewise for the format below.
        String content = text == null ? "" : text;

        String format = "";
        if (scanResult.getBarcodeFormat() == null) format = "";
        else format = scanResult.getBarcodeFormat().toString();

        startActivity(new Intent(QRBarCodeActivity.this,
                QRBarDetailsActivity.class).putExtra
                (AppConstants.EXTRA_RESULT_TEXT, content).putExtra
                (AppConstants.EXTRA_RESULT_FORMAT, format));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.qr_bar_layout);
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every menu item acts as Back.
        onBackPressed();
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set again on each resume, before the camera starts, so decoded frames
        // reach handleResult.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
        if (player == null) {
            try{
                player = MediaPlayer.create(this, R.raw.scanner_beep);
            }
            catch(Exception e){
                // ignored
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try{
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }
                // reset and release free the native player. Setting it to null makes onResume
                // create a new one.
                player.reset();
                player.release();
                player = null;
            }
        }
        catch (Exception e){
            // ignored
        }
    }
}
