package com.galteren.cambridgemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.galteren.android.core.account.AccountAccess;
import com.galteren.android.core.server.OAuth;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.preferences.Preferences;
import com.galteren.cambridgemobile.util.AppConfig;
import com.galteren.stub.StubServer;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        startSignedOut(app);
    }

    /** The stand-in server up, the app configured as its start does, nobody signed in. */
    public static void startSignedOut(Application app) {
        StubServer.start();
        AppConfig.configure(app);
        AccountAccess.logout(app, false);
    }

    @Test
    public void studentSignsInToTheCourseList() {
        LoginActivity_ a = signIn(open(), "student@example.com", "student1");
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(CourseListActivity_.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals("student@example.com", AccountAccess.getCurrentAccount(app).getEmail());
        assertTrue(AccountAccess.isAccesstTokenExists(app));
        assertNotNull(OAuth.getArrivalID(app));
    }

    @Test
    public void emptyFieldsWrongPasswordAndNoNetworkOnlyToast() {
        LoginActivity_ a = signIn(open(), "student@example.com", "");
        waitFor(() -> app.getString(R.string.login_notif).equals(ShadowToast.getTextOfLatestToast()));

        signIn(a, "student@example.com", "wrong");
        waitFor(() -> app.getString(R.string.login_notif_auth_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AccountAccess.getCurrentAccount(app));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        signIn(a, "student@example.com", "student1");
        waitFor(() -> app.getString(R.string.verify_connection).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void teacherWarningCancelDeletesTheAccount() {
        LoginActivity_ a = signIn(open(), "teacher@example.com", "teacher1");
        AlertDialog d = warning(a, R.string.sign_in_warning_for_teacher_account);
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(AccountAccess.getCurrentAccount(app));
        assertFalse(AccountAccess.isAccesstTokenExists(app));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void differentAccountWarningOkReplacesTheSavedOne() {
        assertNotNull(AccountAccess.login(app, "student@example.com", "student1"));
        new Preferences(app).enableTermsCondition(true);
        LoginActivity_ a = open();
        assertEquals("student@example.com", a.username.getText().toString());

        signIn(a, "student2@example.com", "wrong");
        warning(a, R.string.sign_in_warning_for_diff_account).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getString(R.string.login_notif_auth_failed).equals(ShadowToast.getTextOfLatestToast()));
        // the old account is gone and no progress dialog is left over the screen
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        signIn(a, "student2@example.com", "student2");
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(CourseListActivity_.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("student2@example.com", AccountAccess.getCurrentAccount(app).getEmail());
        assertFalse(new Preferences(app).isTermsCondition());
    }

    @Test
    public void createAccountAndForgotPasswordOpenHelp() {
        LoginActivity_ a = open();
        for (TextView link : new TextView[] { a.login_create_acct, a.login_forget_pass }) {
            link.performClick();
            idle();
            AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.help), shadowOf(help).getTitle().toString());
            help.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        }
    }

    private static LoginActivity_ open() {
        return Robolectric.buildActivity(LoginActivity_.class).setup().get();
    }

    private static LoginActivity_ signIn(LoginActivity_ a, String email, String password) {
        a.username.setText(email);
        a.password.setText(password);
        a.login_button.performClick();
        return a;
    }

    /** The warning showing on the login screen, after checking its message. */
    private static AlertDialog warning(LoginActivity_ a, int message) {
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("") != null);
        AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("")).getDialog();
        assertEquals(a.getString(message), ((TextView) d.findViewById(R.id.warning_message_text)).getText().toString());
        return d;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the login's background work has done what is awaited. */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
