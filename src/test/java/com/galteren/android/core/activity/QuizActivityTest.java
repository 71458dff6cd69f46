/*
 * Drives a whole vocabulary quiz through Host, from a unit list row through twelve cards to the
 * result screen and on to the word list. Leaving mid-quiz and coming back must resume at the next
 * card. Answers are queued as events, and the activity's completion is recorded for the return.
 * Right answers schedule words about a day ahead, while wrong ones leave the word state at zero.
 */
package com.galteren.android.core.activity;

import static com.galteren.cambridgemobile.Student.state;
import static com.galteren.cambridgemobile.Student.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galteren.android.core.constants.Constants;
import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.events.EventQueue;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.util.ECStringUtils;
import com.galteren.cambridgemobile.Student;
import com.galteren.cambridgemobile.activity.WordListActivity;
import com.galteren.host.Host;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {

    /**
     * NGSL Band 2 (arrange, crowd, escape, gather, narrow, repair): the first choice is right for
     * the first three words only. The word list reopened after the result keeps the states the
     * quiz stored while their answers wait to be sent.
     */
    @Test
    public void quizResumesAfterLeavingRecordsAnswersAndEndsInTheResult() throws Exception {
        Application app = Student.loginWithQuizzes(133421);
        Host host = Host.launch();
        host.start("UnitListActivity_", Map.of("id", 1334));
        // Row 1 of the unit list opens the quiz entry, whose start button begins at card 1.
        host.row(1);
        host.click("start_quiz_btn");
        assertEquals("1 of 12", text(host, "quiz_counter"));
        // Answering card 1 and leaving before Next still records that answer, so reopening resumes
        // at card 2.
        host.row(0);
        host.back();
        host.row(1);
        assertEquals("2 of 12", text(host, "quiz_counter"));
        // Each remaining card gets the first choice and then Next, so all twelve cards are
        // answered.
        for (int card = 2; card <= 12; card++) {
            host.row(0);
            host.click("quiz_next");
        }

        // Twelve cards over six words, with the first choice right for only three of them, give 6
        // of 12 right and grade F.
        assertEquals("You answered 6 of 12 right.", text(host, "quiz_result_text"));
        assertEquals("Grade: F", text(host, "quiz_result_grade"));
        assertTrue(Content.isCompleteActivityEventSent(app, 13342));
        assertEquals("13342", QuizResultActivity.getReturnPreferences(app, "1334"));
        // One queued event per answered card, 12 in all, still waiting to be sent.
        assertEquals(12, EventQueue.getNextEventBatch(app).size());

        host.click("quiz_result_continue");
        assertTrue(host.current() instanceof WordListActivity);
        assertEquals("0 words to study", text(host, "wordlist_count"));
        InternalModels.WordState right = state(app, 50061);
        // The three counts are non-negative integers, so a product of 1 means each is exactly 1
        // after one right answer.
        assertEquals(1, right.getBucket() * right.getMatchMode() * right.getReverseMatchMode());
        // The ready date is measured against the synchronized clock, not the device clock.
        long sleep = ECStringUtils.getDateLong(right.getReadyDate(), Constants.DATE_PATTERN_1)
                - ECStringUtils.getSynchronizedDateLong(app);
        // The gap must fall between 23 and 24 hours, so the right word waits a day.
        assertTrue(sleep > 23 * 3600 * 1000L && sleep <= 24 * 3600 * 1000L);
        InternalModels.WordState wrong = state(app, 50066);
        // A sum of 0 means every count stayed at zero after a wrong answer, and no ready date is
        // set.
        assertEquals(0, wrong.getBucket() + wrong.getMatchMode() + wrong.getReverseMatchMode());
        assertNull(wrong.getReadyDate());
    }
}
