/*
 * Shows a unit's vocabulary words with their learning state and lets the user start a quiz on up
 * to ten eligible words. onCreate reads the ids from the intent and may jump to a quiz already in
 * progress or close the screen. onResume shows a loading dialog and runs loadWords on a background
 * thread: it loads root words, merges server word states into the progress DB, builds list items,
 * then calls showList on the UI thread. The eligibility filters read the word states that
 * updateWordStates attaches to each word, and the start button hands the chosen ids to the quiz.
 */
package com.galteren.cambridgemobile.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galteren.android.core.activity.QuizActivity;
import com.galteren.android.core.activity.QuizResultActivity;
import com.galteren.android.core.constants.Constants;
import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.InternalProgress;
import com.galteren.android.core.data.Progress;
import com.galteren.android.core.data.db.EventsDB;
import com.galteren.android.core.data.db.ProgressDB;
import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.events.EventQueue;
import com.galteren.android.core.data.models.AbstractModel;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.data.models.ModelHelper;
import com.galteren.android.core.data.models.Models;
import com.galteren.android.core.fragments.AbstractDialogFragment;
import com.galteren.android.core.quiz.fragments.QuizDefinitionDialogFragment;
import com.galteren.android.core.server.ProgressService;
import com.galteren.android.core.util.NetworkHelper;
import com.galteren.android.core.util.UITools;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.constants.AppConstants;
import com.galteren.cambridgemobile.fragments.QuizWordsStatusDialogFragment;
import com.galteren.cambridgemobile.ui.adapters.WordListAdapter;
import com.galteren.cambridgemobile.util.IntentHelper;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@EActivity
public class WordListActivity extends ActionBarActivity implements AbstractDialogFragment.DialogFragmentListener {
    /**
     * Caps wordsToQuiz in refreshWordsToQuiz; refreshWords ignores it, so the button count and
     * list count can differ.
     */
    private static final int MAX_WORDS_TO_QUIZ = 10;
    /**
     * Static, so it is shared by every instance; set in loadWords and read by both refresh methods
     * and resetCardProgress, which therefore need loadWords to have run first.
     */
    private static List<AbstractModel> rootQuizWords;
    private int quizId;
    private int quizTypeId;
    private int courseId;
    private int unitId;
    private Models.Course course;
    private Models.Unit unit;
    private InternalModels.VocabQuiz theQuiz;
    private List<AbstractModel> wordList;
    /**
     * Built only when the quiz has root words; otherwise it keeps its earlier value (null on first
     * load) and is still passed to the adapter.
     */
    private List<WordListAdapter.WordListItem> items;
    private List<AbstractModel> wordsToQuiz;
    private ProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        quizId = IntentHelper.getIdFromIntent(intent);
        quizTypeId = IntentHelper.getTypeIdFromIntent(intent);
        // Missing extras default to -1; start() writes the unit id under "unitId".
        courseId = intent.getIntExtra("course_id", -1);
        unitId = intent.getIntExtra("unitId", -1);

        //Clears any stored return preferences for this course
        QuizResultActivity.clearReturnPreferences(this, courseId + "");
        theQuiz = Content.getQuiz(this, quizId, courseId);
        // A quiz already under way skips the list and reopens the quiz screen.
        if (theQuiz.isInProgress()) {
            QuizActivity.start(this, quizId, quizTypeId, courseId + "", unitId + "");
            // finish() does not return, so the rest of onCreate still runs and sets the course and
            // title.
            finish();
        } else if (AppConstants.INFOCUS_IDS.contains(courseId) && Content.isCompleteActivityEventSent(this, unitId)){
            finish();
        }
        String unitTitle = IntentHelper.getUnitTitleFromIntent(intent);
        try {
            // Any failure is ignored and course stays null; course is later passed to the adapter
            // and to the course-level progress write.
            course = Content.getCourse(this, courseId);
        } catch(Exception e){}
        getSupportActionBar().setTitle(unitTitle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog is hidden again at the end of showList, or in onPause if the user leaves
        // first.
        showProgressDialog();
        loadWords();
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideProgressDialog();
    }

    @Background
    void loadWords() {
        rootQuizWords = theQuiz.getRootQuizWords(this);
        // resetCardProgress is itself @Background, so this call is queued on the background
        // executor rather than run inline before the fetch.
        resetCardProgress();
        // With no root words, the server fetch and DB merge are skipped and items keeps its
        // earlier value.
        if (rootQuizWords.size() > 0) {
            items = updateWordStates(fetchWordStates());
        }
        refreshWordsToQuiz();
        showList();
    }

