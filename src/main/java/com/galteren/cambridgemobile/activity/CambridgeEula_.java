/*
 * Inflates the EULA layout during onCreate, binds the continue button, checkbox and content text
 * to the parent's fields, and wires the button's click to continue_tc before calling afterViews.
 * Every setContentView overload leads into the same binding step, so the fields are set however
 * the content view is installed.
 */
package com.galteren.cambridgemobile.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galteren.cambridgemobile.R;

/**
 * The AndroidAnnotations subclass of CambridgeEula, written out by hand: it sets the layout, binds
 * the views and the click handler, then runs afterViews.
 */
public final class CambridgeEula_
    extends CambridgeEula
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cambridge_eula);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        continue_tc = ((Button) findViewById(R.id.continue_tc));
        tc_checkbox = ((CheckBox) findViewById(R.id.tc_checkbox));
        tc_content = ((TextView) findViewById(R.id.tc_content));
        {
            // The view is looked up again instead of reusing the field. The null check skips
            // wiring when the layout has no such id, and continue_tc then stays null as well.
            View view = findViewById(R.id.continue_tc);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CambridgeEula_.this.continue_tc();
                    }

                }
                );
            }
        }
        // afterViews runs last, so it sees every field bound and the click listener already
        // attached.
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
