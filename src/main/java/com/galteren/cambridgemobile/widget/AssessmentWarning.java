/*
 * Builds an AlertDialog from the hosting activity with the exit warning message and Yes and No
 * buttons, leaving the button handling to the setPositiveButton and setNegativeButton helpers of
 * AbstractDialogFragment.
 */
package com.galteren.cambridgemobile.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.galteren.android.core.fragments.AbstractDialogFragment;
import com.galteren.cambridgemobile.R;

/**
 * The exit warning shown while a level-check quiz page is open: Yes leaves, No stays.
 */
public class AssessmentWarning extends AbstractDialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setMessage(R.string.assessment_exit_warning);
		setPositiveButton(dialogBuilder, R.string.yes);
		setNegativeButton(dialogBuilder, R.string.no);
		return dialogBuilder.create();
	}
}
