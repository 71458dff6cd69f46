/*
 * Shares a link to Facebook and keeps Facebook session data in a private SharedPreferences file.
 * shareToFacebook stores the calling activity in the shared activity field and compares the active
 * session's permissions with the publish set. If any are missing, it starts one publish-permission
 * request, guarded by the static flag FBConstants.pendingPublishReauthorization, which the status
 * callback clears. Otherwise shareLinkToFacebook uses the native Share Dialog, or the Feed web
 * dialog when that cannot be shown. saveFBSessionDetails writes the token, expiry and permissions,
 * clear wipes them, and loadStringFbSessionCredentialsFromPreferences reads them back with "" as
 * the default.
 */
package com.galteren.android.core.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.galteren.android.core.R;
import com.galteren.android.core.account.Preferences;
import com.galteren.android.core.constants.FBConstants;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUtils {
	/**
	 * Request code attached to the publish-permission request, so the activity can match the
	 * result that comes back with it.
	 */
	public static final int REAUTH_ACTIVITY_CODE = 100;

	/**
	 * Name of the SharedPreferences file; the three constants below are the keys written inside
	 * it.
	 */
	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String FB_PERMISSIONS = "facebook-permissions";
	public static final int LOGIN_FOR_SHARING = 101;
	public static final int SHARE_TO_FACEBOOK = 102;
	/**
	 * Set by shareToFacebook and read by the dialog, toast, listener and getFacebookActiveSession
	 * code, so shareToFacebook must run before those are used.
	 */
	Activity activity;

	/**
	 * Shares to facebook, requesting publish permissions first if the
	 * active session does not have them yet.
	 *
	 * @param callingActivity the Activity which want to use share process
	 * @param uiHelper        the UiLifecycleHelper associated with current Activity
	 * @param contentUrl      the url to share
	 * @param pointsEarned    the points has been earned for the video shared
	 */
	public void shareToFacebook(Activity callingActivity, UiLifecycleHelper uiHelper, String contentUrl, String pictureUrl,
								int pointsEarned, String videoTitle) {
		activity = callingActivity;
		Session session = Session.getActiveSession();
		// Calls session.isOpened() directly, so an active session must exist before this method is
		// called.
		Log.e(FacebookUtils.class.getName(), "URL : " + contentUrl + " session is open " + session.isOpened());
		List<String> permissions = session.getPermissions();
		// Every publish permission must be granted, e.g. required {a, b} against granted {a} fails
		// at b and takes the request branch.
		if (!isSubsetOf(FBConstants.FB_PUBLISH_PERMISSIONS, permissions)) {
			// The flag lets only one request be in flight, and the share is not retried here; a
			// later call shares once the permissions are present.
			if (!FBConstants.pendingPublishReauthorization) {
				FBConstants.pendingPublishReauthorization = true;
				requestPublishPermissions();
			}
			Log.e(FacebookUtils.class.getName(), "has pending request");
		} else
			shareLinkToFacebook(uiHelper, contentUrl, pictureUrl, pointsEarned, videoTitle);
	}

	private void requestPublishPermissions() {
		Session session = Session.getActiveSession();
		if (session != null) {
			// Request publish permissions
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity,
					FBConstants.FB_PUBLISH_PERMISSIONS).setRequestCode(REAUTH_ACTIVITY_CODE);
			// The callback is added before the request so the coming state change clears the
			// pending flag.
			session.addCallback(statusCallback);
			session.requestNewPublishPermissions(newPermissionsRequest);
		}
	}

	/**
	 * Shares a link with the facebook Share Dialog, or with the Feed Dialog
	 * when the Share Dialog cannot be presented.
	 *
	 * @param uiHelper        the UiLifecycleHelper associated with current Activity
	 * @param contentUrl      the url to share
	 * @param pointsEarned    the points has been earned for the video shared
	 */
	public void shareLinkToFacebook(UiLifecycleHelper uiHelper, String contentUrl, String pictureUrl, int pointsEarned, String videoTitle) {
		// Publish the post using the Share Dialog
		if (FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			// The post name is the share_post string formatted with pointsEarned, and the video
			// title becomes the description.
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(activity).setLink(contentUrl)
					.setName(activity.getString(R.string.share_post, pointsEarned))
					.setDescription(videoTitle)
					.setPicture(pictureUrl)
					.build();

			// Registers the pending call with uiHelper so its result can be matched when the
			// activity receives it.
			uiHelper.trackPendingDialogCall(shareDialog.present());
		} else {
			// Fallback: publish the post using the Feed Dialog
			publishFeedDialog(contentUrl, pointsEarned, pictureUrl, videoTitle);
		}
	}

	private void publishFeedDialog(final String contentUrl, final int pointsEarned, final String pictureUrl, final String videoTitle) {
		// The Feed Dialog is built and shown on the UI thread, whatever thread calls this method.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// The same name, link, picture and description as the Share Dialog, passed as Feed
				// Dialog parameters.
				Bundle params = new Bundle();
				params.putString("name",
						activity.getString(R.string.share_post, pointsEarned));
				params.putString("link", contentUrl);
				params.putString("picture", pictureUrl);
				params.putString("description", videoTitle);

				WebDialog feedDialog = null;
				if (Session.getActiveSession() != null) {
					feedDialog = (new WebDialog.FeedDialogBuilder(activity,
							Session.getActiveSession(), params))
							.setOnCompleteListener(feedDialogCompleteListener)
							.build();
				} else {
					feedDialog = (new WebDialog.FeedDialogBuilder(activity,
							Session.getActiveSession(), params))
							.setOnCompleteListener(feedDialogCompleteListener)
							.build();
				}
				feedDialog.show();
			}
		});
	}

	/**
	 * A non-null post_id means the post was published and gets a success toast. A missing post_id
	 * or a cancel exception is only logged, and any other error shows the failure toast.
	 */
	public WebDialog.OnCompleteListener feedDialogCompleteListener = new WebDialog.OnCompleteListener() {

		@Override
		public void onComplete(Bundle values, FacebookException error) {
			if (error == null) {
				String postId = values.getString("post_id");
				if (postId != null) {
					// Publishing successful
					toast(activity.getResources().getString(
							R.string.shared_successful));
				} else {
					// User clicked the Cancel button
					Log.e("Facebook Share Error", "Publish cancelled");
				}
			} else if (error instanceof FacebookOperationCanceledException) {
				Log.e("Facebook Share Error", "Publish cancelled");
			} else {
				// Generic, ex: network error
				toast(activity.getResources().getString(
						R.string.failedToShareToFacebook));
			}
		}
	};

	private void toast(final String msg) {
		// new Handler() binds to the calling thread's Looper, so toast must be called from a
		// thread that has one, such as the UI thread.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * On success it reads the "id" field from the returned graph object and logs it; request
	 * errors and JSON errors are logged only.
	 */
	Request.Callback fbCallback = new Request.Callback() {
		@Override
		public void onCompleted(Response response) {
			FacebookRequestError error = response.getError();
			if (error == null) {
				// Assumes a graph object is present whenever the response has no error.
				JSONObject responseObject = response.getGraphObject()
						.getInnerJSONObject();

				try {
					final String facebookId = responseObject.getString("id");
					Log.d(FacebookUtils.class.getName(), facebookId);
				} catch (JSONException e) {
					Log.e(FacebookUtils.class.getName(), "JSON error " + e.getMessage());
				}
			} else
				Log.e("FB error", error.getErrorMessage());

		}
	};

	/**
	 * One shared instance, added to the session before each publish-permission request.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state,
						 Exception exception) {
			onSessionStateChange(session, state, exception);
			// Cleared after every state change, whatever the state, so a later share can request
			// permissions again.
			FBConstants.pendingPublishReauthorization = false;
		}
	}

	private void onSessionStateChange(Session session, SessionState state,
									  Exception exception) {
		if (state.isOpened()) {

		} else if (state.isClosed()) {

		}
	}

	/**
	 * Returns true for an empty subset and false at the first missing element; superset must be
	 * non-null.
	 */
	private boolean isSubsetOf(Collection<String> subset,
							   Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/* clears token information */
	public void logoutFromFb(Context context) {

		Session session = Session.getActiveSession();
		// The stored credentials are reset even when there is no active session to close.
		Preferences preference = new Preferences(context);
		preference.resetFbCredentials();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
	}

	/* check if user is logged in */
	public boolean isUserLoggedInToFacebook(Activity activity) {

		Session session = Session.getActiveSession();
		if (session == null) {
			// With no active session, it tries to reopen one from the cached token; the result may
			// still be null, which the check below handles.
			session = Session.openActiveSessionFromCache(activity);
		}
		if (session != null) {
			SessionState state = session.getState();
			if (state.isOpened()) {
				return true;
			} else
				return false;
		} else
			return false;
	}

	/* returns whether the session is open */
	public boolean getFacebookActiveSession() {
		Session session = Session.getActiveSession();
		if (session == null) {
			// Same check as isUserLoggedInToFacebook, but it reopens from the cache with the
			// activity field, which shareToFacebook sets.
			session = Session.openActiveSessionFromCache(activity);
		}
		if (session != null) {
			SessionState state = session.getState();
			if (state.isOpened()) {
				return true;
			} else
				return false;
		} else
			return false;
	}

	/* saves facebook session values in preference */
	public boolean saveFBSessionDetails(Session session, Context context) {

		String pattern = "EEE, d MMM yyyy HH:mm:ss z";

		// SimpleDateFormat uses the device's default locale and time zone, so the stored expiry
		// text depends on device settings.
		SimpleDateFormat format = new SimpleDateFormat(pattern);

		SharedPreferences sharedPref = context.getSharedPreferences(KEY,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putString(EXPIRES, format.format(session.getExpirationDate()));
		// Stored as List.toString, e.g. "[a, b]", not as separate entries.
		editor.putString(FB_PERMISSIONS, session.getPermissions().toString());
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}

	/* clears stored session values */
	public static void clear(Context context) {
		// Removes every key in the session file, including all three written by
		// saveFBSessionDetails.
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE)
				.edit();
		editor.clear();
		editor.commit();
	}

	/* loads facebook string value from preference */
	public String loadStringFbSessionCredentialsFromPreferences(
			Context context, String key) {

		SharedPreferences sharedPref = context.getSharedPreferences(KEY,
				Context.MODE_PRIVATE);
		// A key that was never saved, or was cleared, yields "".
		return sharedPref.getString(key, "");
	}

}
