/*
 * Wraps a plain Locale array into an Android LocaleList with one static call.
 */
package com.elvitra.tagtavlan;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleListUtils {
  public static LocaleList toLocaleList(Locale[] locales) {
    return new LocaleList(locales);
  }
}
