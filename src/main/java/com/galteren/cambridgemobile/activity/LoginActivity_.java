/*
 * Inflates the login layout during onCreate and binds the username and password fields, the login
 * button and the two text links to the parent's fields. It wires their clicks to parent methods of
 * the same names, then calls afterViews. toast and showProgressDialog are posted to the main
 * thread, and a RuntimeException inside them is logged rather than thrown. Because of the posting,
 * the parent's login code may call these two methods from any thread. Their effect then follows on
 * the looper after the call has returned.
 */
package com.galteren.cambridgemobile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galteren.cambridgemobile.R;

/**
 * The AndroidAnnotations subclass of LoginActivity, written out by hand: it sets the layout, binds
 * the fields and click handlers, runs afterViews, and posts the @UiThread methods to the main thread.
 */
public final class LoginActivity_
    extends LoginActivity
{

    /**
     * The no-argument Handler uses the constructing thread's looper, the main thread for
     * activities the framework creates.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The overridden setContentView binds the views and runs afterViews before onCreate
        // returns.
        setContentView(R.layout.cambridge_login);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        // The casts fix each id to a widget type. A layout that declares one of these ids as
        // another type fails with ClassCastException during onCreate.
        login_button = ((Button) findViewById(R.id.login_button));
        login_create_acct = ((TextView) findViewById(R.id.login_create_acct));
        login_forget_pass = ((TextView) findViewById(R.id.login_forget_pass));
        password = ((EditText) findViewById(R.id.password));
        username = ((EditText) findViewById(R.id.username));
        {
            // When the layout lacks this id, the button gets no listener and the click handler
            // never fires; the field found above is null too.
            View view = findViewById(R.id.login_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        LoginActivity_.this.login_button();
                    }

                }
                );
            }
        }
        {
            // The create-account and forgot-password links are TextViews. Setting a click listener
            // makes them clickable even if the layout does not.
            View view = findViewById(R.id.login_create_acct);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        LoginActivity_.this.login_create_acct();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.login_forget_pass);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        LoginActivity_.this.login_forget_pass();
                    }

                }
                );
            }
        }
        // Called only after all five fields are bound and all three listeners are set.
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
    public void toast(final String msg) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // msg is captured by the final parameter and shown later, when the main thread
                    // runs the post.
                    LoginActivity_.super.toast(msg);
                } catch (RuntimeException e) {
                    Log.e("LoginActivity_", "A runtime exception was thrown while executing code in a runnable", e);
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
                    LoginActivity_.super.showProgressDialog();
                } catch (RuntimeException e) {
                    Log.e("LoginActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}
