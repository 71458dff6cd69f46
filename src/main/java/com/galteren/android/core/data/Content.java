/*
 * Gives screens cached content backed by the server. Each getter first reads ReflectionDB, and
 * only when nothing is stored asks ContentService, builds models through ModelHelper, inserts them
 * and returns what is stored. Server and JSON failures are mostly logged and become null or
 * shorter lists, so callers test results rather than catch errors; authentication failures and
 * getActiveClass's errors propagate. Progress data, such as course bucket totals and the sent flag
 * of unit completion events, lives in ProgressDB, and the reset and class-change methods clear the
 * progress that depends on dropped content.
 */
package com.galteren.android.core.data;

import android.content.Context;
import android.util.Log;

import com.galteren.android.core.account.AccountAccess;
import com.galteren.android.core.data.db.ProgressDB;
import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.models.AbstractModel;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.data.models.ModelHelper;
import com.galteren.android.core.data.models.Models;
import com.galteren.android.core.server.ContentService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's access to content: cached in the content database, fetched from the server when
 * missing.
 */
public class Content {

    private static final String TAG = "Content";
    /**
     * Progress key of the course totals counted from quizzes, dropped whenever quiz content is.
     */
    private static final String TOTAL_BUCKET_COUNT = "TotalBucketCount";
    /**
     * Per-unit progress key of the flag that the unit's completion event was accepted.
     */
    private static final String COMPLETE_ACTIVITY_EVENT_SENT = "CompleteActivityEventSent";
    /** The content a class brings; a class change drops it. */
    private static final Class<?>[] CLASS_CONTENT = { Models.Course.class, Models.Unit.class, Models.ECActivity.class,
            InternalModels.VocabQuiz.class, InternalModels.RootQuizWord.class, InternalModels.QuizWord.class };

    /**
     * The dialog difficulties a search asks for: each level alone (1 beginner, 2 intermediate,
     * 3 advanced) or all of them.
     */
    public enum DifficultyLevel {
        /**
         * Each level is a range lowest..highest of the numeric difficulty, ALL spanning 1 to 3.
         */
        BEGINNER(1, 1), INTERMEDIATE(2, 2), ADVANCED(3, 3), ALL(1, 3);

        private final int lowest;
        private final int highest;

        DifficultyLevel(int lowest, int highest) {
            this.lowest = lowest;
            this.highest = highest;
        }

        /**
         * The difficulties of the level as the search's CSV, e.g. "1,2,3" for ALL.
         */
        public String getRangeCSV() {
            StringBuilder csv = new StringBuilder();
            for (int d = lowest; d <= highest; d++) {
                // A comma before every value but the first; e.g. INTERMEDIATE gives "2".
                csv.append(d == lowest ? "" : ",").append(d);
            }
            return csv.toString();
        }
    }

    /**
     * Empties the content database, and drops the course totals counted from its quizzes.
     */
    public static void reset(Context context) {
        ReflectionDB.getInstance(context).clear();
        ProgressDB.getInstance(context).deleteProgress(Models.Course.class, TOTAL_BUCKET_COUNT);
    }

    /**
     * Empties the progress database.
     */
    public static void resetProgressDB(Context context) {
        ProgressDB.getInstance(context).clear();
    }

    public static List<Models.Course> getCachedCourses(Context context) {
        return ReflectionDB.getInstance(context).retrieveAll(Models.Course.class);
    }

    /**
     * Fetches the courses of the class and caches them with their units and activities; returns
     * the cached courses (only those cached before when the server cannot be read).
     */
    public static List<Models.Course> getOwnedCourses(Context context, int activeClass) throws AuthenticationException {
        try {
            JSONArray json = ContentService.getCoursesForAccountWithActiveClass(context, activeClass);
            // A null reply skips the loop, and the cached courses are still returned.
            for (int i = 0; json != null && i < json.length(); i++) {
                Models.Course course = ModelHelper.buildCourse(json.getJSONObject(i));
                ReflectionDB.getInstance(context).insert(course);
                // The results are dropped; the calls are made so units and activities are fetched
                // and cached now.
                for (AbstractModel unit : course.getUnits(context)) {
                    ((Models.Unit) unit).getActivities(context);
                }
            }
        } catch (JSONException e) {
            // A bad entry stops the loop; courses stored before it stay cached and are returned.
            Log.e(TAG, "courses of class " + activeClass + " not read", e);
        }
        return getCachedCourses(context);
    }