    /**
     * Pass true to recompute wordsToQuiz first; showList passes false because loadWords has just
     * refreshed it.
     */
    public void showOrHideStartQuizButton(boolean refreshWordsToQuizBool) {
        if (refreshWordsToQuizBool) refreshWordsToQuiz();
        if (wordsToQuiz.size() > 0) {
            UITools.show(this, R.id.start_quiz_btn);
            UITools.show(this, R.id.wordlist_count);
            changeQuizWordCount(true);
        } else {
            // The count view is not hidden here; changeQuizWordCount sets it to a zero count.
            UITools.hide(this, R.id.start_quiz_btn);
            changeQuizWordCount(false);
        }
    }

    /**
     * Picks singular or plural strings by count. For example, 14 eligible words give a button
     * reading 10 (the cap) and a count text reading 14. wordList uses the same filter without the
     * cap, so its size is never below wordsToQuiz.
     */
    private void changeQuizWordCount(boolean isWordToQuiz) {
        Button quizBtn = (Button) findViewById(R.id.start_quiz_btn); // Quiz button
        TextView quizWordCount = (TextView) findViewById(R.id.wordlist_count); // Word list count
        if (isWordToQuiz) {
            refreshWordsToQuiz();
            refreshWords();
            int wordsToQuizCount = wordsToQuiz.size();
            int wordsListCount   = wordList.size();
            if (wordsToQuizCount > 1) {
                quizBtn.setText(getString(R.string.quiz_button_count, wordsToQuizCount));
            }
            else {
                quizBtn.setText(getString(R.string.quiz_button_count_one, wordsToQuizCount));
            }
            if (wordsListCount > 1) {
                quizWordCount.setText(getString(R.string.quiz_word_count, wordsListCount));
            }
            else {
                quizWordCount.setText(getString(R.string.quiz_word_count_one, wordsListCount));
            }
        } else {
            quizWordCount.setText(getString(R.string.quiz_word_count,  0));
        }
    }

