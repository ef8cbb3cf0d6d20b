/*
 * Keeps an app-wide locale override in a static field. It applies the override to the JVM default
 * locale, to activity contexts through an override configuration, and, on Android 13 and later, to
 * the system's per-app locale setting.
 */
package com.elvitra.tagtavlan;

import android.app.Application;
import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.view.ContextThemeWrapper;

import java.util.Locale;

public class LocaleUtils
{
	public static Locale locale;
	/**
	 * Captured only on the first setLocale call, so it keeps the locale that was in effect before
	 * any override.
	 */
	private static Locale defaultLocale;

	public static void setLocale(Context context, Locale newLocale, boolean asOS)
	{
		if (defaultLocale == null)
		{
			defaultLocale = Locale.getDefault();
		}

		locale = newLocale;

		// Override default locale if specified
		if (locale != null)
		{
			Locale.setDefault(locale);
		}

		// Set for the OS only if requested and supported
		if (asOS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			LocaleManager localeManager = context.getSystemService(LocaleManager.class);
			// A null locale clears the per-app locale with an empty list.
			localeManager.setApplicationLocales(locale != null ? new LocaleList(locale) : new LocaleList());
		}
	}

	public static void applyConfiguration(Application application, Configuration configuration)
	{
	}

	public static void applyOverrideLocale(ContextThemeWrapper context)
	{
		if (locale != null)
		{
			Configuration config = new Configuration();
			config.setLocale(locale);
			context.applyOverrideConfiguration(config);
		}
	}

	/**
	 * If no override was ever set, defaultLocale is still null when read here, so locale becomes
	 * null and the JVM default stays as it is; the system per-app locale is then cleared
	 * separately.
	 */
	public static void applyStoredLocale(Context context, boolean asOS)
	{
		LocaleUtils.setLocale(context, defaultLocale, false);

		if (asOS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			LocaleManager localeManager = context.getSystemService(LocaleManager.class);
			localeManager.setApplicationLocales(new LocaleList());
		}
	}
}
