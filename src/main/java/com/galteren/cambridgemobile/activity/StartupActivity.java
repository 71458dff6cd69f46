/*
 * Entry screen. It configures the app, starts analytics, and schedules the background service with
 * the quiz downloader added. It then shows the splash image as a full-screen long toast and routes
 * to the terms screen or to the landing page, depending on whether the terms have been accepted.
 */
package com.galteren.cambridgemobile.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import com.galteren.android.core.service.ECService;
import com.galteren.android.core.util.GA;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.preferences.Preferences;
import com.galteren.cambridgemobile.service.QuizDownloaderService;
import com.galteren.cambridgemobile.util.AppConfig;

public class StartupActivity  extends Activity {
	
	private Preferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.configure(this);
		GA.init(this, AppConfig.getTrackingID(this));
		ECService.schedule(getApplicationContext());
		ECService.addToSchedule(getApplicationContext(), QuizDownloaderService.class);
		prefs = new Preferences(this);
		ImageView img = new ImageView(this);
		img.setBackgroundColor(Color.BLACK);
		img.setScaleType(ScaleType.FIT_CENTER);
		img.setImageResource(R.drawable.splash);
		// A toast is used for the splash, so it stays on screen after this activity finishes.
		Toast toast = new Toast(this);
		toast.setGravity(Gravity.FILL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(img);
		toast.show();
		if(!prefs.isTermsCondition()) {
			goToEula();
		}
		else {
			gotoLandingPage();
		}
	}
	
	private void goToEula() {
		CambridgeEula.start(getApplicationContext());
		// Finishing here keeps the startup screen out of the back stack.
		finish();
	}
	
	private void gotoLandingPage() {
		CambridgeLandingActivity.start(getApplicationContext());
		finish();
	}
}
