/*
 * Shows the about screen: it installs its own toolbar as the action bar, sets the title, makes the
 * navigation icon act as Back and renders the about text in a monospace font.
 */
package com.elvitra.tagtavlan;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        final Toolbar toolbar = findViewById(R.id.about_toolbar);
        setSupportActionBar(toolbar);
        // The title is set from a runnable posted to the toolbar's queue, so it runs only after
        // onCreate and the action bar setup have finished.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle(getString(R.string.title_activity_about));
            }

        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
        });

        TextView aboutText = findViewById(R.id.about_text);
        aboutText.setTypeface(Typeface.MONOSPACE);
    }
}
