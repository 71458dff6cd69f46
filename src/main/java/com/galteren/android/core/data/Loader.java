/*
 * Fetches vocabulary quizzes from ContentService and saves their words and quiz rows into the
 * content ReflectionDB. loadQuizzes walks a list of quiz activity ids, letting the shared
 * priorityQuizzes list jump ahead, skips quizzes already stored, and reports each download to a
 * Handler. loadQuiz does a single download. It uses courseOf and hasDialogs to decide whether a
 * course id goes with the request.
 */
package com.galteren.android.core.data;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.models.AbstractModel;
import com.galteren.android.core.data.models.ModelHelper;
import com.galteren.android.core.data.models.Models;
import com.galteren.android.core.server.ContentService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads vocabulary quizzes.
 */
public class Loader {

    private static final String TAG = "Loader";

    /**
     * Quiz activity ids to download first.
     */
    public static List<Integer> priorityQuizzes = new LinkedList<Integer>();

    /**
     * Downloads and stores the quizzes not stored yet, one at a time, each time taking the first of
     * priorityQuizzes still waiting, else the next in order. For each quiz stored, posts to the
     * callback a message whose what is the quiz activity id and arg1 the quiz's word count. Stops
     * when the token is rejected.
     */
    public static void loadQuizzes(Context context, List<Integer> activityIds, Map<Models.Unit, Models.Course> units, Handler callback) throws JSONException {
        // This is a copy, so the caller's list is left untouched while ids are removed as they are
        // handled.
        List<Integer> waiting = new LinkedList<Integer>(activityIds);
        while (!waiting.isEmpty()) {
            Integer next = waiting.get(0);
            // A snapshot of the priority list is searched and the first match wins: waiting [5, 7,
            // 9] with priority [9] takes 9 first, then 5 and 7 in order.
            for (Object id : priorityQuizzes.toArray()) {
                if (waiting.contains(id)) {
                    next = (Integer) id;
                    break;
                }
            }
            // next is an Integer, so this removes by value, not by index.
            waiting.remove(next);
            if (Content.hasQuiz(context, next)) {
                continue;
            }
            try {
                // An id found in no unit of units gets a null course, and so no course id is sent.
                int words = loadQuiz(context, next, courseOf(context, next, units));
                if (words >= 0) {
                    // what is the activity id and arg1 the word count; a quiz with zero words
                    // still gets a message, while -1 (no quiz) gets none.
                    callback.sendMessage(callback.obtainMessage(next, words, 0));
                }
            } catch (AuthenticationException e) {
                Log.e(TAG, "quiz download stopped", e);
                // Returns without trying the remaining ids; a JSONException is not caught here and
                // also ends the loop, reaching the caller.
                return;
            }
        }
    }

    /**
     * Downloads the quiz of the quiz activity and stores its words, then the quiz. The course id is
     * sent only for a course with dialogs. Returns the number of words, or -1 when the server gave
     * no quiz.
     */
    static int loadQuiz(Context context, int activityId, Models.Course course) throws JSONException, AuthenticationException {
        Integer courseId = course != null && hasDialogs(context, course) ? course.getId() : null;
        String body = ContentService.getVocabQuiz(context, activityId, courseId);
        if (body == null) {
            return -1;
        }
        JSONObject json = new JSONObject(body);
        // Each item holds its word under "quizWord": the word is stored as a QuizWord and the
        // whole item as a RootQuizWord tied to activityId. Inserts replace rows with the same id,
        // so a word shared by two quizzes is overwritten, not duplicated.
        JSONArray words = json.getJSONArray("rootQuizWords");
        ReflectionDB db = ReflectionDB.getInstance(context);
        for (int i = 0; i < words.length(); i++) {
            db.insert(ModelHelper.buildQuizWord(words.getJSONObject(i).getJSONObject("quizWord")));
            db.insert(ModelHelper.buildRootQuizWord(activityId, words.getJSONObject(i)));
        }
        // The quiz row goes in only after all its words, so a download that fails part way leaves
        // words but no quiz row.
        db.insert(ModelHelper.buildVocabQuiz(json));
        return words.length();
    }

    /**
     * Returns the course of the first unit, in the map's iteration order, whose activities include
     * the id; null when none does.
     */
    private static Models.Course courseOf(Context context, int activityId, Map<Models.Unit, Models.Course> units) {
        for (Map.Entry<Models.Unit, Models.Course> entry : units.entrySet()) {
            for (AbstractModel activity : entry.getKey().getActivities(context)) {
                if (activity.getId() == activityId) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * A course has dialogs when any activity in any of its units is not a quiz; every unit and
     * activity is cast to Unit and ECActivity, so other model types would throw.
     */
    private static boolean hasDialogs(Context context, Models.Course course) {
        for (AbstractModel unit : course.getUnits(context)) {
            for (AbstractModel activity : ((Models.Unit) unit).getActivities(context)) {
                if (!((Models.ECActivity) activity).isQuiz(context)) {
                    return true;
                }
            }
        }
        return false;
    }
}
