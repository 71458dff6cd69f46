/*
 * Extends AssessmentActivity so that onCreate inflates the assessment layout, fills the web view
 * field and then calls afterViews. It also makes toast and the two dialog methods run on the main
 * thread. All three setContentView overloads lead into afterSetContentView_, so the binding
 * follows whichever overload installs the content. The posted overrides return at once, and the
 * parent's body runs later on the Handler's looper. A RuntimeException thrown there is logged and
 * not passed back to the caller.
 */
package com.galteren.cambridgemobile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;

import com.galteren.cambridgemobile.R;

/**
 * The AndroidAnnotations subclass of AssessmentActivity, written out by hand: it sets the layout,
 * binds the web view, runs afterViews, and posts the @UiThread methods to the main thread.
 */
public final class AssessmentActivity_
    extends AssessmentActivity
{

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread for activities the framework creates; every post below lands there.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The init_ hook runs before the parent's onCreate and is empty here.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // This goes through the override below, so assessment_webview is bound and afterViews has
        // run before onCreate returns.
        setContentView(R.layout.cambridge_assessment);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        // findViewById returns null when the inflated layout lacks this id, and afterViews would
        // then see a null field.
        assessment_webview = ((WebView) findViewById(R.id.assessment_webview));
        afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

    @Override
    public void showProgressDialog() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // The Outer.super form reaches the parent's body from inside the Runnable;
                    // calling the override again would only post another Runnable.
                    AssessmentActivity_.super.showProgressDialog();
                } catch (RuntimeException e) {
                    Log.e("AssessmentActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void toast(final String msg) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // msg is final so the anonymous Runnable can capture it for the later run.
                    AssessmentActivity_.super.toast(msg);
                } catch (RuntimeException e) {
                    Log.e("AssessmentActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void showAlertDialog() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    AssessmentActivity_.super.showAlertDialog();
                } catch (RuntimeException e) {
                    Log.e("AssessmentActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}
