/*
 * Handles the positive button of the consent dialog. It stores the agreement, starts the ads SDK
 * unless the app reports a user override, and returns control to the activity through
 * onConsentHandled.
 */
package com.elvitra.tagtavlan;

import android.content.DialogInterface;

import com.google.android.gms.ads.MobileAds;

class ConsentAgreedListener implements DialogInterface.OnClickListener {

    final ConsentDialogRunnable consent;

    ConsentAgreedListener(ConsentDialogRunnable consent) {
        this.consent = consent;
    }

    public void onClick(DialogInterface dialog, int which) {
        // The "agreed" key is read again by TrainListStartupRunnable on the next start, where it
        // starts ads at once and no dialog appears.
        this.consent.setup.loader.consentPrefs.edit().putBoolean("agreed", true).apply();
        if (!((Tagtavlan) this.consent.setup.loader.startup.activity.getApplication()).isUserOverride()) {
            MobileAds.initialize(this.consent.setup.loader.startup.activity.getApplicationContext());
        }
        this.consent.setup.loader.startup.activity.onConsentHandled();
        this.consent.setup.loader.startup.activity.dialogShowing = false;
    }
}
