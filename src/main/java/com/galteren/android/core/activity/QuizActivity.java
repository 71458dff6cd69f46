package com.galteren.android.core.activity;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

/**
 * The vocabulary quiz of a unit's chosen words.
 */
public class QuizActivity extends FragmentActivity {

    public static void start(Context from, int quizId, int quizTypeId, String courseId, String unitId) {
        throw new UnsupportedOperationException("quiz: issue 5");
    }
}
