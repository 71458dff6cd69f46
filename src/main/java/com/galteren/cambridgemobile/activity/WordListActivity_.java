/*
 * Adds only threading to WordListActivity. showList and the two progress-dialog methods are posted
 * to the main thread, and loadWords and resetCardProgress are handed to BackgroundExecutor. All
 * five overrides return at once, so a caller cannot expect the list, dialog or progress reset to
 * be done on return. Exceptions in any of the bodies are logged under the class name and not
 * passed back to the caller.
 */
package com.galteren.cambridgemobile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.googlecode.androidannotations.api.BackgroundExecutor;

/**
 * The AndroidAnnotations subclass of WordListActivity, written out by hand: the @UiThread methods
 * are posted to the main thread and the @Background ones run on BackgroundExecutor.
 */
public final class WordListActivity_
    extends WordListActivity
{

    /**
     * The no-argument Handler uses the constructing thread's looper, the main thread for a
     * framework-created activity.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public void showList() {
        // Posting lets the parent's background loading call showList without touching views off
        // the main thread.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    WordListActivity_.super.showList();
                } catch (RuntimeException e) {
                    Log.e("WordListActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void showProgressDialog() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    WordListActivity_.super.showProgressDialog();
                } catch (RuntimeException e) {
                    Log.e("WordListActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void hideProgressDialog() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    WordListActivity_.super.hideProgressDialog();
                } catch (RuntimeException e) {
                    Log.e("WordListActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void loadWords() {
        // The parent's word loading runs off the main thread. Its calls to showList or the dialog
        // methods go through the posting overrides above.
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    WordListActivity_.super.loadWords();
                } catch (RuntimeException e) {
                    Log.e("WordListActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void resetCardProgress() {
        // The progress reset also runs in the background, so the caller returns before the reset
        // is done. Any list refresh must follow through a posted call.
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    WordListActivity_.super.resetCardProgress();
                } catch (RuntimeException e) {
                    Log.e("WordListActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}
