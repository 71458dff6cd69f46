package com.galteren.cambridgemobile.widget;

import android.app.Dialog;
import android.os.Bundle;

import com.galteren.android.core.fragments.AbstractDialogFragment;

/**
 * The exit warning shown while a level-check quiz page is open: Yes leaves, No stays.
 */
public class AssessmentWarning extends AbstractDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        throw new UnsupportedOperationException("assessment warning: issue 3");
    }
}
