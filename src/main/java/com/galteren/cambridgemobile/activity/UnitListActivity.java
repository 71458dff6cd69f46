/*
 * Shows the units of one course, whose id comes from the launching intent, as a list, and sends
 * taps to each unit's word-list quiz. onCreate loads the course, builds the adapter and starts a
 * background fetch of the user's assessment band, which is cached in preferences and passed to the
 * adapter. onResume may reopen a unit's word list when a quiz result asked for it, refreshes the
 * list, and registers a receiver for unit-loaded broadcasts that onPause unregisters. A unit's
 * completion and grade are worked out from its stored word states.
 */
package com.galteren.cambridgemobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galteren.android.core.activity.QuizResultActivity;
import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.db.ProgressDB;
import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.data.models.Models;
import com.galteren.android.core.server.ReportService;
import com.galteren.android.core.util.ECStringUtils;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.constants.AppConstants;
import com.galteren.cambridgemobile.preferences.Preferences;
import com.galteren.cambridgemobile.ui.adapters.UnitListAdapter;
import com.galteren.cambridgemobile.util.IntentHelper;
import com.galteren.cambridgemobile.util.UnitHelper;
import com.googlecode.androidannotations.annotations.EActivity;

import java.util.List;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity
public class UnitListActivity extends ActionBarActivity {
	/**
	 * Non-null only between onResume and onPause, so the null checks keep the receiver registered
	 * at most once.
	 */
	private ReceiveMessages receiver;
	private UnitListAdapter adapter;
	private Preferences pref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pref = new Preferences(this);

		final int courseId = IntentHelper.getIdFromIntent(getIntent());
		final Models.Course course;
		// If authentication fails the method returns before the adapter is built, so adapter stays
		// null, which is why later code checks it before use.
		try {
			new AssessmentBandAsyncTask().execute();
			course = Content.getCourse(this, courseId);
		} catch (AuthenticationException e) {
			e.printStackTrace();
			// Only this message finishes the activity and opens login; any other authentication
			// failure leaves the screen with no content view set.
			if (e.getMessage().contains("Cannot Re-authenticate")) {
				finish();
				LoginActivity.start(getApplicationContext());
			}
			return;
		}

		adapter = new UnitListAdapter(this, courseId, course.getUnits(this));
		
