/*
 * Turns server JSON objects into model instances, one static builder per type. Required keys are
 * read with get calls, which throw JSONException when the key is missing, and optional keys with
 * opt calls and fixed defaults. The builders only fill fields and store nothing; isDialogCached
 * alone reads ReflectionDB. Three static longs hold cache timings shared by the whole process;
 * they are not saved, so they start at 0 again when the process restarts.
 */
package com.galteren.android.core.data.models;

import android.content.Context;

import com.galteren.android.core.data.db.ReflectionDB;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds models from the server's JSON, and keeps the cache lifetimes of the last topic and dialog
 * searches.
 */
public class ModelHelper {

    private static long topicMaxAge;
    private static long dialogMaxAge;
    private static long dialogFetchedTime;

    /**
     * The anonymous account: no email, no classes.
     */
    public static Models.Account buildDefaultAccount() {
        return new Models.Account();
    }

    public static Models.Account buildAccount(JSONObject json) throws JSONException {
        Models.Account account = new Models.Account();
        account.id = json.getInt("id");
        // isNull is true both for a missing key and for JSON null, so either leaves email null;
        // only a present value reaches getString.
        account.email = json.isNull("email") ? null : json.getString("email");
        account.isTeacher = json.optInt("isTeacher", 0);
        // The isNull test stops an explicit JSON null from being turned into text by optString.
        account.nativeLanguage = json.isNull("nativeLanguage") ? null : json.optString("nativeLanguage", null);
        JSONArray classes = json.optJSONArray("classList");
        // An absent or empty array leaves classList null, which is what getClassList reports for
        // an account in no classes; a non-numeric entry makes getInt throw and fails the whole
        // account.
        if (classes != null && classes.length() > 0) {
            List<Integer> ids = new LinkedList<Integer>();
            for (int i = 0; i < classes.length(); i++) {
                ids.add(classes.getInt(i));
            }
            account.classList = ids;
        }
        return account;
    }

    public static Models.Course buildCourse(JSONObject json) throws JSONException {
        Models.Course course = new Models.Course();
        course.id = json.getInt("id");
        course.name = json.getString("name");
        return course;
    }

    public static Models.Unit buildUnit(JSONObject json) throws JSONException {
        Models.Unit unit = new Models.Unit();
        unit.id = json.getInt("id");
        unit.name = json.getString("name");
        unit.courseID = json.getInt("courseID");
        return unit;
    }

    public static Models.ECActivity buildActivity(JSONObject json) throws JSONException {
        Models.ECActivity activity = new Models.ECActivity();
        activity.id = json.getInt("id");
        activity.unitID = json.getInt("unitID");
        activity.typeId = json.getInt("typeID");
        // childID defaults to 0 when absent; for watch, learn and speak activities it is the
        // dialog the player opens.
        activity.childId = json.optInt("childID", 0);
        return activity;
    }

    public static InternalModels.VocabQuiz buildVocabQuiz(JSONObject json) throws JSONException {
        InternalModels.VocabQuiz quiz = new InternalModels.VocabQuiz();
        // Only the id is read; the quiz's words are built separately through buildRootQuizWord and
        // buildQuizWord.
        quiz.id = json.getInt("id");
        return quiz;
    }

    /**
     * One entry of a quiz's "rootQuizWords"; its "quizWord" is built by buildQuizWord.
     */
    public static InternalModels.RootQuizWord buildRootQuizWord(int quizId, JSONObject json) throws JSONException {
        InternalModels.RootQuizWord root = new InternalModels.RootQuizWord();
        root.id = json.getInt("id");
        // The entry's JSON carries no quiz id, so the caller passes it in; wordID is the nested
        // quizWord's id, and a missing quizWord throws.
        root.quizID = quizId;
        root.wordID = json.getJSONObject("quizWord").getInt("id");
        return root;
    }

    public static InternalModels.QuizWord buildQuizWord(JSONObject json) throws JSONException {
        InternalModels.QuizWord word = new InternalModels.QuizWord();
        word.id = json.getInt("id");
        word.wordHeadId = json.getInt("wordHeadID");
        word.name = json.getString("name");
        word.definition = json.optString("definition", null);
        word.example = json.optString("example", null);
        word.audioURL = json.optString("audioURL", null);
        JSONArray choices = json.optJSONArray("choices");
        // Only an actual array is kept; a missing key or a value that is not an array leaves
        // choices null.
        word.choices = choices == null ? null : choices.toString();
        return word;
    }

    /**
     * A word state from the server's JSON; "wordHeadID" is its id, and every other field may be
     * absent.
     */
    public static InternalModels.WordState buildWordState(JSONObject json) throws JSONException {
        InternalModels.WordState state = new InternalModels.WordState();
        state.id = json.getInt("wordHeadID");
        // The match-mode fields are not read here and stay at 0 and null.
        state.bucket = json.optInt("bucket", 0);
        state.known = json.optInt("isKnown", 0);
        state.favorite = json.optInt("isFavorite", 0);
        state.readyDate = json.isNull("readyDate") ? null : json.optString("readyDate", null);
        return state;
    }

    public static Models.Dialog buildDialog(JSONObject json) throws JSONException {
        Models.Dialog dialog = new Models.Dialog();
        dialog.id = json.getInt("id");
        // The dialog's name comes from the "title" key; difficulty defaults to 1 and the view
        // count to 0.
        dialog.name = json.getString("title");
        dialog.duration = json.optString("duration", null);
        dialog.difficulty = json.optInt("difficulty", 1);
        dialog.viewCountsTotal = json.optInt("viewCountsTotal", 0);
        dialog.smallVideoURL = json.optString("smallVideoURL", null);
        dialog.mediumVideoURL = json.optString("mediumVideoURL", null);
        return dialog;
    }

    public static InternalModels.Line buildLine(JSONObject json) throws JSONException {
        InternalModels.Line line = new InternalModels.Line();
        line.id = json.getInt("id");
        line.dialogID = json.getInt("dialogID");
        line.transcript = json.getString("transcript");
        line.startTime = json.getInt("startTime");
        line.endTime = json.getInt("endTime");
        line.audioURL = json.optString("audioURL", null);
        // A line without "speakable" counts as speakable.
        line.speakable = json.optBoolean("speakable", true);
        return line;
    }

    public static InternalModels.Word buildWord(JSONObject json) throws JSONException {
        InternalModels.Word word = new InternalModels.Word();
        word.id = json.getInt("id");
        word.dialogLineID = json.getInt("dialogLineID");
        word.name = json.getString("name");
        word.definition = json.optString("definition", null);
        return word;
    }

    /**
     * True when the dialog and its lines are stored, so the player can run without a connection.
     */
    public static boolean isDialogCached(Context context, int dialogId) {
        ReflectionDB db = ReflectionDB.getInstance(context);
        // Both checks are needed: a stored dialog with zero stored lines gives false, and so does
        // a dialog id that has lines but no dialog row.
        return db.retrieveById(Models.Dialog.class, dialogId) != null
                && !db.retrieveAllWhere(InternalModels.Line.class, "dialogID", dialogId).isEmpty();
    }

    public static void setTopicMaxAge(long ms) {
        topicMaxAge = ms;
    }

    public static long getTopicMaxAge() {
        return topicMaxAge;
    }

    public static void setDialogMaxAge(long ms) {
        dialogMaxAge = ms;
    }

    public static long getDialogMaxAge() {
        return dialogMaxAge;
    }

    public static void setDialogFetchedTime(long ms) {
        dialogFetchedTime = ms;
    }

    public static long getDialogFetchedTime() {
        return dialogFetchedTime;
    }
}
