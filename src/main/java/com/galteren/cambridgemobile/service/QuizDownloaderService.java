/*
 * Preloads vocabulary quizzes for cached-course units that lack one, then adds each loaded quiz's
 * word count to the course's stored bucket total and broadcasts that a unit loaded. run starts a
 * worker thread that fills unitsToLoad and then starts importDataThread. That thread collects quiz
 * activity IDs and calls Loader.loadQuizzes with the callback handler. The handler runs on the
 * main looper, matches msg.what against each unit's quiz activity ID, and passes msg.arg1 as the
 * word count. The static running flag makes overlapping runs return at once; it is cleared at the
 * end of the import thread.
 */
package com.galteren.cambridgemobile.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galteren.android.core.account.AccountAccess;
import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.InternalProgress;
import com.galteren.android.core.data.Loader;
import com.galteren.android.core.data.Progress;
import com.galteren.android.core.data.models.AbstractModel;
import com.galteren.android.core.data.models.Models.Course;
import com.galteren.android.core.data.models.Models.Unit;
import com.galteren.android.core.util.ContextRunnable;
import com.galteren.android.core.util.NetworkHelper;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.util.UnitHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;

import org.json.JSONException;

/**
 * Service to preload the quizzes of the units of all cached courses
 */
public class QuizDownloaderService implements ContextRunnable {

    /**
     * Static, so the flag is shared by every instance: a run on any instance is ignored while
     * another load is in progress.
     */
    private static boolean running = false;
    private HashMap<Unit, Course> unitsToLoad = new HashMap<>();
    private Context appContext = null;

    @Override
    public void run(final Context ctx) {
        if (!running) {
            running = true;
            appContext = ctx.getApplicationContext();
            // Needs a network connection, a current account and an access token; otherwise the
            // flag is reset at once so a later run can try again.
            if (NetworkHelper.verifyConnection(appContext) && AccountAccess.getCurrentAccount(appContext) != null && AccountAccess.isAccessTokenExists(ctx)) {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        for (Course c : Content.getCachedCourses(appContext)) {
                            List<AbstractModel> units = c.getUnits(appContext);
                            for (AbstractModel m : units) {
                                Unit u = (Unit) m;
                                UnitHelper uh = new UnitHelper(u);
                                if (!uh.hasVocabQuiz(appContext)) {
                                    unitsToLoad.put(u, c);
                                }
                            }
                        }
                        // Collection finishes before the import starts, so the import reads a
                        // complete map.
                        importDataThread.setPriority(Thread.MIN_PRIORITY);
                        importDataThread.start();
                    }
                };
                t.start();
            } else {
                running = false;
            }
        }
    }

    /**
     * Stops at the first unit whose quiz ID equals msg.what; a message with no matching unit
     * changes nothing.
     */
    private final Handler callback = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // lookup unit
            for (Entry<Unit, Course> entry : unitsToLoad.entrySet()) {
                Unit u = entry.getKey();
                int actId = new UnitHelper(u).getQuizActivityId(appContext);
                if (actId == msg.what) {
                    unitLoadingDone(u, entry.getValue(), msg.arg1);
                    break;
                }
            }
        }
    };

    private void unitLoadingDone(final Unit unit,
                                 final Course course, final Integer rootQuizWordsSize) {
        if (rootQuizWordsSize != null) {
            // prog += 5 * wordSize
            int size = rootQuizWordsSize * 5;

            // Get the current progress of the course
            String courseProgress = Progress.getProgress(appContext, course, "TotalBucketCount");
            // A missing stored progress value counts as 0.
            int currCourseProg = 0;
            if (courseProgress != null) {
                currCourseProg = Integer.valueOf(courseProgress);
            }
            // Save the progress of the course
            InternalProgress.setProgress(appContext, course, "TotalBucketCount", Integer.toString(currCourseProg + size));

            // inform the UIs
            final Intent i = new Intent(appContext.getString(R.string.unit_loaded_action));
            appContext.sendBroadcast(i);
        }
    }

    private Thread importDataThread = new Thread() {
        @Override
        public void run() {
            try {
                // list of all quiz IDs
                LinkedList<Integer> activityIds = new LinkedList<>();
                for (Unit u : unitsToLoad.keySet()) {
                    int actId = new UnitHelper(u).getQuizActivityId(appContext);
                    // A unit whose helper returns -1 gets no ID in the request.
                    if (actId != -1) {
                        activityIds.add(actId);
                    }
                }
                Loader.loadQuizzes(appContext, activityIds, unitsToLoad, callback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            running = false;
        }
    };
}