    /**
     * Drops the courses, units, activities and quizzes of the old class (the account stays), and
     * the course totals counted from them, then fetches the courses of the new class.
     */
    public static List<Models.Course> getOwnedCoursesThenDeleteOldDataWhenClassChanges(Context context, int activeClass) throws AuthenticationException {
        ReflectionDB db = ReflectionDB.getInstance(context);
        // Every type in CLASS_CONTENT is deleted before fetching; if nothing is fetched, no
        // courses are cached and the list comes back empty, and an AuthenticationException
        // propagates after the deletes.
        for (Class<?> cls : CLASS_CONTENT) {
            db.deleteAll(cls);
        }
        ProgressDB.getInstance(context).deleteProgress(Models.Course.class, TOTAL_BUCKET_COUNT);
        return getOwnedCourses(context, activeClass);
    }

    /**
     * The id of the current account's active class on the server, 0 for none.
     */
    public static Integer getActiveClass(Context context) throws Exception {
        // A null reply becomes an IOException, unlike the other getters here, which log and return
        // null.
        JSONArray classes = ContentService.getActiveClassForAccount(context, AccountAccess.getCurrentAccount(context));
        if (classes == null) {
            throw new IOException("classes not read");
        }
        int active = 0;
        for (int i = 0; i < classes.length(); i++) {
            // optBoolean treats a missing flag as false; with several active classes, the last one
            // wins.
            if (classes.getJSONObject(i).optBoolean("isActive")) {
                active = classes.getJSONObject(i).getInt("id");
            }
        }
        return active;
    }

    /**
     * The cached course, else the course fetched from the server and cached, else null.
     */
    public static Models.Course getCourse(Context context, int courseId) throws AuthenticationException {
        ReflectionDB db = ReflectionDB.getInstance(context);
        // The cache is tried first; a null server reply or bad JSON leaves the result null.
        Models.Course course = (Models.Course) db.retrieveById(Models.Course.class, courseId);
        if (course == null) {
            try {
                JSONObject json = ContentService.getCourse(context, courseId);
                if (json != null) {
                    course = ModelHelper.buildCourse(json);
                    db.insert(course);
                }
            } catch (JSONException e) {
                Log.e(TAG, "course " + courseId + " not read", e);
            }
        }
        return course;
    }

    /**
     * The course's cached units, else, for a cached course, those fetched from the server, cached
     * here and in the progress database (where word states are linked to them). A course dropped
     * with its class gets none.
     */
    public static List<AbstractModel> getUnits(Context context, Models.Course course) {
        ReflectionDB db = ReflectionDB.getInstance(context);
        List<AbstractModel> units = new ArrayList<AbstractModel>(db.retrieveAllWhere(Models.Unit.class, "courseID", course.getId()));
        if (units.isEmpty() && db.retrieveById(Models.Course.class, course.getId()) != null) {
            try {
                JSONArray json = ContentService.getUnits(context, course.getId());
                for (int i = 0; json != null && i < json.length(); i++) {
                    Models.Unit unit = ModelHelper.buildUnit(json.getJSONObject(i));
                    db.insert(unit);
                    ProgressDB.getInstance(context).insert(unit);
                    units.add(unit);
                }
            } catch (Exception e) {
                Log.e(TAG, "units of course " + course.getId() + " not read", e);
            }
        }
        return units;
    }

    /**
     * The unit's cached activities, else those fetched from the server and cached.
     */
    public static List<AbstractModel> getActivities(Context context, Models.Unit unit) {
        ReflectionDB db = ReflectionDB.getInstance(context);
        List<AbstractModel> activities = new ArrayList<AbstractModel>(db.retrieveAllWhere(Models.ECActivity.class, "unitID", unit.getId()));
        // Unlike getUnits, there is no check that the unit itself is still cached.
        if (activities.isEmpty()) {
            try {
                JSONArray json = ContentService.getActivities(context, unit.getId());
                for (int i = 0; json != null && i < json.length(); i++) {
                    Models.ECActivity activity = ModelHelper.buildActivity(json.getJSONObject(i));
                    db.insert(activity);
                    activities.add(activity);
                }
            } catch (Exception e) {
                Log.e(TAG, "activities of unit " + unit.getId() + " not read", e);
            }
        }
        return activities;
    }

