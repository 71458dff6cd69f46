/*
 * Drives the word list screen of a logged-in student through Host and checks what the user sees
 * against what the app stores: row order and counts, the quiz button, the event queued for the
 * server, the saved word state and the progress strings. Each test writes word states straight
 * into ProgressDB through saveState and usually cuts the network, so the screen works from those
 * stored states. It then opens the list either by tapping through the unit list or directly by
 * class name with int extras.
 */
package com.galteren.cambridgemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import com.galteren.android.core.constants.Constants;
import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.Progress;
import com.galteren.android.core.data.db.ProgressDB;
import com.galteren.android.core.data.events.EventQueue;
import com.galteren.android.core.data.models.AbstractModel;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.data.models.ModelHelper;
import com.galteren.android.core.util.ECStringUtils;
import com.galteren.cambridgemobile.Student;
import com.galteren.cambridgemobile.ui.adapters.WordListAdapter;
import com.galteren.host.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WordListActivityTest {

    /**
     * One hour in milliseconds, for ready dates set relative to the app's synchronized clock.
     */
    private static final long HOUR = 3600 * 1000L;
    private Application app;
    private Host host;

    @Before
    public void setUp() throws Exception {
        app = Student.loginWithQuizzes(133411, 132911);
        // Host.launch returns only once the app is idle, so every test begins from a settled
        // screen with the student already logged in.
        host = Host.launch();
    }

    @Test
    public void bulbMarksAWordKnownThenQueuesSavesRecountsAndResorts() {
        // Tapping row 0 of course 1334's unit list opens the 12-word list that the asserts below
        // read.
        host.start("UnitListActivity_", Map.of("id", 1334));
        host.row(0);
        assertEquals("12 words to study", text("wordlist_count"));
        assertEquals("Quiz 10 words", text("start_quiz_btn"));

        // Marking row 0 known and confirming the dialog moves that word (wordHeadID 50049,
        // "answer") to the last of the 12 rows and lowers the study count by one.
        host.click("word_known_unknown", 0);
        host.dialog("positive");
        assertEquals("answer", rows().get(11));
        assertEquals("11 words to study", text("wordlist_count"));
        // Exactly one event must be queued, and the substring check depends on the JSON writing
        // wordHeadID directly before isKnown with no spaces.
        List<InternalModels.EventLogEntry> queued = EventQueue.getNextEventBatch(app);
        assertEquals(1, queued.size());
        assertTrue(queued.get(0).getJson().contains("\"wordHeadID\":50049,\"isKnown\":1"));
        assertEquals(1, state(50049).isKnown());
        // The totals fit five buckets a word: with one of 12 words known, 11 × 5 = 55 remain, and
        // no answer has been given, so the user count stays 0.
        assertEquals("0/55", progress(Content.getQuizOrNull(app, 133411)));
    }

    @Test
    public void offlineWordsWithoutAStoredStateCountAsNew() {
        // Going offline before the list opens makes the screen use stored states; none were saved,
        // so all 12 words are new, giving 12 × 5 = 60 in total.
        host.network(false);
        host.start("WordListActivity_", Map.of("id", 133411, "type_id", 10, "course_id", 1334, "unitId", 13341));
        assertEquals(12, rows().size());
        assertEquals("0/60", progress(Content.getQuizOrNull(app, 133411)));

        host.click("word_known_unknown", 0);
        host.dialog("positive");
        assertEquals("0/55", progress(Content.getQuizOrNull(app, 133411)));
    }

    /**
     * Offline, so the stored states count: known, mastered, sleeping (by date or by unsent
     * answers) and ready words, NGSL accounting with an isKnown other than 0 and 1.
     */
    @Test
    public void storedStatesGiveOrderIconsQuizzableWordsAndDialogs() throws Exception {
        // Ready dates come from the app's synchronized clock, so the past and future dates fall on
        // the same side of now as the app sees them.
        long now = ECStringUtils.getSynchronizedDateLong(app);
        saveState(50049, 1, 0, null);
        saveState(50050, 0, 5, null);
        saveState(50051, 0, 2, now + 36 * HOUR);
        saveState(50052, 0, 1, now + 10 * HOUR);
        saveState(50053, 0, 3, now - 24 * HOUR);
        saveState(50054, 0, 0, null);
        saveState(50055, 2, 0, null);
        saveState(50056, 2, 1, now + 72 * HOUR);
        // The last four words get a plain bucket-0 state, so every one of the 12 words has a
        // stored state.
        for (int id = 50057; id <= 50060; id++) {
            saveState(id, 0, 0, null);
        }
        // An unsent answer for the word at index 5 of the quiz makes that word sleep even though
        // its saved state has no ready date.
        EventQueue.queueQuizAnswerEvent(app, 133411, 10, "2026-01-01T00:00:00.000Z", word(133411, 5), true, true);
        host.network(false);
        host.start("WordListActivity_", Map.of("id", 133411, "type_id", 10, "course_id", 1334, "unitId", 13341));

        assertEquals(List.of("follow", "improve", "increase", "remember", "suggest", "early", "choose", "decide",
                "happen", "enough", "believe", "answer"), rows());
        assertTrue(host.screen().contains("row 5: \"early\" | progress 3/5 | word_known_unknown\n"));
        assertTrue(host.screen().contains("row 9: \"enough\" | progress 0/5 | word_master_sleep\n"));
        assertEquals("Quiz 6 words", text("start_quiz_btn"));
        // The user count of 12 matches the sum of the saved buckets: 5 + 2 + 1 + 3 + 1.
        assertEquals("12/50", progress(Content.getQuizOrNull(app, 133411)));
        assertEquals("12", Progress.getProgress(app, Content.getCourse(app, 1334), "UserBucketCount"));

        assertStatus(6, "quiz_status_text", "This word is resting.");
        // The expected 2 days and 1 day fit the 36-hour and 10-hour ready dates, with part of a
        // day counted as a whole day.
        assertStatus(6, "quiz_status_days", "2 days");
        assertStatus(7, "quiz_status_days", "1 day");
        assertStatus(9, "quiz_status_days", "Your latest answers for this word are waiting to be sent.");
        assertStatus(10, "quiz_status_master_text", "You have mastered this word.");
    }

    @Test
    public void inFocusCountsAnyBucketFullyQuizzesKnownWordsAndClosesOnceCompleted() throws Exception {
        // Word 50001 is saved as known but still counts among the six quizzable words, and the
        // total of 30 fits 6 × 5 with the known word kept.
        saveState(50001, 1, 2, null);
        for (int id = 50002; id <= 50006; id++) {
            saveState(id, 0, 0, null);
        }
        host.network(false);
        Map<String, Integer> unit = Map.of("id", 132911, "type_id", 10, "course_id", 1329, "unitId", 13291);
        host.start("WordListActivity_", unit);
        assertEquals("Quiz 6 words", text("start_quiz_btn"));
        assertEquals("5/30", progress(Content.getQuizOrNull(app, 132911)));

        // Once the unit's complete event is marked sent, reopening the same unit must not leave
        // WordListActivity on top.
        Content.setCompleteActivityEventSent(app, 13291);
        host.back();
        host.start("WordListActivity_", unit);
        assertFalse(host.current() instanceof WordListActivity);
    }

    /**
     * host.row opens the status dialog; closing it with the positive button matters because Host
     * treats a showing dialog as modal and it would take the next row tap.
     */
    private void assertStatus(int row, String id, String text) {
        host.row(row);
        assertEquals(text, ((TextView) host.view(id)).getText().toString());
        host.dialog("positive");
    }

    private String text(String id) {
        // host.view throws IllegalStateException when no visible view has the id, so a hidden view
        // fails the test instead of giving empty text.
        return ((TextView) host.view(id)).getText().toString();
    }

    /**
     * Names are read from the adapter rather than from child views, so rows scrolled off screen
     * count too.
     */
    private List<String> rows() {
        ListView list = (ListView) host.view("list_view");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((WordListAdapter.WordListItem) list.getAdapter().getItem(i)).quizWord.getName());
        }
        return names;
    }

    private String progress(AbstractModel quiz) {
        // Progress is formatted as user/total bucket counts, the form every progress assert
        // compares against.
        return Progress.getProgress(app, quiz, "UserBucketCount") + "/" + Progress.getProgress(app, quiz, "TotalBucketCount");
    }

    private InternalModels.QuizWord word(int quizId, int index) {
        // Resolves the word at that index of the quiz's root word list to its detail, which the
        // queued answer event needs.
        return ((InternalModels.RootQuizWord) Content.getQuizOrNull(app, quizId).getRootQuizWords(app).get(index)).getWordDetail(app);
    }

    private InternalModels.WordState state(int wordHeadId) {
        return Student.state(app, wordHeadId);
    }

    private void saveState(int wordHeadId, int known, int bucket, Long readyDate) throws Exception {
        // A null ready date is stored as JSON null, so the key is still present; any other date is
        // formatted with DATE_PATTERN_1.
        ProgressDB.getInstance(app).insert(ModelHelper.buildWordState(new JSONObject().put("wordHeadID", wordHeadId)
                .put("isKnown", known).put("bucket", bucket).put("readyDate", readyDate == null ? JSONObject.NULL
                        : ECStringUtils.formatLongToDate(readyDate, Constants.DATE_PATTERN_1))));
    }
}
