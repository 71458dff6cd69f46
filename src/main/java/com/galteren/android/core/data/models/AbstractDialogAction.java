package com.galteren.android.core.data.models;

import android.app.Activity;

/**
 * What a dialog activity (watch, learn or speak) does when started: it opens the video player in
 * its mode.
 */
public abstract class AbstractDialogAction {

    public abstract String getPlayerMode();

    public abstract void run(Activity activity);
}
