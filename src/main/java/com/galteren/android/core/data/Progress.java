package com.galteren.android.core.data;

import android.content.Context;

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
        throw new UnsupportedOperationException("progress: issue 4");
    }

    public static String getLetterGrade(Context context, Models.ECActivity activity) {
        throw new UnsupportedOperationException("speak grade: issue 6");
    }
}
