package com.elvitra.tagtavlan;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for working with UMP (User Messaging Platform) and consent preferences.
 * Provides methods to clear consent preferences.
 */
public final class UMPHelper {

    /**
     * Clears IAB consent preferences from SharedPreferences.
     * This will remove all keys starting with "IABTCF_" (IAB TCF consent keys).
     * 
     * @param prefs The SharedPreferences instance to clear consent preferences from
     */
    public static void clearConsentPrefs(SharedPreferences prefs) {
        // Keys are collected first and then removed through one editor, so nothing changes while
        // the keys are iterated. When no key matches, nothing is written.
        List<String> toRemove = new ArrayList<>();
            
        // Find all keys that start with IABTCF_
        for (String child : prefs.getAll().keySet()) {
            if (child.startsWith("IABTCF_")) {
                toRemove.add(child);
            }
        }

        if (!toRemove.isEmpty()) {
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : toRemove) {
                editor.remove(key);
            }
            
            editor.apply();
        }
    }
}