    /**
     * The stored dialog, else the dialog fetched whole from the server (with its watch, learn and
     * speak activities, its lines and their words) and cached, so that it plays without a
     * connection; null when it cannot be read.
     */
    public static Models.Dialog getDialog(Context context, int dialogId) {
        ReflectionDB db = ReflectionDB.getInstance(context);
        // isDialogCached decides between reading and fetching; the fetch stores everything before
        // the dialog itself.
        if (!ModelHelper.isDialogCached(context, dialogId)) {
            try {
                JSONObject json = ContentService.getDialog(context, dialogId, true);
                JSONArray activities = ContentService.getDialogActivities(context, dialogId);
                JSONArray lines = ContentService.getLines(context, dialogId);
                // If any of the three parts is missing, nothing is stored and the result is null.
                if (json == null || activities == null || lines == null) {
                    return null;
                }
                for (int i = 0; i < activities.length(); i++) {
                    db.insert(ModelHelper.buildActivity(activities.getJSONObject(i)));
                }
                for (int i = 0; i < lines.length(); i++) {
                    InternalModels.Line line = ModelHelper.buildLine(lines.getJSONObject(i));
                    // Each line's words are fetched separately; a null reply stores none for that
                    // line, and the line is still stored.
                    JSONArray words = ContentService.getWords(context, line.getId());
                    for (int k = 0; words != null && k < words.length(); k++) {
                        db.insert(ModelHelper.buildWord(words.getJSONObject(k)));
                    }
                    db.insert(line);
                }
                // The dialog goes last: with it stored the dialog counts as cached.
                db.insert(ModelHelper.buildDialog(json));
            } catch (Exception e) {
                // A failure midway leaves activities, lines or words stored without the dialog, so
                // this call returns null and the next one fetches again.
                Log.e(TAG, "dialog " + dialogId + " not read", e);
            }
        }
        // Also serves the cached case, so both paths return the stored copy.
        return (Models.Dialog) db.retrieveById(Models.Dialog.class, dialogId);
    }

    /**
     * The stored watch, learn and speak activities of the dialog.
     */
    public static List<Models.ECActivity> getDialogActivities(Context context, int dialogId) {
        List<Models.ECActivity> activities = new ArrayList<Models.ECActivity>();
        for (Models.ECActivity a : ReflectionDB.getInstance(context).retrieveAllWhere(Models.ECActivity.class, "childId", dialogId)) {
            // Activities without an action are left out, as are those of other dialogs.
            if (a.getAction(context) != null) {
                activities.add(a);
            }
        }
        return activities;
    }

    /**
     * The stored lines of the dialog in their order.
     */
    public static List<InternalModels.Line> getLines(Context context, int dialogId) {
        return ReflectionDB.getInstance(context).retrieveAllWhere(InternalModels.Line.class, "dialogID", dialogId);
    }

    /**
     * True once the server accepted the event that a quiz of the unit was completed.
     */
    public static boolean isCompleteActivityEventSent(Context context, int unitId) {
        // Any non-null stored value counts as sent.
        return Progress.getProgress(context, unit(unitId), COMPLETE_ACTIVITY_EVENT_SENT) != null;
    }

    public static void setCompleteActivityEventSent(Context context, int unitId) {
        InternalProgress.setProgress(context, unit(unitId), COMPLETE_ACTIVITY_EVENT_SENT, "true");
    }

    private static Models.Unit unit(int unitId) {
        // Builds a Unit carrying only the id, to address the unit's progress entries without
        // reading the unit from the database.
        Models.Unit unit = new Models.Unit();
        unit.setId(unitId);
        return unit;
    }

    /**
     * The stored quiz, else the quiz downloaded now; a quiz that cannot be downloaded has no words.
     */
    public static InternalModels.VocabQuiz getQuiz(Context context, int quizId, int courseId) {
        InternalModels.VocabQuiz quiz = getQuizOrNull(context, quizId);
        if (quiz == null) {
            try {
                // The course comes from the cache and is null if not stored; a loader failure is
                // logged, and the lookup below decides the result.
                Loader.loadQuiz(context, quizId, (Models.Course) ReflectionDB.getInstance(context).retrieveById(Models.Course.class, courseId));
            } catch (Exception e) {
                Log.e(TAG, "quiz " + quizId + " not downloaded", e);
            }
            quiz = getQuizOrNull(context, quizId);
        }
        // Callers never get null: a quiz that cannot be downloaded is an empty VocabQuiz with only
        // its id set.
        if (quiz == null) {
            quiz = new InternalModels.VocabQuiz();
            quiz.setId(quizId);
        }
        return quiz;
    }

    /**
     * The downloaded quiz of the quiz activity, or null.
     */
    public static InternalModels.VocabQuiz getQuizOrNull(Context context, int activityId) {
        // Looks the quiz up by the activity's id, so a quiz is stored under its activity's id.
        return (InternalModels.VocabQuiz) ReflectionDB.getInstance(context).retrieveById(InternalModels.VocabQuiz.class, activityId);
    }

    public static boolean hasQuiz(Context context, int activityId) {
        return getQuizOrNull(context, activityId) != null;
    }
}
