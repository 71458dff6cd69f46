/*
 * Shows the number of right answers and the grade passed in by QuizActivity, and Continue closes
 * the screen. On first creation only, it stores the unit as the course's return target in shared
 * preferences and builds the completion event on the main thread. A background thread then sends
 * the event, marking the unit as sent on success and queueing the event otherwise. The static
 * preference methods let other screens read, set and clear that return target.
 */
package com.galteren.android.core.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galteren.android.core.R;
import com.galteren.android.core.constants.Constants;
import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.events.EventQueue;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.server.EventServer;
import com.galteren.android.core.util.ECStringUtils;
import com.galteren.android.core.util.NetworkHelper;

/**
 * The result of a quiz. It also records, per course, the unit whose word list the unit list
 * reopens afterwards, and sends the event that the unit's quiz was completed (queued for the
 * scheduled upload when it cannot be sent now).
 */
public class QuizResultActivity extends FragmentActivity {
    /**
     * Shared preferences file mapping each course id to the unit id to return to.
     */
    private static final String RETURN_PREFS = "quiz_return";
    private static final String TAG = "QuizResultActivity";
    private static final String QUIZ_ID = "quizId";
    private static final String QUIZ_TYPE_ID = "quizTypeId";
    private static final String COURSE_ID = "courseId";
    private static final String UNIT_ID = "unitId";
    private static final String CORRECT = "correct";
    private static final String TOTAL = "total";

    public static void start(Context from, int quizId, int quizTypeId, String courseId, String unitId, int correct, int total) {
        Intent i = new Intent(from, QuizResultActivity.class);
        i.putExtra(QUIZ_ID, quizId);
        i.putExtra(QUIZ_TYPE_ID, quizTypeId);
        i.putExtra(COURSE_ID, courseId);
        i.putExtra(UNIT_ID, unitId);
        i.putExtra(CORRECT, correct);
        i.putExtra(TOTAL, total);
        from.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ec_quiz_result);
        Intent intent = getIntent();
        int correct = intent.getIntExtra(CORRECT, 0);
        // total is 2n from QuizActivity; the grade below comes from correct / total as a float,
        // e.g. 9 of 12 gives 0.75.
        int total = intent.getIntExtra(TOTAL, 0);
        ((TextView) findViewById(R.id.quiz_result_text)).setText(getString(R.string.quiz_result, correct, total));
        ((TextView) findViewById(R.id.quiz_result_grade)).setText(getString(R.string.quiz_grade, ECStringUtils.getGrade((float) correct / total)));
        findViewById(R.id.quiz_result_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A screen made again (after a rotation) records nothing twice.
        if (savedInstanceState != null) {
            return;
        }

        // Keyed by course id, so each course keeps only the unit of its latest finished quiz.
        setReturnPreferences(this, intent.getStringExtra(COURSE_ID), intent.getStringExtra(UNIT_ID));
        final int unitId = Integer.parseInt(intent.getStringExtra(UNIT_ID));
        // Built here with the synchronized date of the moment the result opened, before the thread
        // starts.
        final InternalModels.EventLogEntry completed = EventQueue.completeActivityEvent(intent.getIntExtra(QUIZ_ID, 0),
                intent.getIntExtra(QUIZ_TYPE_ID, 0), ECStringUtils.getSynchronizedDateString(this, Constants.DATE_PATTERN_1),
                unitId, correct, total);
        // The application context keeps the thread from holding the activity, which may finish
        // first.
        final Context context = getApplicationContext();
        new Thread(TAG) {
            @Override
            public void run() {
                boolean sent = false;
                try {
                    // sendEvent is only tried with a connection; a false return or any exception
                    // leaves sent false.
                    sent = NetworkHelper.verifyConnection(context) && EventServer.sendEvent(context, completed);
                } catch (Exception e) {
                    Log.w(TAG, "completion of unit " + unitId + " not sent now", e);
                }
                if (sent) {
                    // Marks the unit so Content.isCompleteActivityEventSent reports true.
                    Content.setCompleteActivityEventSent(context, unitId);
                } else {
                    EventQueue.queue(context, completed);
                }
            }
        }.start();
    }

    /**
     * The id of the unit to return to, or null.
     */
    public static String getReturnPreferences(Context context, String courseId) {
        // The key is the course id; null when no unit was stored or it was cleared.
        return context.getSharedPreferences(RETURN_PREFS, Context.MODE_PRIVATE).getString(courseId, null);
    }

    public static void setReturnPreferences(Context context, String courseId, String unitId) {
        // commit writes synchronously, so the value is stored before the next screen reads it.
        context.getSharedPreferences(RETURN_PREFS, Context.MODE_PRIVATE).edit().putString(courseId, unitId).commit();
    }

    public static void clearReturnPreferences(Context context, String courseId) {
        // Removes only this course's entry; other courses keep theirs.
        context.getSharedPreferences(RETURN_PREFS, Context.MODE_PRIVATE).edit().remove(courseId).commit();
    }
}
