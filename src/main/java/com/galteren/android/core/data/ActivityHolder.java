/*
 * Picks the dialog's watch, learn and speak activities from the stored ones once, at construction.
 * It answers progress questions about them through Progress.getPercent, given the held Activity as
 * context. getNextIncompleteActivity walks them in a fixed order to find what to do next.
 */
package com.galteren.android.core.data;

import android.app.Activity;

import com.galteren.android.core.data.models.Models;

/**
 * The watch, learn and speak activities of one dialog (those asked for) with their progress.
 */
public class ActivityHolder {

    private final Activity activity;
    private Models.ECActivity watch;
    private Models.ECActivity learn;
    private Models.ECActivity speak;

    public ActivityHolder(Activity activity, int dialogId, boolean watch, boolean learn, boolean speak) {
        this.activity = activity;
        // Only the requested types are kept; if several stored activities share a type, the last
        // one wins.
        for (Models.ECActivity a : Content.getDialogActivities(activity, dialogId)) {
            if (watch && a.getTypeId() == Models.ECActivity.WATCH) {
                this.watch = a;
            } else if (learn && a.getTypeId() == Models.ECActivity.LEARN) {
                this.learn = a;
            } else if (speak && a.getTypeId() == Models.ECActivity.SPEAK) {
                this.speak = a;
            }
        }
    }

    /**
     * The first activity after the given one (from the start for null), in the order watch,
     * learn, speak, that is not complete; null when none is left.
     */
    public Models.ECActivity getNextIncompleteActivity(Models.ECActivity after) {
        // passed turns true once after has been seen, so only later activities are returned; if
        // after is none of the three, the result is null.
        boolean passed = after == null;
        for (Models.ECActivity a : new Models.ECActivity[] { watch, learn, speak }) {
            if (a == null) {
                continue;
            }
            if (passed && Progress.getPercent(activity, a) < 100) {
                return a;
            }
            // Example: after = learn, with watch and speak both under 100, skips watch and returns
            // speak.
            passed |= a.equals(after);
        }
        return null;
    }

    public Models.ECActivity getWatch() {
        return watch;
    }

    public Models.ECActivity getLearn() {
        return learn;
    }

    public Models.ECActivity getSpeak() {
        return speak;
    }

    public int getWatchProgress() {
        return Progress.getPercent(activity, watch);
    }

    public int getLearnProgress() {
        return Progress.getPercent(activity, learn);
    }

    public int getSpeakProgress() {
        return Progress.getPercent(activity, speak);
    }

    public boolean isSpeakComplete() {
        // Complete means exactly 100 percent.
        return getSpeakProgress() == 100;
    }
}
