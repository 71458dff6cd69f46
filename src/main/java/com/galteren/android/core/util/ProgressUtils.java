/*
 * Queries stored progress across a dialog's activities.
 */
package com.galteren.android.core.util;

import android.content.Context;

import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.Progress;
import com.galteren.android.core.data.models.Models;

public class ProgressUtils {

    /**
     * True once learn mode stored a result for the dialog, even one with no right answer.
     */
    public static boolean isLearnHasProgress(Context context, Models.Dialog dialog) {
        for (Models.ECActivity activity : Content.getDialogActivities(context, dialog.getId())) {
            // This checks only that a PERCENT value exists, not its size, so a stored 0 still
            // counts.
            if (activity.getTypeId() == Models.ECActivity.LEARN && Progress.getProgress(context, activity, Progress.PERCENT) != null) {
                return true;
            }
        }
        return false;
    }
}
