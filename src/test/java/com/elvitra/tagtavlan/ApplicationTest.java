/*
 * Tests that the app picks up the language chosen in settings when the process starts again, and
 * that choosing no language clears both the app's own override and the system's per-app locale
 * list.
 */
package com.elvitra.tagtavlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.LocaleManager;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    /**
     * Runs after each test and reapplies whatever locale is stored, so a language set here does
     * not carry into later tests in the same run.
     */
    @After
    public void resetLocale() {
        LocaleUtils.applyStoredLocale(RuntimeEnvironment.getApplication(), true);
    }

    @Test
    public void applicationStartsAndAppliesTheChosenLanguage() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Tagtavlan);

        // as the settings screen does when a language is picked
        LocaleUtils.setLocale(app, new Locale("sv"), true);
        // the next start of the process begins with nothing in memory
        LocaleUtils.locale = null;
        // With the default set to US English, the Swedish check below passes only if onCreate
        // applies the stored choice rather than falling back to the default.
        Locale.setDefault(Locale.US);
        app.onCreate();

        // The stored preference is expected in upper case even though the locale was set as "sv".
        assertEquals("SV", PreferenceManager.getDefaultSharedPreferences(app).getString("locale", null));
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("sv", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // No language clears the override, the system's too
        LocaleUtils.setLocale(app, null, true);
        assertNull(LocaleUtils.locale);
        assertTrue(app.getSystemService(LocaleManager.class).getApplicationLocales().isEmpty());
    }
}
