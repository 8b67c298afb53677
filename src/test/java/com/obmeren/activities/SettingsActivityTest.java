/*
 * Robolectric tests for the settings screen, each opening a fresh activity to check that choices
 * saved to shared preferences are shown again. setUp adds an external dir, so the screen has a
 * media folder to show as the data location. Removing it shows that the screen then uses the
 * application's root path. Other tests cover the PDF password, where blank input is refused and
 * input is trimmed, and the ads consent row with its stored choice and hiding.
 */
package com.obmeren.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cam.scanner.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import utils.AppConstants;
import utils.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Before
    public void setUp() {
        // Without an added dir, getExternalMediaDirs returns nothing, as the last part of the
        // first test shows.
        ShadowEnvironment.addExternalDir("storage");
    }

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static boolean checked(SettingsActivity activity, int id) {
        return ((android.widget.CompoundButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void eachControlSavesAndShowsItsStateAgain() {
        SettingsActivity activity = open();
        ((RadioButton) activity.findViewById(R.id.lowRadioBtn)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.bestPdfRadioBtn)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.legalRadioBtn)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.askRenameCheckBox)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.keepScreenOnCB)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.enableSoundCB)).setChecked(false);

        SharedPreferences prefs = PreferenceHelper.getPrefs(activity);
        // The stored values are what the test expects each choice to map to: low image quality 40,
        // best PDF 60, legal paper 2. They are saved as the controls change, with no save button.
        assertEquals(40, prefs.getInt("image_output", 0));
        assertEquals(60, prefs.getInt("pdf_output", 0));
        assertEquals(2, prefs.getInt(AppConstants.PAPER_SIZE, 0));
        assertFalse(prefs.getBoolean(AppConstants.ASK_RENAME, true));

        // A second activity reads the saved preferences back, so every control must show the state
        // just set.
        SettingsActivity again = open();
        assertTrue(checked(again, R.id.lowRadioBtn));
        assertTrue(checked(again, R.id.bestPdfRadioBtn));
        assertTrue(checked(again, R.id.legalRadioBtn));
        assertFalse(checked(again, R.id.askRenameCheckBox));
        assertTrue(checked(again, R.id.keepScreenOnCB));
        assertFalse(checked(again, R.id.enableSoundCB));
        String location = ((TextView) again.findViewById(R.id.dataLocationTV)).getText().toString();
        // With a media dir present, the location shown is a path inside it.
        assertTrue(location.startsWith(again.getExternalMediaDirs()[0].getAbsolutePath() + "/"));

        // A device that reports no media folder shows the app folder of shared storage.
        ShadowEnvironment.reset();
        // After the reset, the added dir is gone and no media folder is reported.
        assertEquals(0, again.getExternalMediaDirs().length);
        assertEquals(com.obmeren.application.ScannerApplication.rootPath + "/",
                ((TextView) open().findViewById(R.id.dataLocationTV)).getText().toString());
    }

    @Test
    public void passwordIsSavedTrimmedAndBlankIsRefused() {
        SettingsActivity activity = open();
        ((CheckBox) activity.findViewById(R.id.pdfPasswordCheckBox)).setChecked(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pdfPasswordLayout).getVisibility());
        SharedPreferences prefs = PreferenceHelper.getPrefs(activity);
        assertFalse("no password stored yet", prefs.getBoolean(AppConstants.PDF_PASSWORD_ENABLED, false));

        TextView input = activity.findViewById(R.id.passwordInput);
        // Spaces only count as blank: a toast asks for a password and nothing is stored.
        input.setText("   ");
        activity.findViewById(R.id.savePasswordBtn).performClick();
        assertEquals(activity.getString(R.string.enter_pdf_password), ShadowToast.getTextOfLatestToast());

        // Surrounding spaces are trimmed, so "  abc " is stored as "abc".
        input.setText("  abc ");
        activity.findViewById(R.id.savePasswordBtn).performClick();
        assertEquals(activity.getString(R.string.password_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("abc", prefs.getString(AppConstants.PDF_PASSWORD, ""));
        assertTrue(prefs.getBoolean(AppConstants.PDF_PASSWORD_ENABLED, false));

        SettingsActivity again = open();
        assertTrue(checked(again, R.id.pdfPasswordCheckBox));
        assertEquals("abc", ((TextView) again.findViewById(R.id.passwordInput)).getText().toString());
        ((CheckBox) again.findViewById(R.id.pdfPasswordCheckBox)).setChecked(false);
        // Unchecking the box clears the enabled flag at once.
        assertFalse(prefs.getBoolean(AppConstants.PDF_PASSWORD_ENABLED, true));
    }

    @Test
    public void consentRowShowsTheFormAndStoresTheChoice() {
        SettingsActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.consentLayout).getVisibility());
        activity.findViewById(R.id.adsConsentTV).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button of the consent form is expected to store NON_PERSONALIZED consent.
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());

        // Once CONSENT_DONE is true, a newly opened screen hides the consent row.
        PreferenceHelper.getPrefs(activity).edit().putBoolean(AppConstants.CONSENT_DONE, true).apply();
        assertEquals(View.GONE, open().findViewById(R.id.consentLayout).getVisibility());
    }
}
