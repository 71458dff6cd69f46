/*
 * Checks the background quiz download. Started from the alarm that the startup screen sets, the
 * download stores every missing quiz, raises the course bucket totals and sends one broadcast per
 * quiz loaded. With no network or no login it stores nothing. The tests wait for the background
 * work with Student.waitFor and count stored quizzes through ReflectionDB.
 */
package com.galteren.cambridgemobile.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galteren.android.core.account.AccountAccess;
import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.Progress;
import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.service.ECService;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.Student;
import com.galteren.cambridgemobile.activity.StartupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class QuizDownloaderServiceTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Student.login();
        // Loads the owned courses that the course lookups in total() read later.
        Content.getOwnedCourses(app, 501);
    }

    @Test
    public void scheduledRunStoresMissingQuizzesRaisesCourseTotalsAndBroadcasts() throws Exception {
        Robolectric.buildActivity(StartupActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Firing the alarm only records a service start, which Robolectric does not run, so the
        // next line builds ECService from that recorded intent and starts it.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Robolectric.buildService(ECService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // The download runs in the background, so this waits for all 16 quizzes and for course
        // 1334's total of 140 before reading anything else.
        Student.waitFor(() -> quizzes() == 16 && "140".equals(total(1334)));
        assertEquals(12, Content.getQuizOrNull(app, 133411).getRootQuizWords(app).size());
        assertEquals("85", total(1329));
        long loaded = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> app.getString(R.string.unit_loaded_action).equals(i.getAction())).count();
        // One unit-loaded broadcast per stored quiz: 16 quizzes, 16 broadcasts.
        assertEquals(16, loaded);
    }

    @Test
    public void downloadsNothingWithoutNetworkOrToken() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The first run finds no active network. The network is restored before logging out, so
        // the second run lacks only the token.
        shadowOf(cm).setActiveNetworkInfo(null);
        new QuizDownloaderService().run(app);
        shadowOf(cm).setActiveNetworkInfo(network);
        AccountAccess.logout(app, false);
        new QuizDownloaderService().run(app);
        // The sleep gives any background work a second to start before waitFor and the count of 0.
        Thread.sleep(1000);
        Student.waitFor(() -> true);
        assertEquals(0, quizzes());
    }

    private int quizzes() {
        return ReflectionDB.getInstance(app).retrieveAll(InternalModels.VocabQuiz.class).size();
    }

    /**
     * Wraps getCourse's checked exception so that total() can be called inside waitFor's lambda.
     */
    private String total(int courseId) {
        try {
            return Progress.getProgress(app, Content.getCourse(app, courseId), "TotalBucketCount");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
