// Stand-in for the Google Mobile Ads SDK's AdMobAdapter (play-services-ads), which is not served.
package com.google.ads.mediation.admob;

/**
 * Only named as a class: it keys the extras bundle of an AdRequest.
 */
public final class AdMobAdapter {

    public AdMobAdapter() {
    }
}
