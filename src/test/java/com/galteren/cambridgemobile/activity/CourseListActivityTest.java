/*
 * Exercises the course list for the logged-in test student in class 501. Each test waits for the
 * list to reach a row count, then reads section and course titles and checks the stored band, the
 * unit-list intent and the number of stored quizzes. Loading runs in the background, so every
 * check goes through Student.waitFor. The class-change test switches the server to class 502 and
 * restores 501 in finally.
 */
package com.galteren.cambridgemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.Progress;
import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.data.models.Models;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.Student;
import com.galteren.cambridgemobile.preferences.Preferences;
import com.galteren.cambridgemobile.ui.adapters.CourseListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CourseListActivityTest {

    private Application app;

    @Before
    public void setUp() {
        // Each test starts from a fresh login.
        app = Student.login();
    }

    @Test
    public void listsClassCoursesInFixedSectionsStoresBandAndOpensUnits() {
        CourseListActivity activity = Robolectric.buildActivity(CourseListActivity_.class).setup().get();
        // Seven rows count section headers and courses together, as rowTexts shows.
        ListView list = waitForList(activity, 7);

        assertEquals(Arrays.asList("Weekly homework", "Weekly course 1", "Weekly course 2", "Weekly course 3", "Optional word lists", "NGSL", "NAWL"),
                rowTexts(list));
        // The band is stored in the background while the list loads, so it is polled rather than
        // read once.
        Student.waitFor(() -> new Preferences(app).getAssessmentBand() == 2);

        // Row 5 is NGSL, and clicking it must start UnitListActivity_ with that course's id.
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, list.getAdapter().getItemId(5));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnitListActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(1334, next.getIntExtra("id", 0));
        waitForQuizzes(16);
    }

    @Test
    public void aCourseOutsideTheFixedOrderIsLeftOut() {
        CourseListActivity activity = Robolectric.buildActivity(CourseListActivity_.class).setup().get();
        waitForList(activity, 7);
        List<Models.Course> courses = new ArrayList<Models.Course>(Content.getCachedCourses(app));
        // A default Course fits none of the fixed sections and is placed first. The adapter still
        // yields 7 rows, so that course is dropped.
        courses.add(0, new Models.Course());
        assertEquals(7, new CourseListAdapter(activity, courses).getCount());
    }

    @Test
    public void changedClassDropsOldCoursesAndCountsQuizzesOnce() throws Exception {
        ActivityController<CourseListActivity_> controller = Robolectric.buildActivity(CourseListActivity_.class).setup();
        waitForList(controller.get(), 7);
        waitForQuizzes(16);
        try {
            Student.setActiveClass(502);
            // Pause and resume make the activity reload and fetch the new class's courses.
            controller.pause().resume();
            ListView list = waitForList(controller.get(), 4);

            assertEquals(Arrays.asList("Weekly homework", "Weekly course 3", "Optional word lists", "NAWL"), rowTexts(list));
            // Only two courses stay cached, and the units of course 1329 are deleted along with
            // the old courses.
            assertEquals(2, Content.getCachedCourses(app).size());
            assertTrue(ReflectionDB.getInstance(app).retrieveAllWhere(Models.Unit.class, "courseID", 1329).isEmpty());
            waitForQuizzes(6);
            // After the reload, course 1333 reads a TotalBucketCount of 80, which shows its
            // quizzes are not counted twice.
            assertEquals("80", Progress.getProgress(app, Content.getCourse(app, 1333), "TotalBucketCount"));
        } finally {
            // Runs even if an assertion fails, so later tests log in with class 501 active.
            Student.setActiveClass(501);
        }
    }

    private static ListView waitForList(CourseListActivity activity, int rows) {
        Student.waitFor(() -> {
            ListView list = (ListView) activity.findViewById(R.id.list_view);
            // The list or its adapter can still be null early on, so both are checked before the
            // count.
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == rows;
        });
        return (ListView) activity.findViewById(R.id.list_view);
    }

    private void waitForQuizzes(int count) {
        Student.waitFor(() -> ReflectionDB.getInstance(app).retrieveAll(InternalModels.VocabQuiz.class).size() == count);
    }

    private static List<String> rowTexts(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows of view type 0 are section separators; every other row shows a course title.
            int id = adapter.getItemViewType(i) == 0 ? R.id.list_separator : R.id.course_title;
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
