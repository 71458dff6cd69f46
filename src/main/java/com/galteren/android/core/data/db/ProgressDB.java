package com.galteren.android.core.data.db;

import android.content.Context;

/**
 * The progress database: word states, the units they are linked to, and progress values.
 */
public class ProgressDB extends ReflectionDB {

    private static ProgressDB instance;

    private ProgressDB(Context context) {
        super(context, "progress.db");
    }

    public static synchronized ProgressDB getInstance(Context context) {
        if (!isFor(instance, context)) {
            instance = new ProgressDB(context);
        }
        return instance;
    }
}
