package com.elvitra.tagtavlan;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

class TrainDetailFragment$20$1$1$3$2 implements Runnable {
    final TrainDetailFragment$20$1$1$3 holder;

    TrainDetailFragment$20$1$1$3$2(TrainDetailFragment$20$1$1$3 holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // Ads are always requested with the non-personalised extras bundle from
        // createNonPersonalizedAdsBundle.
        AdRequest request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, Common.createNonPersonalizedAdsBundle()).build();
        this.holder.wrapper.state.host.detail.adView.loadAd(request);
    }
}
