package com.galteren.android.core.data.models;

import android.content.Context;

import com.galteren.android.core.data.db.ReflectionDB;

import java.util.ArrayList;
import java.util.List;

/**
 * Models the app keeps for itself: dialog lines, queued events, word states and the vocabulary
 * quiz with its words.
 */
public class InternalModels {

    /**
     * One line of a dialog: its place in the dialog, its text and where it lies in the dialog's
     * video (ms), with its own audio clip.
     */
    public static class Line extends AbstractModel {
        protected int dialogID;
        protected int sequence;
        protected String transcript;
        protected int startTime;
        protected int endTime;
        protected String audioURL;
        protected boolean speakable;

        public int getDialogID() {
            return dialogID;
        }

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
            return ReflectionDB.getInstance(context).retrieveAllWhere(Word.class, "dialogLineID", id);
        }
    }

    /**
     * A word of a dialog line, with its definition.
     */
    public static class Word extends AbstractModel {
        protected int dialogLineID;
        protected int wordHeadID;
        protected String name;
        protected String definition;

        public String getName() {
            return name;
        }

        public String getDefinition() {
            return definition;
        }
    }

    public static class EventLogEntry extends AbstractModel {
        protected String json;

        public String getJson() {
            return json;
        }
    }

    /**
     * The learner's state of one word head; its id is the word head id.
     */
    public static class WordState extends AbstractModel {
        protected int bucket;
        protected int known;
        protected int favorite;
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

        public static boolean isReadyToQuiz(Context context, int wordId, String readyDate) {
            throw new UnsupportedOperationException("word readiness: issue 5");
        }

        public static boolean isReadyToQuiz(Context context, int wordId, String readyDate, boolean localSleeping) {
            throw new UnsupportedOperationException("word readiness: issue 5");
        }
    }

    /**
     * A downloaded vocabulary quiz; its id is the id of its quiz activity.
     */
    public static class VocabQuiz extends AbstractModel {

        public boolean isInProgress() {
            throw new UnsupportedOperationException("quiz progress: issue 5");
        }

        /**
         * The quiz's words in the quiz's order.
         */
        public List<AbstractModel> getRootQuizWords(Context context) {
            return new ArrayList<AbstractModel>(ReflectionDB.getInstance(context).retrieveAllWhere(RootQuizWord.class, "quizID", id));
        }

        public void setWordsToQuiz(int[] wordIds, Context context) {
            throw new UnsupportedOperationException("quiz words: issue 5");
        }
    }

    /**
     * A word's entry in one quiz: the quiz's id and the id of the QuizWord.
     */
    public static class RootQuizWord extends AbstractModel {
        protected int quizID;
        protected int wordID;
        protected transient QuizWord wordDetail;

        /**
         * The word, read once: later calls give the same QuizWord, with the word state set on it.
         */
        public QuizWord getWordDetail(Context context) {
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
        protected int wordHeadId;
        protected String name;
        protected String definition;
        protected String example;
        protected String audioURL;
        protected String choices;
        protected transient WordState wordState;

        public int getWordHeadId() {
            return wordHeadId;
        }

        public String getName() {
            return name;
        }

        public WordState getWordState() {
            return wordState;
        }

        public void setWordState(WordState wordState) {
            this.wordState = wordState;
        }
    }
}
