// Stand-in for the Google Mobile Ads SDK's MobileAds (play-services-ads), which is not served: no ads are fetched.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Starting the ad service does nothing here.
 */
public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
