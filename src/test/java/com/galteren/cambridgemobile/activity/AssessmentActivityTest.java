/*
 * Tests the level-check screen, AssessmentActivity_, which loads the VPT page in a WebView. The
 * PostingWebView shadow captures the body the activity posts, and the test replays that body
 * against the server itself to get the session id. Host.url simulates page loads and Host.pass
 * advances time. The tests cover the progress dialog, the exit warning on Back, Up and an early
 * closebrowser, the 20-second timeout and the lost-connection dialog. open() clears the captured
 * body before each click, so a post left from an earlier test can't satisfy the checks.
 */
package com.galteren.cambridgemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.galteren.android.core.account.AccountAccess;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.Student;
import com.galteren.cambridgemobile.preferences.Preferences;
import com.galteren.cambridgemobile.util.AppConfig;
import com.galteren.host.Host;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssessmentActivityTest.PostingWebView.class)
public class AssessmentActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when the test instance is built; every simulated URL below is built from this base.
     */
    private final String vpt = AppConfig.getVptURL(app);
    private Host host;

    /** Keeps what the activity posts; Robolectric's WebView loads nothing. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static so the test can read it after the activity posts. open() resets it to null first.
         */
        static byte[] posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Only stores the body; no page is loaded, so page events are driven through host.url.
            posted = postData;
        }
    }

    @Test
    public void levelCheckPostsTheTokenAndFinishesAfterTheBand() throws Exception {
        Student.login();
        open();
        assertTrue(host.dialog() instanceof ProgressDialog);
        // the page the WebView gets for the posted body (a wrong token gets 401)
        assertTrue(PostingWebView.posted.length > 0);
        // Posting the captured body to the same URL returns the page, and its script carries the
        // session id matched here. That id is reused below to build a quiz-page URL.
        Matcher session = Pattern.compile("var session = '(\\w+)'").matcher(post(vpt, PostingWebView.posted));
        assertTrue(session.find());

        // Loading the base URL and then passing 21 s, past the 20 s timeout, shows two things: the
        // dialog goes once the page finishes, and no timeout closes the screen.
        host.url(vpt);
        host.pass(21);
        assertNull(host.dialog());
        host.url(vpt + "/assessment/quiz?session=" + session.group(1));
        // On a quiz page Back only warns, and the negative button keeps the assessment open.
        host.back();
        assertWarning();
        host.dialog("negative");
        assertTrue(host.current() instanceof AssessmentActivity_);
        // a Back whose release reaches the activity as well still only warns
        Activity a = host.current();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Both the down and up events reach the activity, yet it is not finishing; the warning is
        // then checked after idling the looper.
        assertFalse(a.isFinishing());
        host.idle();
        assertWarning();
        host.dialog("negative");

        host.url(vpt + "/assessment/result");
        // Once complete delivers the band, closebrowser no longer warns and returns straight to
        // the landing screen.
        host.url(vpt + "/assessment/complete?wordFrequencyBand=2");
        host.url(vpt + "/closebrowser");
        assertTrue(host.current() instanceof CambridgeLandingActivity_);
    }

    @Test
    public void closeBeforeTheBandAndUpOnAQuizPageWarn() {
        AccountAccess.logout(app, false);
        open();
        // Signed out, the activity posts an empty body, which is what the zero length shows.
        assertEquals(0, PostingWebView.posted.length);
        host.url(vpt);
        // closebrowser before any band has arrived warns instead of closing.
        host.url(vpt + "/closebrowser");
        assertWarning();
        host.dialog("negative");
        assertTrue(host.current() instanceof AssessmentActivity_);

        host.url(vpt + "/assessment/quiz?session=1");
        // Up on a quiz page also warns, and the positive button leaves for the landing screen.
        host.up();
        assertWarning();
        host.dialog("positive");
        assertTrue(host.current() instanceof CambridgeLandingActivity_);
    }

    @Test
    public void pageThatNeverFinishesTimesOutAfter20Seconds() {
        open();
        // No page finish is simulated, so only time decides the outcome. At 19 s the activity is
        // still open; at 20 s it has closed with the connection toast.
        host.pass(19);
        assertTrue(host.current() instanceof AssessmentActivity_);
        host.pass(1);
        assertTrue(host.current() instanceof CambridgeLandingActivity_);
        assertEquals(app.getString(R.string.verify_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostConnectionOffersRetryOrCancelAndNoConnectionCloses() {
        open();
        host.url(vpt);
        // pausing and resuming keeps one network receiver
        Intent change = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
        // Counts the receivers for the connectivity action before a pause/resume pair. An equal
        // count afterwards means resume did not register a second receiver.
        int receivers = shadowOf(app).getReceiversForIntent(change).size();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(host.current());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(host.current());
        assertEquals(receivers, shadowOf(app).getReceiversForIntent(change).size());
        // The same lost-connection dialog is tested twice. The first time Retry (positive) keeps
        // the activity open; the second time the negative button closes it.
        for (String button : new String[] { "positive", "negative" }) {
            assertTrue(host.current() instanceof AssessmentActivity_);
            host.network(false);
            AlertDialog d = (AlertDialog) host.dialog();
            assertEquals(app.getString(R.string.verify_connection), shadowOf(d).getMessage().toString());
            assertEquals(app.getString(R.string.retry), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            host.dialog(button);
        }
        assertTrue(host.current() instanceof CambridgeLandingActivity_);

        // With the network still off, the level check doesn't open and only shows a toast.
        host.click("cambridge_check_level");
        assertTrue(host.current() instanceof CambridgeLandingActivity_);
        assertEquals(app.getString(R.string.verify_connection), ShadowToast.getTextOfLatestToast());
    }

    private void open() {
        new Preferences(app).enableTermsCondition(true);
        host = Host.launch();
        // Cleared after launch and before the click, so only this click's post is seen.
        PostingWebView.posted = null;
        host.click("cambridge_check_level");
    }

    private void assertWarning() {
        assertEquals(app.getString(R.string.assessment_exit_warning), shadowOf((AlertDialog) host.dialog()).getMessage().toString());
    }

    /**
     * Sends the form as the WebView would and fails unless the server answers 200. Returns the
     * response body decoded as UTF-8.
     */
    private static String post(String url, byte[] form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form);
        }
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
