/*
 * Landing page with two tiles. Check level always opens the assessment. Learn words opens the
 * course list when there is a current account with an access token, and the login page otherwise.
 * The same account-and-token test decides whether the sign-out button is shown. It is checked
 * again on every resume, so the button stays right after a login done in another screen, and again
 * straight after signing out.
 */
package com.galteren.cambridgemobile.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Button;

import com.galteren.android.core.account.AccountAccess;
import com.galteren.android.core.fragments.AbstractDialogFragment;
import com.galteren.android.core.util.UITools;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.preferences.Preferences;
import com.galteren.cambridgemobile.util.IntentHelper;
import com.galteren.cambridgemobile.widget.CambridgeModes;
import com.galteren.cambridgemobile.widget.WarningMessageDialogFragment;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;

@EActivity(resName = "cambridge_landing_page")
public class CambridgeLandingActivity extends ActionBarActivity
	implements AbstractDialogFragment.DialogFragmentListener {
	Preferences pref;
	@ViewById
	protected CambridgeModes cambridge_check_level;

	@ViewById
	protected CambridgeModes cambridge_learn_words;

	@ViewById
	protected Button sign_out_button;

	@AfterViews
	protected void afterViews() {
		pref = new Preferences(getApplicationContext());
		setHomeEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the tile details and the sign-out button are reapplied each time
		// the page comes back to the front.
		this.setLayout();
		this.showOrHideSignOutButton();
	}

	/**
	 * Each tile gets an icon, a label string and a flag: true for check level, false for learn
	 * words.
	 */
	private void setLayout() {
		this.cambridge_check_level.setDetails(R.drawable.cambridge_check_level_icon,
			getString(R.string.check_level), true);
		this.cambridge_learn_words.setDetails(R.drawable.cambridge_learn_words_icon,
			getString(R.string.learn_words), false);
	}

	/**
	 * Shows logout button if the user is logged in
	 */
	private void showOrHideSignOutButton() {
		// Both conditions must hold: an account with no access token counts as signed out, and so
		// does a token with no account.
		if (AccountAccess.getCurrentAccount(this) != null
			&& AccountAccess.isAccessTokenExists(this)) {
			UITools.show(this.sign_out_button);
		} else {
			UITools.hide(this.sign_out_button);
		}
	}

	@Click
	void cambridge_check_level() {
		AssessmentActivity.start(getApplicationContext());
	}

	@Override
	public void positiveDialogClick(DialogFragment dialog) {
	}

	@Override
	public void negativeDialogClick(DialogFragment dialog) {
	}

	@Override
	public void cancelDialogClick(DialogFragment dialog) {
	}

	@Override
	public void cancelDialogOnOutsideTouch(DialogInterface dialog) {
	}

	/**
	 * Uses the same test as showOrHideSignOutButton, so the visible button and this routing agree.
	 */
	@Click
	void cambridge_learn_words() {
		if (AccountAccess.getCurrentAccount(this) != null
			&& AccountAccess.isAccessTokenExists(this)) {
			CourseListActivity.start(this);
		} else {
			LoginActivity.start(getApplicationContext());
		}
	}

	/**
	 * Logs out before showing the confirmation dialog, which reads its text from the "message"
	 * argument. It then re-runs the visibility check so the button matches the new account state.
	 */
	@Click
	void sign_out_button() {
		AccountAccess.logout(this);
		Bundle b = new Bundle(1);
		b.putString("message", getString(R.string.sign_out_success));
		WarningMessageDialogFragment signOutWarning = new WarningMessageDialogFragment();
		signOutWarning.setArguments(b);
		signOutWarning.show(getSupportFragmentManager(), "");
		this.showOrHideSignOutButton();
	}

	/**
	 * Start activity
	 * 
	 * @param from The context to start from
	 */

	public static void start(Context from) {
		// The new-task flag lets callers start this activity from an application context.
		from.startActivity(IntentHelper.getIntentForClass(from, CambridgeLandingActivity_.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

}
