package com.galteren.android.core.data;

import android.content.Context;

import com.galteren.android.core.data.db.ProgressDB;
import com.galteren.android.core.data.models.AbstractModel;
import com.galteren.android.core.data.models.Models;

/**
 * Reads stored progress values.
 */
public class Progress {

    /**
     * The value stored under the model and key, or null.
     */
    public static String getProgress(Context context, AbstractModel model, String key) {
        return ProgressDB.getInstance(context).getProgress(model, key);
    }

    public static String getLetterGrade(Context context, Models.ECActivity activity) {
        throw new UnsupportedOperationException("speak grade: issue 6");
    }
}
