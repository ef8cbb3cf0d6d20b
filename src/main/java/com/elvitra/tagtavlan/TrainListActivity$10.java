package com.elvitra.tagtavlan;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;

class TrainListActivity$10 implements Runnable {

    final Activity val$activity;

    final TrainListActivity this$0;

    final View val$extendedModeView;

    final NavigationView val$navigationView;

    final Bundle val$savedInstanceState;

    final View val$trainList;

    TrainListActivity$10(TrainListActivity trainListActivity, Activity activity, View view, NavigationView navigationView, Bundle bundle, View view2) {
        this.this$0 = trainListActivity;
        this.val$activity = activity;
        this.val$extendedModeView = view;
        this.val$navigationView = navigationView;
        this.val$savedInstanceState = bundle;
        this.val$trainList = view2;
    }

    public void run() {
        // The consent flag is read once here. Agreement given later in the dialog does not change
        // the captured value.
        SharedPreferences sharedPreferences = this.this$0.getSharedPreferences("prefs_c", 0);
        boolean z = sharedPreferences.getBoolean("agreed", false);
        // With user override or ads disabled, initAds runs at once and no consent dialog is shown.
        if (((Tagtavlan) this.this$0.getApplication()).isUserOverride() || this.this$0.adsDisabled) {
            this.this$0.initAds();
        } else if (z) {
            MobileAds.initialize(this.this$0.getApplicationContext());
        }
        // Station loading blocks, so it runs off the UI thread.
        new Thread(new TrainListActivity$10$1(this, z, sharedPreferences)).start();
    }
}
