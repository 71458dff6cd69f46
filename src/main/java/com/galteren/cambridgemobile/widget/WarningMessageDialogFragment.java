/*
 * Builds a cancelable alert showing the "message" argument in a custom layout. The "student"
 * argument decides whether an OK button is added; Cancel is always added through the base class
 * helpers.
 */
package com.galteren.cambridgemobile.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galteren.android.core.fragments.AbstractDialogFragment;
import com.galteren.cambridgemobile.R;

public class WarningMessageDialogFragment extends AbstractDialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Arguments must be set before showing; a missing "student" key reads as false.
		String message = getArguments().getString("message");
		boolean isStudent = getArguments().getBoolean("student");
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// No parent is passed because the AlertDialog supplies the container through setView.
		View view = inflater.inflate(R.layout.cambridge_warning_message, null);
		TextView warning = (TextView) view.findViewById(R.id.warning_message_text);
		warning.setText(message);

		AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
		db.setView(view);
		db.setCancelable(true);

		// Students get OK and Cancel; everyone else gets only Cancel.
		if (isStudent)
		{
			setPositiveButton(db, R.string.ok);
		}
		setNegativeButton(db, R.string.cancel);
		return db.create();
	}
}
