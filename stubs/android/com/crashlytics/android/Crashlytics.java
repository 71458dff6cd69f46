/*
 * Stand-in for the Crashlytics SDK, which no package registry serves. It is part of stubs/, not of
 * the app: crash reporting cannot reach its service from here, so starting it only records that it
 * was started and logs uncaught exceptions before handing them on.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics
{
	private static boolean started;

	public static synchronized void start(Context context)
	{
		if (started)
		{
			return;
		}
		started = true;
		final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e)
			{
				Log.e("Crashlytics", "crash in " + t.getName(), e);
				if (next != null)
				{
					next.uncaughtException(t, e);
				}
			}
		});
		Log.i("Crashlytics", "crash reporting started for " + context.getPackageName());
	}

	public static boolean isStarted()
	{
		return started;
	}
}
