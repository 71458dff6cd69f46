package com.galteren.android.core.data.models;

import android.content.Context;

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
        account.email = json.isNull("email") ? null : json.getString("email");
        account.name = json.optString("name", null);
        account.isTeacher = json.optInt("isTeacher", 0);
        account.nativeLanguage = json.isNull("nativeLanguage") ? null : json.optString("nativeLanguage", null);
        account.activeClassID = json.optInt("activeClassID", 0);
        JSONArray classes = json.optJSONArray("classList");
        if (classes != null && classes.length() > 0) {
            List<Integer> ids = new LinkedList<Integer>();
            for (int i = 0; i < classes.length(); i++) {
                ids.add(classes.getInt(i));
            }
            account.classList = ids;
        }
        return account;
    }

    /**
     * A word state from the server's JSON; "wordHeadID" is its id, and every other field may be
     * absent.
     */
    public static InternalModels.WordState buildWordState(JSONObject json) throws JSONException {
        InternalModels.WordState state = new InternalModels.WordState();
        state.id = json.getInt("wordHeadID");
        state.bucket = json.optInt("bucket", 0);
        state.known = json.optInt("isKnown", 0);
        state.favorite = json.optInt("isFavorite", 0);
        state.readyDate = json.isNull("readyDate") ? null : json.optString("readyDate", null);
        return state;
    }

    public static boolean isDialogCached(Context context, int dialogId) {
        throw new UnsupportedOperationException("dialog cache: issue 6");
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
