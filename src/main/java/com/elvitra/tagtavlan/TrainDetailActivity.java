package com.elvitra.tagtavlan;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

/**
 * Single-pane host of TrainDetailFragment. The intent extras are the fragment's arguments; the
 * fragment sets the toolbar title and enables the stats menu once a train is loaded.
 */
public class TrainDetailActivity extends BaseActivity {
    Toolbar toolbar;
    private Menu menu;
    private boolean statsEnabled = false;
    private boolean transitionOnBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_detail);

        toolbar = findViewById(R.id.toolbar);
        String trainName = getIntent().getStringExtra("item_train_name");
        toolbar.setTitle(trainName != null ? trainName : getIntent().getStringExtra("item_train"));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // On a restore the fragment manager brings the fragment back itself.
        if (savedInstanceState == null) {
            TrainDetailFragment fragment = new TrainDetailFragment();
            fragment.setArguments(getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle());
            getSupportFragmentManager().beginTransaction().add(R.id.train_detail_container, fragment).commit();
        }
    }

    /**
     * Shows the stats item; called once the train's data is shown.
     */
    public void enableStatsMenu() {
        if (getIntent().getBooleanExtra("force_nostats", false)) return;
        statsEnabled = true;
        if (menu != null) menu.findItem(R.id.action_stats).setVisible(true);
    }

    /**
     * A true value closes with the fade used when the detail hands over to a new list.
     */
    public void setTransitionOnBack(boolean transitionOnBack) {
        this.transitionOnBack = transitionOnBack;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (transitionOnBack)
            overridePendingTransition(R.anim.fade_in, R.anim.scale_out_top_right);
        else
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_train_detail, menu);
        menu.findItem(R.id.action_stats).setVisible(statsEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_stats) {
            openStats();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the train's statistics at the station, with the same extras as the fragment's own
     * stats button in two-pane layout.
     */
    private void openStats() {
        TrainDetailFragment fragment = (TrainDetailFragment) getSupportFragmentManager().findFragmentById(R.id.train_detail_container);
        if (fragment == null) return;
        if (fragment.extraMode) {
            fragment.showSnackbarMessage(getString(R.string.not_available_extra_mode));
            return;
        }
        if (fragment.trainId == null || fragment.trainId.isEmpty()
                || fragment.stationSignature == null || fragment.stationSignature.isEmpty()
                || fragment.stationName == null || fragment.stationName.isEmpty())
            return;
        Intent intent = new Intent(this, StatsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("train", fragment.trainId);
        bundle.putString("station_signature", fragment.stationSignature);
        bundle.putString("station_name", fragment.stationName);
        bundle.putBoolean("is_departures", getIntent().getBooleanExtra("is_departures", true));
        bundle.putBoolean("long_station_names", fragment.longStationNames);
        bundle.putString("destination", fragment.getDestination());
        bundle.putStringArrayList("locs", fragment.getLocationCodes());
        String signatureOverride = fragment.getStationSignatureOverride();
        if (signatureOverride != null) {
            bundle.putString("station_signature", signatureOverride);
            bundle.putString("station_name",
                    StationManager.instance().getName(this, signatureOverride, fragment.longStationNames));
        }
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_out_left);
    }
}
