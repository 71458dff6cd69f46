/*
 * Tests the upload of queued progress events. Events are queued through EventQueue and sent either
 * by the scheduled alarm or by EventServer.sendBatchEvents, and their effect is read back from
 * ProgressService or from the EventsDB table. Each test logs in with quiz 133311 and takes its
 * root words, and word() turns a root word into the QuizWord that the queue methods take. A
 * rejected entry stays in the table with a try count and a next-try time, which assertWaits
 * bounds.
 */
package com.galteren.android.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.galteren.android.core.account.Preferences;
import com.galteren.android.core.constants.Constants;
import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.db.EventsDB;
import com.galteren.android.core.data.events.EventQueue;
import com.galteren.android.core.data.models.AbstractModel;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.util.ECStringUtils;
import com.galteren.cambridgemobile.Student;
import com.galteren.host.Host;

import java.util.List;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventServerTest {

    private Application app;
    private List<AbstractModel> words;

    @Before
    public void setUp() throws Exception {
        app = Student.loginWithQuizzes(133311);
        // Root words in quiz order; word(0) and word(1) are the first two.
        words = Content.getQuizOrNull(app, 133311).getRootQuizWords(app);
    }

    /** NAWL Band 1: analogy marked known, assess answered right. */
    @Test
    public void scheduledRunUploadsQueuedEventsAndTheServerStatesFollow() throws Exception {
        // The event time comes from the server-synchronized clock, the same clock the ready date
        // is compared with below.
        String now = ECStringUtils.getSynchronizedDateString(app, Constants.DATE_PATTERN_1);
        EventQueue.queueKnownWordEvent(app, 133311, 10, now, word(0), true, 50077);
        EventQueue.queueQuizAnswerEvent(app, 133311, 10, now, word(1), true, true);
        // The alarm runs the scheduled upload that sends both events.
        Host.launch().alarm();

        // An empty next batch means both events have left the queue.
        assertEquals(0, EventQueue.getNextEventBatch(app).size());
        JSONArray states = ProgressService.getWordState(app, words.subList(0, 2));
        assertEquals(1, states.getJSONObject(0).getInt("isKnown"));
        // The right answer puts the word in bucket 1, with a ready date later than the
        // synchronized now.
        assertEquals(1, states.getJSONObject(1).getInt("bucket"));
        assertTrue(ECStringUtils.getDateLong(states.getJSONObject(1).getString("readyDate"), Constants.DATE_PATTERN_1)
                > ECStringUtils.getSynchronizedDateLong(app));
    }

    @Test
    public void rejectedBatchWaitsLongerAfterEachRetryAndAuthenticationFailureStopsTheRun() throws Exception {
        // Its body is not complete JSON, so the server rejects the batch.
        EventQueue.queue(app, new InternalModels.EventLogEntry(EventQueue.KNOWN_WORD, 60077, 0, "{\"eventType\":"));
        long start = System.currentTimeMillis();
        EventServer.sendBatchEvents(app);
        // The rejected entry is not due yet, so the next batch is empty although the entry is
        // still stored.
        assertEquals(0, EventQueue.getNextEventBatch(app).size());
        InternalModels.EventLogEntry rejected = queued().get(0);
        assertEquals(1, rejected.getTries());
        // After the first rejection the next try is 60 s away, and after one retry it is 120 s
        // away.
        assertWaits(rejected, start, 60);
        start = System.currentTimeMillis();
        EventQueue.retry(app, queued());
        assertWaits(queued().get(0), start, 120);

        // A second event with a fixed time is queued; then the server drops the token and the
        // stored password is made wrong, so re-authentication must fail.
        EventQueue.queueKnownWordEvent(app, 133311, 10, "2026-01-01T00:00:00.000Z", word(0), true, 50077);
        OAuth.logoutUserRequest(app);
        new Preferences(app).setUserEncryptedPassword("wrong");
        try {
            EventServer.sendBatchEvents(app);
            fail("sent without a valid token");
        } catch (AuthenticationException e) {
            // The run stops before sending: the new event is due and untried, and both entries are
            // still stored.
            assertEquals(0, EventQueue.getNextEventBatch(app).get(0).getTries());
            assertEquals(2, queued().size());
        }
    }

    private static void assertWaits(InternalModels.EventLogEntry entry, long start, int seconds) {
        // The 5 s window allows for the time between start and the send.
        long wait = entry.getNextTry() - start;
        assertTrue(wait >= seconds * 1000L && wait < (seconds + 5) * 1000L);
    }

    private List<InternalModels.EventLogEntry> queued() {
        return EventsDB.getInstance(app).retrieveAll(InternalModels.EventLogEntry.class);
    }

    private InternalModels.QuizWord word(int index) {
        return ((InternalModels.RootQuizWord) words.get(index)).getWordDetail(app);
    }
}
