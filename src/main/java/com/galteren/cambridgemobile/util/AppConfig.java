/*
 * Sets up app-wide configuration on top of Config. configure() first empties a private
 * SharedPreferences store, then starts Crashlytics unless manifest meta-data turns it off, and
 * then reads the partner ID and OAuth consumer credentials from string resources and passes them
 * to the inherited configure overload. The tracking ID and VPT URL getters each pick a string
 * resource for the environment Config reports and resolve it through getResourceValue. A static
 * field caches the preference store for all methods.
 */
package com.galteren.cambridgemobile.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.galteren.android.core.util.Config;
import com.galteren.cambridgemobile.R;

/**
 * The main storage facility for all application-level variables.
 * 
 */
public class AppConfig extends Config
{
	private static final String APP_CONFIG_PREFERENCE_NAME = "appConfigPreference";
	/**
	 * Cached store, set by initAppConfigPreference or lazily by getAppConfigPreference.
	 */
	private static SharedPreferences appConfigPreference;

	/**
	 * Store global or commonly used values regardless of environment i.e. endpoints, service
	 * path, global constants
	 * 
	 */
	public static void configure(final Context context)
	{
		// Runs first, so every configure call discards values stored by any earlier run.
		initAppConfigPreference(context);

		// The manifest must declare application meta-data, since metaData is read without a null
		// check.
		ApplicationInfo appInfo = getPackageApplicationInfo(context, PackageManager.GET_META_DATA);
		// A missing key reads as false from the Bundle, so Crashlytics is tried unless the
		// manifest sets this flag to true.
		boolean disableCrashlytics = appInfo.metaData.getBoolean("com.galteren.DisableCrashlytics");
		if (!disableCrashlytics)
		{
			startCrashlytics(context, appInfo);
		}

		/*
		 * Application statics.
		 */
		Integer partnerID = Integer.parseInt(context.getString(R.string.partner_id));
		// Consumer Key
		String consumerKey = context.getString(R.string.oauth_key);
		// Consumer Secret
		String consumerSecret = context.getString(R.string.oauth_secret);

		/*
		 * Store the common AppConfig values.
		 */
		configure(context, partnerID, consumerKey, consumerSecret);
	}

	public static String getTrackingID(final Context context)
	{
		assert context != null;
		assert getEnvironment(context) != null;

		Integer resourceID;
		// Maps PROD, QA and DEV to their own resource; getEnvironment is called again here and in
		// the error message rather than reused.
		switch (getEnvironment(context))
		{
		case PROD:
			resourceID = R.string.tracking_id_prod;
			break;
		case QA:
			resourceID = R.string.tracking_id_qa;
			break;
		case DEV:
			resourceID = R.string.tracking_id_dev;
			break;
		default:
			// Any environment beyond the three handled throws an Error, not an exception.
			throw new Error(String.format("Environment not in case statement: %s", getEnvironment(context)));
		}
		return getResourceValue(context, resourceID);
	}

	public static String getVptURL(final Context context)
	{
		assert context != null;
		assert getEnvironment(context) != null;

		Integer resourceID;
		switch (getEnvironment(context))
		{
		case PROD:
			resourceID = R.string.vpt_prod;
			break;
		case QA:
			resourceID = R.string.vpt_qa;
			break;
		case DEV:
			resourceID = R.string.vpt_dev;
			break;
		default:
			throw new Error(String.format("Environment not in case statement: %s", getEnvironment(context)));
		}
		return getResourceValue(context, resourceID);
	}

	/**
	 * Load the {@link SharedPreferences} used for storing app config values and clear them.
	 * 
	 * @param context
	 */
	protected static void initAppConfigPreference(Context context)
	{
		// Always reloads the store, replacing whatever getAppConfigPreference may have cached.
		appConfigPreference = context.getSharedPreferences(APP_CONFIG_PREFERENCE_NAME, Context.MODE_PRIVATE);
		clearAppConfigPreference();
	}

	/**
	 * Unlike initAppConfigPreference, the lazy path does not clear existing values.
	 */
	protected static SharedPreferences getAppConfigPreference(Context context)
	{
		SharedPreferences preference;
		if (appConfigPreference != null)
		{
			preference = appConfigPreference;
		}
		else
		{
			preference = context.getSharedPreferences(APP_CONFIG_PREFERENCE_NAME, Context.MODE_PRIVATE);
			appConfigPreference = preference;
		}
		return preference;
	}

	protected static void clearAppConfigPreference()
	{
		if (appConfigPreference != null)
		{
			// commit writes synchronously, so the clear is finished before configure goes on to
			// store new values.
			appConfigPreference.edit().clear().commit();
		}
	}

	private static void startCrashlytics(final Context context, ApplicationInfo appInfo)
	{
		String apiKey = appInfo.metaData.getString("com.crashlytics.ApiKey");
		// Without an ApiKey entry in meta-data, Crashlytics is skipped without logging anything.
		if (apiKey != null)
		{
			Log.i(AppConfig.class.getName(), "Crashlytics starting...");
			Crashlytics.start(context);
			Log.i(AppConfig.class.getName(), "Crashlytics started");
		}
	}
}
