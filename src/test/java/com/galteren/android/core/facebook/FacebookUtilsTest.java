/*
 * Tests FacebookUtils against the real Facebook SDK classes, with sessions opened from a token
 * that open() builds locally. Each test opens the active session, calls FacebookUtils, and checks
 * preferences, started activities, dialogs or toasts through Robolectric shadows. The active
 * session and FBConstants.pendingPublishReauthorization are static, so @After clears both to keep
 * one test from seeing another's login or pending request.
 */
package com.galteren.android.core.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;
import com.galteren.android.core.account.Preferences;
import com.galteren.android.core.constants.FBConstants;

import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * FacebookUtils with the Facebook SDK and a session opened from a token (Facebook itself cannot be
 * reached here).
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookUtilsTest {

    /**
     * setup() runs the activity through create, start and resume, so it can start activities and
     * show dialogs.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FacebookUtils fb = new FacebookUtils();

    @After
    public void noSession() {
        // Without this the next test would start with the previous test's open session.
        Session.setActiveSession(null);
        FBConstants.pendingPublishReauthorization = false;
    }

    @Test
    public void savedSessionDetailsAndLogOut() {
        Session session = open("public_profile");
        // Saving succeeds for a session opened from a token, and the permissions are stored in the
        // list's text form, "[public_profile]".
        assertTrue(fb.saveFBSessionDetails(session, activity));
        assertEquals("token-1", fb.loadStringFbSessionCredentialsFromPreferences(activity, "access_token"));
        assertEquals("[public_profile]", fb.loadStringFbSessionCredentialsFromPreferences(activity, "facebook-permissions"));
        assertTrue(fb.isUserLoggedInToFacebook(activity));

        // A Facebook user id is set first, so that the logout's reset of it to "0" can be seen.
        new Preferences(activity).setFbUserId("fb-102");
        fb.logoutFromFb(activity);
        assertFalse(fb.isUserLoggedInToFacebook(activity));
        assertEquals("0", new Preferences(activity).getFbUserId());
        // After clear, the access token reads back as the empty string.
        FacebookUtils.clear(activity);
        assertEquals("", fb.loadStringFbSessionCredentialsFromPreferences(activity, "access_token"));
    }

    @Test
    public void shareWithoutPublishPermissionAsksForItOnce() {
        open("public_profile");
        fb.shareToFacebook(activity, null, "https://localhost/v/3001", null, 20, "Asking for advice");
        // With only public_profile, the share asks for publish permission: it marks the request
        // pending and starts the SDK's login activity.
        assertTrue(FBConstants.pendingPublishReauthorization);
        assertEquals("com.facebook.LoginActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The same share again while the request is pending starts nothing, so the permission is
        // asked for only once.
        fb.shareToFacebook(activity, null, "https://localhost/v/3001", null, 20, "Asking for advice");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareWithPublishPermissionShowsTheFeedDialogAndToastsItsOutcome() {
        open("publish_actions");
        // With publish_actions granted, the share goes to the feed dialog; idling the main looper
        // lets the dialog be shown.
        fb.shareToFacebook(activity, new UiLifecycleHelper(activity, null), "https://localhost/v/3001", null, 20, "Asking for advice");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);

        Bundle posted = new Bundle();
        posted.putString("post_id", "1_2");
        // The listener is called directly, as the dialog would call it: a bundle with a post_id
        // counts as shared.
        fb.feedDialogCompleteListener.onComplete(posted, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Shared on Facebook.", ShadowToast.getTextOfLatestToast());
        // An error in place of a bundle gives the failure toast.
        fb.feedDialogCompleteListener.onComplete(null, new FacebookException("no connection"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Could not share on Facebook.", ShadowToast.getTextOfLatestToast());
    }

    private Session open(String permission) {
        // The token is valid for one hour (3,600,000 ms) from now and carries only the one
        // permission passed in.
        AccessToken token = AccessToken.createFromExistingAccessToken("token-1", new Date(System.currentTimeMillis() + 3600000),
                null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList(permission));
        return Session.openActiveSessionWithAccessToken(activity, token, null);
    }
}
