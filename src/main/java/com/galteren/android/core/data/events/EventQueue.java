/*
 * Stores learner events as EventLogEntry rows in EventsDB, each holding a JSON body, and hands
 * them out in batches for sending. The queue methods and completeActivityEvent build that JSON
 * through event(), and queue assigns the ids. getNextEventBatch, remove and retry form the send
 * cycle, where retry pushes an entry's next try back. The pending checks tell whether a word still
 * has unsent known-word or quiz-answer events; the synchronized methods all share the class lock.
 */
package com.galteren.android.core.data.events;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.db.EventsDB;
import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.models.InternalModels;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The queue of events waiting to be sent to the report card server, kept in EventsDB. A batch that
 * fails waits a minute before it is handed out again, twice as long after each further failure
 * (at most 1024 minutes), so one run of EventServer.sendBatchEvents ends once every due batch was
 * tried; nothing is dropped.
 */
public class EventQueue {

    public static final String KNOWN_WORD = "KnownWord";
    public static final String QUIZ_ANSWER = "QuizAnswer";
    public static final String COMPLETE_ACTIVITY = "CompleteActivity";

    private static final int BATCH_SIZE = 20;
    /**
     * One minute in milliseconds, the first retry delay.
     */
    private static final long RETRY_DELAY = 60 * 1000L;
    /**
     * Caps the shift in retry, so the longest wait is 1024 minutes.
     */
    private static final int MAX_DOUBLINGS = 10;
    private static final String TABLE = InternalModels.EventLogEntry.class.getSimpleName();

    /**
     * The oldest entries that are due, at most BATCH_SIZE; empty when none is.
     */
    public static synchronized List<InternalModels.EventLogEntry> getNextEventBatch(Context context) {
        List<InternalModels.EventLogEntry> batch = new ArrayList<InternalModels.EventLogEntry>();
        long now = System.currentTimeMillis();
        // retrieveAll returns rows in id order, which is the order queue gave them. Entries not
        // yet due are passed over, so a later due entry can still fill the batch.
        for (InternalModels.EventLogEntry entry : EventsDB.getInstance(context).retrieveAll(InternalModels.EventLogEntry.class)) {
            if (entry.getNextTry() <= now && batch.size() < BATCH_SIZE) {
                batch.add(entry);
            }
        }
        return batch;
    }

    /**
     * Deletes the sent entries; a sent completion marks its unit's completion as sent.
     */
    public static synchronized void remove(Context context, List<InternalModels.EventLogEntry> events) {
        for (InternalModels.EventLogEntry entry : events) {
            EventsDB.getInstance(context).deleteById(entry);
            if (COMPLETE_ACTIVITY.equals(entry.getType())) {
                // Only completion entries mark their unit, using the unit id the entry carries.
                Content.setCompleteActivityEventSent(context, entry.getUnitId());
            }
        }
    }

    public static synchronized void retry(Context context, List<InternalModels.EventLogEntry> events) {
        ReflectionDB db = EventsDB.getInstance(context);
        long now = System.currentTimeMillis();
        for (InternalModels.EventLogEntry entry : events) {
            // The delay is one minute shifted left by the entry's tries, capped at ten: tries 0
            // gives 60,000 ms, tries 3 gives 480,000 ms, and tries 10 or more gives 61,440,000 ms,
            // which is 1024 minutes.
            entry.retryAt(now + (RETRY_DELAY << Math.min(entry.getTries(), MAX_DOUBLINGS)));
            // The insert replaces the row with the same id, so the entry keeps its place in the
            // queue.
            db.insert(entry);
        }
    }

    /**
     * True while quiz answers for the word wait in the queue: the word sleeps until they are sent.
     */
    public static boolean shouldForceLocalSleepOnWord(Context context, ReflectionDB eventsDB, SQLiteDatabase eventsSql, int wordId) {
        // Queries the given connection, so a caller inside its own transaction on that connection
        // can ask.
        return pending(eventsSql, QUIZ_ANSWER, wordId);
    }

    public static boolean shouldForceLocalSleepOnWord(Context context, int wordId) {
        ReflectionDB db = EventsDB.getInstance(context);
        // A connection of its own, closed here whatever the query does.
        SQLiteDatabase sql = db.openDB();
        try {
            return shouldForceLocalSleepOnWord(context, db, sql, wordId);
        } finally {
            sql.close();
        }
    }

    public static boolean areAnyKnownEventsPending(Context context, ReflectionDB eventsDB, SQLiteDatabase eventsSql, int wordId) {
        return pending(eventsSql, KNOWN_WORD, wordId);
    }

    public static void queueKnownWordEvent(Context context, int quizId, int quizTypeId, String dateIso, InternalModels.QuizWord word, boolean known, int wordHeadId) {
        try {
            JSONObject json = event(KNOWN_WORD, dateIso, quizId, quizTypeId).put("wordID", word.getId())
                    .put("wordHeadID", wordHeadId).put("isKnown", known ? 1 : 0);
            queue(context, new InternalModels.EventLogEntry(KNOWN_WORD, word.getId(), 0, json.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Queues the answer to one card of the quiz: the word in match mode or in reverse match mode.
     */
    public static void queueQuizAnswerEvent(Context context, int quizId, int quizTypeId, String dateIso, InternalModels.QuizWord word, boolean matchMode, boolean correct) {
        try {
            JSONObject json = event(QUIZ_ANSWER, dateIso, quizId, quizTypeId).put("wordID", word.getId())
                    .put("wordHeadID", word.getWordHeadId()).put("mode", matchMode ? "MatchMode" : "ReverseMatchMode")
                    .put("correct", correct);
            queue(context, new InternalModels.EventLogEntry(QUIZ_ANSWER, word.getId(), 0, json.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The event that a quiz of the unit was completed with the given number of right answers; not
     * queued yet.
     */
    public static InternalModels.EventLogEntry completeActivityEvent(int quizId, int quizTypeId, String dateIso, int unitId, int correct, int total) {
        try {
            JSONObject json = event(COMPLETE_ACTIVITY, dateIso, quizId, quizTypeId).put("unitID", unitId)
                    .put("correct", correct).put("total", total);
            // The caller queues it; remove marks its unit once it is sent.
            return new InternalModels.EventLogEntry(COMPLETE_ACTIVITY, 0, unitId, json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds the entry under the next free id.
     */
    public static synchronized void queue(Context context, InternalModels.EventLogEntry entry) {
        ReflectionDB db = EventsDB.getInstance(context);
        // Scans every entry for the highest id: an empty queue gives id 1, and once the highest
        // entry is removed its id is handed out again. The class lock keeps two queue calls in the
        // process from taking the same id.
        int id = 0;
        for (InternalModels.EventLogEntry e : db.retrieveAll(InternalModels.EventLogEntry.class)) {
            id = Math.max(id, e.getId());
        }
        entry.setId(id + 1);
        db.insert(entry);
    }

    private static JSONObject event(String type, String dateIso, int quizId, int quizTypeId) throws JSONException {
        // These fields are shared by every event.
        return new JSONObject().put("eventType", type).put("date", dateIso).put("activityID", quizId)
                .put("activityTypeID", quizTypeId);
    }

    private static boolean pending(SQLiteDatabase eventsSql, String type, int wordId) {
        // Counts rows of the EventLogEntry table with this type and word id; any row means
        // pending.
        return DatabaseUtils.queryNumEntries(eventsSql, TABLE, "type = ? AND wordId = ?",
                new String[] { type, String.valueOf(wordId) }) > 0;
    }
}
