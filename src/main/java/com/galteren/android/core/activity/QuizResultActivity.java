package com.galteren.android.core.activity;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

/**
 * The result of a quiz. It also records, per course, the unit whose word list the unit list
 * reopens afterwards.
 */
public class QuizResultActivity extends FragmentActivity {
    private static final String RETURN_PREFS = "quiz_return";

    /**
     * The id of the unit to return to, or null.
     */
    public static String getReturnPreferences(Context context, String courseId) {
        return context.getSharedPreferences(RETURN_PREFS, Context.MODE_PRIVATE).getString(courseId, null);
    }

    public static void setReturnPreferences(Context context, String courseId, String unitId) {
        context.getSharedPreferences(RETURN_PREFS, Context.MODE_PRIVATE).edit().putString(courseId, unitId).commit();
    }

    public static void clearReturnPreferences(Context context, String courseId) {
        context.getSharedPreferences(RETURN_PREFS, Context.MODE_PRIVATE).edit().remove(courseId).commit();
    }
}
