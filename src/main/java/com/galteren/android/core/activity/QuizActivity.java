/*
 * Runs the quiz as 2n cards over the n chosen words, and the quiz's stored count of answered cards
 * picks which card to show. showCard builds the card's choices and answer from that count, and a
 * tap on a choice calls record, which stores the answer and advances the count. The next button
 * calls showCard again, and once the count reaches 2n, showResult totals the word states and hands
 * over to QuizResultActivity. The fields choices, answer and picked describe the shown card and
 * are read by the list adapter to draw each row.
 */
package com.galteren.android.core.activity;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galteren.android.core.R;
import com.galteren.android.core.constants.Constants;
import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.InternalProgress;
import com.galteren.android.core.data.db.ProgressDB;
import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.events.EventQueue;
import com.galteren.android.core.data.models.AbstractModel;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.data.models.ModelHelper;
import com.galteren.android.core.data.models.Models;
import com.galteren.android.core.util.ECStringUtils;
import com.galteren.android.core.video.widget.QuizChoices;
import com.galteren.android.core.video.widget.QuizChoices_;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The vocabulary quiz of a unit's chosen words. Each word is asked first in match mode (its meaning
 * is shown, the word is chosen) and then in reverse match mode (the word is shown, its meaning is
 * chosen), from the word's choices. Each answer goes into the word's state and the event queue at
 * once, so a quiz left halfway resumes at its next card; the last one opens QuizResultActivity.
 */
public class QuizActivity extends FragmentActivity {

    private static final String QUIZ_ID = "quizId";
    private static final String QUIZ_TYPE_ID = "quizTypeId";
    private static final String COURSE_ID = "courseId";
    private static final String UNIT_ID = "unitId";
    /**
     * One day in milliseconds, 86,400,000, as a long, so SLEEP_DAYS[5] * DAY = 2,592,000,000 for
     * 30 days does not overflow int.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Days a right answer puts the word to sleep, by its new bucket (5 = mastered). The server
     * applies the same rule to the answer events.
     */
    private static final int[] SLEEP_DAYS = { 0, 1, 3, 7, 14, 30 };

    private int quizTypeId;
    private int unitId;
    private InternalModels.VocabQuiz quiz;
    /**
     * The chosen words in quiz order; word(card) indexes it by card modulo its size, so each word
     * is asked twice.
     */
    private List<InternalModels.RootQuizWord> words;
    /**
     * Texts of the shown card's choices, in the JSON order of the word's choices; null until the
     * first card is shown.
     */
    private List<String> choices;
    /**
     * The right text of the shown card: the word's name in match mode, its definition in reverse
     * match mode.
     */
    private String answer;
    /**
     * The tapped choice, null until the shown card is answered; it stops a second tap from
     * recording again.
     */
    private String picked;

    /**
     * Course and unit ids travel as strings and are parsed to ints in onCreate, so they must be
     * numeric.
     */
    public static void start(Context from, int quizId, int quizTypeId, String courseId, String unitId) {
        Intent i = new Intent(from, QuizActivity.class);
        i.putExtra(QUIZ_ID, quizId);
        i.putExtra(QUIZ_TYPE_ID, quizTypeId);
        i.putExtra(COURSE_ID, courseId);
        i.putExtra(UNIT_ID, unitId);
        from.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ec_quiz);
        quizTypeId = getIntent().getIntExtra(QUIZ_TYPE_ID, 0);
        unitId = Integer.parseInt(getIntent().getStringExtra(UNIT_ID));
        quiz = Content.getQuiz(this, getIntent().getIntExtra(QUIZ_ID, 0), Integer.parseInt(getIntent().getStringExtra(COURSE_ID)));
        words = quiz.getWordsToQuiz(this);

