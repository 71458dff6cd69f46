/*
 * Shows the terms text in a scrollable view and only lets the user through once the checkbox is
 * ticked. The stored acceptance flag seeds the checkbox, and the checkbox listener recolors the
 * continue button. Tapping continue either warns with a toast, or saves acceptance, opens the
 * landing page and closes this screen.
 */
package com.galteren.cambridgemobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.preferences.Preferences;
import com.galteren.cambridgemobile.util.IntentHelper;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;

/**
 * EULA for Cambridge
 */
@EActivity(resName = "cambridge_eula")
public class CambridgeEula extends Activity {
	@ViewById
	Button continue_tc;
	@ViewById
	CheckBox tc_checkbox;
	@ViewById
	TextView tc_content;
	private Preferences pref;

	/**
	 * Runs after the annotated views are bound, so they are non-null here; pref must exist before
	 * setCheckBoxListener reads it.
	 */
	@AfterViews
	protected void afterViews() {
		pref = new Preferences(getApplicationContext());
		tc_content.setText(Html.fromHtml(getString(R.string.terms_infocus)));
		setTextViewToScroll();
		setCheckBoxListener();
	}

	@Click
	void continue_tc() {
		if (!tc_checkbox.isChecked()) {
			Toast.makeText(getApplicationContext(), getString(R.string.notification_tc), Toast.LENGTH_LONG).show();
		} else {
			pref.enableTermsCondition(tc_checkbox.isChecked());
			CambridgeLandingActivity.start(getApplicationContext());
			finish();
		}
	}

	private void setTextViewToScroll() {
		tc_content.setMovementMethod(new ScrollingMovementMethod());
	}

	/**
	 * Only changes the button's color; the button stays clickable, and continue_tc makes the real
	 * check.
	 */
	private CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked)
				continue_tc.setTextColor(getResources().getColor(R.color.black));
			else
				continue_tc.setTextColor(getResources().getColor(R.color.light_gray));
		}
	};

	/**
	 * The listener is attached before setChecked so that restoring a stored true state fires it
	 * and turns the button black.
	 */
	private void setCheckBoxListener() {
		tc_checkbox.setOnCheckedChangeListener(checkBoxListener);
		tc_checkbox.setChecked(pref.isTermsCondition());
	}

	/**
	 * Start activity
	 * 
	 * @param from
	 *            The context to start from
	 */
	public static void start(Context from) {
		// FLAG_ACTIVITY_NEW_TASK is needed because callers pass an application context, not an
		// activity.
		from.startActivity(IntentHelper.getIntentForClass(from, CambridgeEula_.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

}
