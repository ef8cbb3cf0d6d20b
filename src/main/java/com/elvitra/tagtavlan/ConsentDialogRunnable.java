/*
 * Final step of the startup chain, posted by TrainListSetupRunnable. When there is no user
 * override, the user has not agreed and ads are on, it shows a consent dialog that cannot be
 * cancelled. In every other case it calls onConsentHandled directly. When the dialog is shown,
 * ConsentAgreedListener makes that call later.
 */
package com.elvitra.tagtavlan;

import android.view.WindowManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

class ConsentDialogRunnable implements Runnable {

    final TrainListSetupRunnable setup;

    ConsentDialogRunnable(TrainListSetupRunnable setup) {
        this.setup = setup;
    }

    public void run() {
        if (!((Tagtavlan) this.setup.loader.startup.activity.getApplication()).isUserOverride()) {
            StationLoadRunnable loader = this.setup.loader;
            if (!loader.agreed && !loader.startup.activity.adsDisabled) {
                try {
                    this.setup.loader.startup.activity.cookieDialog = new MaterialAlertDialogBuilder(this.setup.loader.startup.activity).setTitle(this.setup.loader.startup.activity.getString(R.string.cookie_title)).setMessage(this.setup.loader.startup.activity.getString(R.string.cookie_warning)).setCancelable(false).setPositiveButton(this.setup.loader.startup.activity.getString(R.string.ok_once), new ConsentAgreedListener(this)).show();
                    // ConsentAgreedListener resets this flag once the button is pressed.
                    this.setup.loader.startup.activity.dialogShowing = true;
                    return;
                } catch (WindowManager.BadTokenException e) {
                    Common.ignoreException(e);
                    this.setup.loader.startup.activity.onConsentHandled();
                    return;
                }
            }
        }
        this.setup.loader.startup.activity.onConsentHandled();
    }
}