		View view = getLayoutInflater().inflate(R.layout.cambridge_listview, null);
		ListView lv = (ListView) view.findViewById(R.id.list_view);

		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {

				Models.Unit u = (Models.Unit) parent.getAdapter().getItem(position);
				UnitHelper uh = new UnitHelper(u);
				
				// Three outcomes: the quiz is not stored yet, the course is in the INFOCUS set and
				// the unit is already finished (show the grade instead), or open the word list for
				// the unit's quiz activity.
				if (!uh.hasVocabQuiz(UnitListActivity.this)) {
					Toast.makeText(UnitListActivity.this,
							"Quiz will download shortly.", Toast.LENGTH_SHORT)
							.show();
				} else if (AppConstants.INFOCUS_IDS.contains(course.getId())
						&& isUnitCompleted(u.getId())) {

					Toast.makeText(
							UnitListActivity.this,
							"You already completed this activity. Your grade was '"
									+ getActivityGrade(u.getId())+"'.",
							Toast.LENGTH_SHORT).show();

				} else {
					int quizId = uh.getQuizActivity(UnitListActivity.this).getId();
					int quizTypeId = uh.getQuizActivity(UnitListActivity.this).getTypeId();
					WordListActivity.start(UnitListActivity.this, quizId,
							quizTypeId, course.getId(),
							u.getName(), u.getId());
				}
			}
		});

		setContentView(lv);
		getSupportActionBar().setTitle(course.getName());
	}
	

	@Override
	protected void onResume() {
		super.onResume();

		int courseId = IntentHelper.getIdFromIntent(getIntent());
		// Reopen the word list of the unit a quiz result asked to return to
		String returnToUnit = QuizResultActivity.getReturnPreferences(this, "" + courseId);
		if (returnToUnit != null && returnToUnit.length() > 0) {
			Models.Unit u = (Models.Unit) ReflectionDB.getInstance(this).retrieveById(Models.Unit.class, returnToUnit);
			UnitHelper uh = new UnitHelper(u);
			int quizId = uh.getQuizActivity(this).getId();
			int quizTypeId = uh.getQuizActivity(this).getTypeId();
			WordListActivity.start(this, quizId, quizTypeId, courseId, u.getName(), u.getId());
		}
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			adapter.setAssessmentBand(pref.getAssessmentBand());
		}
		
		// Registered on each resume and dropped in onPause, so list refreshes from unit-loaded
		// broadcasts only happen while the screen is in the foreground.
		if (receiver == null) {
			receiver = new ReceiveMessages();
			registerReceiver(receiver, new IntentFilter(getString(R.string.unit_loaded_action))); 
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	/**
	 * Targets the generated UnitListActivity_ subclass that the EActivity annotation produces,
	 * passing the course id in the intent.
	 */
	public static void start(Context from, int id) {
		from.startActivity(IntentHelper.getIntentForClassWithId(from,
				UnitListActivity_.class, id));
	}
	
	/**
	 * True only when the unit has word states, the first word with no bucket has dates for both
	 * match directions, and the complete-activity event for the unit has been sent; an empty list
	 * is never complete.
	 */
	private boolean isUnitCompleted(int unitId) {
		ReflectionDB progDB = ProgressDB.getInstance(this);
		boolean isCompleted = true;
		List<InternalModels.WordState> words = progDB.retrieveAllWordStates(
				InternalModels.WordState.class, unitId);
		if(words.size() == 0){
			isCompleted = false;
		}
		
		for (int i = 0; i < words.size(); i++) {

			// A word with a positive bucket counts as answered both ways; its match modes are set
			// to 1 on the loaded objects here.
			if (words.get(i).getBucket() > 0) {
				words.get(i).setMatchMode(1);
				words.get(i).setReverseMatchMode(1);
			} else {
				// Only the first word without a bucket is checked
				if (words.get(i).getMatchModeDate() == null) {
					isCompleted = false;
				}
				if (words.get(i).getReverseMatchModeDate() == null) {
					isCompleted = false;
				}
				break;
			}
		}
		
		return Content.isCompleteActivityEventSent(this, unitId) && isCompleted;
	}

	private String getActivityGrade(int unitId) {

		ReflectionDB progDB = ProgressDB.getInstance(this);

		List<InternalModels.WordState> words = progDB.retrieveAllWordStates(
				InternalModels.WordState.class, unitId);

		// Each word is worth two points, one per match direction. Example: three words, one with a
		// bucket (2), one with only matchMode 1 (1) and one with neither (0), give 3 / 6 = 0.5 for
		// getGrade.
		int correctCount = 0;

		for (int i = 0; i < words.size(); i++) {

			if (words.get(i).getBucket() > 0) {
				words.get(i).setMatchMode(1);
				words.get(i).setReverseMatchMode(1);
				correctCount += 2;
			} else {
				if (words.get(i).getMatchMode() == 1)
					correctCount++;
				if (words.get(i).getReverseMatchMode() == 1)
					correctCount++;
			}
		}

		return ECStringUtils.getGrade((float) correctCount
				/ (words.size() * 2));
	}

	private class ReceiveMessages extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

	}
	
	/**
	 * Reads "wordFrequencyBand" from the assessment report off the main thread, returning null
	 * when there is no report or the call or parse fails.
	 */
	private class AssessmentBandAsyncTask extends AsyncTask<Integer, Void, Integer> {
		@Override
	    protected Integer doInBackground(Integer... params) {
			JSONObject json;
			Integer band = null;
			try {
				json = ReportService.getAssessment(UnitListActivity.this);
				
				if (json != null) {
					band = json.getInt("wordFrequencyBand");
				}
				
			} catch (AuthenticationException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	
	        return band;
	    }

	    @Override
	    protected void onPostExecute(Integer band) {
	    	// With no fresh band the adapter falls back to the stored one; otherwise the new band
	    	// is saved when it differs and passed to the adapter.
	    	if (band == null) {
	    		if (adapter != null)
	    			adapter.setAssessmentBand(pref.getAssessmentBand());
	    	} else {
	    		if (pref.getAssessmentBand() != band)
	    			pref.setAssessmentBand(band);
	    			
	    		if (adapter != null)
	    			adapter.setAssessmentBand(band);
	    	}
	    }
	}
}
