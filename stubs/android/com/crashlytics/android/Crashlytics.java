/*
 * Stand-in for the Crashlytics SDK, which no package registry serves. It is part of stubs/, not of
 * the app: crash reporting cannot reach its service from here, so starting it only logs that it
 * started.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics
{
	public static void start(Context context)
	{
		// No handler for uncaught exceptions is installed here, unlike the SDK's start, so crashes
		// go unreported.
		Log.i("Crashlytics", "crash reporting started for " + context.getPackageName());
	}
}
