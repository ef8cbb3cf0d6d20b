/*
 * Builds the settings screen from R.xml.preferences and attaches a listener to each interactive
 * preference. Changing the language or the font size recreates the host activity so the screen is
 * built again with the new value. The location switch is turned on only once a location permission
 * is held, either at once or later through onRequestPermissionsResult. The extra mode switch and
 * the erase actions first pass through confirmation dialogs. The field dialogShowing is shared by
 * every listener that opens a dialog, so a tap arriving while it is set opens nothing new.
 */
package com.elvitra.tagtavlan;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.moshi.Moshi;
import com.takisoft.preferencex.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The preferencex version of PreferenceFragmentCompat is used, so preferences are set up in
 * onCreatePreferencesFix rather than in onCreatePreferences.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Set to true just before a dialog is shown and back to false by each of that dialog's buttons
     * and by its dismiss listener. Extra mode, both erase actions and the cookie information check
     * it before opening anything.
     */
    private boolean dialogShowing=false;
    /**
     * Only grantResults[0] decides the outcome, and it belongs to ACCESS_COARSE_LOCATION because
     * that is the first entry of the requested array. A grant turns the switch on through
     * setChecked. A denial leaves it off, because the change listener had already refused the
     * change.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // 33825 is the same request code passed by both location requests in the gps_list
        // listener. Results for other codes are ignored here.
        if (requestCode == 33825) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ((SwitchPreferenceCompat) findPreference("gps_list")).setChecked(true);
            }
        }
    }

    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
        // The hierarchy must be loaded before any findPreference call below. The keys locale,
        // font_size, gps_list and extra_mode are used without a null check, so they must exist in
        // this resource; the other keys are checked first.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        try {
            // The summary is the app_version string resource formatted with the version text. The
            // null check and the catch keep a missing preference or a bad format string from
            // stopping the rest of the setup.
            if (findPreference("app_version") != null)
                findPreference("app_version").setSummary(String.format(getString(R.string.app_version), "1.14.1c"));
        } catch (Exception e) {
            Common.ignoreException(e);
        }

        // newLanguage is the stored string value of the chosen entry. "DEFAULT" re-applies the
        // stored locale through LocaleUtils; any other value becomes the language of a new Locale.
        // In both cases the application configuration is updated from the base context's resources
        // before the activity is rebuilt.
        findPreference("locale").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newLanguage) {
                String newLang = (String)newLanguage;
                if (newLang.equals("DEFAULT")) {
                    LocaleUtils.applyStoredLocale(getContext(), true);
                    LocaleUtils.applyConfiguration(getActivity().getApplication(), getActivity().getApplication().getBaseContext().getResources().getConfiguration());
                } else {
                    LocaleUtils.setLocale(getContext(),new Locale(newLang.toLowerCase(Locale.US)),true);
                    LocaleUtils.applyConfiguration(getActivity().getApplication(), getActivity().getApplication().getBaseContext().getResources().getConfiguration());
                }
                Common.sendWidgetRefresh(getContext());
                // recreate rebuilds the activity with the new configuration, and
                // overridePendingTransition(0, 0) removes the transition animation so the screen
                // seems to change in place. Returning true lets the new value be stored.
                getActivity().recreate();
                getActivity().overridePendingTransition(0, 0);
                return true;
            }
        });

        // The new size is accepted (true) and the activity is recreated without animation, so its
        // views are built again after the change.
        findPreference("font_size").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                getActivity().recreate();
                getActivity().overridePendingTransition(0, 0);
                return true;
            }
        });

        {
            // Declared final so the dialog callback inside the listener can turn the switch on
            // itself once the permission check passes.
            final SwitchPreferenceCompat gpsListPref= findPreference("gps_list");
            gpsListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Turning the switch off always goes through (true at the end). Only turning
                    // it on is checked against permissions.
                    boolean isChecked = ((Boolean) newValue);

                    // If isChecked, check for permission
                    if (isChecked) {
                        try {
                            // shouldShowRequestPermissionRationale returns true after an earlier
                            // denial of coarse location. In that case an explanation dialog is
                            // shown and the change is refused for now; pressing OK then either
                            // requests the permissions or turns the switch on directly.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                new MaterialAlertDialogBuilder(getActivity())
                                        .setMessage(getString(R.string.location_permission_info))
                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Either coarse or fine location is enough. Both
                                                // permissions are requested only when neither is
                                                // granted.
                                                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                                    requestPermissions(
                                                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                                            33825);
                                                } else {
                                                    // setChecked changes and stores the value without
                                                    // calling this change listener again, so the
                                                    // permission check does not run a second time.
                                                    gpsListPref.setChecked(true);
                                                }
                                            }
                                        })
                                        .show();
                                // Refusing keeps the switch off while the dialog is up, so it
                                // turns on only through the OK path.
                                return false;
                            }
                            // No Permission
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                        33825);
                                // The change is refused here. The result arrives in onRequestPermissionsResult under
                                // request code 33825.
                                return false;
                            }
                            // One of the location permissions is already held, so the change is
                            // accepted as it is.
                            return true;
                        } catch (Exception e) {
                            // Any exception during the check or the request refuses the change and
                            // leaves the switch off.
                            Common.ignoreException(e);
                            return false;
                        }
                    }
                    return true;
                }
            });
        }
        {
            // Turning extra mode on is always refused by the listener itself. The switch turns on
            // only when the warning dialog's positive button calls setChecked(true). Turning it
            // off is accepted at once.
            final SwitchPreferenceCompat extraModePref= findPreference("extra_mode");
            extraModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = ((Boolean)newValue);
                    if (isChecked) {
                        // While another dialog is marked as showing, the change is refused and no
                        // second warning appears.
                        if (!dialogShowing) {
                            dialogShowing = true;
                            new MaterialAlertDialogBuilder(getContext())
                                    .setTitle(getString(R.string.warning))
                                    .setMessage(getString(R.string.extra_mode_warning))
                                    .setPositiveButton(getString(R.string.i_know_what_im_doing), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // setChecked stores true without going through this
                                            // listener, so the warning does not appear again.
                                            extraModePref.setChecked(true);
                                            dialogShowing = false;
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.nope_out), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialogShowing = false;
                                        }
                                    })
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        // The dismiss listener also covers leaving the dialog with
                                        // the back key or by tapping outside it, where no button
                                        // handler runs, so dialogShowing cannot stay set.
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            dialogShowing = false;
                                        }
                                    })
                                    .show();
                        }
                        return false;
                    }
                    return true;
                }
            });
        }

            // On API 26 (O) and later, the app's own notification settings screen is opened by
            // package name. Older versions lack that action, so the general app details page is
            // opened through a package: URI. Both use the same package name as this file.
            if ((findPreference("open_notification_settings")) != null) {
                findPreference("open_notification_settings")
                       .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            // FLAG_ACTIVITY_NEW_TASK starts the system settings screen as a
                            // separate task.
                            intent=new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE,"com.elvitra.tagtavlan");
                        } else {
                            intent=new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.elvitra.tagtavlan"));
                        }
                        startActivity(intent);
                        return true;
                    }
                });
            }

        // Favourites are erased only after the positive button of the second dialog. Cancelling or
        // dismissing at either step leaves them as they are. The click is always reported as
        // handled.
        if ((findPreference("erase_favourites")) != null) {
            findPreference("erase_favourites")
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            if (!dialogShowing) {
                                dialogShowing=true;
                                new MaterialAlertDialogBuilder(getContext())
                                        .setMessage(getString(R.string.confirm_erase_favourites))
                                        .setPositiveButton(getString(R.string.erase), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialogShowing=true;
                                                new MaterialAlertDialogBuilder(getContext())
                                                        .setMessage(getString(R.string.confirm_erase_favourites_sure))
                                                        .setPositiveButton(getString(R.string.erase), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                // The erased state is stored as the Moshi JSON of an
                                                                // empty Favourite array ("[]") under "favourites" in
                                                                // the "prefs" file. The key is overwritten, not
                                                                // removed, so a reader parsing it gets an empty
                                                                // list.
                                                                List<Favourite> favourites = new ArrayList<>();
                                                                SharedPreferences.Editor editor = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
                                                                editor.putString("favourites", new Moshi.Builder().build().adapter(Favourite[].class).toJson(favourites.toArray(new Favourite[favourites.size()])));
                                                                // apply writes to disk asynchronously, so the
                                                                // snackbar below is shown without waiting for the
                                                                // write.
                                                                editor.apply();
                                                                // The snackbar is anchored to the preference list
                                                                // view of this fragment.
                                                                Common.showSnackbar(getListView(), null, getString(R.string.erased_favourites), Snackbar.LENGTH_SHORT, false);
                                                                dialogShowing = false;
                                                            }
                                                        })
                                                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialogShowing = false;
                                                            }
                                                        })
                                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                                dialogShowing = false;
                                                            }
                                                        })
                                                        .show();
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialogShowing = false;
                                            }
                                        })
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                dialogShowing = false;
                                            }
                                        })
                                        .show();
                            }
                            return true;
                        }
                    });
        }

        // Same two-step confirmation as erase_favourites. Here the final step empties the whole
        // "notifications" preferences file instead of writing a value.
        if ((findPreference("erase_notifications")) != null) {
            findPreference("erase_notifications")
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            if (!dialogShowing) {
                                dialogShowing=true;
                                new MaterialAlertDialogBuilder(getContext())
                                        .setMessage(getString(R.string.confirm_erase_notifications))
                                        .setPositiveButton(getString(R.string.clear), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialogShowing=true;
                                                new MaterialAlertDialogBuilder(getContext())
                                                        .setMessage(getString(R.string.confirm_erase_notifications_sure))
                                                        .setPositiveButton(getString(R.string.clear), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                // clear() removes every key in the "notifications"
                                                                // file only; the "prefs" file and others are not
                                                                // touched.
                                                                getActivity().getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().clear().apply();
                                                                Common.showSnackbar(getListView(), null, getString(R.string.erased_notifications), Snackbar.LENGTH_SHORT, false);
                                                                dialogShowing = false;
                                                            }
                                                        })
                                                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialogShowing = false;
                                                            }
                                                        })
                                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                                dialogShowing = false;
                                                            }
                                                        })
                                                        .show();
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialogShowing = false;
                                            }
                                        })
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                dialogShowing = false;
                                            }
                                        })
                                        .show();
                            }
                            return true;
                        }
                    });
        }

        // The application object must be a Tagtavlan. When its isUserOverride() returns true, the
        // entry is hidden and gets no click listener. Otherwise a click shows an informational
        // dialog whose OK button and dismissal reset dialogShowing.
        if (findPreference("cookie_information")!=null) {
            if (((Tagtavlan) getActivity().getApplication()).isUserOverride()) {
                findPreference("cookie_information").setVisible(false);
            } else {
                findPreference("cookie_information")
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                if (!dialogShowing) {
                                    dialogShowing=true;
                                    new MaterialAlertDialogBuilder(getContext())
                                            .setTitle(getString(R.string.cookie_title))
                                            .setMessage(getString(R.string.cookie_warning))
                                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialogShowing = false;
                                                }
                                            })
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    dialogShowing=false;
                                                }
                                            })
                                            .show();
                                    dialogShowing=true;
                                }
                                return true;
                            }
                        });
            }

        }


    }
}
