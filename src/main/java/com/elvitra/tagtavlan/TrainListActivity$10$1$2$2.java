package com.elvitra.tagtavlan;

import android.view.WindowManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Posted through the handler at the end of UI setup, so it runs after that setup pass returns.
 */
class TrainListActivity$10$1$2$2 implements Runnable {

    final TrainListActivity$10$1$2 this$3;

    TrainListActivity$10$1$2$2(TrainListActivity$10$1$2 trainListActivity$10$1$2) {
        this.this$3 = trainListActivity$10$1$2;
    }

    public void run() {
        // onConsentHandled is reached exactly once on every path, except when the dialog is shown;
        // then the click listener calls it.
        if (!((Tagtavlan) this.this$3.this$2.this$1.this$0.getApplication()).isUserOverride()) {
            TrainListActivity$10$1 trainListActivity$10$1 = this.this$3.this$2;
            if (!trainListActivity$10$1.val$agreed && !trainListActivity$10$1.this$1.this$0.adsDisabled) {
                try {
                    this.this$3.this$2.this$1.this$0.cookieDialog = new MaterialAlertDialogBuilder(this.this$3.this$2.this$1.this$0).setTitle(this.this$3.this$2.this$1.this$0.getString(R.string.cookie_title)).setMessage(this.this$3.this$2.this$1.this$0.getString(R.string.cookie_warning)).setCancelable(false).setPositiveButton(this.this$3.this$2.this$1.this$0.getString(R.string.ok_once), new TrainListActivity$10$1$2$2$1(this)).show();
                    this.this$3.this$2.this$1.this$0.dialogShowing = true;
                    return;
                } catch (WindowManager.BadTokenException e) {
                    // BadTokenException means the window can no longer host a dialog. Consent then
                    // counts as handled without saving agreement.
                    Common.ignoreException(e);
                    this.this$3.this$2.this$1.this$0.onConsentHandled();
                    return;
                }
            }
        }
        this.this$3.this$2.this$1.this$0.onConsentHandled();
    }
}
