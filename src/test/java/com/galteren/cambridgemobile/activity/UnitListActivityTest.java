/*
 * Tests a course's unit list for the logged-in student, with band 2 stored, the class 501 courses
 * fetched and only quiz 133411 stored. Rows whose quiz is stored get the darker title colour.
 * Other rows are greyed, and their quizzes are queued in Loader.priorityQuizzes until
 * QuizDownloaderService fetches them. The other tests check that a stored quiz-result return
 * reopens that unit's word list at once, and that a failed reauthentication finishes the list and
 * opens login.
 */
package com.galteren.cambridgemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galteren.android.core.account.Preferences;
import com.galteren.android.core.activity.QuizResultActivity;
import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.Loader;
import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.server.OAuth;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.Student;
import com.galteren.cambridgemobile.service.QuizDownloaderService;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnitListActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Student.login();
        // The fully qualified name is needed because the core Preferences class is the one
        // imported.
        new com.galteren.cambridgemobile.preferences.Preferences(app).setAssessmentBand(2);
        Content.getOwnedCourses(app, 501);
        // Only the first unit's quiz is stored, so row 0 can open while the rows after it lack a
        // quiz.
        Content.getQuiz(app, 133411, 1334);
    }

    @Test
    public void greysAndQueuesUnitsWithoutQuizThenOpensWordListOnceLoaded() {
        UnitListActivity activity = Robolectric.buildActivity(UnitListActivity_.class, unitList(1334)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        assertEquals("NGSL", activity.getSupportActionBar().getTitle());
        // 0xF0000000 and 0x40000000 differ only in alpha: row 0 has its quiz, while row 1 is
        // greyed.
        assertEquals(0xF0000000, title(list, 0).getCurrentTextColor());
        assertEquals(0x40000000, title(list, 1).getCurrentTextColor());
        // The three units without a stored quiz are queued in list order.
        assertEquals(Arrays.asList(133421, 133431, 133441), Loader.priorityQuizzes);
        // Row 1 is the Band 2 unit, as the extras below show, and with band 2 stored it gets the
        // highlight background.
        assertEquals(R.drawable.ec_highlight_band, shadowOf(row(list, 1).getBackground()).getCreatedFromResId());

        click(list, 1);
        assertEquals("Quiz will download shortly.", ShadowToast.getTextOfLatestToast());

        // Runs the downloader directly to fetch the queued quizzes, then polls until row 1's title
        // turns dark.
        new QuizDownloaderService().run(app);
        Student.waitFor(() -> title(list, 1).getCurrentTextColor() == 0xF0000000);
        click(list, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WordListActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(133421, next.getIntExtra("id", 0));
        assertEquals(10, next.getIntExtra("type_id", 0));
        assertEquals(1334, next.getIntExtra("course_id", 0));
        assertEquals(13342, next.getIntExtra("unitId", 0));
        assertEquals("Band 2", next.getStringExtra("unit_title"));
        // 16 VocabQuiz rows are stored once downloading has finished.
        Student.waitFor(() -> ReflectionDB.getInstance(app).retrieveAll(InternalModels.VocabQuiz.class).size() == 16);
    }

    @Test
    public void quizResultReturnReopensThatUnitsWordList() {
        // The stored return course and unit make the list open the word list of unit 13341 on
        // creation, with no click.
        QuizResultActivity.setReturnPreferences(app, "1334", "13341");
        UnitListActivity activity = Robolectric.buildActivity(UnitListActivity_.class, unitList(1334)).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WordListActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(133411, next.getIntExtra("id", 0));
        assertEquals(13341, next.getIntExtra("unitId", 0));
    }

    @Test
    public void failedReauthenticationSendsToLogin() throws Exception {
        // Clearing the content and the server session and storing a wrong password make
        // reauthentication fail when the list loads.
        Content.reset(app);
        OAuth.logoutUserRequest(app);
        new Preferences(app).setUserEncryptedPassword("wrong");
        UnitListActivity activity = Robolectric.buildActivity(UnitListActivity_.class, unitList(1330)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity_.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private Intent unitList(int courseId) {
        return new Intent(app, UnitListActivity_.class).putExtra("id", courseId);
    }

    private static View row(ListView list, int position) {
        // ListView has no child views until it is measured and laid out, so this lays it out
        // before calling getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    private static TextView title(ListView list, int position) {
        return (TextView) row(list, position).findViewById(R.id.course_title);
    }

    private static void click(ListView list, int position) {
        // Clicks the laid-out row view at that position.
        list.performItemClick(row(list, position), position, 0);
    }
}
