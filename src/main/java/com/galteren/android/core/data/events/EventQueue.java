package com.galteren.android.core.data.events;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.models.InternalModels;

import java.util.List;

/**
 * The queue of events waiting to be sent to the report card server, kept in EventsDB.
 */
public class EventQueue {

    public static List<InternalModels.EventLogEntry> getNextEventBatch(Context context) {
        throw new UnsupportedOperationException("event queue: issue 5");
    }

    public static void remove(Context context, List<InternalModels.EventLogEntry> events) {
        throw new UnsupportedOperationException("event queue: issue 5");
    }

    public static void retry(Context context, List<InternalModels.EventLogEntry> events) {
        throw new UnsupportedOperationException("event queue: issue 5");
    }

    public static boolean shouldForceLocalSleepOnWord(Context context, ReflectionDB eventsDB, SQLiteDatabase eventsSql, int wordId) {
        throw new UnsupportedOperationException("event queue: issue 5");
    }

    public static boolean shouldForceLocalSleepOnWord(Context context, int wordId) {
        throw new UnsupportedOperationException("event queue: issue 5");
    }

    public static boolean areAnyKnownEventsPending(Context context, ReflectionDB eventsDB, SQLiteDatabase eventsSql, int wordId) {
        throw new UnsupportedOperationException("event queue: issue 5");
    }

    public static void queueKnownWordEvent(Context context, int quizId, int quizTypeId, String dateIso, InternalModels.QuizWord word, boolean known, int wordHeadId) {
        throw new UnsupportedOperationException("event queue: issue 5");
    }
}
