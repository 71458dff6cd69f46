/*
 * Gives the events database file its own ReflectionDB instance, one per application. Its
 * EventLogEntry table is created when the instance is made rather than on first use.
 */
package com.galteren.android.core.data.db;

import android.content.Context;

import com.galteren.android.core.data.models.InternalModels;

/**
 * The queue of events waiting to be sent by EventQueue.
 */
public class EventsDB extends ReflectionDB {

    private static EventsDB instance;

    private EventsDB(Context context) {
        super(context, "events.db");
        // Made now: callers read the queue inside transactions of their own connections, which a
        // table made on the shared connection would wait for.
        ensureTable(InternalModels.EventLogEntry.class);
    }

    public static synchronized EventsDB getInstance(Context context) {
        // A changed application context gets a new instance, as isFor checks.
        if (!isFor(instance, context)) {
            instance = new EventsDB(context);
        }
        return instance;
    }
}
