/*
 * Drives LoginActivity_ through the UI, starting from a signed-out launch with the terms accepted
 * and a click on Learn words. It covers a successful student sign-in and the toasts for empty
 * fields, a wrong password and no network. It also covers the teacher-account warning, whose
 * cancel removes the account, and the different-account warning, whose OK clears the saved account
 * and terms before a new login. signIn types into both fields each time, so every call replaces
 * the earlier values.
 */
package com.galteren.cambridgemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.TextView;

import com.galteren.android.core.account.AccountAccess;
import com.galteren.android.core.server.OAuth;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.preferences.Preferences;
import com.galteren.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() {
        AccountAccess.logout(app, false);
        new Preferences(app).enableTermsCondition(true);
        host = Host.launch();
        host.click("cambridge_learn_words");
    }

    @Test
    public void studentSignsInToTheCourseList() {
        signIn("student@example.com", "student1");
        assertTrue(host.current() instanceof CourseListActivity_);
        // A successful login leaves the account, the access token and the arrival id all set.
        assertEquals("student@example.com", AccountAccess.getCurrentAccount(app).getEmail());
        assertTrue(AccountAccess.isAccessTokenExists(app));
        assertNotNull(OAuth.getArrivalID(app));
    }

    @Test
    public void emptyFieldsWrongPasswordAndNoNetworkOnlyToast() {
        signIn("student@example.com", "");
        // An empty password is rejected with a toast alone.
        assertToast(R.string.login_notif);
        signIn("student@example.com", "wrong");
        assertToast(R.string.login_notif_auth_failed);
        // The wrong password leaves no current account behind.
        assertNull(AccountAccess.getCurrentAccount(app));
        host.network(false);
        signIn("student@example.com", "student1");
        assertToast(R.string.verify_connection);
        // With the network off, even the correct password only produces a toast, and the screen
        // stays.
        assertTrue(host.current() instanceof LoginActivity_);
    }

    @Test
    public void teacherWarningCancelDeletesTheAccount() {
        signIn("teacher@example.com", "teacher1");
        assertWarning(R.string.sign_in_warning_for_teacher_account);
        // The teacher warning hides its positive button, leaving only cancel.
        assertFalse(((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        host.dialog("negative");
        // Cancel removes both the account and its token.
        assertNull(AccountAccess.getCurrentAccount(app));
        assertFalse(AccountAccess.isAccessTokenExists(app));
        assertTrue(host.current() instanceof LoginActivity_);
    }

    @Test
    public void differentAccountWarningOkReplacesTheSavedOneAndResetsSettings() {
        signIn("student@example.com", "student1");
        // After going back, signing out and dismissing the dialog, opening login again still shows
        // the saved email prefilled.
        host.back();
        host.click("sign_out_button");
        host.dialog("negative");
        host.click("cambridge_learn_words");
        assertEquals("student@example.com", ((TextView) host.view("username")).getText().toString());

        // A different email brings up the warning first, even with a wrong password. OK lets the
        // attempt continue, and it then fails.
        signIn("student2@example.com", "wrong");
        assertWarning(R.string.sign_in_warning_for_diff_account);
        host.dialog("positive");
        assertToast(R.string.login_notif_auth_failed);
        // the old account is gone, the terms are to be accepted again, no progress dialog is left
        assertNull(AccountAccess.getCurrentAccount(app));
        assertFalse(new Preferences(app).isTermsCondition());
        assertNull(host.dialog());

        // After the reset, the second student signs in normally.
        signIn("student2@example.com", "student2");
        assertTrue(host.current() instanceof CourseListActivity_);
        assertEquals("student2@example.com", AccountAccess.getCurrentAccount(app).getEmail());
    }

    @Test
    public void createAccountAndForgotPasswordOpenHelp() {
        // Both links open the Help dialog, which is dismissed before the next link is tried.
        for (String link : new String[] { "login_create_acct", "login_forget_pass" }) {
            host.click(link);
            assertEquals(app.getString(R.string.help), shadowOf((AlertDialog) host.dialog()).getTitle().toString());
            host.dialog("negative");
        }
    }

    private void signIn(String email, String password) {
        host.type("username", email);
        host.type("password", password);
        host.click("login_button");
    }

    private void assertWarning(int message) {
        assertEquals(app.getString(message), ((TextView) host.view("warning_message_text")).getText().toString());
    }

    private void assertToast(int message) {
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }
}
