/*
 * Holds the app's own stored records, each an AbstractModel read from ReflectionDB by its field
 * names. Related records point at each other through id fields: a Word's dialogLineID names its
 * Line, a RootQuizWord's quizID and wordID name its VocabQuiz and QuizWord, and a QuizWord's
 * wordHeadId matches a WordState's id. Lookup methods query ReflectionDB by those field names, so
 * renaming a field breaks the queries that name it. VocabQuiz writes itself back on every change
 * of its answered-card count.
 */
package com.galteren.android.core.data.models;

import android.content.Context;

import com.galteren.android.core.constants.Constants;
import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.events.EventQueue;
import com.galteren.android.core.util.ECStringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Models the app keeps for itself: dialog lines, queued events, word states and the vocabulary
 * quiz with its words.
 */
public class InternalModels {

    /**
     * One line of a dialog: its dialog, its text and where it lies in the dialog's
     * video (ms), with its own audio clip.
     */
    public static class Line extends AbstractModel {
        /**
         * The id of the Dialog this line belongs to; ModelHelper.isDialogCached finds lines by it.
         */
        protected int dialogID;
        protected String transcript;
        protected int startTime;
        protected int endTime;
        protected String audioURL;
        /**
         * Defaults to true when the server's JSON leaves it out.
         */
        protected boolean speakable;

        public String getTranscript() {
            return transcript;
        }

        public int getStartTime() {
            return startTime;
        }

        public int getEndTime() {
            return endTime;
        }

        public String getAudioURL() {
            return audioURL;
        }

        public boolean isSpeakable() {
            return speakable;
        }

        /**
         * The line's words that learn mode asks for, in the line's order.
         */
        public List<Word> getWords(Context context) {
            // Selects on the "dialogLineID" column equal to this line's id, reading again on every
            // call; an empty list means no words are stored for the line.
            return ReflectionDB.getInstance(context).retrieveAllWhere(Word.class, "dialogLineID", id);
        }
    }

    /**
     * A word of a dialog line, with its definition.
     */
    public static class Word extends AbstractModel {
        protected int dialogLineID;
        protected String name;
        protected String definition;

        public String getName() {
            return name;
        }

        public String getDefinition() {
            return definition;
        }
    }

    /**
     * One queued event: its JSON text, its type, the word (or, for a completed activity, the unit)
     * it is about, and when it may be sent again after a failed send.
     */
    public static class EventLogEntry extends AbstractModel {
        protected String json;
        protected String type;
        protected int wordId;
        protected int unitId;
        /**
         * Failed sends so far, raised only by retryAt; 0 for a new entry.
         */
        protected int tries;
        /**
         * Device time in ms before which the entry waits; 0 until the first failure.
         */
        protected long nextTry;

        public EventLogEntry() {
        }

        public EventLogEntry(String type, int wordId, int unitId, String json) {
            this.type = type;
            this.wordId = wordId;
            this.unitId = unitId;
            this.json = json;
        }

        public String getJson() {
            return json;
        }

        public String getType() {
            return type;
        }

        public int getUnitId() {
            return unitId;
        }

        public int getTries() {
            return tries;
        }

        public long getNextTry() {
            return nextTry;
        }

        /**
         * Counts a failed send; the entry waits until the given time (device clock, ms).
         */
        public void retryAt(long time) {
            // Only this object changes; the count and time outlast it only once the entry is
            // stored again.
            tries++;
            nextTry = time;
        }
    }

    /**
     * The learner's state of one word head; its id is the word head id.
     */
    public static class WordState extends AbstractModel {

        /**
         * bucket, known and favorite come from the server's JSON, 0 when absent; known and
         * favorite are int flags, which is why isKnown and isFavorite return ints.
         */
        protected int bucket;
        protected int known;
        protected int favorite;
        /**
         * ModelHelper.buildWordState does not set the match-mode fields or their dates, so a state
         * built from the server starts with 0 and null here.
         */
        protected int matchMode;
        protected String matchModeDate;
        protected int reverseMatchMode;
        protected String reverseMatchModeDate;
        protected String readyDate;

        public WordState() {
        }

        public int getBucket() {
            return bucket;
        }

        public void setBucket(int bucket) {
            this.bucket = bucket;
        }

        public int isKnown() {
            return known;
        }

        public void setKnown(int known) {
            this.known = known;
        }

        public int isFavorite() {
            return favorite;
        }

        public int getMatchMode() {
            return matchMode;
        }

        public void setMatchMode(int matchMode) {
            this.matchMode = matchMode;
        }

        public String getMatchModeDate() {
            return matchModeDate;
        }

        public void setMatchModeDate(String matchModeDate) {
            this.matchModeDate = matchModeDate;
        }

        public int getReverseMatchMode() {
            return reverseMatchMode;
        }

        public void setReverseMatchMode(int reverseMatchMode) {
            this.reverseMatchMode = reverseMatchMode;
        }

        public String getReverseMatchModeDate() {
            return reverseMatchModeDate;
        }

        public void setReverseMatchModeDate(String reverseMatchModeDate) {
            this.reverseMatchModeDate = reverseMatchModeDate;
        }

        public String getReadyDate() {
            return readyDate;
        }

        public void setReadyDate(String readyDate) {
            this.readyDate = readyDate;
        }