    @UiThread
    public void showList() {
        // A fresh layout is inflated on each load and replaces the whole content view, so list,
        // adapter and listeners are rebuilt every resume.
        View view = getLayoutInflater().inflate(R.layout.cambridge_word_listview, null);
        view.findViewById(R.id.start_quiz_btn).setOnClickListener(startQuizListener);
        WordListAdapter adapter = new WordListAdapter(this, items, theQuiz, course, quizTypeId);
        ListView lv = (ListView) view.findViewById(R.id.list_view);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                WordListAdapter.WordListItem item = (WordListAdapter.WordListItem) (parent.getAdapter().getItem(pos));
                // Mastered words open the status dialog in master mode; unmastered words show
                // their definition when ready, otherwise the sleeping status dialog.
                if (item.bucket >= Constants.MAX_BUCKET) { //master
                    showWordMasterSleepDialog(item, true);
                } else {
                    if (InternalModels.WordState.isReadyToQuiz(getApplicationContext(),item.quizWord.getId(), item.readyDate)) {
                        showWordDetails(item.getQuizWord().getId());
                    } else {
                        showWordMasterSleepDialog(item, false);
                    }
                }
            }
        });
        adapter.notifyDataSetChanged();
        setContentView(view);
        // Runs after setContentView, because the button and count views are found through the
        // activity's content view.
        showOrHideStartQuizButton(false);
        hideProgressDialog();
    }

    @UiThread
    void showProgressDialog() {
        // A new dialog is made on each call, and the field holds only the latest one.
        pd = new ProgressDialog(this);
        pd.setMessage("Loading...");
        pd.show();
        pd.setCancelable(false);
    }

    @UiThread
    void hideProgressDialog() {
        if (pd != null) {
            pd.hide();
            pd.dismiss();
            pd = null;
        }
    }

    private JSONArray fetchWordStates() {
        JSONArray wordStatesJSON = new JSONArray();
        // Offline, nothing is requested and an empty array is returned, so updateWordStates uses
        // stored states only.
        if (NetworkHelper.verifyConnection(this)) {
            ReflectionDB eventsDB = EventsDB.getInstance(this);
            SQLiteDatabase eventSQLDB = eventsDB.openDB();
            List<AbstractModel> rootWords = new LinkedList<>();
            for (AbstractModel model : rootQuizWords) {
                int wordId = ((InternalModels.RootQuizWord) model).getWordDetail(this).getId();
                // Words that must sleep locally or still have pending known events are left out of
                // the request, so their stored state is not replaced by a server copy.
                if ( EventQueue.shouldForceLocalSleepOnWord(this, eventsDB, eventSQLDB, wordId) == false &&
                     EventQueue.areAnyKnownEventsPending(this, eventsDB, eventSQLDB, wordId) == false
                ) {
                    rootWords.add(model);
                }
            }
            // The events DB is closed before the network call.
            eventSQLDB.close();
            try {
                wordStatesJSON = ProgressService.getWordState(this, rootWords);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Failed fetching word state from server.");
                if (e.getMessage() != null && e.getMessage().contains("Cannot Re-authenticate")) {
                    LoginActivity.start(getApplicationContext());
                }
            }
        }
        return wordStatesJSON;
    }

    /**
     * Merges server word states into the progress DB, builds one list item per root word and
     * recomputes this quiz's bucket totals. Both transactions are marked successful only if every
     * word is processed; endTransaction always runs, so any exception rolls back both DBs and
     * leaves the progress records as they were.
     */
    private ArrayList<WordListAdapter.WordListItem> updateWordStates(JSONArray wordStatesJSON) {
        ReflectionDB progDB = ProgressDB.getInstance(this);
        SQLiteDatabase sqlProgDB = progDB.openDB();

        ReflectionDB eventsDB = EventsDB.getInstance(this);
        SQLiteDatabase sqlEventDB = eventsDB.openDB();

        sqlProgDB.beginTransaction();
        sqlEventDB.beginTransaction();

        ArrayList<WordListAdapter.WordListItem> wordItems;
        wordItems = new ArrayList<>(rootQuizWords.size());
        int progress = 0;
        int maxProgress = 0;
        boolean saved = false;
        // Looked up before the try, so a failure here is not caught and no transaction is ended.
        unit = progDB.retrieve(sqlProgDB, new Models.Unit(), "id", unitId);
        try {
            SparseArray<InternalModels.WordState> serverWordStates = new SparseArray<InternalModels.WordState>();
            if (wordStatesJSON != null) {
                for (int i = 0; i < wordStatesJSON.length(); i++) {
                    InternalModels.WordState wordState = null;
                    try {
                        wordState = ModelHelper.buildWordState(wordStatesJSON.getJSONObject(i));
                        // An existing row keeps its local match mode and reverse match mode values
                        // and dates while the other fields come from the server; a new state is
                        // inserted and linked to the unit.
                        InternalModels.WordState wordStateInPrgDB = progDB.retrieve(sqlProgDB, new InternalModels.WordState(), "id", wordState.getId());
                        if (wordStateInPrgDB != null) {
                            wordState.setMatchMode(wordStateInPrgDB.getMatchMode());
                            wordState.setMatchModeDate(wordStateInPrgDB.getMatchModeDate());
                            wordState.setReverseMatchMode(wordStateInPrgDB.getReverseMatchMode());
                            wordState.setReverseMatchModeDate(wordStateInPrgDB.getReverseMatchModeDate());
                            updateWordState(progDB, sqlProgDB, wordState);
                        } else {
                            progDB.insert(sqlProgDB, wordState);
                            progDB.addLink(sqlProgDB, unit, unit.getId(), wordState.getId());
                        }
                    } catch (JSONException e){
                        e.printStackTrace();
                        System.out.println("Failed building word state from json.");
                    }
                    if (wordState != null) {
                        serverWordStates.put(wordState.getId(), wordState);
                    }
                }
            }
            WordListAdapter.WordListItem wordItem;
            for (AbstractModel model : rootQuizWords) {
                boolean readyToQuiz, localSleeping, knownEventsPending;
                InternalModels.RootQuizWord rWord = (InternalModels.RootQuizWord) model;
                InternalModels.QuizWord quizword = rWord.getWordDetail(this);
                // Server states are keyed by their id, which this lookup matches to the word head
                // id; words absent from the response fall back to the stored row.
                InternalModels.WordState wordState = serverWordStates.get(quizword.getWordHeadId());
                if (wordState == null) {
                    wordState = progDB.retrieve(sqlProgDB, new InternalModels.WordState(), "id", quizword.getWordHeadId());
                }
                if (wordState != null ) {
                    quizword.setWordState(wordState); //updating state for model being tied to word list
                } else {
                    // A word with no state anywhere is counted as new: not known, bucket 0.
                    wordState = new InternalModels.WordState();
                }
                String readyDate = (wordState == null) ? null : wordState.getReadyDate();
                int wordId = quizword.getId();
                localSleeping = EventQueue.shouldForceLocalSleepOnWord(this, eventsDB, sqlEventDB, wordId);
                readyToQuiz = InternalModels.WordState.isReadyToQuiz(this,
                        wordId,
                        readyDate,
                        localSleeping);
                knownEventsPending = EventQueue.areAnyKnownEventsPending(this, eventsDB, sqlEventDB, wordId);
                // NGSL/NAWL: known words (1) add nothing; unknown words (0) always add their
                // bucket against MAX_BUCKET; other values count only when sleeping or maxed. Two
                // unknown words in buckets 2 and MAX_BUCKET give progress 2+MAX_BUCKET of
                // 2*MAX_BUCKET.
                if (AppConstants.NGSL_NAWL_IDS.contains(courseId)) {
                    if ( wordState.isKnown()!=1) {
                        if (wordState.isKnown()==0) {
                            progress += wordState.getBucket();
                            maxProgress += Constants.MAX_BUCKET;
                        } else if (!readyToQuiz || wordState.getBucket() == Constants.MAX_BUCKET) { // if word is not ready OR buckets are maxed out
                            progress += wordState.getBucket();
                            maxProgress += Constants.MAX_BUCKET;
                        }
                    }
                } else { // course not NGSL/NAWL
                    // Other courses count any started word as full, so buckets 0, 1 and 3 give
                    // 2*MAX_BUCKET of 3*MAX_BUCKET.
                    if (wordState.getBucket() != 0) {
                        progress += Constants.MAX_BUCKET;
                    }
                    maxProgress += Constants.MAX_BUCKET;
                }
                wordItem = new WordListAdapter.WordListItem(this, quizword, readyToQuiz, localSleeping, knownEventsPending);
                wordItems.add(wordItem);
            }
            // Reached only when every root word was processed without an exception.
            sqlProgDB.setTransactionSuccessful();
            sqlEventDB.setTransactionSuccessful();
            saved = true;
        } catch (Exception e) {
            System.out.println("BAD, BAD PROBLEMO:" + e);
        }
        sqlProgDB.endTransaction();
        sqlProgDB.close();
        sqlEventDB.endTransaction();
        sqlEventDB.close();
        // On failure the items built so far are returned and no progress record is written.
        if (!saved) {
            return wordItems;
        }
        //Updating progress records
        InternalProgress.setProgress(this, theQuiz, "TotalBucketCount", Integer.toString(maxProgress));
        String existingBuckets = Progress.getProgress(this, theQuiz, "UserBucketCount");
        String existingCourseBuckets = Progress.getProgress(this, course, "UserBucketCount");
        int currDBForUserBuckets =0, currCourseBuckets=0;
        if (existingBuckets != null) {
            currDBForUserBuckets = Integer.parseInt(existingBuckets);
        }
        if (existingCourseBuckets != null) {
            currCourseBuckets = Integer.parseInt(existingCourseBuckets);
        }
        // The course total moves by the change in this quiz's count: stored quiz 5, course 40 and
        // new progress 8 give a delta of 3 and a course total of 43. Missing records count as 0.
        int delta = progress - currDBForUserBuckets;
        int newCourseNumber = currCourseBuckets + delta;

        InternalProgress.setProgress(this, theQuiz, "UserBucketCount", Integer.toString(progress));
        InternalProgress.setProgress(this, course, "UserBucketCount", Integer.toString(newCourseNumber));

        return wordItems;
    }

    /**
     * Replaces the row by deleting on id then inserting; an exception is logged and swallowed, so
     * the surrounding transaction in updateWordStates is still marked successful.
     */
    public void updateWordState(ReflectionDB progDB, SQLiteDatabase sqlProgDB, InternalModels.WordState wordState) {
        try {
            progDB.delete(sqlProgDB, wordState, "id");
            progDB.insert(sqlProgDB, wordState);
        }
        catch (Exception e){
            e.printStackTrace();
            System.out.println("Failed persisting word state to db.");
        }
    }

    @Background
    void resetCardProgress() {
        for (AbstractModel rootWord : rootQuizWords) {
            InternalProgress.setProgress(this, rootWord, "MatchModeProgress", "INCOMPLETE");
            InternalProgress.setProgress(this, rootWord, "ReverseMatchModeProgress", "INCOMPLETE");
        }
    }

    private void showWordDetails(int id) {
        Bundle b = new Bundle(1);
        // The definition dialog reads the word id from "wordKey".
        b.putInt("wordKey", id);

        QuizDefinitionDialogFragment definitionDialog = new QuizDefinitionDialogFragment();
        definitionDialog.setArguments(b);
        definitionDialog.show(getSupportFragmentManager(), "Word Detail");

    }

    private void showWordMasterSleepDialog(WordListAdapter.WordListItem item, boolean isMaster) {
        Bundle b = new Bundle(3);
        b.putString("word", item.getQuizWord().getName());
        // Days left are derived from the item's ready date; the pending flag reuses the
        // local-sleep check on the word id.
        b.putInt("word_days_count", WordListAdapter.getRemainingDays(this, item.readyDate));
        b.putBoolean("word_events_pending", EventQueue.shouldForceLocalSleepOnWord(this,item.quizWord.getId()));
        b.putBoolean("word_master", isMaster);
        QuizWordsStatusDialogFragment wordStatusDialog = new QuizWordsStatusDialogFragment();
        wordStatusDialog.setArguments(b);
        wordStatusDialog.show(getSupportFragmentManager(), "Word Status");
    }

    /**
     * A word is eligible when it is not known (ignored for InFocus courses), not mastered and
     * ready. Words are taken in root order until ten are found. A word with no state counts as
     * neither known nor mastered, and its readiness is checked with a null date.
     */
    private void refreshWordsToQuiz() {
        List<AbstractModel> theList = new ArrayList<AbstractModel>();
        for (int i =0 ; i< rootQuizWords.size() && theList.size()<MAX_WORDS_TO_QUIZ; i++) {
            InternalModels.RootQuizWord rWord = (InternalModels.RootQuizWord) rootQuizWords.get(i);
            InternalModels.QuizWord theWord = rWord.getWordDetail(this);
            InternalModels.WordState theWordState = theWord.getWordState();
            boolean known, mastered, sleeping;
            known = theWordState != null && theWordState.isKnown() == 1;
            mastered = theWordState != null && theWordState.getBucket() >= Constants.MAX_BUCKET;
            String readyDate = (theWordState == null) ? null : theWordState.getReadyDate();
            sleeping = !InternalModels.WordState.isReadyToQuiz(getApplicationContext(),
                    theWord.getId(),
                    readyDate);
            if ((!known || AppConstants.INFOCUS_IDS.contains(courseId)) && !mastered && !sleeping) {
                theList.add(rWord);
            }
        }
        wordsToQuiz = theList;
    }

    // Collects all quizzable words, without the quiz-size limit
    private void refreshWords() {
        // Uses the same filter as refreshWordsToQuiz, so the two must be changed together.
        List<AbstractModel> theList = new ArrayList<AbstractModel>();
        for (int i =0 ; i< rootQuizWords.size(); i++) {
            InternalModels.RootQuizWord rWord = (InternalModels.RootQuizWord) rootQuizWords.get(i);
            InternalModels.QuizWord theWord = rWord.getWordDetail(this);
            InternalModels.WordState theWordState = theWord.getWordState();
            boolean known, mastered, sleeping;
            known = theWordState != null && theWordState.isKnown() == 1;
            mastered = theWordState != null && theWordState.getBucket() >= Constants.MAX_BUCKET;
            String readyDate = (theWordState == null) ? null : theWordState.getReadyDate();
            sleeping = !InternalModels.WordState.isReadyToQuiz(getApplicationContext(),
                    theWord.getId(),
                    readyDate);
            if ((!known || AppConstants.INFOCUS_IDS.contains(courseId)) && !mastered && !sleeping) {
                theList.add(rWord);
            }
        }
        wordList = theList;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No options menu is shown on this screen
        return false;
    }

    public static void start(Context from, int id, int typeId, int courseId, String unitTitle, int unitId) {
        Intent i = IntentHelper.getIntentForClassWithCourseId(from, WordListActivity_.class, id, typeId, courseId, unitTitle);
        i.putExtra("unitId", unitId);
        from.startActivity(i);
    }

    //Quiz Button -> On Click Listener
    private View.OnClickListener startQuizListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ids are copied in wordsToQuiz order and stored on the quiz before QuizActivity
            // starts, then this screen closes.
            int[] wordIds = new int[wordsToQuiz.size()];
            for (int i = 0; i < wordIds.length; i++) {
                wordIds[i] = wordsToQuiz.get(i).getId();
            }
            theQuiz.setWordsToQuiz(wordIds, WordListActivity.this);
            QuizActivity.start(WordListActivity.this, quizId, quizTypeId, courseId + "", unitId + "");
            finish();
        }
    };

    @Override
    public void negativeDialogClick(DialogFragment dialog) {

    }

    @Override
    public void positiveDialogClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    @Override
    public void cancelDialogClick(DialogFragment dialog) {

    }

    @Override
    public void cancelDialogOnOutsideTouch(DialogInterface dialog) {

    }
}
