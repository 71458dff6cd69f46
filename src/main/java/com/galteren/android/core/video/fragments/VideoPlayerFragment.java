package com.galteren.android.core.video.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.galteren.android.core.video.VideoPlayerActivity;

/**
 * The player: the video, its controls, the line counter and times, recording and the post-roll.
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

    void afterViews() {
        throw new UnsupportedOperationException("video player: issue 6");
    }

    public void hideRecordingControls() {
        throw new UnsupportedOperationException("video player: issue 6");
    }

    public void updateText(String status, boolean perfect) {
        throw new UnsupportedOperationException("video player: issue 6");
    }

    public void recordStarted() {
        throw new UnsupportedOperationException("video player: issue 6");
    }

    public void showIncompletePostRoll(VideoPlayerActivity vpAct, int numberOfQuizzableWords, int numberOfWordsTaken, String playerMode) {
        throw new UnsupportedOperationException("video player: issue 6");
    }

    public void setPosition() {
        throw new UnsupportedOperationException("video player: issue 6");
    }

    public void postRoll() {
        throw new UnsupportedOperationException("video player: issue 6");
    }

    public void showCompletePostRoll(VideoPlayerActivity vpAct, boolean isVideoAlreadyTaken) {
        throw new UnsupportedOperationException("video player: issue 6");
    }

    void doneButton() {
        throw new UnsupportedOperationException("video player: issue 6");
    }

    void cc() {
        throw new UnsupportedOperationException("video player: issue 6");
    }

    void playButton() {
        throw new UnsupportedOperationException("video player: issue 6");
    }

    void playAgainButton() {
        throw new UnsupportedOperationException("video player: issue 6");
    }
}
