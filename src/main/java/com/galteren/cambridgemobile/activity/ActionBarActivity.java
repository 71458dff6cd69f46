package com.galteren.cambridgemobile.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.fragments.AlertDialogFragment;
import com.galteren.cambridgemobile.widget.AssessmentWarning;

/**
 * Extension to {@link android.support.v7.app.ActionBarActivity}, this
 * Activity is the base for every Activity of the ActionBar.
 */
public abstract class ActionBarActivity extends android.support.v7.app.ActionBarActivity {
	
	/**
	 * When true, the Up button shows the exit warning instead of finishing the Activity.
	 */
	private boolean assessmentFlag = false;

	/*
	 * (non-Javadoc)
	 * setup method executed on create activity lifecycle event
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getSupportActionBar() must not be null here, so the theme has to supply an action bar.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setIcon(R.drawable.infocus_app_icon);
		actionBar.setTitle("");
		
		// Up navigation is on by default; subclasses switch it off with setHomeEnabled(false).
		setHomeEnabled(true);
	}	
	
	/**
	 * Changes the state of the home button on the ActionBar as well as the state
	 * of the top Icon.
	 */
	void setHomeEnabled(boolean enabled) {
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(enabled);
		actionBar.setDisplayHomeAsUpEnabled(enabled);
		
		// In case of disabling the icon on the left, we must replace it with a
		// transparent one.
		if (!enabled)
			actionBar.setIcon(R.color.transparent);
	}
	
	void setAssessmentFlag(boolean showAssessmentWarning){
		this.assessmentFlag = showAssessmentWarning;
	}

	/**
	 * Listener for {@link MenuItem} selection so as it manages to call the
	 * according call functions from the Activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Main base for the action on every Assessment flow Activity
		boolean success = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			//If assessmentFlag is true then show the exit warning Message
			if(assessmentFlag){
				AssessmentWarning assessmentWarning =new AssessmentWarning ();
				assessmentWarning.show(getSupportFragmentManager(),"");
				// Breaking here skips finish(), so the Activity stays open behind the warning.
				break;
			}
			//onClick on the Up indicator from action bar finishes this activity
			finish();
			break;
		case R.id.actionbar_about:

			showAlertDialog(R.id.actionbar_about);

			break;
		case R.id.actionbar_about_authors:

			showAlertDialog(R.id.actionbar_about_authors);
			break;
		case R.id.actionbar_help:

			// Calls to show the alert dialog using the proper id
			showAlertDialog(R.id.actionbar_help);
			break;
		case R.id.actionbar_tc:

			showAlertDialog(R.id.actionbar_tc);
			break;
		default:
				
			//Calls the parent action Listener in case no one of the previous has been selected before.	
			success = super.onOptionsItemSelected(item);
			break;
		}
		// True for every item handled above; otherwise it is the parent's result.
		return success;
	}

	/**
	 * Uses a {@link Bundle} to pass the Id of the selected menu
	 * to the relative {@link AlertDialogFragment}.
	 * 
	 * @param optionId
	 *            The Id of the {@link MenuItem} selected
	 */
	public void showAlertDialog(int optionId) {
		Bundle parametersBundle = new Bundle(2);
		// The menu item id travels under this key, and the receiving fragment must read the same
		// key.
		parametersBundle.putInt("actionbar_menu_id", optionId);
		
		AlertDialogFragment alert = new AlertDialogFragment();
		alert.setArguments(parametersBundle);
		
		alert.show(getSupportFragmentManager(), "");
	}
	
	/*
	 * Defines how the ActionBar will look using the menu.xml as its XML layout
	 * reference.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// An inflater is created using the context and executed in order to
		// represent the selected menu on screen.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		
		// Returning true lets the inflated menu show.
		return true;
	}
}
