package com.galteren.android.core.data;

import android.app.Activity;

import com.galteren.android.core.data.models.Models;

/**
 * The watch, learn and speak activities of one dialog with their progress.
 */
public class ActivityHolder {

    public ActivityHolder(Activity activity, int dialogId, boolean watch, boolean learn, boolean speak) {
        throw new UnsupportedOperationException("dialog activities: issue 6");
    }

    public Models.ECActivity getNextIncompleteActivity(Models.ECActivity after) {
        throw new UnsupportedOperationException("issue 6");
    }

    public Models.ECActivity getWatch() {
        throw new UnsupportedOperationException("issue 6");
    }

    public Models.ECActivity getLearn() {
        throw new UnsupportedOperationException("issue 6");
    }

    public Models.ECActivity getSpeak() {
        throw new UnsupportedOperationException("issue 6");
    }

    public int getWatchProgress() {
        throw new UnsupportedOperationException("issue 6");
    }

    public int getLearnProgress() {
        throw new UnsupportedOperationException("issue 6");
    }

    public int getSpeakProgress() {
        throw new UnsupportedOperationException("issue 6");
    }

    public boolean isSpeakComplete() {
        throw new UnsupportedOperationException("issue 6");
    }
}
