package com.elvitra.tagtavlan;

import android.content.DialogInterface;

import com.google.android.gms.ads.MobileAds;

class TrainListActivity$10$1$2$2$1 implements DialogInterface.OnClickListener {

    final TrainListActivity$10$1$2$2 consent;

    TrainListActivity$10$1$2$2$1(TrainListActivity$10$1$2$2 consent) {
        this.consent = consent;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Agreement is saved first, so a later launch reads agreed=true and skips the dialog.
        this.consent.setup.loader.consentPrefs.edit().putBoolean("agreed", true).apply();
        if (!((Tagtavlan) this.consent.setup.loader.startup.activity.getApplication()).isUserOverride()) {
            MobileAds.initialize(this.consent.setup.loader.startup.activity.getApplicationContext());
        }
        // On the dialog path, onConsentHandled is deferred until this click.
        this.consent.setup.loader.startup.activity.onConsentHandled();
        this.consent.setup.loader.startup.activity.dialogShowing = false;
    }
}
