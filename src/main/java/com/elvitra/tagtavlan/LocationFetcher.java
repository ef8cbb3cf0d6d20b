/*
 * One instance serves one location request at a time: requestLocationPermission stores the
 * callback, resets delivery and either fetches at once or waits for onPermissionsResult.
 * fetchLocation picks the newest last-known fix, or asks for a current one with a 15-second
 * fallback timer. sortStations ranks stations on a worker thread, and deliver makes sure the
 * callback fires at most once per request.
 */
package com.elvitra.tagtavlan;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Asks for the location permission, finds the device's position and hands the stations, nearest
 * first, to a LocationCallback as Pair(full name, distance in metres). A null result means no
 * permission or no position; the pickers then show their plain list.
 */
public class LocationFetcher {
    public interface LocationCallback {
        void onResult(List locations);
    }

    private Context context;
    private LocationCallback callback;
    /**
     * Reset by each request; whichever of the fix consumer, the timeout or a failure reaches
     * deliver first wins.
     */
    private boolean delivered;

    public LocationFetcher() {
    }

    /**
     * Only the coarse permission is checked, though both are requested; the caller must pass the
     * permission result to onPermissionsResult on this same instance.
     */
    public void requestLocationPermission(FragmentActivity activity, int requestCode, LocationCallback callback) {
        this.callback = callback;
        delivered = false;
        if (activity == null) {
            deliver(null);
            return;
        }
        this.context = activity.getApplicationContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fetchLocation();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
        }
    }

    public void onPermissionsResult(boolean granted) {
        // A null context means the request ended at the null-activity check, so there is nothing
        // to fetch with.
        if (granted && context != null) {
            fetchLocation();
        } else {
            deliver(null);
        }
    }

    private void fetchLocation() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            // Only enabled providers are read, and the fix with the latest time wins.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
            // A known position younger than ten minutes is good enough for ordering stations.
            if (best != null && System.currentTimeMillis() - best.getTime() < 600000L
                    || Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // getCurrentLocation needs API 31 (S). Below that, or with both providers off, the
                // best known fix is used even if it is stale or null. For example, a fix five
                // minutes old is used directly.
                sortStations(best);
                return;
            }
            final Location lastKnown = best;
            // The network provider is preferred and GPS is used only when network is off.
            String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
            locationManager.getCurrentLocation(provider, LocationRequestFactory.createBuilder(0).setDurationMillis(10000).build(),
                    null, Executors.newSingleThreadExecutor(), new Consumer<Location>() {
                        @Override
                        public void accept(Location location) {
                            // A null answer from the system falls back to the newest last-known
                            // fix.
                            sortStations(location != null ? location : lastKnown);
                        }
                    });
            // Without an answer in 15 seconds the last known position, or none, is used.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // delivered turns true only when a sort finishes, so a second sort can still
                    // start here; deliver then drops the later result.
                    if (!delivered)
                        sortStations(lastKnown);
                }
            }, 15000);
        } catch (Exception e) {
            // Any failure, such as a missing permission at call time, ends the request with a null
            // result.
            Common.ignoreException(e);
            deliver(null);
        }
    }

    private void sortStations(final Location location) {
        // Null means no position, which is distinct from an empty list.
        if (location == null) {
            deliver(null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Pair<String, Double>> stations = new ArrayList<>();
                try {
                    StationManager stationManager = StationManager.instance();
                    // distanceBetween writes the metres into element 0, so one array is reused for
                    // every station.
                    float[] distance = new float[1];
                    for (Object signature : stationManager.getSignatures(context, false)) {
                        LatLng position = stationManager.getLatLng((String) signature);
                        String name = stationManager.getFullName(context, (String) signature);
                        if (position == null || name == null)
                            continue;
                        Location.distanceBetween(location.getLatitude(), location.getLongitude(), position.latitude, position.longitude, distance);
                        stations.add(new Pair<>(name, (double) distance[0]));
                    }
                    // Ascending by distance, so 1200.0 m comes before 3400.5 m.
                    Collections.sort(stations, new Comparator<Pair<String, Double>>() {
                        @Override
                        public int compare(Pair<String, Double> a, Pair<String, Double> b) {
                            return Double.compare(a.second, b.second);
                        }
                    });
                } catch (Exception e) {
                    // A failure part way still delivers the stations gathered so far, possibly
                    // none.
                    Common.ignoreException(e);
                }
                deliver(stations);
            }
        }).start();
    }

    private synchronized void deliver(List locations) {
        // Synchronized because the consumer executor, the sort threads and the main-thread timer
        // can all call this.
        if (delivered || callback == null)
            return;
        delivered = true;
        callback.onResult(locations);
    }
}
