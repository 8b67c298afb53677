/*
 * Mirrors stored app preferences onto the settings controls and writes each change back as soon as
 * it happens. setupViews checks the buttons that match stored image quality, PDF quality, paper
 * size and view type, and onCheckedChanged, shared by the four radio groups, maps a checked button
 * back to those stored values. Checkboxes persist their own boolean on each change. The PDF
 * password is stored only through the save button. The ad consent form is built, loaded and shown
 * on demand, and the chosen status is recorded through the consent library.
 */
package com.obmeren.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.cam.scanner.R;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.textfield.TextInputEditText;
import com.obmeren.application.ScannerApplication;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import base.BaseActivity;
import utils.AppConstants;
import utils.PreferenceHelper;

/**
 * Implementing RadioGroup.OnCheckedChangeListener lets this activity serve as the single listener
 * for all four radio groups.
 */
public class SettingsActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private RadioGroup paperSizeGroup, imageQualityGroup, pdfQualityGroup, viewTypeGroup;
    private CheckBox paperMarginsBox, askRenameBox, pdfPasswordBox, keepScreenOnBox, enableSoundBox;
    private TextInputEditText passwordField;
    private Button savePasswordButton;
    /**
     * Stays null until showConsentForm runs on the first tap of the consent row, which is why
     * dismissConsentForm checks for null.
     */
    private ConsentForm consentForm;
    private RelativeLayout pdfPasswordLayout;
    private TextView dataLocationView;

    /**
     * Takes the first of the app's external media directories and appends a subfolder; returns
     * null when the platform gives null or an empty array, so getDataLocation falls back to the
     * application root path.
     */
    private File getMediaDir() {
        File[] mediaDirs = getExternalMediaDirs();
        if (mediaDirs != null && mediaDirs.length > 0) {
            return new File(mediaDirs[0].getAbsolutePath() + "/RapidScanner");
        }
        return null;
    }

    private String getDataLocation() {
        // On Android 11 and later the shown path is the first media directory plus
        // "/RapidScanner"; earlier versions, and a device that reports no media directory, show
        // ScannerApplication.rootPath. Both get a trailing slash, e.g. ".../RapidScanner/".
        File mediaDir = getMediaDir();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mediaDir != null ? mediaDir.getAbsolutePath() + "/" : ScannerApplication.rootPath + "/";
    }

    private void setupViews() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.settings));

        paperSizeGroup = findViewById(R.id.paperSizeRadioGroup);
        imageQualityGroup = findViewById(R.id.imageRadioGroup);
        pdfQualityGroup = findViewById(R.id.pdfRadioGroup);
        viewTypeGroup = findViewById(R.id.viewTypeRadioGroup);
        paperMarginsBox = findViewById(R.id.paperMarginsCheckBox);
        askRenameBox = findViewById(R.id.askRenameCheckBox);
        pdfPasswordLayout = findViewById(R.id.pdfPasswordLayout);
        pdfPasswordBox = findViewById(R.id.pdfPasswordCheckBox);
        passwordField = findViewById(R.id.passwordInput);
        savePasswordButton = findViewById(R.id.savePasswordBtn);
        keepScreenOnBox = findViewById(R.id.keepScreenOnCB);
        enableSoundBox = findViewById(R.id.enableSoundCB);

        // Listeners are attached before the stored values are restored below, so checking a radio
        // button there fires onCheckedChanged, which writes the same value back.
        imageQualityGroup.setOnCheckedChangeListener(this);
        pdfQualityGroup.setOnCheckedChangeListener(this);
        paperSizeGroup.setOnCheckedChangeListener(this);
        viewTypeGroup.setOnCheckedChangeListener(this);

        dataLocationView = findViewById(R.id.dataLocationTV);

        // Stored quality values are 40, 50 and 60 for low, high and best; a missing key gives 50
        // and checks high, while any other stored number leaves every button unchecked.
        int imageOutput = PreferenceHelper.getPrefs(this).getInt("image_output", 50);
        if (imageOutput == 40) {
            ((RadioButton) findViewById(R.id.lowRadioBtn)).setChecked(true);
        } else if (imageOutput == 50) {
            ((RadioButton) findViewById(R.id.highRadioBtn)).setChecked(true);
        } else if (imageOutput == 60) {
            ((RadioButton) findViewById(R.id.bestRadioBtn)).setChecked(true);
        }

        int pdfOutput = PreferenceHelper.getPrefs(this).getInt("pdf_output", 50);
        if (pdfOutput == 40) {
            ((RadioButton) findViewById(R.id.lowPdfRadioBtn)).setChecked(true);
        } else if (pdfOutput == 50) {
            ((RadioButton) findViewById(R.id.highPdfRadioBtn)).setChecked(true);
        } else if (pdfOutput == 60) {
            ((RadioButton) findViewById(R.id.bestPdfRadioBtn)).setChecked(true);
        }

        // Paper size is kept as an index: 0 for A4, 1 for letter, 2 for legal, with 0 when unset.
        int paperSize = PreferenceHelper.getPrefs(this).getInt(AppConstants.PAPER_SIZE, 0);
        if (paperSize == 0) {
            ((RadioButton) findViewById(R.id.a4RadioButton)).setChecked(true);
        } else if (paperSize == 1) {
            ((RadioButton) findViewById(R.id.letterRadioBtn)).setChecked(true);
        } else if (paperSize == 2) {
            ((RadioButton) findViewById(R.id.legalRadioBtn)).setChecked(true);
        }

        // Any stored view_type other than exactly "Edited" selects the recent-photos button;
        // onCheckedChanged stores "Recents" for that button.
        if (PreferenceHelper.getPrefs(this).getString("view_type", "Edited").equals("Edited")) {
            ((RadioButton) findViewById(R.id.editPhotosRadioBtn)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.recentPhotosRadioBtn)).setChecked(true);
        }

        // The listener is set before setChecked, and a box starts unchecked, so a stored or
        // default true fires the listener and rewrites true, while a stored false changes nothing
        // and writes nothing.
        paperMarginsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceHelper.getPrefs(SettingsActivity.this).edit().putBoolean(AppConstants.PAPER_MARGINS, isChecked).apply();
            }
        });
        paperMarginsBox.setChecked(PreferenceHelper.getPrefs(this).getBoolean(AppConstants.PAPER_MARGINS, true));

        askRenameBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceHelper.getPrefs(SettingsActivity.this).edit().putBoolean(AppConstants.ASK_RENAME, isChecked).apply();
            }
        });
        askRenameBox.setChecked(PreferenceHelper.getPrefs(this).getBoolean(AppConstants.ASK_RENAME, true));

        keepScreenOnBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.getPrefs(SettingsActivity.this).edit().putBoolean("keep_screen_on", isChecked).apply();
            }
        });
        keepScreenOnBox.setChecked(PreferenceHelper.getPrefs(this).getBoolean("keep_screen_on", false));

        enableSoundBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.getPrefs(SettingsActivity.this).edit().putBoolean("enable_sound", isChecked).apply();
            }
        });
        enableSoundBox.setChecked(PreferenceHelper.getPrefs(this).getBoolean("enable_sound", true));

        findViewById(R.id.adsConsentTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConsentForm();
            }
        });

        // On Android 10 and later the note about PDF quality is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            findViewById(R.id.notePDFQualityTV).setVisibility(View.GONE);

        // The consent row stays visible only when the library reports the request location as in
        // the EEA or unknown and CONSENT_DONE is not yet true; this class only reads that flag.
        if (!ConsentInformation.getInstance(SettingsActivity.this).isRequestLocationInEeaOrUnknown()) {
            findViewById(R.id.consentLayout).setVisibility(View.GONE);
        } else if (PreferenceHelper.getPrefs(this).getBoolean(AppConstants.CONSENT_DONE, false)) {
            findViewById(R.id.consentLayout).setVisibility(View.GONE);
        }

        // Restoring the box below calls onPdfPasswordToggled only when PDF_PASSWORD_ENABLED is
        // stored as true, since the box starts unchecked.
        pdfPasswordBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onPdfPasswordToggled(buttonView, isChecked);
        });
        pdfPasswordBox.setChecked(PreferenceHelper.getPrefs(this).getBoolean(AppConstants.PDF_PASSWORD_ENABLED, false));

        savePasswordButton.setOnClickListener(v -> savePassword(v));
        // The field shows the saved password, or is empty when none is stored; the next line puts
        // the cursor after its last character.
        passwordField.setText(PreferenceHelper.getPrefs(this).getString(AppConstants.PDF_PASSWORD, ""));
        passwordField.setSelection(passwordField.getText().length());

        dataLocationView.setText(getDataLocation());

    }

    /**
     * Checking the box shows the password fields but sets PDF_PASSWORD_ENABLED only if a non-empty
     * password is already saved; with none saved the flag stays false until savePassword succeeds.
     * Unchecking clears the flag and hides the fields, and the saved password itself is kept.
     */
    private void onPdfPasswordToggled(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            pdfPasswordLayout.setVisibility(View.VISIBLE);
            if (!PreferenceHelper.getPrefs(this).getString(AppConstants.PDF_PASSWORD, "").isEmpty()) {
                PreferenceHelper.getPrefs(this).edit().putBoolean(AppConstants.PDF_PASSWORD_ENABLED, true).apply();
            }
        } else {
            PreferenceHelper.getPrefs(this).edit().putBoolean(AppConstants.PDF_PASSWORD_ENABLED, false).apply();
            pdfPasswordLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The trimmed text must be non-empty: for example "  abc " is stored as "abc" and sets the
     * enabled flag, while a field of only spaces shows a prompt toast and changes nothing.
     */
    private void savePassword(View view) {
        if (!passwordField.getText().toString().trim().isEmpty()) {
            PreferenceHelper.getPrefs(this).edit().putString(AppConstants.PDF_PASSWORD, passwordField.getText().toString().trim()).apply();
            PreferenceHelper.getPrefs(this).edit().putBoolean(AppConstants.PDF_PASSWORD_ENABLED, true).apply();
            Toast.makeText(this, getString(R.string.password_saved), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.enter_pdf_password), Toast.LENGTH_SHORT).show();
        }
    }

    private void showConsentForm() {
        // If the URL fails to parse, the stack trace is printed and the builder receives null.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://docs.example/privacy_policy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }


        // Each tap builds a new form offering personalized and non-personalized choices. Loading
        // is asynchronous, and onConsentFormLoaded shows the form.
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                        // When the user prefers ad-free, nothing is stored; otherwise the chosen
                        // status is written to ConsentInformation through one of the three
                        // setters.
                        if (!userPrefersAdFree) {
                            switch (consentStatus) {
                                case PERSONALIZED:
                                    setConsentPersonalized();
                                    break;
                                case NON_PERSONALIZED:
                                    setConsentNonPersonalized();
                                    break;
                                case UNKNOWN:
                                    setConsentUnknown();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Load errors only produce a generic toast; tapping the row again builds
                        // and loads a fresh form.
                        Toast.makeText(SettingsActivity.this, getString(R.string.some_went_wrong), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onConsentFormLoaded() {
                        // Show the form once it has loaded.
                        if (!dismissConsentForm() && !isFinishing()) {
                            // The error toast appears only when no form object exists and the
                            // activity is still running.
                            Toast.makeText(SettingsActivity.this, getString(R.string.some_went_wrong), Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onConsentFormOpened() {
                    }
                }).withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        // Starts loading; the form becomes visible only from onConsentFormLoaded, never directly
        // from here.
        consentForm.load();
    }

    private void setConsentUnknown() {
        ConsentInformation.getInstance(SettingsActivity.this).setConsentStatus(ConsentStatus.UNKNOWN);
    }

    // Shows the loaded consent form; returns false when there is none.
    private boolean dismissConsentForm() {
        if (consentForm == null) {
            return false;
        }
        // The form is not shown while the activity is finishing, yet true is still returned, so no
        // error toast follows.
        if (!isFinishing())
            consentForm.show();
        return true;
    }

    private void setConsentNonPersonalized() {
        ConsentInformation.getInstance(SettingsActivity.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
    }

    private void setConsentPersonalized() {
        ConsentInformation.getInstance(SettingsActivity.this).setConsentStatus(ConsentStatus.PERSONALIZED);
    }


    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // The group id picks which key to write, and the stored values match those read in
        // setupViews; for example bestPdfRadioBtn stores pdf_output 60 and legalRadioBtn stores
        // paper size 2. A checked id matching none of the listed buttons writes nothing.
        if (radioGroup.getId() == R.id.imageRadioGroup) {
            if (i == R.id.lowRadioBtn) {
                PreferenceHelper.getPrefs(this).edit().putInt("image_output", 40).apply();
            } else if (i == R.id.highRadioBtn) {
                PreferenceHelper.getPrefs(this).edit().putInt("image_output", 50).apply();
            } else if (i == R.id.bestRadioBtn) {
                PreferenceHelper.getPrefs(this).edit().putInt("image_output", 60).apply();
            }
        } else if (radioGroup.getId() == R.id.pdfRadioGroup) {
            if (i == R.id.lowPdfRadioBtn) {
                PreferenceHelper.getPrefs(this).edit().putInt("pdf_output", 40).apply();
            } else if (i == R.id.highPdfRadioBtn) {
                PreferenceHelper.getPrefs(this).edit().putInt("pdf_output", 50).apply();
            } else if (i == R.id.bestPdfRadioBtn) {
                PreferenceHelper.getPrefs(this).edit().putInt("pdf_output", 60).apply();
            }
        } else if (radioGroup.getId() == R.id.paperSizeRadioGroup) {
            if (i == R.id.a4RadioButton) {
                PreferenceHelper.getPrefs(this).edit().putInt(AppConstants.PAPER_SIZE, 0).apply();
            } else if (i == R.id.letterRadioBtn) {
                PreferenceHelper.getPrefs(this).edit().putInt(AppConstants.PAPER_SIZE, 1).apply();
            } else if (i == R.id.legalRadioBtn) {
                PreferenceHelper.getPrefs(this).edit().putInt(AppConstants.PAPER_SIZE, 2).apply();
            }
        } else if (radioGroup.getId() == R.id.viewTypeRadioGroup) {
            if (i == R.id.editPhotosRadioBtn) {
                PreferenceHelper.getPrefs(this).edit().putString("view_type", "Edited").apply();
            } else if (i == R.id.recentPhotosRadioBtn) {
                PreferenceHelper.getPrefs(this).edit().putString("view_type", "Recents").apply();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_screen);
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the Up arrow, closes the screen; every change was already saved
        // when it was made.
        finish();
        return super.onOptionsItemSelected(item);
    }

}
