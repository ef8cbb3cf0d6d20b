package com.elvitra.tagtavlan;

import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * UI-thread setup after station loading. Picks the starting station from intent extras, then from
 * a deep link, or else refreshes the current one.
 */
class TrainListActivity$10$1$2 implements Runnable {

    final TrainListActivity$10$1 this$2;

    TrainListActivity$10$1$2(TrainListActivity$10$1 trainListActivity$10$1) {
        this.this$2 = trainListActivity$10$1;
    }

    public void run() {
        // The permission dialog is offered only when at least one notification exists.
        if (this.this$2.this$1.this$0.notificationCount > 0 && !NotificationManagerCompat.from(this.this$2.this$1.val$activity).areNotificationsEnabled()) {
            Common.showNotificationPermissionDialog(this.this$2.this$1.val$activity, TrainListActivity.appPreferences);
        }
        this.this$2.this$1.this$0.updateHeader();
        this.this$2.this$1.this$0.updateDrawer();
        if (this.this$2.this$1.this$0.extendedMode && this.this$2.this$1.this$0.twoPane) {
            ViewGroup viewGroup = (ViewGroup) this.this$2.this$1.this$0.findViewById(R.id.train_list_srl);
            DisplayMetrics displayMetrics = this.this$2.this$1.this$0.getResources().getDisplayMetrics();
            // Width is measured in dp, and two panes are kept from 1100 dp up. Example: 2560 px at
            // density 2.0 is 1280 dp and stays two-pane. 1920 px at 2.0 is 960 dp and drops to one
            // pane.
            if (((float) (((float) displayMetrics.widthPixels) / displayMetrics.density)) < 1100.0f) {
                this.this$2.this$1.this$0.twoPane = false;
                // 8 is View.GONE. The list then takes the full root width.
                this.this$2.this$1.this$0.findViewById(R.id.train_detail_container).setVisibility(8);
                ViewGroup.LayoutParams layoutParams = viewGroup.getLayoutParams();
                layoutParams.width = this.this$2.this$1.this$0.findViewById(R.id.root_view).getWidth();
                viewGroup.setLayoutParams(layoutParams);
            } else {
                ViewGroup.LayoutParams layoutParams2 = viewGroup.getLayoutParams();
                layoutParams2.width = ((int) this.this$2.this$1.this$0.getResources().getDimension(R.dimen.item_width)) * 2;
                viewGroup.setLayoutParams(layoutParams2);
            }
        }
        View extendedModeView = this.this$2.this$1.val$extendedModeView;
        extendedModeView.setVisibility(this.this$2.this$1.this$0.extendedMode ? 0 : 8);
        Menu menu = this.this$2.this$1.val$navigationView.getMenu();
        // The first four items are shown in normal mode, the last two in extended mode.
        int i3 = 0;
        // Assumes the menu holds at least six items, since getItem throws otherwise.
        while (i3 < 6) {
            MenuItem item = menu.getItem(i3);
            boolean z = i3 < 4;
            item.setVisible(z != this.this$2.this$1.this$0.extendedMode);
            i3++;
        }
        // An intent with a "time" extra is applied only when there is no saved state or the saved
        // "time" is older. This way restoring state does not reapply it. All three station extras
        // must be present.
        if ((!this.this$2.this$1.this$0.getIntent().hasExtra("time") || this.this$2.this$1.val$savedInstanceState == null || this.this$2.this$1.val$savedInstanceState.getLong("time", 0) < this.this$2.this$1.this$0.getIntent().getLongExtra("time", 0)) && this.this$2.this$1.this$0.getIntent().hasExtra("station_signature") && this.this$2.this$1.this$0.getIntent().hasExtra("station_name") && this.this$2.this$1.this$0.getIntent().hasExtra("is_departures")) {
            this.this$2.this$1.this$0.stationSignature = this.this$2.this$1.this$0.getIntent().getStringExtra("station_signature");
            this.this$2.this$1.this$0.stationName = this.this$2.this$1.this$0.getIntent().getStringExtra("station_name");
            // Absent filter extras leave both filter fields null.
            this.this$2.this$1.this$0.filterSignature = this.this$2.this$1.this$0.getIntent().getStringExtra("filter_signature");
            this.this$2.this$1.this$0.filterName = this.this$2.this$1.this$0.getIntent().getStringExtra("filter_name");
            this.this$2.this$1.this$0.isDepartures = this.this$2.this$1.this$0.getIntent().getBooleanExtra("is_departures", true);
            this.this$2.this$1.this$0.showPast = this.this$2.this$1.this$0.getIntent().getBooleanExtra("is_past", false);
            // Null lists with include set to true drop any earlier extended filters.
            this.this$2.this$1.this$0.trains = null;
            this.this$2.this$1.this$0.trainsInclude = true;
            this.this$2.this$1.this$0.products = null;
            this.this$2.this$1.this$0.productsInclude = true;
            this.this$2.this$1.this$0.operators = null;
            this.this$2.this$1.this$0.operatorsInclude = true;
            this.this$2.this$1.this$0.stationChanged = true;
            this.this$2.this$1.this$0.onStationSelected();
            TrainListActivity trainListActivity2 = this.this$2.this$1.this$0;
            trainListActivity2.setupNavigationView(this.this$2.this$1.val$navigationView);
            TrainListActivity trainListActivity3 = this.this$2.this$1.this$0;
            trainListActivity3.loadTrains((RecyclerView) this.this$2.this$1.val$trainList, false);
        } else if (StationManager.instance().isLoaded() && (!this.this$2.this$1.this$0.getIntent().hasExtra("time") || this.this$2.this$1.val$savedInstanceState == null || this.this$2.this$1.val$savedInstanceState.getLong("time", 0) < this.this$2.this$1.this$0.getIntent().getLongExtra("time", 0)) && this.this$2.this$1.this$0.getIntent().getData() != null && this.this$2.this$1.this$0.getIntent().getData().getHost() != null && (this.this$2.this$1.this$0.getIntent().getData().getHost().equalsIgnoreCase("railboard.example") || this.this$2.this$1.this$0.getIntent().getData().getHost().equalsIgnoreCase("xn--railboard.example"))) {
            try {
                // No path segment means departures. The first segment is accepted both raw and
                // percent-encoded.
                if (this.this$2.this$1.this$0.getIntent().getData().getPathSegments().size() < 1 || ((String) this.this$2.this$1.this$0.getIntent().getData().getPathSegments().get(0)).equals("avgångar") || ((String) this.this$2.this$1.this$0.getIntent().getData().getPathSegments().get(0)).equals("avg%C3%A5ngar")) {
                    this.this$2.this$1.this$0.isDepartures = true;
                } else if (((String) this.this$2.this$1.this$0.getIntent().getData().getPathSegments().get(0)).equals("ankomster")) {
                    this.this$2.this$1.this$0.isDepartures = false;
                } else {
                    // Jumps to the catch below, which loads trains for the unchanged station
                    // without calling onStationSelected.
                    throw new Exception();
                }
                if (this.this$2.this$1.this$0.getIntent().getData().getPathSegments().size() <= 1 || !((String) this.this$2.this$1.this$0.getIntent().getData().getPathSegments().get(1)).equals("tidigare")) {
                    this.this$2.this$1.this$0.showPast = false;
                } else {
                    this.this$2.this$1.this$0.showPast = true;
                }
                // The third segment names the station and is tried as a short name first.
                if (this.this$2.this$1.this$0.getIntent().getData().getPathSegments().size() > 2) {
                    String str = (String) this.this$2.this$1.this$0.getIntent().getData().getPathSegments().get(2);
                    String name;
                    String signatureByShortName = StationManager.instance().getSignatureByShortName(this.this$2.this$1.val$activity, str);
                    if (signatureByShortName == null) {
                        // The segment may already be a signature; it is kept only if it has a name.
                        name = StationManager.instance().getName(this.this$2.this$1.val$activity, str, false);
                        if (name == null) {
                            str = null;
                        }
                    } else {
                        name = str;
                        str = signatureByShortName;
                    }
                    // An unresolved station leaves the current station and filters as they are,
                    // yet onStationSelected still runs.
                    if (str != null) {
                        if (TrainListActivity.appPreferences.getBoolean("always_use_long_station_names", false)) {
                            name = StationManager.instance().getName(this.this$2.this$1.val$activity, str, true);
                        }
                        this.this$2.this$1.this$0.stationSignature = str;
                        this.this$2.this$1.this$0.stationName = name;
                        this.this$2.this$1.this$0.filterSignature = null;
                        this.this$2.this$1.this$0.filterName = null;
                        this.this$2.this$1.this$0.trains = null;
                        this.this$2.this$1.this$0.trainsInclude = true;
                        this.this$2.this$1.this$0.products = null;
                        this.this$2.this$1.this$0.productsInclude = true;
                        this.this$2.this$1.this$0.operators = null;
                        this.this$2.this$1.this$0.operatorsInclude = true;
                        this.this$2.this$1.this$0.stationChanged = true;
                        // "via" is resolved the same way and becomes the filter station. An
                        // unknown "via" leaves no filter.
                        String queryParameter = this.this$2.this$1.this$0.getIntent().getData().getQueryParameter("via");
                        if (queryParameter != null) {
                            String viaName;
                            String signatureByShortName2 = StationManager.instance().getSignatureByShortName(this.this$2.this$1.val$activity, queryParameter);
                            if (signatureByShortName2 == null) {
                                viaName = StationManager.instance().getName(this.this$2.this$1.val$activity, queryParameter, false);
                                if (viaName == null) {
                                    queryParameter = null;
                                }
                            } else {
                                viaName = queryParameter;
                                queryParameter = signatureByShortName2;
                            }
                            if (queryParameter != null) {
                                if (TrainListActivity.appPreferences.getBoolean("always_use_long_station_names", false)) {
                                    viaName = StationManager.instance().getName(this.this$2.this$1.val$activity, queryParameter, true);
                                }
                                this.this$2.this$1.this$0.filterSignature = queryParameter;
                                this.this$2.this$1.this$0.filterName = viaName;
                            }
                        }
                    }
                }
                this.this$2.this$1.this$0.onStationSelected();
                TrainListActivity trainListActivity4 = this.this$2.this$1.this$0;
                trainListActivity4.setupNavigationView(this.this$2.this$1.val$navigationView);
                TrainListActivity trainListActivity5 = this.this$2.this$1.this$0;
                trainListActivity5.loadTrains((RecyclerView) this.this$2.this$1.val$trainList, false);
            } catch (Exception e) {
                Common.ignoreException(e);
                TrainListActivity trainListActivity6 = this.this$2.this$1.this$0;
                trainListActivity6.setupNavigationView(this.this$2.this$1.val$navigationView);
                TrainListActivity trainListActivity7 = this.this$2.this$1.this$0;
                trainListActivity7.loadTrains((RecyclerView) this.this$2.this$1.val$trainList, false);
            }
        } else {
            TrainListActivity trainListActivity8 = this.this$2.this$1.this$0;
            trainListActivity8.setupNavigationView(this.this$2.this$1.val$navigationView);
            TrainListActivity trainListActivity9 = this.this$2.this$1.this$0;
            // Without a usable intent or link, the current station is refreshed.
            trainListActivity9.refreshTrains((RecyclerView) this.this$2.this$1.val$trainList, true, false, true, false, true);
        }
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) this.this$2.this$1.this$0.findViewById(R.id.train_list_srl);
        swipeRefreshLayout.setOnRefreshListener(new TrainListActivity$10$1$2$1(this));
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        this.this$2.this$1.this$0.handler.post(new TrainListActivity$10$1$2$2(this));
    }
}
