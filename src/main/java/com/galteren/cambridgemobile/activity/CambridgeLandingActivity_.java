/*
 * Inflates the landing layout during onCreate and binds the two CambridgeModes tiles and the
 * sign-out button to the parent's fields. It routes each view's click to the parent method of the
 * same name and then calls afterViews. The three setContentView overloads share this binding step.
 * No Handler or background executor is used, so the click handlers run on whatever thread delivers
 * the click.
 */
package com.galteren.cambridgemobile.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.widget.CambridgeModes;

/**
 * The AndroidAnnotations subclass of CambridgeLandingActivity, written out by hand: it sets the
 * layout, binds the tiles and the sign-out button with their click handlers, then runs afterViews.
 */
public final class CambridgeLandingActivity_
    extends CambridgeLandingActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The override below performs the binding, so the tiles and button are ready before
        // onCreate returns.
        setContentView(R.layout.cambridge_landing_page);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        // The cast assumes the layout declares this id as a CambridgeModes view; any other view
        // type would throw ClassCastException here.
        cambridge_check_level = ((CambridgeModes) findViewById(R.id.cambridge_check_level));
        cambridge_learn_words = ((CambridgeModes) findViewById(R.id.cambridge_learn_words));
        sign_out_button = ((Button) findViewById(R.id.sign_out_button));
        {
            // Each listener block repeats the lookup and skips the view when it is absent, so a
            // layout missing one id loses only that handler.
            View view = findViewById(R.id.cambridge_check_level);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CambridgeLandingActivity_.this.cambridge_check_level();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.cambridge_learn_words);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CambridgeLandingActivity_.this.cambridge_learn_words();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.sign_out_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CambridgeLandingActivity_.this.sign_out_button();
                    }

                }
                );
            }
        }
        // Listeners are attached before afterViews, so afterViews may replace or inspect them.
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

}
