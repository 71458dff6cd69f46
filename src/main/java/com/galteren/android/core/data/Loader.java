package com.galteren.android.core.data;

import android.content.Context;
import android.os.Handler;

import com.galteren.android.core.data.models.Models;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Downloads vocabulary quizzes.
 */
public class Loader {

    /**
     * Quiz activity ids to download first.
     */
    public static List<Integer> priorityQuizzes = new LinkedList<Integer>();

    public static void loadQuizzes(Context context, List<Integer> activityIds, Map<Models.Unit, Models.Course> units, Handler callback) throws JSONException {
        throw new UnsupportedOperationException("quiz download: issue 4");
    }
}
