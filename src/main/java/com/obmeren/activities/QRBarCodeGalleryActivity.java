/*
 * Opens the system image picker as soon as the screen is created and shows the chosen image with
 * Glide, keeping its bitmap. The Decode button runs ZXing over that bitmap. On success it beeps if
 * enabled, opens QRBarDetailsActivity with the text and format, and finishes. selectedBitmap is
 * shared between the Glide callback that sets it and the decode step that reads it. The beep
 * player follows the same create, release and recreate cycle as the live scanner.
 */
package com.obmeren.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.load.engine.GlideException;

import com.google.zxing.common.HybridBinarizer;

import com.bumptech.glide.Glide;
import com.cam.scanner.R;

import base.BaseActivity;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import utils.AppConstants;
import utils.PreferenceHelper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;

import com.bumptech.glide.load.DataSource;

public class QRBarCodeGalleryActivity extends BaseActivity {
    private ImageView selectedImageView;
    /**
     * Stays null until Glide delivers the picked image. While it is null, Decode does nothing.
     */
    private Bitmap selectedBitmap;
    /**
     * Matches the picker result in onActivityResult.
     */
    private final int galleryRequestCode = 7;
    /**
     * Play beep sound when scan result obtained*/
    private MediaPlayer player;

    private void setupViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarQRBarCodeGallery);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Decode");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        try {
            player = MediaPlayer.create(this, R.raw.scanner_beep);
        }
        catch (Exception e){
            // ignored
        }
        selectedImageView = (ImageView) findViewById(R.id.selectedIV);
        findViewById(R.id.decodeBtn).setOnClickListener( (View view) -> {
            decodeSelectedImage(view);
        });
    }

    /**
     * A null result from decodeBitmap means nothing was found and a toast is shown. On success the
     * screen finishes after launching the details screen, so Back skips over it.
     */
    private void decodeSelectedImage(View view) {
        if (selectedBitmap != null) {
            Result result = decodeBitmap(selectedBitmap);
            if (result == null) {
                Toast.makeText(this,
                        getString(R.string.nothing_found),
                        Toast.LENGTH_SHORT).show();
            } else {
                if (PreferenceHelper.getPrefs(this).getBoolean("enable_sound", true)) {
                    try {
                        if (player != null) player.start();
                        else {
                            player = MediaPlayer.create(this, R.raw.scanner_beep);
                            player.start();
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                }
                String text = result.getText().toString();
                String content = text == null ? "" : text;

                String format = "";
                if (result.getBarcodeFormat() == null) format = "";
                else format = result.getBarcodeFormat().toString();

                Intent intent = new Intent(this, QRBarDetailsActivity.class)
                        .putExtra(AppConstants.EXTRA_RESULT_TEXT, content)
                        .putExtra(AppConstants.EXTRA_RESULT_FORMAT, format);

                startActivity(intent);

                finish();
            }
        }
    }

    /**
     * If no app can handle the picker intent, startActivityForResult throws, and this screen shows
     * an error and closes.
     */
    private void pickImageFromGallery() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, galleryRequestCode);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.some_went_wrong),
                    Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * Copies the bitmap's ARGB pixels into one int array; a 1000x800 image needs 800,000 ints.
     * RGBLuminanceSource converts them to grayscale, and HybridBinarizer thresholds them per local
     * block. MultiFormatReader then searches every format it supports, because no hints are given.
     * Any of the three ZXing exceptions leaves the result null.
     */
    public Result decodeBitmap(Bitmap bitmap) {
        // Transform Bitmap to LuminanceSource
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Offset 0 and stride equal to the width pack the rows back to back.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);

        // Convert to binary image
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

        // Try to read the binary image
        Reader reader = new MultiFormatReader();
        Result result = null;
        try {
            result = reader.decode(binaryBitmap);
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        }
        return result; //Might be null
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == galleryRequestCode) {
            // Any result other than RESULT_OK, such as the user backing out of the picker,
            // finishes this screen.
            if(resultCode == RESULT_OK) {
                // Missing data returns early and leaves the screen open with nothing selected.
                if (data == null ) return;
                try {
                    // asBitmap makes Glide deliver a Bitmap, which the raw listener type then
                    // requires casting.
                    Glide.with(this)
                            .asBitmap()
                            .load(data.getData())
                            .listener(new RequestListener() {
                                @Override
                                public boolean onResourceReady(Object bitmap, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                    return onBitmapReady((Bitmap) bitmap, model, target, dataSource, isFirstResource);
                                }

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                    Toast.makeText(QRBarCodeGalleryActivity.this, getString(R.string.some_went_wrong), Toast.LENGTH_SHORT).show();
                                    // Returning false lets Glide handle the target as usual.
                                    // selectedBitmap keeps its previous value.
                                    return false;
                                }

                                // Stores the bitmap for decodeSelectedImage. Returning false lets
                                // Glide still set it into the preview.
                                public boolean onBitmapReady(Bitmap bitmap, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                    selectedBitmap = bitmap;
                                    return false;
                                }
                            }).into(selectedImageView);
                } catch (Exception e) {
                    // No toast is shown once the activity is finishing.
                    if(!isFinishing()) Toast.makeText(this, R.string.some_went_wrong, Toast.LENGTH_SHORT).show();
                }
            } else finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.qr_bar_gallery_layout);
        setupViews();
        pickImageFromGallery();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the up arrow acts as Back; other items pass to the superclass.
        if (menuItem.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreates the player after onStop released it, so a later decode can still beep.
        if (player == null) {
            try {
                player = MediaPlayer.create(this, R.raw.scanner_beep);
            } catch (Exception e) {
                // ignored
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (player != null) {
                if (player.isPlaying()) player.stop();
                player.reset();
                player.release();
                player = null;
            }
        } catch (Exception e) {
            // ignored
        }
    }
}
