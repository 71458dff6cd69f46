/*
 * Subclass of VideoPlayerFragment that binds its view fields and click handlers and changes how
 * several of its methods run. hideRecordingControls, updateText, recordStarted,
 * showIncompletePostRoll and setPosition are posted to a Handler tied to the looper of the thread
 * that built the fragment, so they run later on that thread rather than inside the call. postRoll
 * and showCompletePostRoll are passed to BackgroundExecutor, so their superclass bodies run off
 * that thread. Each deferred call logs and drops any RuntimeException instead of passing it to the
 * caller. View fields and listeners are bound in onViewCreated, and afterViews runs only once they
 * are all set.
 */
package com.galteren.android.core.video.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.galteren.android.core.video.VideoPlayerActivity;
import com.galteren.cambridgemobile.R;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class VideoPlayerFragment_
    extends VideoPlayerFragment
{

    /**
     * Holds the view returned by onCreateView; findViewById searches only inside it.
     */
    private View contentView_;
    /**
     * A Handler built with no arguments binds to the current thread's Looper, so Runnables posted
     * from any thread run there one after another.
     */
    private Handler handler_ = new Handler();

    /** Fragment injection with no given tag and without view */
    public static class FragmentBuilder_
    {

        /**
         * Nothing is ever put in this bundle, so build() attaches empty arguments.
         */
        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public VideoPlayerFragment build() {
            VideoPlayerFragment_ fragment_ = new VideoPlayerFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

    /** Fragment injection with no given tag and without view */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        // no bean to inject
    }

    @Override
    public void hideRecordingControls() {
        // The call is queued and returns before the controls are hidden; code that runs right
        // after it can't count on the UI having changed.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // VideoPlayerFragment_.super reaches the superclass body from inside the
                    // Runnable; a plain hideRecordingControls() would hit this override again and
                    // post once more.
                    VideoPlayerFragment_.super.hideRecordingControls();
                } catch (RuntimeException e) {
                    // The exception is logged and dropped, so the caller never learns that the
                    // queued call failed.
                    Log.e("VideoPlayerFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void updateText(final String status, final boolean perfect) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    VideoPlayerFragment_.super.updateText(status, perfect);
                } catch (RuntimeException e) {
                    Log.e("VideoPlayerFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void recordStarted() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    VideoPlayerFragment_.super.recordStarted();
                } catch (RuntimeException e) {
                    Log.e("VideoPlayerFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void showIncompletePostRoll(final VideoPlayerActivity vpAct, final int numberOfQuizzableWords, final int numberOfWordsTaken, final String playerMode) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    VideoPlayerFragment_.super.showIncompletePostRoll(vpAct, numberOfQuizzableWords, numberOfWordsTaken, playerMode);
                } catch (RuntimeException e) {
                    Log.e("VideoPlayerFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void setPosition() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    VideoPlayerFragment_.super.setPosition();
                } catch (RuntimeException e) {
                    Log.e("VideoPlayerFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void postRoll() {
        // The superclass postRoll runs on BackgroundExecutor, not on the handler's thread, and
        // this call returns before it starts.
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    VideoPlayerFragment_.super.postRoll();
                } catch (RuntimeException e) {
                    Log.e("VideoPlayerFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void showCompletePostRoll(final VideoPlayerActivity vpAct, final boolean isVideoAlreadyTaken) {
        // Takes the same background path as postRoll, with vpAct and the flag captured for the
        // Runnable.
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    VideoPlayerFragment_.super.showCompletePostRoll(vpAct, isVideoAlreadyTaken);
                } catch (RuntimeException e) {
                    Log.e("VideoPlayerFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass is kept when it gives one; otherwise ec_video_fragment is
        // inflated without attaching it to container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.ec_video_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fields are bound only here, after super.onViewCreated, so they stay null until the view
        // exists.
        afterSetContentView_();
    }

    private void afterSetContentView_() {
        // A lookup gives null if the layout has no such id, and the cast throws ClassCastException
        // if the view has another type.
        this.loading = ((View) findViewById(R.id.loading));
        this.bigText = ((TextView) findViewById(R.id.bigText));
        this.speakSmallComp = ((View) findViewById(R.id.speakSmallComp));
        this.end_time = ((TextView) findViewById(R.id.end_time));
        this.start_time = ((TextView) findViewById(R.id.start_time));
        this.recordButton = ((View) findViewById(R.id.recordButton));
        this.speak_grade_text = ((TextView) findViewById(R.id.speak_grade_text));
        this.speak_result = ((ImageView) findViewById(R.id.speak_result));
        this.counter_text = ((TextView) findViewById(R.id.counter_text));
        this.playButton = ((View) findViewById(R.id.playButton));
        // cc is kept as a field and also gets a click listener further down.
        this.cc = ((View) findViewById(R.id.cc));
        this.speakSmallRec = ((View) findViewById(R.id.speakSmallRec));
        this.speak_grade = ((LinearLayout) findViewById(R.id.speak_grade));
        this.compareButton = ((View) findViewById(R.id.compareButton));
        this.videoView = ((VideoView) findViewById(R.id.videoView));
        this.playAgain = ((View) findViewById(R.id.playAgain));
        {
            // A listener is attached only when the view exists, so a layout without this id simply
            // has no handler.
            View view = findViewById(R.id.doneButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // VideoPlayerFragment_.this is the fragment, not the clicked view the
                        // inner parameter names.
                        VideoPlayerFragment_.this.doneButton();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.cc);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        VideoPlayerFragment_.this.cc();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.playButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        VideoPlayerFragment_.this.playButton();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.playAgainButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        VideoPlayerFragment_.this.playAgainButton();
                    }

                }
                );
            }
        }
        // Runs last, so afterViews sees every field and listener already set.
        afterViews();
    }

    public View findViewById(int id) {
        // Returns null before onCreateView has stored the content view.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

}
