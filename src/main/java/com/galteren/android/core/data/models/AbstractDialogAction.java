/*
 * Turns a dialog activity into a player launch: each nested subclass fixes one mode string, and
 * the shared run passes that mode, with the activity's child id, to VideoPlayerActivity.start.
 * Subclasses only choose the mode; the held activity and the launch stay in the base.
 */
package com.galteren.android.core.data.models;

import android.app.Activity;

import com.galteren.android.core.video.VideoPlayerActivity;

/**
 * What a dialog activity (watch, learn or speak) does when started: it opens the video player in
 * its mode.
 */
public abstract class AbstractDialogAction {

    /**
     * These mode strings go to the player; they are separate from ECActivity's numeric type ids,
     * which only choose the subclass.
     */
    public static final String WATCH = "WATCH";
    public static final String LEARN = "LEARN";
    public static final String SPEAK = "SPEAK";

    private final Models.ECActivity activity;

    protected AbstractDialogAction(Models.ECActivity activity) {
        this.activity = activity;
    }

    public abstract String getPlayerMode();

    /**
     * Starts from the given Activity; the child id is read from the held ECActivity at call time.
     */
    public void run(Activity from) {
        VideoPlayerActivity.start(from, activity.getChildId(), getPlayerMode());
    }

    public static class Watch extends AbstractDialogAction {
        public Watch(Models.ECActivity activity) {
            super(activity);
        }

        @Override
        public String getPlayerMode() {
            return WATCH;
        }
    }

    public static class Learn extends AbstractDialogAction {
        public Learn(Models.ECActivity activity) {
            super(activity);
        }

        @Override
        public String getPlayerMode() {
            return LEARN;
        }
    }

    public static class Speak extends AbstractDialogAction {
        public Speak(Models.ECActivity activity) {
            super(activity);
        }

        @Override
        public String getPlayerMode() {
            return SPEAK;
        }
    }
}
