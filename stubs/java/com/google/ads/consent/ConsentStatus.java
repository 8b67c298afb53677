// Stand-in for the ad-consent SDK (com.google.ads.consent), which the registry does not serve.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
