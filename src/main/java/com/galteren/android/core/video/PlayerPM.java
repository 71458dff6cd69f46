/*
 * Holds one dialog's player state for a given mode. It loads the dialog, its lines, and the
 * activity whose action's player mode matches, then tracks the current line and, in learn mode,
 * the current word. Each recording call (answer, lineWatched, setSpeakResult) writes its item's
 * progress and then calls store, which recounts all items and writes the activity's percent, so
 * the stored percentage always follows the latest change. Call setPosition before reading words of
 * a new line, since it resets the word index.
 */
package com.galteren.android.core.video;

import android.content.Context;

import com.galteren.android.core.audio.recognizer.SpeakResult;
import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.InternalProgress;
import com.galteren.android.core.data.Progress;
import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.models.AbstractDialogAction;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.data.models.Models;
import com.galteren.android.core.util.ECStringUtils;
import com.galteren.android.core.util.PayWallUtils;

import java.util.List;

/**
 * The player's presentation model: the dialog's lines, the current one, and the mode. It stores
 * what the learner does: each line watched, each word's last learn answer, each line's last speak
 * score, and from them the percentage of the mode's activity.
 */
public class PlayerPM {

    private final Context context;
    private final Models.Dialog dialog;
    private final List<InternalModels.Line> lines;
    private final String mode;
    private Models.ECActivity activity;
    private boolean alreadyComplete;
    private int position;
    private int wordIndex;

    public PlayerPM(Context context, int dialogId, String mode) {
        // Keeps the application context so the model does not hold on to a screen.
        this.context = context.getApplicationContext();
        this.mode = mode;
        dialog = (Models.Dialog) ReflectionDB.getInstance(context).retrieveById(Models.Dialog.class, dialogId);
        lines = Content.getLines(context, dialogId);
        for (Models.ECActivity a : Content.getDialogActivities(context, dialogId)) {
            if (((AbstractDialogAction) a.getAction(context)).getPlayerMode().equals(mode)) {
                // If several activities match the mode, the last one wins.
                activity = a;
            }
        }
        // Read before any new answer is stored, so a run that finishes can tell whether the
        // activity was complete beforehand.
        alreadyComplete = getProgress() == 100;
    }

    public Models.Dialog getDialog() {
        return dialog;
    }

    public String getMode() {
        return mode;
    }

    public InternalModels.Line getCurrentLine() {
        // position must lie within lines; setPosition does not check it.
        return lines.get(position);
    }

    public boolean isWatchMode() {
        return AbstractDialogAction.WATCH.equals(mode);
    }

    public boolean isLearnMode() {
        return AbstractDialogAction.LEARN.equals(mode);
    }

    public int getPosition() {
        return position;
    }

    /**
     * Moves to the line; learn mode asks its words from the first.
     */
    public void setPosition(int position) {
        this.position = position;
        wordIndex = 0;
    }

    public boolean hasNextLine() {
        // False on the last line and on an empty list.
        return position < lines.size() - 1;
    }

    public List<InternalModels.Line> getLines() {
        return lines;
    }

    /**
     * Whether the mode's activity was complete when this run started (a new run starts with play
     * again).
     */
    public boolean isAlreadyComplete() {
        return alreadyComplete;
    }

    public void restart() {
        // Re-reads the stored percent, so a replay after finishing starts as already complete.
        alreadyComplete = getProgress() == 100;
    }

    public int getProgress() {
        return Progress.getPercent(context, activity);
    }

    /**
     * The word of the current line learn mode asks next, or null when none is left.
     */
    public InternalModels.Word getCurrentWord() {
        List<InternalModels.Word> words = getCurrentLine().getWords(context);
        return wordIndex < words.size() ? words.get(wordIndex) : null;
    }

    /**
     * Keeps the answer to the current word (right when it is the word, whatever the case) and
     * moves to the next word; returns whether it was right.
     */
    public boolean answer(String text) {
        InternalModels.Word word = getCurrentWord();
        // Only surrounding spaces in the answer are ignored; call this only while getCurrentWord
        // returns a word. The answer replaces any earlier one for that word, so a wrong retry
        // turns a right word back to wrong.
        boolean right = word.getName().equalsIgnoreCase(text.trim());
        InternalProgress.setProgress(context, word, Progress.LEARNED, right ? "1" : "0");
        wordIndex++;
        store();
        return right;
    }

    public void lineWatched() {
        // Watching a line twice stores the same value, so the count is unaffected.
        InternalProgress.setProgress(context, getCurrentLine(), Progress.WATCHED, "1");
        store();
    }

    public void setSpeakResult(InternalModels.Line line, SpeakResult result) {
        InternalProgress.setProgress(context, line, Progress.SPEAK_SCORE, String.valueOf(result.getScore()));
        store();
    }

    /**
     * What the mode counts: lines to watch, words to learn, or lines to speak.
     */
    public int getQuizzableCount() {
        return count(false);
    }

    /**
     * How many of those are done: watched, answered right, or spoken.
     */
    public int getTakenCount() {
        return count(true);
    }

    /**
     * The text a line's page shows under its transcript: its speak grade, or its words with the
     * learn answers so far.
     */
    public String getLineStatus(InternalModels.Line line) {
        StringBuilder status = new StringBuilder();
        if (isLearnMode()) {
            for (InternalModels.Word word : line.getWords(context)) {
                String answer = Progress.getProgress(context, word, Progress.LEARNED);
                status.append(status.length() == 0 ? "" : "  ").append(word.getName())
                        .append(answer == null ? "" : answer.equals("1") ? " \u2713" : " \u2717");
            }
        } else if (!isWatchMode()) {
            String score = Progress.getProgress(context, line, Progress.SPEAK_SCORE);
            // The stored score is graded with getGrade, so "0.85" shows B.
            status.append(score == null ? "" : ECStringUtils.getGrade(Float.parseFloat(score)));
        }
        return status.toString();
    }

    private int count(boolean done) {
        int n = 0;
        for (InternalModels.Line line : lines) {
            if (isLearnMode()) {
                for (InternalModels.Word word : line.getWords(context)) {
                    // Learn mode counts every word of every line, and the done count includes only
                    // words whose last answer is "1".
                    n += !done || "1".equals(Progress.getProgress(context, word, Progress.LEARNED)) ? 1 : 0;
                }
            } else if (isWatchMode()) {
                n += !done || Progress.getProgress(context, line, Progress.WATCHED) != null ? 1 : 0;
            } else if (line.isSpeakable()) {
                n += !done || Progress.getProgress(context, line, Progress.SPEAK_SCORE) != null ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Stores the activity's percentage; a completed learn or speak counts the dialog for the
     * paywall.
     */
    private void store() {
        int all = getQuizzableCount();
        // Integer division rounds down: 7 of 10 gives 70 and 2 of 3 gives 66, while a mode with no
        // items gives 100.
        int percent = all == 0 ? 100 : getTakenCount() * 100 / all;
        InternalProgress.setProgress(context, activity, Progress.PERCENT, String.valueOf(percent));
        // Completing watch mode never counts toward the paywall.
        if (percent == 100 && !isWatchMode()) {
            PayWallUtils.addCompletedDialog(context, dialog.getId());
        }
    }
}
