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
		AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
		db.setMessage(R.string.assessment_exit_warning);
		setPositiveButton(db, R.string.yes);
		setNegativeButton(db, R.string.no);
		return db.create();
	}
}
