/*
 * Keeps the app language in step with the system per-app locale on Android 13 and later. It also
 * keeps the "locale" preference in step, applies the language through LocaleUtils, and asks
 * widgets to refresh when the language changes. It also holds process-wide UI state: a display
 * scale, a user-override flag and a refresh-pending flag. The refresh-pending flag is set by the
 * MemoryBoss listener callback and read-and-cleared by consumeRefreshPending. onCreate resolves
 * and applies the locale first, then creates MemoryBoss and registers it for component callbacks.
 */
package com.elvitra.tagtavlan;

import android.app.Application;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import androidx.preference.PreferenceManager;

import java.util.Locale;

public class Tagtavlan extends Application implements MemoryBoss.MemoryBossListener {
    private MemoryBoss memoryBoss;
    private boolean refreshPending = false;
    private boolean userOverride = false;
    private boolean userOverrideSet = false;
    private float scale = -1;
    private String currentLocale = null;

    /**
     * Matches the language of the first per-app locale against each non-"DEFAULT" entry of
     * settings_locale_values, comparing lowercased language codes; the last matching entry wins
     * and no match leaves "DEFAULT". For example, a system locale sv-SE gives "sv", and an entry
     * such as "SV" becomes new Locale("sv").getLanguage() = "sv" and is chosen. The result is
     * written to the "locale" preference and cached in currentLocale. On any exception the stored
     * preference is returned instead and nothing is written.
     */
    private String resolveAppLocale() {
        // Map system per-app locale to the in-app settings value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String resolved = "DEFAULT";

        try {
            LocaleManager localeManager = getSystemService(LocaleManager.class);
            LocaleList locales = localeManager.getApplicationLocales();

            // An empty list means no per-app locale is set, so "DEFAULT" is kept and stored.
            if (locales.size() >= 1 ) {
                String lang = locales.get(0).getLanguage();

                String values[] = getResources().getStringArray(R.array.settings_locale_values);
                for(String value : values) {
                    if(value.equals("DEFAULT")) continue;

                    String vlang = new Locale(value.toLowerCase(Locale.US)).getLanguage();
                    if(lang.toLowerCase(Locale.US).equals(vlang)) {
                        resolved = value;
                    }
                }
            }

            if (resolved == null) {
                resolved = "DEFAULT";
            }
            // apply() writes asynchronously, so a read on the same thread right after still sees
            // the new value through the in-memory preferences.
            prefs.edit().putString("locale", resolved).apply();
        }
        catch(Exception e) {
            Common.ignoreException(e);
            resolved = prefs.getString("locale", "DEFAULT");
        }

        // Cached so onConfigurationChanged can tell whether the resolved locale differs from the
        // last one applied.
        currentLocale = resolved;
        return resolved;
    }

    @Override
    public void onUiHidden() {
        // Remember that a refresh is pending until it is consumed.
        refreshPending = true;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * A negative scale means none has been set yet, so callers get 1.0 until then.
     */
    public float getScale() { return scale < 0 ? 1.0f : scale; }
    public boolean isUserOverride() { return userOverride; }
    public boolean isUserOverrideSet() { return userOverrideSet; }

    /**
     * The first value wins unless force is true; for example, setScale(1.5f, false) then
     * setScale(2f, false) leaves 1.5.
     */
    public void setScale(float scale, boolean force) {
        if(force || this.scale < 0) {
            this.scale = scale;
        }
    }

    /**
     * userOverrideSet lets callers tell an explicit false from a value that was never set.
     */
    public void setUserOverride(boolean override) {
        this.userOverride = override;
        this.userOverrideSet = true;
    }

    /**
     * Read-and-clear, so each UI-hidden event is reported to only one caller.
     */
    public boolean consumeRefreshPending() {
        boolean pending = refreshPending;
        refreshPending = false;
        return pending;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On Android 13 and later a configuration change may carry a per-app locale chosen in
        // system settings. When the resolved value differs from the cached one, the new locale is
        // applied and the base context's configuration is used instead of newConfig. Widgets are
        // then refreshed and the generic path below is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String prevLocale = currentLocale;
            String newLocale = resolveAppLocale();
            if (!newLocale.equals(prevLocale)) {
                if (newLocale.equals("DEFAULT")) {
                    LocaleUtils.applyStoredLocale(this, false);
                } else {
                    LocaleUtils.setLocale(this, new Locale(newLocale.toLowerCase(Locale.US)), false);
                }
                Configuration conf = this.getBaseContext().getResources().getConfiguration();
                LocaleUtils.applyConfiguration(this, conf);
                Common.sendWidgetRefresh(this);
                return;
            }
        }

        LocaleUtils.applyConfiguration(this, newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String locale;
            boolean localeChanged = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Read before resolveAppLocale, because that call overwrites the same preference
                // key.
                String storedLocale = prefs.getString("locale", "DEFAULT");
                String resolvedLocale = resolveAppLocale();
                locale = resolvedLocale;
                localeChanged = !storedLocale.equals(resolvedLocale);
            } else {
                locale = prefs.getString("locale", "DEFAULT");
            }

            // "DEFAULT" leaves the system locale untouched.
            if (!locale.equals("DEFAULT")) {
                LocaleUtils.setLocale(this, new Locale(locale.toLowerCase(Locale.US)), true);
                Configuration conf = this.getBaseContext().getResources().getConfiguration();
                LocaleUtils.applyConfiguration(this, conf);
            }
            if (localeChanged) {
                Common.sendWidgetRefresh(this);
            }
        }
        catch(Exception e) {
            Common.ignoreException(e);
        }

        // Kept in its own try so a locale failure above cannot stop MemoryBoss from being
        // registered.
        try {
            memoryBoss = new MemoryBoss(this);
            registerComponentCallbacks(memoryBoss);
        }
        catch(Exception e) {
            Common.ignoreException(e);
        }
    }
}
