/*
 * Stores a progress value for a model and key in ProgressDB, replacing any value already there, so
 * Progress.getProgress reads it back.
 */
package com.galteren.android.core.data;

import android.content.Context;

import com.galteren.android.core.data.db.ProgressDB;
import com.galteren.android.core.data.models.AbstractModel;

/**
 * Writes progress values that Progress reads back.
 */
public class InternalProgress {

    public static void setProgress(Context context, AbstractModel model, String key, String value) {
        ProgressDB.getInstance(context).setProgress(model, key, value);
    }
}
