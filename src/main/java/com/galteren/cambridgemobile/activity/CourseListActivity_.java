/*
 * Adds only threading to CourseListActivity, with no layout and no view binding. toast and the two
 * progress-dialog methods are posted to the main thread. initAssessmentBand is handed to
 * BackgroundExecutor, so the caller returns before the band work starts. Posts from one thread run
 * in the order they were made, so a show followed by a hide lands in that order. The background
 * work has no such ordering against the posts.
 */
package com.galteren.cambridgemobile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.googlecode.androidannotations.api.BackgroundExecutor;

/**
 * The AndroidAnnotations subclass of CourseListActivity, written out by hand: the @UiThread
 * methods are posted to the main thread and the @Background one runs on BackgroundExecutor.
 */
public final class CourseListActivity_
    extends CourseListActivity
{

    /**
     * Bound to the looper of the constructing thread, the main thread for a framework-created
     * activity.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        // No setContentView call or override appears here, so any layout comes from the parent's
        // onCreate.
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public void toast(final String msg) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    CourseListActivity_.super.toast(msg);
                } catch (RuntimeException e) {
                    Log.e("CourseListActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void showProgressDialog() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // A RuntimeException from the parent's dialog code is caught and logged here,
                    // so the caller never sees it.
                    CourseListActivity_.super.showProgressDialog();
                } catch (RuntimeException e) {
                    Log.e("CourseListActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void hideProgressDialog() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    CourseListActivity_.super.hideProgressDialog();
                } catch (RuntimeException e) {
                    Log.e("CourseListActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void initAssessmentBand() {
        // The parent's body runs off the main thread. Calls it makes to toast or the dialog
        // methods reach the posting overrides above and so are carried back to the looper.
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    CourseListActivity_.super.initAssessmentBand();
                } catch (RuntimeException e) {
                    Log.e("CourseListActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}
