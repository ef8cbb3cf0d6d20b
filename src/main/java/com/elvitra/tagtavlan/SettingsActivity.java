/*
 * Hosts SettingsFragment in settings_container below a toolbar whose navigation icon acts as back.
 */
package com.elvitra.tagtavlan;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        // Unlike NotificationsActivity, this toolbar is never passed to setSupportActionBar, so
        // nothing replaces the title set here.
        toolbar.setTitle(getString(R.string.action_settings));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // After a recreate (language, font size) the fragment manager restores the fragment.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
    }
}
