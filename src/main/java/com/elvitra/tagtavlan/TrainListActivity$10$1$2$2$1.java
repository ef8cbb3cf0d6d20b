package com.elvitra.tagtavlan;

import android.content.DialogInterface;

import com.google.android.gms.ads.MobileAds;

class TrainListActivity$10$1$2$2$1 implements DialogInterface.OnClickListener {

    final TrainListActivity$10$1$2$2 this$4;

    TrainListActivity$10$1$2$2$1(TrainListActivity$10$1$2$2 trainListActivity$10$1$2$2) {
        this.this$4 = trainListActivity$10$1$2$2;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        // Agreement is saved first, so a later launch reads agreed=true and skips the dialog.
        this.this$4.this$3.this$2.val$consentPrefs.edit().putBoolean("agreed", true).apply();
        if (!((Tagtavlan) this.this$4.this$3.this$2.this$1.this$0.getApplication()).isUserOverride()) {
            MobileAds.initialize(this.this$4.this$3.this$2.this$1.this$0.getApplicationContext());
        }
        // On the dialog path, onConsentHandled is deferred until this click.
        this.this$4.this$3.this$2.this$1.this$0.onConsentHandled();
        this.this$4.this$3.this$2.this$1.this$0.dialogShowing = false;
    }
}
