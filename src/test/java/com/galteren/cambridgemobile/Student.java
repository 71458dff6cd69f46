/*
 * Shared helpers for the Robolectric tests. login starts the StubServer, configures the app and
 * signs the test student in. loginWithQuizzes builds on it by storing courses and quizzes directly
 * through Content. waitFor pumps the main looper so results posted to it from background work can
 * land before assertions. setActiveClass changes the active class on the server over its control
 * path, so callers must re-fetch afterwards to see it. text and state read back what the UI and
 * ProgressDB hold.
 */
package com.galteren.cambridgemobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.galteren.android.core.account.AccountAccess;
import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.db.ProgressDB;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.cambridgemobile.preferences.Preferences;
import com.galteren.cambridgemobile.util.AppConfig;
import com.galteren.host.Host;
import com.galteren.stub.StubServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test support: a student logged in on the stand-in server, waiting for the app's background work,
 * and the stand-in's control path.
 */
public final class Student {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Student() {
    }

    /** Configures the app and logs student@example.com in afresh; returns the application. */
    public static Application login() {
        // The server is started first so that configuration and the login request below have a
        // server to reach.
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.configure(app);
        // Logging out first makes every test begin from a fresh sign-in rather than from an
        // account left by an earlier test. The assert fails the test unless login returns a
        // non-null result.
        AccountAccess.logout(app, false);
        assertNotNull(AccountAccess.login(app, "student@example.com", "student1"));
        return app;
    }

    /** login(), with the terms accepted and the courses of class 501 and the quizzes (activity ids) stored. */
    public static Application loginWithQuizzes(int... quizIds) throws Exception {
        Application app = login();
        new Preferences(app).enableTermsCondition(true);
        Content.getOwnedCourses(app, 501);
        for (int quiz : quizIds) {
            // The second argument is the course id, found by integer division: quiz 133411 gives
            // course 1334.
            Content.getQuiz(app, quiz, quiz / 100);
        }
        return app;
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 30 s. */
    public static void waitFor(BooleanSupplier condition) {
        // A real-time deadline bounds the wait, since idleFor only advances Robolectric's
        // simulated clock.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            // Each round advances the main looper's clock by 50 ms, running any due tasks and
            // timers. It then sleeps 20 ms of real time so background threads can post their
            // results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One more idle after the condition holds lets callbacks queued together with the change
        // run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Makes the class the stand-in's active class of student@example.com (account 101). */
    public static void setActiveClass(int classId) throws Exception {
        // The control path addresses the test student as account 101. Any reply other than 200
        // fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL("https://localhost:" + StubServer.start().port()
                + "/control/accounts/101/activeclass").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("classID=" + classId).getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) {
            fail("active class not changed: " + c.getResponseCode());
        }
    }

    /** The text of the visible TextView with that id. */
    public static String text(Host host, String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** The stored state of the word head. */
    public static InternalModels.WordState state(Application app, int wordHeadId) {
        // Looks the row up by word head id and casts the general result to WordState.
        return (InternalModels.WordState) ProgressDB.getInstance(app).retrieveById(InternalModels.WordState.class, wordHeadId);
    }
}
