/*
 * First step of startup. It reads the stored consent flag and starts ads at once when no consent
 * prompt is needed. It then loads stations on a new thread through StationLoadRunnable, which
 * carries the flag and the preferences on to the later steps.
 */
package com.elvitra.tagtavlan;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;

class TrainListStartupRunnable implements Runnable {

    final Activity host;

    final TrainListActivity activity;

    final View extendedModeView;

    final NavigationView navigationView;

    final Bundle savedInstanceState;

    final RecyclerView trainList;

    TrainListStartupRunnable(TrainListActivity activity, Activity host, View extendedModeView, NavigationView navigationView, Bundle savedInstanceState, RecyclerView trainList) {
        this.activity = activity;
        this.host = host;
        this.extendedModeView = extendedModeView;
        this.navigationView = navigationView;
        this.savedInstanceState = savedInstanceState;
        this.trainList = trainList;
    }

    public void run() {
        SharedPreferences consentPrefs = this.activity.getSharedPreferences("prefs_c", 0);
        boolean agreed = consentPrefs.getBoolean("agreed", false);
        // With a user override or ads turned off, initAds runs instead of the direct SDK start.
        // Without agreement, neither runs here, and the consent dialog decides later.
        if (((Tagtavlan) this.activity.getApplication()).isUserOverride() || this.activity.adsDisabled) {
            this.activity.initAds();
        } else if (agreed) {
            MobileAds.initialize(this.activity.getApplicationContext());
        }
        // Stations load on a separate thread, so the UI thread is not blocked while the data is
        // read.
        new Thread(new StationLoadRunnable(this, agreed, consentPrefs)).start();
    }
}
