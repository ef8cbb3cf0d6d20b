/*
 * Loads an ad into the detail fragment's ad view, which it reaches through the TableUpdateRunnable
 * it was built with, following builder.parent.holder.fragment.
 */
package com.elvitra.tagtavlan;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

class DetailAdLoadRunnable implements Runnable {
    final TableUpdateRunnable holder;

    DetailAdLoadRunnable(TableUpdateRunnable holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // Ads are always requested with the non-personalised extras bundle from
        // createNonPersonalizedAdsBundle.
        AdRequest request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, Common.createNonPersonalizedAdsBundle()).build();
        this.holder.builder.parent.holder.fragment.adView.loadAd(request);
    }
}
