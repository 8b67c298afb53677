/*
 * Decides at launch whether to ask the user for ad consent, stores the result, then opens
 * MainActivity. onCreate checks two stored flags. If neither is set, requestConsentStatus asks the
 * consent SDK for the current status. Depending on that status it either stores it and moves on,
 * or loads a consent form whose callbacks store the user's choice. The normal paths end in
 * startMainActivity. When consent is skipped on versions before S, the launch is delayed by a
 * Handler that onStop cancels and onRestart schedules again.
 */
package com.obmeren.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.cam.scanner.R;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;

import java.net.MalformedURLException;
import java.net.URL;

import base.BaseActivity;
import utils.AppConstants;
import utils.PreferenceHelper;

public class ConsentActivity extends BaseActivity {

    /**
     * Non-null only while a delayed launch is scheduled and not yet cancelled by onStop. onRestart
     * treats null here, with pendingRedirect still set, as the sign to schedule again.
     */
    private Handler redirectHandler;
    /**
     * Set by scheduleMainActivity and never cleared, so it records that the delayed path was
     * taken.
     */
    private Runnable pendingRedirect;

    /**
     * Assigned in showConsentForm just before load(). dismissConsentForm returns false while it is
     * still null.
     */
    private ConsentForm consentForm;

    /**
     * The status arrives later through the listener. Each branch either stores a status and
     * launches, or hands off to showConsentForm.
     */
    private void requestConsentStatus() {
        ConsentInformation.getInstance(this).requestConsentInfoUpdate(new String[]{
                        "pub-0000000000000000"},
                new ConsentInfoUpdateListener() {
                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        // On failure the status is forced to UNKNOWN and consent_check stays
                        // false, so the next launch asks again.
                        setConsentUnknown();
                        startMainActivity();
                    }

                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        switch (consentStatus) {
                            case PERSONALIZED:
                                // Setting consent_check makes later launches skip this request in
                                // onCreate.
                                PreferenceHelper.getPrefs(ConsentActivity.this)
                                        .edit().putBoolean("consent_check", true).apply();
                                setConsentPersonalized();
                                startMainActivity();
                                break;
                            case NON_PERSONALIZED:
                                PreferenceHelper.getPrefs(ConsentActivity.this)
                                        .edit().putBoolean("consent_check", true).apply();
                                setConsentNonPersonalized();
                                startMainActivity();
                                break;
                            case UNKNOWN:
                                // Only requests located in the EEA, or whose location is unknown,
                                // get the form. All others are stored as PERSONALIZED without
                                // asking.
                                if (ConsentInformation.getInstance(
                                        getBaseContext()).isRequestLocationInEeaOrUnknown()) {
                                    showConsentForm();
                                } else {
                                    PreferenceHelper.getPrefs(ConsentActivity.this)
                                            .edit().putBoolean("consent_check", true).apply();
                                    setConsentPersonalized();
                                    startMainActivity();
                                }
                                break;
                            // Any other status stores UNKNOWN and leaves consent_check unset, as
                            // on failure.
                            default:
                                setConsentUnknown();
                                startMainActivity();
                        }
                    }
                });
    }

    private void startMainActivity() {
        // Ads are initialized only here, after any consent status for this launch has been
        // written.
        MobileAds.initialize(this);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes this screen, so going back from MainActivity does not return to it.
        finish();
    }

    private void scheduleMainActivity() {
        redirectHandler = new Handler();
        pendingRedirect = () -> startMainActivity();
        // Waits 500 ms before launching. The runnable is kept in a field so onStop can remove it.
        redirectHandler.postDelayed(pendingRedirect, 500);
    }

    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://privacy.example/privacy_policy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Offers both personalized and non-personalized options. Loading is asynchronous and
        // reports through this listener.
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // When userPrefersAdFree is true, no status or flag is stored, but the app
                        // still proceeds.
                        if (!userPrefersAdFree) {
                            switch (consentStatus) {
                                case PERSONALIZED:
                                    setConsentPersonalized();
                                    PreferenceHelper.getPrefs(ConsentActivity.this)
                                            .edit().putBoolean("consent_check", true).apply();
                                    break;
                                case NON_PERSONALIZED:
                                    setConsentNonPersonalized();
                                    PreferenceHelper.getPrefs(ConsentActivity.this)
                                            .edit().putBoolean("consent_check", true).apply();
                                    break;
                                // UNKNOWN leaves consent_check false, so the form can appear again
                                // on the next launch.
                                case UNKNOWN:
                                    setConsentUnknown();
                                    break;
                            }
                        } //! userPrefersAdFree
                        startMainActivity();
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        setConsentUnknown();
                        startMainActivity();
                    }

                    @Override
                    public void onConsentFormLoaded() {
                        // The form is shown only once it has loaded. If no form object exists, the
                        // status falls back to UNKNOWN and the app continues.
                        if (!dismissConsentForm()) {
                            setConsentUnknown();
                            startMainActivity();
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }

                })
                .withPersonalizedAdsOption().withNonPersonalizedAdsOption().build();
        consentForm.load();
    }

    private void setConsentUnknown() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.UNKNOWN);
    }

    /**
     * Shows the form unless the activity is finishing. It returns true whenever a form exists,
     * even if it was not shown, so the caller then neither stores a status nor launches.
     */
    private boolean dismissConsentForm() {
        if (consentForm == null) {
            return false;
        }
        if (!isFinishing()) {
            consentForm.show();
        }
        return true;
    }

    private void setConsentNonPersonalized() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
    }

    private void setConsentPersonalized() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.PERSONALIZED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consent_screen);

        // Either CONSENT_DONE or "consent_check" being true skips the consent request
        // entirely.
        if(!PreferenceHelper.getPrefs(this)
                .getBoolean(AppConstants.CONSENT_DONE, false)){
            if(!PreferenceHelper.getPrefs(this)
                    .getBoolean("consent_check", false)) {
                requestConsentStatus();
            } else {
                // On Android 12 (S) and later the launch is immediate. Earlier versions go through
                // the delayed, cancellable handler.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    startMainActivity();
                else
                    scheduleMainActivity();
            } // else !consent_check
        } else { //! CONSENT_DONE
            // Same split as above for the case where CONSENT_DONE is already set.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                startMainActivity();
            else
                scheduleMainActivity();
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Cancels the delayed start so MainActivity does not open after the user has left this
        // screen. The handler is nulled so a second onStop does nothing; the start is kept for
        // onRestart.
        if(redirectHandler != null && pendingRedirect != null){
            // Removing only the pending runnable leaves pendingRedirect set, which is what
            // onRestart checks.
            redirectHandler.removeCallbacks(pendingRedirect);
            redirectHandler = null;
        }
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        // A delayed start that onStop cancelled is scheduled again when the user comes back.
        if(redirectHandler == null && pendingRedirect != null){
            scheduleMainActivity();
        }
    }
}
