/*
 * Login screen. It checks connectivity and non-empty fields, then logs in on an AsyncTask. If a
 * different account is already stored, it first asks for confirmation through a warning dialog,
 * and the dialog callbacks either replace the account or cancel. After a login, a teacher account
 * gets a warning dialog instead of the course list. The dialog's "student" argument tells the
 * negative callback which of the two warnings was answered.
 */
package com.galteren.cambridgemobile.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galteren.android.core.account.AccountAccess;
import com.galteren.android.core.data.models.Models;
import com.galteren.android.core.fragments.AbstractDialogFragment;
import com.galteren.android.core.util.NetworkHelper;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.preferences.Preferences;
import com.galteren.cambridgemobile.util.IntentHelper;
import com.galteren.cambridgemobile.widget.WarningMessageDialogFragment;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;

@EActivity(resName = "cambridge_login")
public class LoginActivity extends ActionBarActivity implements
	AbstractDialogFragment.DialogFragmentListener {
	private ProgressDialog authDialog;

	@ViewById
	protected Button login_button;

	@ViewById
	protected TextView login_create_acct;

	@ViewById
	protected TextView login_forget_pass;

	@ViewById
	protected EditText password;

	@ViewById
	protected EditText username;

	private Preferences pref;

	@AfterViews
	protected void afterViews() {
		Models.Account currAccount = AccountAccess.getCurrentAccount(this);
		if (currAccount != null) {
			this.username.setText(currAccount.getEmail());
		}
	}

	@UiThread
	protected void toast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	@UiThread
	protected void showProgressDialog() {
		// Replaces authDialog each time; hideProgressDialog dismisses only the latest one.
		authDialog = ProgressDialog
			.show(this, "", getString(R.string.login_auth_notif));
	}

	private void hideProgressDialog() {
		if (authDialog != null) {
			authDialog.dismiss();
		}
	}

	@Click
	void login_button() {
		if (NetworkHelper.verifyConnection(getApplicationContext())) {
			this.getLoginCredentials();
			pref = new Preferences(getApplicationContext());

		} else {
			toast(getString(R.string.verify_connection));
		}
	}

	@Click
	void login_create_acct() {

		showAlertDialog(R.id.actionbar_help);

	}

	@Click
	void login_forget_pass() {
		showAlertDialog(R.id.actionbar_help);
	}

	private void getLoginCredentials() {
		String userName = username.getText().toString();
		String passWord = password.getText().toString();
		// An empty username or password stops here with a toast, and no login is attempted.
		if (userName.length() == 0 || passWord.length() == 0) {
			toast(getString(R.string.login_notif));
		} else {
			this.loginSupportingDifferentUsers(userName, passWord);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Logs in off the UI thread and routes the result on the UI thread.
	 */
	private class LoginAsync extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Parameters are positional: execute must be called with the username first and the
			// password second.
			String username = params[0];
			String password = params[1];
			boolean isAuthSuccessful = true;
			// Success means login returned an account; a null result counts as failed
			// authentication.
			Models.Account userAccount = AccountAccess.login(LoginActivity.this, username, password);
			if (userAccount == null) {
				isAuthSuccessful = false;
			}
			return isAuthSuccessful;
		}

		@Override
		protected void onPostExecute(Boolean isAuthSuccessful) {
			hideProgressDialog();
			if (!isAuthSuccessful) {
				toast(getString(R.string.login_notif_auth_failed));
			} else if (AccountAccess.isTeacherAccount(LoginActivity.this)) {
				Bundle b = new Bundle(3);
				b.putString("message",
					getString(R.string.sign_in_warning_for_teacher_account));
				b.putBoolean("student", false);
				WarningMessageDialogFragment signInWarning = new WarningMessageDialogFragment();
				signInWarning.setArguments(b);
				signInWarning.show(getSupportFragmentManager(), "");
			} else {
				CourseListActivity.start(LoginActivity.this);
				LoginActivity.this.finish();
			}

		}
	}

	/**
	 * A login goes straight ahead when no account is stored or the typed name equals the stored
	 * email. Example: stored a@x, typed a@x → login runs. Typed b@x → a warning is shown instead.
	 */
	private void loginSupportingDifferentUsers(String userName, String passWord) {
		Models.Account existingAccount = AccountAccess.getCurrentAccount(this.getApplicationContext());
		String existingAccountEmail = null;
		if (existingAccount != null) {
			existingAccountEmail = existingAccount.getEmail();
		}
		if (existingAccount == null || existingAccountEmail.equals(userName)) {
			new LoginAsync().execute(userName, passWord);
		} else {
			// The credentials are put in the dialog arguments so that positiveDialogClick can
			// retry the login after the user confirms.
			Bundle b = new Bundle(3);
			b.putString("message",
				getString(R.string.sign_in_warning_for_diff_account));
			b.putString("username", userName);
			b.putString("password", passWord);
			b.putBoolean("student", true);
			WarningMessageDialogFragment signInWarning = new WarningMessageDialogFragment();
			signInWarning.setArguments(b);
			signInWarning.show(getSupportFragmentManager(), "");
		}

	}

	/**
	 * Start activity
	 *
	 * @param from The context to start from
	 */
	public static void start(Context from) {
		from.startActivity(IntentHelper.getIntentForClass(from, LoginActivity_.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Clears the old account and resets settings before logging in with the credentials saved in
	 * the dialog arguments.
	 */
	@Override
	public void positiveDialogClick(DialogFragment dialog) {
		String userName = dialog.getArguments().getString("username");
		String passWord = dialog.getArguments().getString("password");
		AccountAccess.logout(this, true);
		Preferences pref = new Preferences(this);
		pref.resetSettingsPreferences(this);
		new LoginAsync().execute(userName, passWord);
	}

	/**
	 * A student-side warning is simply dismissed. A teacher warning also logs out and deletes the
	 * teacher account that just signed in.
	 */
	@Override
	public void negativeDialogClick(DialogFragment dialog) {
		boolean isStudent = dialog.getArguments().getBoolean(
			"student");
		if (!isStudent) {
			AccountAccess.logoutAndDeleteTeacherAccount(this);
		}
		dialog.dismiss();
	}

	@Override
	public void cancelDialogClick(DialogFragment dialog) {
	}

	@Override
	public void cancelDialogOnOutsideTouch(DialogInterface dialog) {
	}

}
