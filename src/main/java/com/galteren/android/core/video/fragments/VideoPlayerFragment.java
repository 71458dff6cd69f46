/*
 * Runs playback line by line against the shared PlayerPM. play starts the video and posts lineEnd
 * for the moment the line ends; pause cancels that post, so the line's end fires only while
 * playing. Three flags drive the buttons: prepared (the video has loaded once), playing, and
 * lineDone, which makes the next play seek back to the line's start and makes the play button move
 * on. Recording, transcript refreshes and the recording file go through the hosting
 * VideoPlayerActivity, which calls back here to show recording state and results.
 */
package com.galteren.android.core.video.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.galteren.android.core.R;
import com.galteren.android.core.account.Preferences;
import com.galteren.android.core.audio.player.ECMediaPlayer;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.util.ECStringUtils;
import com.galteren.android.core.util.UITools;
import com.galteren.android.core.video.VideoPlayerActivity;

import java.util.regex.Pattern;

/**
 * The player: the video, its controls, the line counter and times, recording and the post-roll.
 * It plays the dialog one line at a time from the line's start to its end. Watch mode goes on to
 * the next line by itself; learn mode then asks the line's words (the line with a gap and the
 * word's definition), speak mode offers to record the line; play goes on from there.
 */
public class VideoPlayerFragment extends AbstractVideoFragment {

    View loading;
    View speakSmallComp;
    View recordButton;
    View playButton;
    View cc;
    View speakSmallRec;
    View compareButton;
    View playAgain;
    TextView bigText;
    TextView end_time;
    TextView start_time;
    TextView speak_grade_text;
    TextView counter_text;
    ImageView speak_result;
    LinearLayout speak_grade;
    VideoView videoView;

    private EditText learnAnswer;
    private View learnCheck;
    /**
     * Main-thread handler for the line-end callback and for the post-roll posted from other
     * threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set on the first onPrepared only, so a later prepare does not start play again; until then
     * the play button does nothing.
     */
    private boolean prepared;
    private boolean playing;
    /** The current line has played to its end. */
    private boolean lineDone;
    /**
     * One instance, so pause can remove exactly the callback play posted.
     */
    private final Runnable lineEnd = new Runnable() {
        @Override
        public void run() {
            lineEnded();
        }
    };

