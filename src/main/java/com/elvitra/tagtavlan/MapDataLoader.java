/*
 * Loads the data for a train's map on a background thread and hands the outcome to the UI thread.
 * It first makes sure the detail fragment has a map fragment and stores the train's technical
 * identity and date on it. It then fills the fragment's trainDetails from up to three sources in
 * turn: the alternate schedule fetch by technical identity, the schedule fetch by train id, and
 * finally stations built from the fragment's map locations. Each stage can add a live position
 * from DataFetcher.fetchTrain. All results go into shared fields of the fragment, and the way the
 * load ends decides which runnable is posted to the UI thread.
 */
package com.elvitra.tagtavlan;

import com.google.android.gms.maps.model.LatLng;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

class MapDataLoader implements Runnable {
    /**
     * Chain through which the detail fragment and the parent's secondary response, fallback-date
     * flag and scheduled date are reached.
     */
    final TableUpdateRunnable holder;
    /**
     * Stored into the fragment as technicalId before any fetch; the alternate schedule fetch and
     * the position fetch read it from there.
     */
    final String trainIdentity;

    MapDataLoader(TableUpdateRunnable holder, String trainIdentity) {
        this.holder = holder;
        this.trainIdentity = trainIdentity;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(1);
        TrainDetailFragment detail = holder.builder.parent.holder.fragment;
        // Becomes the fragment's isLiveRefreshActive at the end. It is set only when a fetched
        // position passes the positive-coordinate check and applyTrainPosition returns false.
        boolean canViewLatLng = false;
        try {
            // Captured before the init attempt, so the extra 100 ms wait below also runs after a
            // newly created map fragment, even when initialising it threw.
            boolean mapMissing = detail.mapFragment == null;
            try {
                if (detail.mapFragment == null) {
                    Thread.sleep(150L);
                    detail.initMapFragment(false);
                }
            } catch (Exception ignored) {
                Common.ignoreException(ignored);
            }
            if (mapMissing) {
                Thread.sleep(100L);
            }
            // technicalId and trainDate must be set here, before the fetches below, because those
            // fetches read them back from the fragment.
            detail.beforeMapDataLoad = false;
            detail.technicalId = trainIdentity;
            // Takes the date from the first announcement of the parent's secondary response. An
            // empty or missing result throws here, and the method returns without posting anything
            // to the UI.
            detail.trainDate = detail.parseIsoDate(holder.builder.parent.secondaryResponse.RESPONSE.RESULT[0].TrainAnnouncement[0].AdvertisedTimeAtLocation);
        } catch (Exception ex) {
            Common.ignoreException(ex);
            return;
        }
        try {
            // A detached fragment ends the load silently. The check repeats after each network
            // stage because a fetch can take long enough for the fragment to be removed.
            if (!detail.isAdded()) {
                return;
            }
            // Each source that succeeds leaves this block with break update, so later sources run
            // only when the earlier ones gave no usable data.
            update:
            {
                try {
                    // With usedFallbackDate (the fallback date) set, trainDetails is null, so
                    // noLatLng becomes true and the next source is tried.
                    detail.trainDetails = !holder.builder.parent.usedFallbackDate
                            ? DataFetcher.fetchSjAlt(detail.context, detail.technicalId, detail.trainDate) : null;
                } catch (Exception ex) {
                    Common.ignoreException(ex);
                    detail.trainDetails = null;
                }
                // True unless both latitude and longitude are non-null, non-empty strings.
                boolean noLatLng;
                if (detail.trainDetails != null && detail.trainDetails.getLatitude() != null && detail.trainDetails.getLongitude() != null && detail.trainDetails.getLatitude().length() >= 1 && detail.trainDetails.getLongitude().length() >= 1) {
                    noLatLng = false;
                } else {
                    noLatLng = true;
                }
                // When needsScheduleUpdate reports true, the alternate data is dropped and the
                // next source is tried. Otherwise the map locations, placeholder stations and
                // passed stations are merged into it.
                if (detail.needsScheduleUpdate(detail.trainDetails, noLatLng, null, true)) {
                    detail.trainDetails = null;
                    noLatLng = true;
                } else {
                    detail.applyLocationStates(detail.trainDetails, detail.mapLocations);
                    detail.addPlaceholderStations(detail.trainDetails);
                    detail.markPassedStations(detail.trainDetails);
                }
                if (!detail.isAdded()) {
                    return;
                }
                if (!noLatLng) {
                    // Only ask for the live position when the data has none yet or the operator needs it
                    if (detail.alwaysFetchPosition || detail.trainDetails.getLatitude() == null || detail.trainDetails.getLongitude() == null || detail.trainDetails.getLatitude().length() < 1 || detail.trainDetails.getLongitude().length() < 1) {
                        try {
                            TSDTO.Train trainPosition = DataFetcher.fetchTrain(detail.context, detail.trainId, detail.technicalId, detail.trainDate, holder.builder.parent.resultHolder.scheduledDate);
                            // A latitude or longitude of zero or below counts as no fix, and the
                            // fetched position is discarded. For example, lat 0.0 leaves GpsData
                            // untouched and canViewLatLng false.
                            if (trainPosition.lat > 0.0f && trainPosition.lng > 0.0f) {
                                if (detail.trainDetails.GpsData == null) {
                                    detail.trainDetails.GpsData = new SJDTO.GpsData();
                                }
                                detail.trainDetails.GpsData.Latitude = String.valueOf(trainPosition.lat);
                                detail.trainDetails.GpsData.Longitude = String.valueOf(trainPosition.lng);
                                if (!detail.applyTrainPosition(detail.trainDetails, trainPosition)) {
                                    canViewLatLng = true;
                                }
                            }
                        } catch (SocketTimeoutException | SocketException ste) {
                            Common.ignoreException(ste);
                        }
                    }
                    break update;
                }

                // Second source: the schedule fetched by train id. When the fallback date is set
                // it is skipped the same way, leaving trainDetails null.
                try {
                    detail.trainDetails = !holder.builder.parent.usedFallbackDate
                            ? DataFetcher.fetchSj(detail.context, detail.trainId, detail.trainDate) : null;
                } catch (Exception ex) {
                    Common.ignoreException(ex);
                    detail.trainDetails = null;
                }
                if (detail.trainDetails != null && detail.trainDetails.getLatitude() != null && detail.trainDetails.getLongitude() != null && detail.trainDetails.getLatitude().length() >= 1 && detail.trainDetails.getLongitude().length() >= 1) {
                    noLatLng = false;
                } else {
                    noLatLng = true;
                }
                // Here the data is kept, but its GpsData coordinates are cleared. noLatLng keeps
                // the value computed before the clear, so this stage can still be accepted below.
                if (detail.needsScheduleUpdate(detail.trainDetails, noLatLng, null, false) && detail.trainDetails != null) {
                    if (detail.trainDetails.GpsData == null) {
                        detail.trainDetails.GpsData = new SJDTO.GpsData();
                    }
                    detail.trainDetails.GpsData.Latitude = null;
                    detail.trainDetails.GpsData.Longitude = null;
                }
                if (detail.trainDetails != null) {
                    detail.applyLocationStates(detail.trainDetails, detail.mapLocations);
                    detail.addPlaceholderStations(detail.trainDetails);
                    detail.markPassedStations(detail.trainDetails);
                }
                if (!detail.isAdded()) {
                    return;
                }
                boolean outdated = false;
                // A missing or empty timestamp, or the literal 0001-01-01 00:00, leaves the data
                // counted as current. A parse failure does the same.
                if (detail.trainDetails != null && detail.trainDetails.getLastUpdatedDateTime() != null && detail.trainDetails.getLastUpdatedDateTime().length() > 0 && !detail.trainDetails.getLastUpdatedDateTime().equals("0001-01-01 00:00")) {
                    try {
                        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
                        Date lastUpdated = sdf.parse(detail.trainDetails.getLastUpdatedDateTime());
                        long currentTime = System.currentTimeMillis();
                        long last = lastUpdated.getTime();
                        // Data last updated more than three hours ago counts as outdated
                        if ((currentTime - last) / 1000 > 10800L) {
                            // Example: data updated 4 hours ago gives 14400 seconds, which is
                            // above 10800, so this source is rejected and the map-location
                            // fallback runs.
                            outdated = true;
                        }
                    } catch (Exception ignored2) {
                        Common.ignoreException(ignored2);
                    }
                }
                // This source is accepted only with coordinates, data that is not outdated, and at
                // least one station. mapInitInProgress is set only on this path.
                if (!noLatLng && !outdated && detail.trainDetails != null && detail.trainDetails.Stations != null && detail.trainDetails.Stations.length > 0) {
                    detail.mapInitInProgress = true;
                    if (detail.alwaysFetchPosition || detail.trainDetails.getLatitude() == null || detail.trainDetails.getLongitude() == null || detail.trainDetails.getLatitude().length() < 1 || detail.trainDetails.getLongitude().length() < 1) {
                        try {
                            TSDTO.Train trainPosition = DataFetcher.fetchTrain(detail.context, detail.trainId, detail.technicalId, detail.trainDate, holder.builder.parent.resultHolder.scheduledDate);
                            if (trainPosition.lat > 0.0f && trainPosition.lng > 0.0f) {
                                if (detail.trainDetails.GpsData == null) {
                                    detail.trainDetails.GpsData = new SJDTO.GpsData();
                                }
                                detail.trainDetails.GpsData.Latitude = String.valueOf(trainPosition.lat);
                                detail.trainDetails.GpsData.Longitude = String.valueOf(trainPosition.lng);
                                if (!detail.applyTrainPosition(detail.trainDetails, trainPosition)) {
                                    canViewLatLng = true;
                                }
                            }
                        } catch (SocketTimeoutException | SocketException e2) {
                            Common.ignoreException(e2);
                        }
                    }
                    break update;
                }

                // No usable schedule data: build the stations from the map locations
                try {
                    if (!detail.isAdded()) {
                        return;
                    }
                    List<SJDTO.Station> lst = new ArrayList<>(detail.mapLocations.size());
                    // Locations whose signature has no coordinates in StationManager are skipped,
                    // so the station list can be shorter than mapLocations or even empty.
                    for (MapLocation l : detail.mapLocations) {
                        LatLng ll = StationManager.instance().getLatLng(l.signature);
                        if (ll == null) {
                            continue;
                        }
                        SJDTO.Station s = new SJDTO.Station();
                        s.LocationCode = l.signature;
                        s.Latitude = ll.latitude;
                        s.Longitude = ll.longitude;
                        s.HasArrived = l.arrived;
                        s.HasDeparted = l.departed;
                        s.IsCancelled = l.canceled;
                        lst.add(s);
                    }
                    if (!detail.isAdded()) {
                        return;
                    }
                    // The new Main carries only the built stations and, if a position is fetched,
                    // GPS data.
                    detail.trainDetails = new SJDTO.Main();
                    detail.trainDetails.Stations = lst.toArray(new SJDTO.Station[lst.size()]);
                    try {
                        // Unlike the earlier stages, this stage fetches the position without first
                        // checking alwaysFetchPosition or the existing coordinates.
                        TSDTO.Train trainPosition = DataFetcher.fetchTrain(detail.context, detail.trainId, detail.technicalId, detail.trainDate, holder.builder.parent.resultHolder.scheduledDate);
                        if (trainPosition.lat > 0.0f && trainPosition.lng > 0.0f) {
                            if (detail.trainDetails.GpsData == null) {
                                detail.trainDetails.GpsData = new SJDTO.GpsData();
                            }
                            detail.trainDetails.GpsData.Latitude = String.valueOf(trainPosition.lat);
                            detail.trainDetails.GpsData.Longitude = String.valueOf(trainPosition.lng);
                            if (!detail.applyTrainPosition(detail.trainDetails, trainPosition)) {
                                canViewLatLng = true;
                            }
                        }
                    } catch (SocketTimeoutException | SocketException e3) {
                        Common.ignoreException(e3);
                    }
                    detail.markPassedStations(detail.trainDetails);
                    // Set only on this fallback path.
                    detail.skipAutoRefresh = true;
                } catch (Exception ex) {
                    // A failure while building the fallback stations clears trainDetails. The load
                    // still goes on to post MapSetupRunnable below.
                    Common.ignoreException(ex);
                    detail.trainDetails = null;
                }
            }
            // Stays false whenever no stage got a usable live position.
            detail.isLiveRefreshActive = canViewLatLng;
            if (!detail.isAdded()) {
                return;
            }
            // MapSetupRunnable is posted whichever source succeeded, including the case where a
            // failed fallback left trainDetails null.
            detail.getActivity().runOnUiThread(new MapSetupRunnable(this));
        } catch (NumberFormatException nfe) {
            try {
                Common.ignoreException(nfe);
                // getActivity returns null once the fragment is detached, so in that case nothing
                // is posted.
                if (detail.getActivity() == null) {
                    return;
                }
                detail.getActivity().runOnUiThread(new MapNoDataRunnable(this));
            } catch (Exception e) {
                Common.ignoreException(e);
            }
        } catch (SocketTimeoutException | SocketException ste) {
            try {
                Common.ignoreException(ste);
                if (detail.getActivity() == null) {
                    return;
                }
                detail.getActivity().runOnUiThread(new MapConnectionErrorRunnable(this));
            } catch (Exception e) {
                Common.ignoreException(e);
            }
        } catch (Exception ex) {
            try {
                Common.ignoreException(ex);
                if (detail.getActivity() == null) {
                    return;
                }
                detail.getActivity().runOnUiThread(new HideMapLoadingRunnable(this));
            } catch (Exception e) {
                Common.ignoreException(e);
            }
        }
    }
}
