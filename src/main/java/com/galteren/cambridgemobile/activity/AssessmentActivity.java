package com.galteren.cambridgemobile.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galteren.android.core.fragments.AbstractDialogFragment;
import com.galteren.android.core.server.Service;
import com.galteren.android.core.util.NetworkHelper;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.util.AppConfig;
import com.galteren.cambridgemobile.util.IntentHelper;
import com.galteren.cambridgemobile.widget.AssessmentWarning;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.scribe.model.Token;

/**
 * The annotation processor generates AssessmentActivity_, and start() launches that subclass.
 */
@EActivity(resName = "cambridge_assessment")
public class AssessmentActivity extends ActionBarActivity implements
		AbstractDialogFragment.DialogFragmentListener {
	@ViewById
	WebView assessment_webview;
	private Handler handler;
	/**
	 * Set to true only when a page finishes while the progress dialog is still up; the timeout
	 * then does nothing.
	 */
	private boolean isPageLoaded;
	private NetWorkChangeReceiver networkReceiver;
	private String assessmentTestCompleted;
	private final String ACTION_FILTER = "android.net.conn.CONNECTIVITY_CHANGE";
	private String assessmentUrl;
	private ProgressDialog pd;
	private boolean showWarning;
	/**
	 * In milliseconds.
	 */
	private final long TIMEOUT = 20000;// 20 secs

	@UiThread
	protected void showProgressDialog() {
		pd = ProgressDialog.show(this, "", getString(R.string.loading));
	}

	@UiThread
	protected void toast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	@UiThread
	protected void showAlertDialog() {
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(getString(R.string.verify_connection));

		dialogBuilder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AssessmentActivity.this.finish();
					}
				});

		dialogBuilder.setPositiveButton(getString(R.string.retry),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retry only closes the dialog; nothing is reloaded here.
						dialog.dismiss();
					}
				});
		dialogBuilder.create();
		dialogBuilder.show();

	}

	/*
	 * Broadcast receiver for network changes
	 */
	public class NetWorkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			boolean isConnected = NetworkHelper.verifyConnection(context);

			// Only a lost connection triggers a reaction; regaining it does nothing.
			if (!isConnected) {
				showAlertDialog();
			}
		}
	}

	@Override
	protected void onResume() {
		// Registered once; onDestroy unregisters it.
		if (networkReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_FILTER);
			networkReceiver = new NetWorkChangeReceiver();
			registerReceiver(networkReceiver, filter);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// A pending timeout must not toast or finish once the user has left.
		handler.removeCallbacksAndMessages(null);
		try {
			// A back press may already have unregistered it. The repeated call then throws
			// IllegalArgumentException, which is ignored.
			unregisterReceiver(networkReceiver);
		} catch (IllegalArgumentException exception) {
			//Ignored Exception
		}
		super.onDestroy();
	}

	@AfterViews
	protected void afterViews() {
		handler = new Handler();
		// Set actionbar up style and set flag for showing warning Message
		setHomeEnabled(true);
		// showWarning is still false here, so Up finishes the Activity until a quiz page loads.
		setAssessmentFlag(showWarning);

		// Fetching VPT url from Appconfig.
		assessmentUrl = AppConfig.getVptURL(this);

		// Check for internet connection
		if (NetworkHelper.verifyConnection(getApplicationContext())) {
			initiateWebAssessment();
		} else {
			toast(getString(R.string.verify_connection));
			// Without a connection the Activity closes before anything loads.
			finish();
		}
	}

	/**
	 * The dialog and the timeout start before the page loads, so a page that never finishes still
	 * closes the Activity.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initiateWebAssessment() {
		// Display progress dialog
		showProgressDialog();
		// 20 Sec's timer task
		timerDelayRemoveDialog(TIMEOUT);
		WebSettings settings = assessment_webview.getSettings();
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		// Fetching access token
		Token token = Service.getStoredToken(this);
		
		// Stays empty when there is no token or encoding fails, and the POST is then sent with no
		// body.
		byte[] postBytes = new byte[0];
	
		if (token != null) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("consumerKey", getString(R.string.oauth_key)));
			nameValuePairs.add(new BasicNameValuePair("consumerSecret", getString(R.string.oauth_secret)));
			nameValuePairs.add(new BasicNameValuePair("accessTokenKey",	token.getToken()));
			nameValuePairs.add(new BasicNameValuePair("accessTokenSecret", token.getSecret()));
			
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			try {
				// The four pairs are form-encoded into the POST body.
				new UrlEncodedFormEntity(nameValuePairs).writeTo(outputStream);
				postBytes = outputStream.toByteArray();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Start loading VPT url
		assessment_webview.postUrl(assessmentUrl, postBytes);
		// Event handler
		assessment_webview.setWebViewClient(new WebViewClient() {
			
			// Runs on every resource load. URLs that match neither pattern keep the previous
			// warning state.
			@Override
			public void onLoadResource(WebView view, String url) {
				//Flag for warning Message for assessment
				if (url.contains("assessment/quiz"))
					showWarning = true;
				else if (url.contains("assessment/result"))
					showWarning = false;
				// Keeps the Up button in step with the Back key.
				setAssessmentFlag(showWarning);
				super.onLoadResource(view, url);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				//If url loading session 0 completed
				if (url.contains("wordFrequencyBand")) {
					// Remembered so a later closebrowser request finishes the Activity instead of
					// warning.
					assessmentTestCompleted = url;
				}
				//If session 0 is completed then browser wil exit otherwise show for warning Message
				if (url.contains("closebrowser")) {
					if (assessmentTestCompleted != null) {
						showWarning = false;
						dismissProgressDialog(false);
						finish();
					} else {
						showWarning=true;
						showAssessmentWarningMessage();
					}
					setAssessmentFlag(showWarning);
				}
				// Returning true keeps every navigation out of the WebView; the URLs are only
				// inspected.
				return true;
			}

			// Dismisses the progress dialog and marks the page as loaded so
			// the timer task does not close the activity
			@Override
			public void onPageFinished(WebView view, String url) {
				dismissProgressDialog(true);
			}
		});
		// Console messages created in a web page will be logged to the
		// console in android.
		assessment_webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				System.out.println("EC WebView Console: '" + cm.message()
						+ "' at " + cm.sourceId() + ":" + cm.lineNumber());
				// True marks the console message as handled.
				return true;
			}
		});
	}

	/**
	 * isPageLoaded changes only while the dialog is still showing; after the first dismissal, later
	 * calls leave it as it is.
	 */
	private void dismissProgressDialog(boolean pageLoaded) {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
			isPageLoaded = pageLoaded;
		}
	}

	/* (non-Javadoc)
	 * Show Warning Message dialog Fragment
	 */
	public void showAssessmentWarningMessage() {
		AssessmentWarning assessmentWarning = new AssessmentWarning();
		assessmentWarning.show(getSupportFragmentManager(), "");
	}

	/* (non-Javadoc)
	 * Dismiss dialog Fragment
	 */
	@Override
	public void negativeDialogClick(DialogFragment dialog) {
		dialog.dismiss();
	}

	/* (non-Javadoc)
	 * If user Click's "Yes" button then browser will exit.
	 */
	@Override
	public void positiveDialogClick(DialogFragment dialog) {
		dialog.dismiss();
		finish();

	}

	// 20 secs time out.
	public void timerDelayRemoveDialog(long time) {
		// Fires TIMEOUT ms after loading starts. Unless a page finished while the dialog was up,
		// the Activity closes.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (!isPageLoaded) {
					dismissProgressDialog(false);
					toast(getString(R.string.verify_connection));
					finish();
				}
			}
		}, TIMEOUT);
	}

	/**
	 * None menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		// The menu is inflated, but returning false keeps it from showing.
		return false;
	}

	/**
	 * Starts an instance of {@link AssessmentActivity}
	 * 
	 * @param from
	 *            {@link Context} from which {@link Activity} is called
	 */
	public static void start(Context from) {
		// FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
		from.startActivity(IntentHelper.getIntentForClass(from,
				AssessmentActivity_.class).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	@Override
	public void cancelDialogClick(DialogFragment dialog) {
		// Do not handle
	}

	@Override
	public void cancelDialogOnOutsideTouch(DialogInterface dialog) {
		// Do not handle
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//on Backdown key if Warning is true then show warning message else unregister the receiver and finish
			if (showWarning) {
				showAssessmentWarningMessage();
			} else {
				try {
					unregisterReceiver(networkReceiver);
				} catch (IllegalArgumentException exception) {
					//Ignored exception
				}
				finish();
			}
			// Handled here, so the default Back handling does not finish the Activity as well.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