    void afterViews() {
        learnAnswer = (EditText) getView().findViewById(R.id.learn_answer);
        learnCheck = getView().findViewById(R.id.learn_check);
        learnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAnswer();
            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player().startRecord();
            }
        });
        speakSmallRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player().stopRecord();
            }
        });
        compareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InternalModels.Line line = playerPM.getCurrentLine();
                // Plays the line's own audio from 0 for the line's length, for comparison with the
                // recording.
                new ECMediaPlayer().start(getActivity(), line.getAudioURL(), null, 0, line.getEndTime() - line.getStartTime());
            }
        });
        speakSmallComp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the latest recording with no practical time limit, that is, to its end.
                new ECMediaPlayer().start(getActivity(), Uri.fromFile(player().getRecording()).toString(), null, 0, Integer.MAX_VALUE);
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The loading view is hidden on every prepare, but playback starts only on the
                // first.
                UITools.hide(loading);
                if (!prepared) {
                    prepared = true;
                    play();
                }
            }
        });
        videoView.setVideoURI(Uri.parse(playerPM.getDialog().getVideoURL(getActivity())));
        // The dialog's duration is stored as a string; it is parsed to a number and then formatted
        // like the start time.
        end_time.setText(ECStringUtils.formatTime(ECStringUtils.parseStringTimeToLong(playerPM.getDialog().getDuration())));
        setPosition();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing also removes the pending line-end callback, so it cannot fire while the screen
        // is away.
        if (playing) {
            pause();
        }
    }

    /**
     * Plays the current line from where it stands, or from its start once it has ended.
     */
    void play() {
        InternalModels.Line line = playerPM.getCurrentLine();
        // For a line from 2000 to 5000, a position of 3100 with the line not done resumes at 3100;
        // a position of 5000, or any position once the line is done, seeks back to 2000.
        if (lineDone || videoView.getCurrentPosition() < line.getStartTime() || videoView.getCurrentPosition() >= line.getEndTime()) {
            videoView.seekTo(line.getStartTime());
            lineDone = false;
        }
        hideControls();
        UITools.hide(speak_grade);
        UITools.hide(learnAnswer);
        UITools.hide(learnCheck);
        showCaption();
        videoView.start();
        playing = true;
        ((Button) playButton).setText(R.string.player_pause);
        // Fires when the line's end is reached, counted from where play actually starts: resuming
        // at 3100 in a line ending at 5000 posts a delay of 1900.
        handler.postDelayed(lineEnd, line.getEndTime() - videoView.getCurrentPosition());
    }

    private void pause() {
        // Without this the old callback would still fire, and a resumed play would post a second
        // one.
        handler.removeCallbacks(lineEnd);
        videoView.pause();
        playing = false;
        ((Button) playButton).setText(R.string.player_play);
    }

    /**
     * A speak line that is not speakable, or a learn line, is left paused with lineDone set, so
     * the play button then goes on to the next line.
     */
    private void lineEnded() {
        pause();
        lineDone = true;
        if (playerPM.isWatchMode()) {
            playerPM.lineWatched();
            next();
        } else if (playerPM.isLearnMode()) {
            askWord();
        } else if (playerPM.getCurrentLine().isSpeakable()) {
            setRecordingEnabled(true);
        }
    }

    /**
     * Goes on to the next line, or to the post-roll after the last.
     */
    private void next() {
        // On the last line the post-roll replaces playback; the position stays where it is.
        if (!playerPM.hasNextLine()) {
            postRoll();
            return;
        }
        jumpTo(playerPM.getPosition() + 1);
        if (playerPM.isWatchMode()) {
            player().refreshLine();
        }
    }

    /**
     * Plays the line at the position (a page swiped to, or the next line).
     */
    public void jumpTo(int position) {
        if (playing) {
            pause();
        }
        playerPM.setPosition(position);
        // Forces play to seek to the new line's start even if the video position already lies
        // inside it.
        lineDone = true;
        player().lineChanged();
        setPosition();
        play();
    }

    private void askWord() {
        InternalModels.Word word = playerPM.getCurrentWord();
        // No word is left to ask, so the caption comes back and the question views go away.
        if (word == null) {
            UITools.hide(learnAnswer);
            UITools.hide(learnCheck);
            showCaption();
            return;
        }
        String line = playerPM.getCurrentLine().getTranscript();
        // The word is quoted so its characters match literally, and is matched case-insensitively
        // as a whole word: for "run", "Run to the running track" becomes "_____ to the running
        // track", since "running" has no word boundary after "run".
        bigText.setText(line.replaceAll("(?i)\\b" + Pattern.quote(word.getName()) + "\\b", "_____") + "\n(" + word.getDefinition() + ")");
        learnAnswer.setText("");
        UITools.show(learnAnswer);
        UITools.show(learnCheck);
    }

    private void checkAnswer() {
        // The name is read before answer, so the shown mark names the word just asked even if
        // answer moves the model to another word.
        String word = playerPM.getCurrentWord().getName();
        boolean right = playerPM.answer(learnAnswer.getText().toString());
        updateText((right ? "\u2713 " : "\u2717 ") + word, right);
        player().refreshLine();
        // Either shows the next word's question or, with none left, the caption again.
        askWord();
    }

    /**
     * Speak mode at the end of a speakable line: the record button (enabled or not), the stop
     * button only while recording.
     */
    public void setRecordingEnabled(boolean enabled) {
        // Visible only at the end of a speakable line in speak mode; enabled is separate, so the
        // button can stay visible but disabled while recording.
        UITools.setVisibility(recordButton, lineDone && !playerPM.isWatchMode() && !playerPM.isLearnMode()
                && playerPM.getCurrentLine().isSpeakable());
        recordButton.setEnabled(enabled);
        // No moving on while a recording runs.
        playButton.setEnabled(enabled);
        // The stop button is hidden only when recording becomes possible again; recordStarted
        // shows it when recording begins.
        if (enabled) {
            UITools.hide(speakSmallRec);
        }
    }

    /**
     * The recognizer's grade of the current line, with the buttons to hear the line and the
     * recording.
     */
    public void showSpeakResult(String grade, boolean perfect) {
        // Hides the loading view shown by recordStopped.
        UITools.hide(loading);
        updateText(grade, perfect);
        UITools.show(compareButton);
        UITools.show(speakSmallComp);
    }

    public void showSpeakError() {
        UITools.hide(loading);
    }

    /**
     * The recording has stopped; its result is on the way.
     */
    public void recordStopped() {
        UITools.hide(speakSmallRec);
        UITools.show(loading);
    }

    private void showCaption() {
        // Read from the preferences on every call, so a toggle by the cc button takes effect on
        // the next caption shown.
        boolean captions = new Preferences(getActivity()).isEnglishTranscriptEnabled();
        bigText.setText(captions ? playerPM.getCurrentLine().getTranscript() : "");
    }

    private VideoPlayerActivity player() {
        return (VideoPlayerActivity) getActivity();
    }

    private void showPostRoll(String text) {
        hideControls();
        UITools.hide(learnAnswer);
        UITools.hide(learnCheck);
        bigText.setText(text);
        UITools.show(playAgain);
    }

    private String modeName() {
        // A mode that is neither watch nor learn is named as speak.
        return getString(playerPM.isWatchMode() ? R.string.watch_video : playerPM.isLearnMode() ? R.string.learn_video : R.string.speak_video);
    }

    public void hideRecordingControls() {
        hideControls();
    }

    private void hideControls() {
        UITools.hide(recordButton);
        UITools.hide(speakSmallRec);
        UITools.hide(compareButton);
        UITools.hide(speakSmallComp);
    }

    /**
     * Shared by learn answers and speak grades: perfect picks the done icon, anything else the
     * incomplete one.
     */
    public void updateText(String status, boolean perfect) {
        speak_grade_text.setText(status);
        speak_result.setImageResource(perfect ? R.drawable.ec_icon_done : R.drawable.ec_icon_learn_incomplete);
        UITools.show(speak_grade);
    }

    /**
     * Clears the grade of an earlier try, so only the stop button remains during the recording.
     */
    public void recordStarted() {
        hideControls();
        UITools.hide(speak_grade);
        UITools.show(speakSmallRec);
    }

    /**
     * The message gets the words taken first, then the quizzable count, as its format arguments.
     */
    public void showIncompletePostRoll(VideoPlayerActivity vpAct, int numberOfQuizzableWords, int numberOfWordsTaken, String playerMode) {
        int text = playerPM.isWatchMode() ? R.string.player_incomplete_watch
                : playerPM.isLearnMode() ? R.string.player_incomplete_learn : R.string.player_incomplete_speak;
        showPostRoll(vpAct.getString(text, numberOfWordsTaken, numberOfQuizzableWords));
    }

    /**
     * The counter, the line's start time and its caption.
     */
    public void setPosition() {
        // The counter is 1-based: position 0 of 12 lines shows "1/12".
        counter_text.setText((playerPM.getPosition() + 1) + "/" + playerPM.getLines().size());
        start_time.setText(ECStringUtils.formatTime(playerPM.getCurrentLine().getStartTime()));
        showCaption();
    }

    /**
     * Runs off the UI thread: reads the stored progress, then shows the post-roll that fits.
     */
    public void postRoll() {
        VideoPlayerActivity vpAct = player();
        // Only a progress of exactly 100 counts as complete; anything else shows the counts of
        // words taken.
        if (playerPM.getProgress() == 100) {
            showCompletePostRoll(vpAct, playerPM.isAlreadyComplete());
        } else {
            showIncompletePostRoll(vpAct, playerPM.getQuizzableCount(), playerPM.getTakenCount(), playerPM.getMode());
        }
    }

    public void showCompletePostRoll(VideoPlayerActivity vpAct, boolean isVideoAlreadyTaken) {
        final String text = vpAct.getString(isVideoAlreadyTaken ? R.string.player_complete_again : R.string.player_complete, modeName());
        // Posted to the main thread because this may be reached from another thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showPostRoll(text);
            }
        });
    }

    void doneButton() {
        getActivity().finish();
    }

    void cc() {
        Preferences prefs = new Preferences(getActivity());
        prefs.setEnglishTranscript(!prefs.isEnglishTranscriptEnabled());
        // The caption is redrawn only when the big text is not holding a learn question or the
        // post-roll.
        if (learnAnswer.getVisibility() != View.VISIBLE && playAgain.getVisibility() != View.VISIBLE) {
            showCaption();
        }
    }

    void playButton() {
        // Ignored while the post-roll shows and before the video has first loaded.
        if (playAgain.getVisibility() == View.VISIBLE || !prepared) {
            return;
        }
        if (playing) {
            pause();
        } else if (lineDone) {
            next();
        } else {
            play();
        }
    }

    void playAgainButton() {
        UITools.hide(playAgain);
        // The model is reset before jumping, so the first line plays with fresh progress.
        playerPM.restart();
        jumpTo(0);
    }
}
