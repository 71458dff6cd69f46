/*
 * Home screen that lists the user's courses. Each resume starts an AsyncTask that reads the active
 * class, loads courses on a worker thread, and then builds a fresh ListView. A separate background
 * call stores the assessment band. The progress dialog is shared state: show creates it only when
 * none exists, and hide dismisses and clears it, so overlapping calls from the task and from
 * showList do not stack dialogs.
 */
package com.galteren.cambridgemobile.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.models.Models;
import com.galteren.android.core.server.ReportService;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.preferences.Preferences;
import com.galteren.cambridgemobile.service.QuizDownloaderService;
import com.galteren.cambridgemobile.ui.adapters.CourseListAdapter;
import com.galteren.cambridgemobile.util.IntentHelper;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;

import java.util.List;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity
public class CourseListActivity extends ActionBarActivity {

	private ProgressDialog pd;
	private Preferences pref;

	private List<Models.Course> courses;
	private CourseListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = new Preferences(this);
		getSupportActionBar().setTitle(getString(R.string.home_screen));
	}

	private boolean loadCourses(int activeClass) {
		boolean isLoadCourseSuccessful = false;
		try {
			if (activeClass == pref.getActiveClass()) {
				pref.setActiveClass(activeClass);
				courses = Content.getCachedCourses(this);// Load cached course
				if (courses == null || courses.size() == 0) {
					courses = Content.getOwnedCourses(this, activeClass);
				}
			} else {
				pref.setActiveClass(activeClass);
				courses = Content.getOwnedCoursesThenDeleteOldDataWhenClassChanges(this, activeClass);
			}
			isLoadCourseSuccessful = true;
		} catch (AuthenticationException e) {
			e.printStackTrace();
			toast("Could not load course");
			// Only this message ends the screen and sends the user to login; other auth failures
			// just return false.
			if (e.getMessage().contains("Cannot Re-authenticate")) {
				finish();
				LoginActivity.start(getApplicationContext());
			}
		}
		return isLoadCourseSuccessful;
	}

	/**
	 * Get the student assessment band from server
	 */
	@Background
	void initAssessmentBand() {
		Integer band = 0;
		try {
			JSONObject json = ReportService.getAssessment(this);
			if (json != null) {
				band = json.getInt("wordFrequencyBand");
				if (band != null) {
					Preferences pref = new Preferences(this);
					pref.setAssessmentBand(band);
				}
			}
		} catch (AuthenticationException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@UiThread
	void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Inflates a new ListView each call and replaces the whole content view with it, so every
	 * reload rebuilds the list and its adapter.
	 */
	void showList() {
		showProgressDialog();
		adapter = new CourseListAdapter(this, courses);
		ListView lv = (ListView) this.getLayoutInflater().inflate(
				R.layout.cambridge_listview, null).findViewById(R.id.list_view);
		lv.setAdapter(adapter);
		lv.setHeaderDividersEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows with id -1 are ignored. Any other id is narrowed to int and passed to
				// UnitListActivity.
				if (id != -1) {
					UnitListActivity.start(CourseListActivity.this,
							(int) id);
				}
			}
		});
		setContentView(lv);
		hideProgressDialog();
	}

	@UiThread
	void showProgressDialog() {
		if (pd == null) {
			pd = new ProgressDialog(this);
			pd.setMessage("Loading your courses");
			pd.show();
			pd.setCancelable(false);
		}
	}

	@UiThread
	void hideProgressDialog() {
		if (pd != null) {
			pd.hide();
			pd.dismiss();
			pd = null;
		}
	}

	/**
	 * Reloads on every resume. The notify call only refreshes the adapter built on the previous
	 * load, since the task has not finished yet.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		new LoadCoursesAsync().execute();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		initAssessmentBand();
	}

	@Override
	protected void onPause() {
		// Dismissing here keeps the dialog from staying on screen while the activity is paused.
		super.onPause();
		hideProgressDialog();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { // remove the menu item
		return false;
	}

	/**
	 * Start activity
	 *
	 * @param from The context to start from
	 */

	public static void start(Context from) {
		from.startActivity(IntentHelper.getIntentForClass(from, CourseListActivity_.class));
	}

	private class LoadCoursesAsync extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean loadSuccess = false;
			try {
				Integer activeClass = Content.getActiveClass(CourseListActivity.this);
				// A stored class of 0 counts as unset and is replaced first. So with stored 0 and
				// server 5, loadCourses sees a match and reads the cache, instead of deleting data
				// as it would on a real class change.
				if (pref.getActiveClass() == 0) {
					pref.setActiveClass(activeClass);
				}
				loadSuccess = loadCourses(activeClass);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return loadSuccess;
		}

		@Override
		protected void onPostExecute(Boolean loadSuccess) {
			// Runs the quiz downloader on the UI thread after every load, whether or not the load
			// succeeded.
			new QuizDownloaderService().run(CourseListActivity.this);
			if (loadSuccess) {
				showList();
			} else {
				toast("Could not load course");
			}
			hideProgressDialog();
		}
	}

}
