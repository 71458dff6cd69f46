package com.galteren.android.core.data.db;

import android.content.Context;

/**
 * The queue of events waiting to be sent by EventQueue.
 */
public class EventsDB extends ReflectionDB {

    private static EventsDB instance;

    private EventsDB(Context context) {
        super(context, "events.db");
    }

    public static synchronized EventsDB getInstance(Context context) {
        if (!isFor(instance, context)) {
            instance = new EventsDB(context);
        }
        return instance;
    }
}
