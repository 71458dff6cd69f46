package com.galteren.android.core.data;

import android.content.Context;

import com.galteren.android.core.data.db.ProgressDB;
import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.data.models.Models;

import java.util.List;

import org.apache.http.auth.AuthenticationException;

/**
 * The app's access to content: cached in the content database, fetched from the server when
 * missing.
 */
public class Content {

    public enum DifficultyLevel {
        ALL;

        public String getRangeCSV() {
            throw new UnsupportedOperationException("difficulty levels: issue 7");
        }
    }

    /**
     * Empties the content database.
     */
    public static void reset(Context context) {
        ReflectionDB.getInstance(context).clear();
    }

    /**
     * Empties the progress database.
     */
    public static void resetProgressDB(Context context) {
        ProgressDB.getInstance(context).clear();
    }

    public static List<Models.Course> getCachedCourses(Context context) {
        throw new UnsupportedOperationException("courses: issue 4");
    }

    public static List<Models.Course> getOwnedCourses(Context context, int activeClass) throws AuthenticationException {
        throw new UnsupportedOperationException("courses: issue 4");
    }

    public static List<Models.Course> getOwnedCoursesThenDeleteOldDataWhenClassChanges(Context context, int activeClass) throws AuthenticationException {
        throw new UnsupportedOperationException("courses: issue 4");
    }

    public static Integer getActiveClass(Context context) throws Exception {
        throw new UnsupportedOperationException("classes: issue 4");
    }

    public static Models.Course getCourse(Context context, int courseId) throws AuthenticationException {
        throw new UnsupportedOperationException("courses: issue 4");
    }

    public static boolean isCompleteActivityEventSent(Context context, int unitId) {
        throw new UnsupportedOperationException("unit completion: issue 5");
    }

    public static InternalModels.VocabQuiz getQuiz(Context context, int quizId, int courseId) {
        throw new UnsupportedOperationException("quizzes: issue 4");
    }

    public static InternalModels.VocabQuiz getQuizOrNull(Context context, int activityId) {
        throw new UnsupportedOperationException("quizzes: issue 4");
    }

    public static boolean hasQuiz(Context context, int activityId) {
        throw new UnsupportedOperationException("quizzes: issue 4");
    }
}
