package com.galteren.cambridgemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galteren.android.core.account.AccountAccess;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.util.AppConfig;
import com.galteren.cambridgemobile.widget.AssessmentWarning;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssessmentActivityTest.PostingWebView.class)
public class AssessmentActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String vpt = AppConfig.getVptURL(app);

    /** Keeps what the activity posts; Robolectric's WebView loads nothing. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        static byte[] posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            posted = postData;
        }
    }

    @Before
    public void setUp() {
        LoginActivityTest.startSignedOut(app);
    }

    @Test
    public void levelCheckPostsTheTokenAndFinishesAfterTheBand() throws Exception {
        assertNotNull(AccountAccess.login(app, "student@example.com", "student1"));
        AssessmentActivity_ a = open();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // the page the WebView would get for the posted body (a wrong token gets 401)
        assertTrue(PostingWebView.posted.length > 0);
        Matcher session = Pattern.compile("var session = '(\\w+)'").matcher(send(vpt, PostingWebView.posted));
        assertTrue(session.find());

        WebViewClient web = client(a);
        web.onPageFinished(a.assessment_webview, vpt);
        idleFor(21);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());

        web.onLoadResource(a.assessment_webview, vpt + "/assessment/quiz?session=" + session.group(1));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answerWarning(a, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());

        web.onLoadResource(a.assessment_webview, vpt + "/assessment/result");
        web.shouldOverrideUrlLoading(a.assessment_webview, vpt + "/assessment/complete?wordFrequencyBand=2");
        web.shouldOverrideUrlLoading(a.assessment_webview, vpt + "/closebrowser");
        assertTrue(a.isFinishing());
    }

    @Test
    public void closeBeforeTheBandAndUpOnAQuizPageWarn() {
        AssessmentActivity_ a = open();
        assertEquals(0, PostingWebView.posted.length);
        client(a).shouldOverrideUrlLoading(a.assessment_webview, vpt + "/closebrowser");
        answerWarning(a, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());

        client(a).onLoadResource(a.assessment_webview, vpt + "/assessment/quiz?session=1");
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        answerWarning(a, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageThatNeverFinishesTimesOutAfter20Seconds() {
        AssessmentActivity_ a = open();
        idleFor(19);
        assertFalse(a.isFinishing());
        idleFor(1);
        assertTrue(a.isFinishing());
        assertEquals(app.getString(R.string.verify_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostConnectionOffersRetryOrCancelAndNoConnectionCloses() {
        AssessmentActivity_ a = open();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
            assertFalse(a.isFinishing());
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idleFor(0);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.verify_connection), shadowOf(d).getMessage().toString());
            d.getButton(button).performClick();
            idleFor(0);
        }
        assertTrue(a.isFinishing());

        AssessmentActivity_ offline = open();
        assertTrue(offline.isFinishing());
        assertEquals(app.getString(R.string.verify_connection), ShadowToast.getTextOfLatestToast());
        assertNull(client(offline));
    }

    private static AssessmentActivity_ open() {
        PostingWebView.posted = null;
        AssessmentActivity_ a = Robolectric.buildActivity(AssessmentActivity_.class).setup().get();
        idleFor(0);
        return a;
    }

    private static WebViewClient client(AssessmentActivity_ a) {
        return ((ShadowWebView) shadowOf(a.assessment_webview)).getWebViewClient();
    }

    private static void answerWarning(AssessmentActivity_ a, int button) {
        idleFor(0);
        DialogFragment warning = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("");
        assertTrue(warning instanceof AssessmentWarning);
        ((AlertDialog) warning.getDialog()).getButton(button).performClick();
        idleFor(0);
        assertNull(a.getSupportFragmentManager().findFragmentByTag(""));
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String send(String url, byte[] form) throws Exception {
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
