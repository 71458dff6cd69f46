/*
 * Checks the progress bar and the done / in-progress / not-started icon that CourseListAdapter and
 * UnitListAdapter build for each row. The tests store bucket counts with InternalProgress and link
 * word states to units in ProgressDB. They then build each row with getView on a bare Activity and
 * compare the resource behind the check image's background, and the bar's progress/max, with the
 * expected values.
 */
package com.galteren.cambridgemobile.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.InternalProgress;
import com.galteren.android.core.data.db.ProgressDB;
import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.models.AbstractModel;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.data.models.ModelHelper;
import com.galteren.android.core.data.models.Models;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.Student;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Rows show done / in progress / not started: InFocus courses and units count the word states
 * linked to their units, the other courses the stored bucket counts.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressIconsTest {

    /**
     * Drawable ids, compared with the resource that the row's check image background was created
     * from.
     */
    private static final int DONE = R.drawable.quiz_progress_done;
    private static final int IN_PROGRESS = R.drawable.quiz_progress_inprogress;
    private static final int NOT_STARTED = R.drawable.quiz_progress_not_started;

    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        app = Student.login();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Loads the owned courses that course() and getCachedCourses read.
        Content.getOwnedCourses(app, 501);
    }

    @Test
    public void courseRows() throws Exception {
        // Courses 1329 and 1330 get linked word states plus a TotalBucketCount (5 and 10) that no
        // expected row shows, while 1334 and 1333 have only stored counts.
        setProgress(course(1329), "TotalBucketCount", 5);
        linkWordState(13291, 50001, 1, null);
        setProgress(course(1330), "TotalBucketCount", 10);
        linkWordState(13301, 50018, 0, "2024-01-01T00:00:00.000Z");
        setProgress(course(1334), "UserBucketCount", 140);
        setProgress(course(1334), "TotalBucketCount", 140);
        setProgress(course(1333), "UserBucketCount", 3);
        setProgress(course(1333), "TotalBucketCount", 80);

        CourseListAdapter adapter = new CourseListAdapter(activity, Content.getCachedCourses(app));
        // Stored counts go straight into the row: 140/140 is done, 3/80 is in progress, and a
        // course with nothing stored shows 0/0 as not started.
        assertRow(adapter, 1, DONE, 10, 10);
        assertRow(adapter, 2, IN_PROGRESS, 5, 20);
        assertRow(adapter, 3, NOT_STARTED, 0, 0);
        assertRow(adapter, 5, DONE, 140, 140);
        assertRow(adapter, 6, IN_PROGRESS, 3, 80);
    }

    @Test
    public void unitRows() throws Exception {
        for (int quiz : new int[] { 132911, 132921, 132931, 133411, 133421, 133431, 133441 }) {
            // Integer division drops the last two digits, e.g. 132911 / 100 = 1329, the course id
            // passed with each quiz.
            Content.getQuiz(app, quiz, quiz / 100);
        }
        // Unit 13291 gets two linked words, one in bucket 1 and one in bucket 0 with a match-mode
        // date; unit 13293 gets one word in bucket 2; unit 13292 gets none.
        linkWordState(13291, 50001, 1, null);
        linkWordState(13291, 50002, 0, "2024-01-01T00:00:00.000Z");
        linkWordState(13293, 50013, 2, null);
        setProgress(Content.getQuizOrNull(app, 133411), "UserBucketCount", 60);
        setProgress(Content.getQuizOrNull(app, 133411), "TotalBucketCount", 60);
        setProgress(Content.getQuizOrNull(app, 133421), "UserBucketCount", 10);
        setProgress(Content.getQuizOrNull(app, 133421), "TotalBucketCount", 30);
        setProgress(Content.getQuizOrNull(app, 133441), "UserBucketCount", 0);
        setProgress(Content.getQuizOrNull(app, 133441), "TotalBucketCount", 0);

        UnitListAdapter inFocus = new UnitListAdapter(activity, 1329, course(1329).getUnits(app));
        // The expected maxima fit two steps per linked word: the two words in 13291 give 4 and the
        // one word in 13293 gives 2; 3/4 is in progress and 2/2 is done.
        assertRow(inFocus, 0, IN_PROGRESS, 3, 4);
        assertRow(inFocus, 1, NOT_STARTED, 0, 0);
        assertRow(inFocus, 2, DONE, 2, 2);
        UnitListAdapter ngsl = new UnitListAdapter(activity, 1334, course(1334).getUnits(app));
        assertRow(ngsl, 0, DONE, 60, 60);
        assertRow(ngsl, 1, IN_PROGRESS, 10, 30);
        // Unit 133431 has no stored counts and shows 0/1 not started, while 133441, stored as 0 of
        // 0, shows 1/1 done, so an empty maximum is drawn as one step.
        assertRow(ngsl, 2, NOT_STARTED, 0, 1);
        assertRow(ngsl, 3, DONE, 1, 1);
    }

    private Models.Course course(int id) throws Exception {
        return Content.getCourse(app, id);
    }

    private void setProgress(AbstractModel model, String key, int value) {
        InternalProgress.setProgress(app, model, key, Integer.toString(value));
    }

    private void linkWordState(int unitId, int wordHeadId, int bucket, String matchModeDate) throws Exception {
        // The insert and the link share one open database, which is closed only after both; the
        // link ties unit unitId to the word head id.
        InternalModels.WordState state = ModelHelper.buildWordState(new JSONObject().put("wordHeadID", wordHeadId).put("bucket", bucket));
        state.setMatchModeDate(matchModeDate);
        ReflectionDB db = ProgressDB.getInstance(app);
        SQLiteDatabase sql = db.openDB();
        db.insert(sql, state);
        db.addLink(sql, db.retrieveById(Models.Unit.class, unitId), unitId, wordHeadId);
        sql.close();
    }

    private void assertRow(BaseAdapter adapter, int position, int icon, int progress, int max) {
        // With no convert view and no parent, every call builds a fresh row.
        View row = adapter.getView(position, null, null);
        ProgressBar bar = (ProgressBar) row.findViewById(R.id.course_progress);
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.course_progress_check)).getBackground()).getCreatedFromResId());
        assertEquals(progress + "/" + max, bar.getProgress() + "/" + bar.getMax());
    }
}
