/*
 * Runs on the UI thread once station loading has finished, and prepares the train list screen:
 * header, drawer, pane layout and the menu items for the current mode. It then chooses what to
 * show. Explicit intent extras come first, then a link whose path segments set the board type,
 * past mode and station and whose "via" parameter sets a via filter; otherwise the current state
 * is refreshed. Finally it attaches swipe-to-refresh and posts ConsentDialogRunnable to the
 * activity handler.
 */
package com.elvitra.tagtavlan;

import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NotificationManagerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

class TrainListSetupRunnable implements Runnable {

    /**
     * Through loader.startup this gives access to the activity, the host, the views and the saved
     * state.
     */
    final StationLoadRunnable loader;

    TrainListSetupRunnable(StationLoadRunnable loader) {
        this.loader = loader;
    }

    public void run() {
        // The permission dialog is offered only when the activity has notifications to deliver and
        // the system has them turned off.
        if (this.loader.startup.activity.notificationCount > 0 && !NotificationManagerCompat.from(this.loader.startup.host).areNotificationsEnabled()) {
            Common.showNotificationPermissionDialog(this.loader.startup.host, TrainListActivity.appPreferences);
        }
        this.loader.startup.activity.updateHeader();
        this.loader.startup.activity.updateDrawer();
        if (this.loader.startup.activity.extendedMode && this.loader.startup.activity.twoPane) {
            ViewGroup viewGroup = this.loader.startup.activity.findViewById(R.id.train_list_srl);
            DisplayMetrics displayMetrics = this.loader.startup.activity.getResources().getDisplayMetrics();
            // The width is converted to density-independent pixels. For example, 1000 px at
            // density 1.0 is 1000 dp, which is under 1100, so two-pane mode is dropped. 2400 px at
            // density 2.0 is 1200 dp, so it stays.
            if (displayMetrics.widthPixels / displayMetrics.density < 1100.0f) {
                this.loader.startup.activity.twoPane = false;
                // The list then takes the full root width.
                this.loader.startup.activity.findViewById(R.id.train_detail_container).setVisibility(View.GONE);
                ViewGroup.LayoutParams layoutParams = viewGroup.getLayoutParams();
                layoutParams.width = this.loader.startup.activity.findViewById(R.id.root_view).getWidth();
                viewGroup.setLayoutParams(layoutParams);
            } else {
                ViewGroup.LayoutParams layoutParams2 = viewGroup.getLayoutParams();
                // In two-pane mode the list width is fixed at twice the item_width dimension.
                layoutParams2.width = ((int) this.loader.startup.activity.getResources().getDimension(R.dimen.item_width)) * 2;
                viewGroup.setLayoutParams(layoutParams2);
            }
        }
        this.loader.startup.extendedModeView.setVisibility(this.loader.startup.activity.extendedMode ? View.VISIBLE : View.GONE);
        Menu menu = this.loader.startup.navigationView.getMenu();
        // The first four items are shown in normal mode, the last two in extended mode.
        int i = 0;
        while (i < 6) {
            MenuItem item = menu.getItem(i);
            boolean normalModeItem = i < 4;
            item.setVisible(normalModeItem != this.loader.startup.activity.extendedMode);
            i++;
        }
        // Extras are applied when the intent has no time, when there is no saved state, or when
        // the saved time is older than the intent time. An activity restored with a saved time no
        // older than the intent therefore does not apply the same extras again. station_signature,
        // station_name and is_departures must all be present.
        if ((!this.loader.startup.activity.getIntent().hasExtra("time") || this.loader.startup.savedInstanceState == null || this.loader.startup.savedInstanceState.getLong("time", 0) < this.loader.startup.activity.getIntent().getLongExtra("time", 0)) && this.loader.startup.activity.getIntent().hasExtra("station_signature") && this.loader.startup.activity.getIntent().hasExtra("station_name") && this.loader.startup.activity.getIntent().hasExtra("is_departures")) {
            this.loader.startup.activity.stationSignature = this.loader.startup.activity.getIntent().getStringExtra("station_signature");
            this.loader.startup.activity.stationName = this.loader.startup.activity.getIntent().getStringExtra("station_name");
            this.loader.startup.activity.filterSignature = this.loader.startup.activity.getIntent().getStringExtra("filter_signature");
            this.loader.startup.activity.filterName = this.loader.startup.activity.getIntent().getStringExtra("filter_name");
            this.loader.startup.activity.isDepartures = this.loader.startup.activity.getIntent().getBooleanExtra("is_departures", true);
            this.loader.startup.activity.showPast = this.loader.startup.activity.getIntent().getBooleanExtra("is_past", false);
            // A new station resets the train, product and operator filters to empty include lists,
            // which matches the defaults ExtfilterDialogRunnable sends.
            this.loader.startup.activity.trains = null;
            this.loader.startup.activity.trainsInclude = true;
            this.loader.startup.activity.products = null;
            this.loader.startup.activity.productsInclude = true;
            this.loader.startup.activity.operators = null;
            this.loader.startup.activity.operatorsInclude = true;
            this.loader.startup.activity.stationChanged = true;
            this.loader.startup.activity.onStationSelected();
            this.loader.startup.activity.setupNavigationView(this.loader.startup.navigationView);
            this.loader.startup.activity.loadTrains(this.loader.startup.trainList, false);
        } else if (StationManager.instance().isLoaded() && (!this.loader.startup.activity.getIntent().hasExtra("time") || this.loader.startup.savedInstanceState == null || this.loader.startup.savedInstanceState.getLong("time", 0) < this.loader.startup.activity.getIntent().getLongExtra("time", 0)) && this.loader.startup.activity.getIntent().getData() != null && this.loader.startup.activity.getIntent().getData().getHost() != null && (this.loader.startup.activity.getIntent().getData().getHost().equalsIgnoreCase("railboard.example") || this.loader.startup.activity.getIntent().getData().getHost().equalsIgnoreCase("xn--railboard.example"))) {
            try {
                // The first segment picks the board type. No segment, or "avgångar" in plain or
                // percent-encoded form, selects departures; "ankomster" selects arrivals; anything
                // else throws.
                if (this.loader.startup.activity.getIntent().getData().getPathSegments().size() < 1 || this.loader.startup.activity.getIntent().getData().getPathSegments().get(0).equals("avgångar") || this.loader.startup.activity.getIntent().getData().getPathSegments().get(0).equals("avg%C3%A5ngar")) {
                    this.loader.startup.activity.isDepartures = true;
                } else if (this.loader.startup.activity.getIntent().getData().getPathSegments().get(0).equals("ankomster")) {
                    this.loader.startup.activity.isDepartures = false;
                } else {
                    // The bare Exception jumps to the catch below, which loads trains for the
                    // current state without changing the station.
                    throw new Exception();
                }
                // A second segment equal to "tidigare" turns showPast on. A missing or different
                // second segment turns it off.
                if (this.loader.startup.activity.getIntent().getData().getPathSegments().size() <= 1 || !this.loader.startup.activity.getIntent().getData().getPathSegments().get(1).equals("tidigare")) {
                    this.loader.startup.activity.showPast = false;
                } else {
                    this.loader.startup.activity.showPast = true;
                }
                // The optional third segment names the station, either as a short name or as a
                // signature.
                if (this.loader.startup.activity.getIntent().getData().getPathSegments().size() > 2) {
                    String station = this.loader.startup.activity.getIntent().getData().getPathSegments().get(2);
                    String name;
                    // A short name resolves to a signature, and the segment itself then becomes
                    // the display name.
                    String signatureByShortName = StationManager.instance().getSignatureByShortName(this.loader.startup.host, station);
                    if (signatureByShortName == null) {
                        // The segment may already be a signature; it is kept only if it has a name.
                        name = StationManager.instance().getName(this.loader.startup.host, station, false);
                        if (name == null) {
                            station = null;
                        }
                    } else {
                        // For example, a segment "X" that is the short name of signature "S" gives
                        // station "S" with name "X".
                        name = station;
                        station = signatureByShortName;
                    }
                    // An unknown station leaves the current station and filters as they are, but
                    // trains are still loaded below.
                    if (station != null) {
                        // With this preference set, the display name is replaced by the long name
                        // looked up by signature.
                        if (TrainListActivity.appPreferences.getBoolean("always_use_long_station_names", false)) {
                            name = StationManager.instance().getName(this.loader.startup.host, station, true);
                        }
                        this.loader.startup.activity.stationSignature = station;
                        this.loader.startup.activity.stationName = name;
                        // Selecting a linked station clears the via filter and all train, product
                        // and operator filters, just as the extras path does.
                        this.loader.startup.activity.filterSignature = null;
                        this.loader.startup.activity.filterName = null;
                        this.loader.startup.activity.trains = null;
                        this.loader.startup.activity.trainsInclude = true;
                        this.loader.startup.activity.products = null;
                        this.loader.startup.activity.productsInclude = true;
                        this.loader.startup.activity.operators = null;
                        this.loader.startup.activity.operatorsInclude = true;
                        this.loader.startup.activity.stationChanged = true;
                        // The optional "via" parameter is resolved by the same
                        // short-name-or-signature rules. A known value becomes the via filter; an
                        // unknown one leaves it cleared.
                        String via = this.loader.startup.activity.getIntent().getData().getQueryParameter("via");
                        if (via != null) {
                            String viaName;
                            String viaSignatureByShortName = StationManager.instance().getSignatureByShortName(this.loader.startup.host, via);
                            if (viaSignatureByShortName == null) {
                                viaName = StationManager.instance().getName(this.loader.startup.host, via, false);
                                if (viaName == null) {
                                    via = null;
                                }
                            } else {
                                viaName = via;
                                via = viaSignatureByShortName;
                            }
                            if (via != null) {
                                if (TrainListActivity.appPreferences.getBoolean("always_use_long_station_names", false)) {
                                    viaName = StationManager.instance().getName(this.loader.startup.host, via, true);
                                }
                                this.loader.startup.activity.filterSignature = via;
                                this.loader.startup.activity.filterName = viaName;
                            }
                        }
                    }
                }
                // This runs whether or not the link named a known station.
                this.loader.startup.activity.onStationSelected();
                this.loader.startup.activity.setupNavigationView(this.loader.startup.navigationView);
                this.loader.startup.activity.loadTrains(this.loader.startup.trainList, false);
            } catch (Exception e) {
                // Any failure while reading the link, including the bare throw above, skips
                // onStationSelected but still sets up navigation and loads trains.
                Common.ignoreException(e);
                this.loader.startup.activity.setupNavigationView(this.loader.startup.navigationView);
                this.loader.startup.activity.loadTrains(this.loader.startup.trainList, false);
            }
        } else {
            // With neither usable extras nor a usable link, the current state is kept and the list
            // is refreshed.
            this.loader.startup.activity.setupNavigationView(this.loader.startup.navigationView);
            this.loader.startup.activity.refreshTrains(this.loader.startup.trainList, true, false, true, false, true);
        }
        SwipeRefreshLayout swipeRefreshLayout = this.loader.startup.activity.findViewById(R.id.train_list_srl);
        // Each run sets a new listener, replacing any earlier one on this view.
        swipeRefreshLayout.setOnRefreshListener(new TrainListRefreshListener(this));
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // The consent step is posted rather than called, so it runs after the current UI work has
        // finished.
        this.loader.startup.activity.handler.post(new ConsentDialogRunnable(this));
    }
}
