// Stand-in for Google Play services' GoogleApiAvailability (play-services-base), which these machines lack.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Tells whether Google Play services can be used; the stand-in services always can.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