        /**
         * Ready unless the word has quiz answers waiting in the event queue, or its ready date has
         * not come yet in server-synchronised time.
         */
        public static boolean isReadyToQuiz(Context context, int wordId, String readyDate) {
            // Asks EventQueue whether the word must sleep locally, then defers to the
            // four-argument form.
            return isReadyToQuiz(context, wordId, readyDate, EventQueue.shouldForceLocalSleepOnWord(context, wordId));
        }

        /**
         * Ready unless sleeping locally or before the ready date (none means ready now).
         */
        public static boolean isReadyToQuiz(Context context, int wordId, String readyDate, boolean localSleeping) {
            // Local sleep is tested first and short-circuits, so the date is parsed only for a
            // word that is not sleeping; with localSleeping false and a null readyDate the result
            // is true.
            return !localSleeping && (readyDate == null || ECStringUtils.isReadyToQuiz(context, readyDate, Constants.DATE_PATTERN_1));
        }
    }

    /**
     * A downloaded vocabulary quiz; its id is the id of its quiz activity. It also keeps the root
     * words chosen for the current quiz and how many of its cards (each word in match mode, then
     * each in reverse match mode) have been answered.
     */
    public static class VocabQuiz extends AbstractModel {
        /**
         * Root word ids in quiz order; null until setWordsToQuiz first runs.
         */
        protected List<Integer> wordsToQuiz;
        /**
         * Cards answered in the current quiz; a quiz of n words has 2n cards.
         */
        protected int cardsAnswered;

        /**
         * True once a card of the chosen words is answered, until the quiz's result is shown.
         */
        public boolean isInProgress() {
            // With 5 words there are 10 cards: 0 answered gives false, 1 through 10 give true, and
            // 11 gives false; an empty or null word list always gives false.
            return wordsToQuiz != null && cardsAnswered > 0 && cardsAnswered <= 2 * wordsToQuiz.size();
        }

        /**
         * The quiz's words in the quiz's order.
         */
        public List<AbstractModel> getRootQuizWords(Context context) {
            // Copies the "quizID" query result into a new ArrayList typed as AbstractModel, which
            // the caller may change freely.
            return new ArrayList<AbstractModel>(ReflectionDB.getInstance(context).retrieveAllWhere(RootQuizWord.class, "quizID", id));
        }

        /**
         * Stores the root word ids of the next quiz, none of its cards answered yet.
         */
        public void setWordsToQuiz(int[] wordIds, Context context) {
            wordsToQuiz = new LinkedList<Integer>();
            for (int id : wordIds) {
                wordsToQuiz.add(id);
            }
            // Must come after the list is filled: setCardsAnswered stores the whole quiz, so this
            // one write saves both the new ids and the zero count.
            setCardsAnswered(0, context);
        }

        /**
         * The root words chosen for the quiz, in the chosen order.
         */
        public List<RootQuizWord> getWordsToQuiz(Context context) {
            List<RootQuizWord> words = new ArrayList<RootQuizWord>();
            // The null test in the loop condition makes a quiz with no chosen words give an empty
            // list; each id costs one retrieveById.
            for (int i = 0; wordsToQuiz != null && i < wordsToQuiz.size(); i++) {
                words.add((RootQuizWord) ReflectionDB.getInstance(context).retrieveById(RootQuizWord.class, wordsToQuiz.get(i)));
            }
            return words;
        }

        public int getCardsAnswered() {
            return cardsAnswered;
        }

        public void setCardsAnswered(int cards, Context context) {
            cardsAnswered = cards;
            // Every count change writes the whole quiz, word list included, to ReflectionDB.
            ReflectionDB.getInstance(context).insert(this);
        }
    }

    /**
     * A word's entry in one quiz: the quiz's id and the id of the QuizWord.
     */
    public static class RootQuizWord extends AbstractModel {
        /**
         * Set from the caller's argument by ModelHelper.buildRootQuizWord, not from the entry's
         * JSON.
         */
        protected int quizID;
        protected int wordID;
        protected transient QuizWord wordDetail;

        /**
         * The word, read once: later calls give the same QuizWord, with the word state set on it.
         */
        public QuizWord getWordDetail(Context context) {
            // Only a null cache triggers a read, so while the QuizWord is not stored, each call
            // queries again.
            if (wordDetail == null) {
                wordDetail = (QuizWord) ReflectionDB.getInstance(context).retrieveById(QuizWord.class, wordID);
            }
            return wordDetail;
        }
    }

    /**
     * A word as the quiz serves it; choices is the JSON array text of its answer choices.
     */
    public static class QuizWord extends AbstractModel {
        /**
         * Matches the id of the WordState that callers attach with setWordState.
         */
        protected int wordHeadId;
        protected String name;
        protected String definition;
        protected String example;
        protected String audioURL;
        /**
         * Kept as text by ModelHelper.buildQuizWord; readers must parse it back into an array.
         */
        protected String choices;
        /**
         * No query here fills it; it stays null until setWordState is called.
         */
        protected transient WordState wordState;

        public int getWordHeadId() {
            return wordHeadId;
        }

        public String getName() {
            return name;
        }

        public String getDefinition() {
            return definition;
        }

        public String getExample() {
            return example;
        }

        public String getAudioURL() {
            return audioURL;
        }

        public String getChoices() {
            return choices;
        }

        public WordState getWordState() {
            return wordState;
        }

        public void setWordState(WordState wordState) {
            this.wordState = wordState;
        }
    }
}
