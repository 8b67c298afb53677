/*
 * Tests the consent screen that the launcher opens. On a first start it shows a form, stores the
 * answer both in ConsentInformation and in the CONSENT_DONE preference, and then opens the home
 * screen, while later starts go straight home. start resets the recorded dialogs and builds the
 * launcher activity. answer clicks a button on the latest alert dialog, opensHome checks the
 * hand-off to the home screen, and stored reads back the consent status.
 */
package com.obmeren.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import utils.AppConstants;
import utils.PreferenceHelper;

import static com.obmeren.activities.MainActivityTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConsentActivityTest {
    private static Activity start() {
        // Forgets earlier alert dialogs, so a null latest dialog proves that this start showed
        // none.
        ShadowAlertDialog.reset();
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The manifest's launcher must be the consent screen itself.
        assertEquals(ConsentActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(ConsentActivity.class, launcher).setup().get();
    }

    private static void opensHome(Activity consent) {
        // Runs posted main-thread work so that the home screen has been started before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(consent).getNextStartedActivity().getComponent().getClassName());
        assertTrue(consent.isFinishing());
    }

    private static void answer(int button) {
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        form.getButton(button).performClick();
    }

    private static ConsentStatus stored() {
        return ConsentInformation.getInstance(app()).getConsentStatus();
    }

    @Test
    public void firstStartAsksOnceAndLaterStartsGoStraightHome() {
        Activity first = start();
        // Until the form is answered, nothing is started.
        assertNull(shadowOf(first).getNextStartedActivity());
        // The positive button stores PERSONALIZED and the negative one NON_PERSONALIZED, as the
        // tests check.
        answer(DialogInterface.BUTTON_POSITIVE);
        opensHome(first);
        assertTrue(PreferenceHelper.getPrefs(app()).getBoolean(AppConstants.CONSENT_DONE, false));
        assertEquals(ConsentStatus.PERSONALIZED, stored());

        // The second start in the same test sees CONSENT_DONE set, so no form may appear.
        Activity later = start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        opensHome(later);
    }

    @Test
    public void eachAnswerIsStoredAndAKnownStatusSkipsTheForm() {
        Activity first = start();
        answer(DialogInterface.BUTTON_NEGATIVE);
        opensHome(first);
        assertEquals(ConsentStatus.NON_PERSONALIZED, stored());
        assertTrue(PreferenceHelper.getPrefs(app()).getBoolean(AppConstants.CONSENT_DONE, false));

        // A status the consent service already knows is taken without the form.
        PreferenceHelper.getPrefs(app()).edit().clear().commit();
        // With the preferences cleared, only the status that ConsentInformation kept from the
        // first answer can explain a start without the form.
        Activity again = start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        opensHome(again);
        assertEquals(ConsentStatus.NON_PERSONALIZED, stored());
        // Taking the known status writes the CONSENT_DONE flag again.
        assertTrue(PreferenceHelper.getPrefs(app()).getBoolean(AppConstants.CONSENT_DONE, false));
    }
}
