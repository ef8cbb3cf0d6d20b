/*
 * Common parent activity that applies a locale override at construction and a preferred font scale
 * before any content is inflated. onCreate records the system font scale on the application
 * object, then sets the configuration to a fixed preferred scale or to that recorded value.
 * onConfigurationChanged records a new system scale and, when the preference follows the system,
 * applies it and recreates the activity. Subclasses call super.onCreate before setContentView, so
 * inflated text already uses the chosen scale.
 */
package com.elvitra.tagtavlan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

public class BaseActivity extends AppCompatActivity {
    /**
     * Applied in the constructor, ahead of onCreate and any resource lookup.
     */
    public BaseActivity() {
        LocaleUtils.applyOverrideLocale(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Work happens only when the system font scale differs from the value stored on the
            // application; other configuration changes pass through untouched.
            if (newConfig.fontScale != ((Tagtavlan) this.getApplication()).getScale()) {
                ((Tagtavlan) this.getApplication()).setScale(newConfig.fontScale, true);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String fontSize = prefs.getString("font_size", "DEFAULT");
                // With a fixed size preference the system change is still recorded, but the screen
                // keeps its chosen scale and is not recreated.
                if (fontSize.equals("DEFAULT")) {
                    Configuration configuration = this.getResources().getConfiguration();
                    configuration.fontScale = newConfig.fontScale;
                    DisplayMetrics metrics = this.getResources().getDisplayMetrics();
                    WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(metrics);
                    // scaledDensity is derived from fontScale: fontScale 1.2 on a density 2.0
                    // screen gives 2.4, so sp-sized text follows the new scale.
                    metrics.scaledDensity = configuration.fontScale * metrics.density;
                    this.getBaseContext().getResources().updateConfiguration(configuration, metrics);
                    // Recreating runs onCreate again, so every view is inflated anew with the
                    // updated scale.
                    this.recreate();
                }

            }
        } catch(Exception ex) {
            Common.ignoreException(ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String fontSize = prefs.getString("font_size", "DEFAULT");
            Configuration configuration = this.getResources().getConfiguration();
            ((Tagtavlan) this.getApplication()).setScale(configuration.fontScale, false);
            // A preference value that matches no case leaves the system scale in place.
            switch (fontSize) {
                case "DEFAULT":
                    configuration.fontScale = ((Tagtavlan) this.getApplication()).getScale();
                    break;
                case "S_80":
                    configuration.fontScale = 0.8f;
                    break;
                case "S_90":
                    configuration.fontScale = 0.9f;
                    break;
                case "S_100":
                    configuration.fontScale = 1f;
                    break;
                case "S_110":
                    configuration.fontScale = 1.1f;
                    break;
                case "S_120":
                    configuration.fontScale = 1.2f;
                    break;
                case "S_130":
                    configuration.fontScale = 1.3f;
                    break;
                case "S_140":
                    configuration.fontScale = 1.4f;
                    break;
            }
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            this.getBaseContext().getResources().updateConfiguration(configuration, metrics);
        } catch(Exception ex) {
            Common.ignoreException(ex);
        }
    }
}
