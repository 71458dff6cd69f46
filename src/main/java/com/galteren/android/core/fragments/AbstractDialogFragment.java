/*
 * Base dialog fragment that reports button clicks, back-key presses and cancels to a listener the
 * host activity must implement, which onAttach checks. Subclasses build AlertDialogs with the
 * setPositiveButton, setNegativeButton and setCancelable helpers, which wrap each handler so the
 * listener hears every event. initTextView colors views to match the platform dialog's message
 * text, a color captured in onCreate by briefly showing and dismissing an empty AlertDialog. show
 * skips adding the fragment when one with the same tag is already present.
 */
package com.galteren.android.core.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

abstract public class AbstractDialogFragment extends DialogFragment {

	/**
	 * Positive and negative come from the buttons, cancelDialogClick from the back key in
	 * cancelable dialogs, and cancelDialogOnOutsideTouch from onCancel.
	 */
	public static interface DialogFragmentListener {
		void positiveDialogClick(DialogFragment dialog);

		void negativeDialogClick(DialogFragment dialog);

		void cancelDialogClick(DialogFragment dialog);

		void cancelDialogOnOutsideTouch(DialogInterface dialog);
	}

	/**
	 * Assigned in onAttach; every wrapped handler dereferences it.
	 */
	protected DialogFragmentListener mListener;
	/**
	 * Stays null if the message view is not found, and initTextView then uses a gray fallback.
	 */
	private ColorStateList textColor = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Show a throwaway dialog to read the default message text color
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("");
		AlertDialog alertDialog = builder.create();
		// The dialog is shown before the lookup so its layout views exist.
		alertDialog.show();

		TextView bodyTextView = (TextView) alertDialog.findViewById(android.R.id.message);
		if (bodyTextView != null)
			textColor = bodyTextView.getTextColors();

		alertDialog.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Every cancel of the fragment's dialog is reported here, not only taps outside it.
		mListener.cancelDialogOnOutsideTouch(dialog);
	}

	protected AlertDialog.Builder setPositiveButton(AlertDialog.Builder b, int txt) {
		return setPositiveButton(b, txt, null);
	}

	/**
	 * A null initialListener is allowed; when given, it runs before the fragment listener hears
	 * the click.
	 */
	protected AlertDialog.Builder setPositiveButton(AlertDialog.Builder b, int txt, final DialogInterface.OnClickListener initialListener) {
		return b.setPositiveButton(txt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (initialListener != null)
					initialListener.onClick(dialog, id);
				mListener.positiveDialogClick(AbstractDialogFragment.this);
				Log.d("TIMING", "Speak Done Clicked");
			}
		});
	}

	protected AlertDialog.Builder setNegativeButton(AlertDialog.Builder b, int txt) {
		return b.setNegativeButton(txt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mListener.negativeDialogClick(AbstractDialogFragment.this);
			}
		});
	}

	protected AlertDialog.Builder setCancelable(AlertDialog.Builder b, boolean isCancelable) {
		return setCancelable(b, isCancelable, null);
	}

	protected AlertDialog.Builder setCancelable(AlertDialog.Builder b, boolean isCancelable, final DialogInterface.OnKeyListener initialListener) {
		b.setCancelable(isCancelable);
		// Both the builder and the DialogFragment get the flag; the fragment's own setting is what
		// it applies to its dialog.
		setCancelable(isCancelable);
		// Only cancelable dialogs get the back handler. Back release calls dismiss, not cancel, so
		// the listener gets cancelDialogClick rather than cancelDialogOnOutsideTouch. Other keys, and
		// every key of a dialog that is not cancelable, go to initialListener when one is given.
		return isCancelable == true ?
				b.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

						// Back key released
						if ((keyCode == KeyEvent.KEYCODE_BACK)
								&& (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
							mListener.cancelDialogClick(AbstractDialogFragment.this);
							dialog.dismiss();
							return true;
						}

						// Returns false with no initial listener, so the key keeps its default
						// handling.
						return initialListener != null && initialListener.onKey(dialog, keyCode, event);
					}
				}) : b.setOnKeyListener(initialListener);
	}

	protected TextView initTextView(View v) {
		TextView tv = (TextView) v;
		if (textColor == null) {
			// Opaque mid-gray (full alpha in the top byte) when no platform color was captured.
			tv.setTextColor(0xFF808080);
		} else {
			tv.setTextColor(textColor);
		}
		return tv;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here with a clearer message.
			mListener = (DialogFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement DialogFragmentListener");
		}
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// A second call with the same tag, while the first fragment is still in the manager, is
		// ignored.
		if (manager.findFragmentByTag(tag) == null)
			super.show(manager, tag);
	}
}
