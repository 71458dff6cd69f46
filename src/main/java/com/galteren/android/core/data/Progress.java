/*
 * Reads progress values from ProgressDB, which keeps them as text under a model and a key, and
 * turns them into numbers. It gives a dialog activity's percentage and a letter grade averaged
 * from the speak scores of its lines.
 */
package com.galteren.android.core.data;

import android.content.Context;

import com.galteren.android.core.data.db.ProgressDB;
import com.galteren.android.core.data.models.AbstractModel;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.data.models.Models;
import com.galteren.android.core.util.ECStringUtils;

/**
 * Reads stored progress values.
 */
public class Progress {

    /** A dialog activity's percentage done (watch, learn or speak). */
    public static final String PERCENT = "Progress";
    /** A line's watched mark. */
    public static final String WATCHED = "Watched";
    /** A word's last learn answer: "1" right, "0" wrong. */
    public static final String LEARNED = "Learned";
    /** A line's speak score, from 0 to 1. */
    public static final String SPEAK_SCORE = "SpeakScore";

    /**
     * The value stored under the model and key, or null.
     */
    public static String getProgress(Context context, AbstractModel model, String key) {
        return ProgressDB.getInstance(context).getProgress(model, key);
    }

    /**
     * The activity's percentage done; 0 for none stored or no activity.
     */
    public static int getPercent(Context context, Models.ECActivity activity) {
        String value = activity == null ? null : getProgress(context, activity, PERCENT);
        // Values are stored as text, so one that is not an integer throws NumberFormatException
        // here.
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * The letter of the average score of the dialog's spoken lines, or null before any is spoken.
     */
    public static String getLetterGrade(Context context, Models.ECActivity activity) {
        float sum = 0;
        int spoken = 0;
        // Lines are looked up by the activity's child id, not its own id.
        for (InternalModels.Line line : Content.getLines(context, activity.getChildId())) {
            String score = getProgress(context, line, SPEAK_SCORE);
            // Lines never spoken have no score and are left out of the average rather than counted
            // as zero: scores 0.5 and 1.0 with a third line unspoken give 0.75, not 0.5.
            if (score != null) {
                sum += Float.parseFloat(score);
                spoken++;
            }
        }
        return spoken == 0 ? null : ECStringUtils.getGrade(sum / spoken);
    }
}