        ListView list = (ListView) findViewById(R.id.quiz_choices);
        list.setAdapter(choicesAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the first tap on a card counts; showCard clears picked for the next card.
                if (picked == null) {
                    picked = choices.get(position);
                    record(picked.equals(answer));
                }
            }
        });
        findViewById(R.id.quiz_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCard();
            }
        });
        // The card comes from the quiz's stored count, so a recreated screen resumes at the first
        // unanswered card.
        showCard();
    }

    /**
     * Shows the first card not answered yet, or the result once all are.
     */
    private void showCard() {
        // Cards 0..n-1 are match mode and n..2n-1 reverse match mode; e.g. with 3 words, card 4
        // asks word 4 % 3 = 1 in reverse mode, and card 6 ends the quiz. With no words the result
        // shows at once.
        int card = quiz.getCardsAnswered();
        if (card >= 2 * words.size()) {
            showResult();
            return;
        }
        InternalModels.QuizWord word = word(card);
        boolean matchMode = card < words.size();
        choices = new ArrayList<String>();
        try {
            // The choices are stored as a JSON array of word names; in reverse mode each name is
            // turned into that word's definition, so choices and answer compare as definitions.
            JSONArray names = new JSONArray(word.getChoices());
            for (int i = 0; i < names.length(); i++) {
                choices.add(matchMode ? names.getString(i) : definitionOf(names.getString(i)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("choices of word " + word.getId(), e);
        }
        answer = matchMode ? word.getName() : word.getDefinition();
        picked = null;
        ((TextView) findViewById(R.id.quiz_counter)).setText(getString(R.string.quiz_counter, card + 1, 2 * words.size()));
        ((TextView) findViewById(R.id.quiz_prompt)).setText(matchMode ? R.string.quiz_match_mode : R.string.quiz_reverse_match_mode);
        ((TextView) findViewById(R.id.quiz_question)).setText(matchMode ? word.getDefinition() : word.getName());
        // Feedback and the next button stay hidden until record shows them for this card.
        findViewById(R.id.quiz_feedback).setVisibility(View.GONE);
        findViewById(R.id.quiz_next).setVisibility(View.GONE);
        // Redraws the list so the new card's choices replace the old ones, with nothing marked.
        choicesAdapter.notifyDataSetChanged();
    }

    /**
     * Records the answer to the shown card: in the word state (the mode's value and date; a right
     * answer to a word that is not sleeping moves it a bucket up and puts it to sleep, a wrong one
     * drops it to bucket 0, ready at once), in the event queue and in the quiz's progress.
     */
    private void record(boolean correct) {
        // The shown card is still the stored count, since the count advances only at the end of
        // this method.
        int card = quiz.getCardsAnswered();
        boolean matchMode = card < words.size();
        InternalModels.QuizWord word = word(card);
        String date = ECStringUtils.getSynchronizedDateString(this, Constants.DATE_PATTERN_1);
        long now = ECStringUtils.getSynchronizedDateLong(this);

        ReflectionDB progDB = ProgressDB.getInstance(this);
        SQLiteDatabase sqlProgDB = progDB.openDB();
        try {
            // The state is keyed by the word's head id; a word never answered has none yet and
            // gets a fresh one.
            InternalModels.WordState state = progDB.retrieve(sqlProgDB, new InternalModels.WordState(), "id", word.getWordHeadId());
            if (state == null) {
                state = ModelHelper.buildWordState(new JSONObject().put("wordHeadID", word.getWordHeadId()));
            }
            if (matchMode) {
                state.setMatchMode(correct ? 1 : 0);
                state.setMatchModeDate(date);
            } else {
                state.setReverseMatchMode(correct ? 1 : 0);
                state.setReverseMatchModeDate(date);
            }
            // A wrong answer in either mode resets the word; a right answer to a word still
            // sleeping changes only the mode's value and date.
            if (!correct) {
                state.setBucket(0);
                state.setReadyDate(null);
            } else if (InternalModels.WordState.isReadyToQuiz(this, word.getId(), state.getReadyDate(), false)) {
                // Example: bucket 2 answered right becomes 3 and is ready 7 days on; bucket 5
                // stays 5 and sleeps 30 days. SLEEP_DAYS[0] is never used here, since the new
                // bucket is at least 1.
                state.setBucket(Math.min(state.getBucket() + 1, 5));
                state.setReadyDate(ECStringUtils.formatLongToDate(now + SLEEP_DAYS[state.getBucket()] * DAY, Constants.DATE_PATTERN_1));
            }
            // Writes the new or updated state, then links it to this quiz's unit.
            progDB.insert(sqlProgDB, state);
            progDB.addLink(sqlProgDB, new Models.Unit(), unitId, state.getId());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            // Closed even when building or storing the state fails.
            sqlProgDB.close();
        }
        EventQueue.queueQuizAnswerEvent(this, quiz.getId(), quizTypeId, date, word, matchMode, correct);
        // words.get(card % n) is the root of the card's word, marked complete for this mode.
        InternalProgress.setProgress(this, words.get(card % words.size()), matchMode ? "MatchModeProgress" : "ReverseMatchModeProgress", "COMPLETE");
        // Advanced last, after state, event and progress are stored; the next showCard reads it.
        quiz.setCardsAnswered(card + 1, this);

        TextView feedback = (TextView) findViewById(R.id.quiz_feedback);
        // A wrong answer shows the card's right text.
        feedback.setText(correct ? getString(R.string.quiz_right) : getString(R.string.quiz_wrong, answer));
        feedback.setVisibility(View.VISIBLE);
        findViewById(R.id.quiz_next).setVisibility(View.VISIBLE);
        // Redraws the choices now that picked is set, so they show as answered.
        choicesAdapter.notifyDataSetChanged();
    }

    /**
     * Counts the right answers in the chosen words' states, then opens the result in place of the
     * quiz.
     */
    private void showResult() {
        ReflectionDB progDB = ProgressDB.getInstance(this);
        SQLiteDatabase sqlProgDB = progDB.openDB();
        int correct = 0;
        for (InternalModels.RootQuizWord root : words) {
            InternalModels.WordState state = progDB.retrieve(sqlProgDB, new InternalModels.WordState(), "id", root.getWordDetail(this).getWordHeadId());
            // Each word adds its latest match and reverse values, 0 or 1 each as record stores
            // them, so correct runs 0..2n; e.g. 3 words with one wrong answer give 5 of 6.
            correct += state.getMatchMode() + state.getReverseMatchMode();
        }
        sqlProgDB.close();
        // The quiz is over: the word list no longer resumes it.
        quiz.setWordsToQuiz(new int[0], this);
        // The course and unit extras pass on as the strings they arrived as; finish keeps back
        // from returning to the ended quiz.
        QuizResultActivity.start(this, quiz.getId(), quizTypeId, getIntent().getStringExtra(COURSE_ID),
                getIntent().getStringExtra(UNIT_ID), correct, 2 * words.size());
        finish();
    }

    private InternalModels.QuizWord word(int card) {
        // Both modes' cards map onto the same list, e.g. cards 1 and n+1 share word 1.
        return words.get(card % words.size()).getWordDetail(this);
    }

    /**
     * The definition of the quiz's word with that name.
     */
    private String definitionOf(String name) {
        // Searches every root word of the quiz, not just the chosen words.
        for (AbstractModel root : quiz.getRootQuizWords(this)) {
            InternalModels.QuizWord word = ((InternalModels.RootQuizWord) root).getWordDetail(this);
            if (word.getName().equals(name)) {
                return word.getDefinition();
            }
        }
        // A name with no word in the quiz ends the activity with this exception.
        throw new IllegalStateException("no word " + name + " in quiz " + quiz.getId());
    }

    private final BaseAdapter choicesAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Before the first card, choices is null and the list is empty.
            return choices == null ? 0 : choices.size();
        }

        @Override
        public Object getItem(int position) {
            return choices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused when the list hands one back, else built through QuizChoices_.
            QuizChoices view = convertView != null ? (QuizChoices) convertView : QuizChoices_.build(QuizActivity.this);
            String choice = choices.get(position);
            // Passes the text, whether it is the right answer, whether it was tapped, and whether
            // the card is answered; matching is by text, so equal texts are marked alike.
            view.show(choice, choice.equals(answer), choice.equals(picked), picked != null);
            return view;
        }
    };
}
