/*
 * Keeps a set of background job class names in private preferences and runs them about every
 * fifteen minutes. schedule arms an inexact repeating alarm whose PendingIntent starts this
 * service, and each start hands runScheduled to a new thread. runScheduled reads the names stored
 * by addToSchedule, creates and runs each job, then uploads batched events when an access token
 * exists. schedule and addToSchedule are independent, so a class added after schedule is picked up
 * on the next alarm.
 */
package com.galteren.android.core.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.galteren.android.core.account.AccountAccess;
import com.galteren.android.core.server.EventServer;
import com.galteren.android.core.util.ContextRunnable;

import java.util.HashSet;
import java.util.Set;

/**
 * The background scheduler. schedule() sets a repeating alarm that starts this service; each start
 * runs, on a thread of its own, every ContextRunnable added with addToSchedule, then sends the
 * queued events.
 */
public class ECService extends Service {
    private static final String TAG = "ECService";
    private static final String PREFS = "ec_service";
    private static final String RUNNABLES = "runnables";
    private static final long INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    public static void schedule(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and the same intent give the same PendingIntent on every call, so calling
        // schedule again replaces the existing alarm rather than adding a second one.
        PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, ECService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME does not wake a sleeping device, and the first run comes one interval
        // after this call, not at once.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, pi);
    }

    /**
     * Adds the class to the runs; it is created with its public no-argument constructor each time.
     */
    public static void addToSchedule(Context context, Class<? extends ContextRunnable> runnable) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The set from getStringSet is copied before adding because the preferences' own instance
        // must not be modified; a name already present leaves the set unchanged.
        Set<String> names = new HashSet<String>(prefs.getStringSet(RUNNABLES, new HashSet<String>()));
        names.add(runnable.getName());
        prefs.edit().putStringSet(RUNNABLES, names).commit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Context context = getApplicationContext();
        new Thread(TAG) {
            @Override
            public void run() {
                runScheduled(context);
                // Stops only if no later start has arrived, so an overlapping alarm keeps the
                // service alive until its own thread ends.
                stopSelf(startId);
            }
        }.start();
        // If the process is killed mid-run, the service is not restarted; the next alarm starts it
        // again.
        return START_NOT_STICKY;
    }

    static void runScheduled(Context context) {
        Set<String> names = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(RUNNABLES, new HashSet<String>());
        for (String name : names) {
            // A failing job is logged and the remaining jobs still run, including a job whose
            // class is missing or lacks a public no-argument constructor; set iteration order is
            // unspecified.
            try {
                ((ContextRunnable) Class.forName(name).newInstance()).run(context);
            } catch (Exception e) {
                Log.e(TAG, "could not run " + name, e);
            }
        }
        // Events are sent only when an account token exists; otherwise they stay queued.
        if (AccountAccess.isAccessTokenExists(context)) {
            try {
                EventServer.sendBatchEvents(context);
            } catch (Exception e) {
                Log.e(TAG, "events not sent", e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
