/*
 * Runs one dialog's player screen: it builds a PlayerPM from the intent, hands that same model to
 * the video fragment and the transcript fragment, and stands between them. The fragments call back
 * into it to record a line, to refresh transcript pages and to enable or disable recording and
 * swiping. A swiped transcript page comes back through onPageSelected and moves the player. At
 * most one recording runs at a time; it is held from startRecord until the user stops it, it
 * fails, or the screen pauses.
 */
package com.galteren.android.core.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.galteren.android.core.R;
import com.galteren.android.core.account.AccountAccess;
import com.galteren.android.core.account.Preferences;
import com.galteren.android.core.activity.DialogDetailActivity;
import com.galteren.android.core.audio.RecordAudio;
import com.galteren.android.core.audio.StatusListener;
import com.galteren.android.core.audio.recognizer.SpeakResult;
import com.galteren.android.core.constants.Constants;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.data.models.Models;
import com.galteren.android.core.util.UITools;
import com.galteren.android.core.video.fragments.SwipeableTranscriptAreaFragment;
import com.galteren.android.core.video.fragments.VideoPlayerFragment;
import com.galteren.android.core.video.fragments.VideoPlayerFragment_;
import com.galteren.android.core.video.widget.VUMeterView;

import java.io.File;

/**
 * Plays a dialog in watch, learn or speak mode, with the transcript pages under the video. The
 * dialog must be cached (DialogDetailActivity caches it). A recording may last twice its line.
 */
public class VideoPlayerActivity extends FragmentActivity implements SwipeableTranscriptAreaFragment.ViewPagerOnPageChangeListener {

    /**
     * Shared by both fragments and the transcript pages, which read the dialog, the current
     * position and the line results from it.
     */
    private PlayerPM playerPM;
    private VideoPlayerFragment player;
    private SwipeableTranscriptAreaFragment transcript;
    private VUMeterView vuMeter;
    /**
     * Non-null only while a recording runs; onPause, stopRecord and recordingEnded each stop it
     * and clear it, so a second stop does nothing.
     */
    private RecordAudio recordAudio;
    /**
     * Taken once per screen in onCreate and passed with every recording made here, so all
     * recordings of one visit carry the same value.
     */
    private long sessionTime;

    /**
     * onCreate reads back the id and mode put here; a missing id arrives there as 0.
     */
    public static void start(Activity from, int dialogId, String playerMode) {
        from.startActivity(new Intent(from, VideoPlayerActivity.class).putExtra(DialogDetailActivity.DIALOG_ID, dialogId)
                .putExtra(Constants.PLAYER_MODE, playerMode));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ec_video_player);
        vuMeter = (VUMeterView) findViewById(R.id.vu_meter);
        sessionTime = System.currentTimeMillis();
        playerPM = new PlayerPM(this, getIntent().getIntExtra(DialogDetailActivity.DIALOG_ID, 0), getIntent().getStringExtra(Constants.PLAYER_MODE));
        // The player gets its model before it is added, so it already has the dialog when its
        // views are built.
        player = VideoPlayerFragment_.builder().build();
        player.init(playerPM);
        transcript = new SwipeableTranscriptAreaFragment();
        // commitNow attaches both fragments before onCreate goes on, so transcript.init runs on an
        // added fragment.
        getSupportFragmentManager().beginTransaction().add(R.id.video_container, player)
                .add(R.id.transcript_container, transcript).commitNow();
        transcript.init(playerPM);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (recordAudio != null) {
            // Leaving the screen ends a running recording; clearing the field makes a later
            // stopRecord or error callback skip the stop.
            recordAudio.stopRecording(true);
            recordAudio = null;
        }
    }

    public PlayerPM getPlayerPM() {
        return playerPM;
    }

    /**
     * The file of the latest recording.
     */
    public File getRecording() {
        // Always the same name in the cache directory, so each recording replaces the last one,
        // and the player's compare button plays whichever was made last.
        return new File(getCacheDir(), "recording.wav");
    }

    /**
     * Records the current line; its result shows as the line's grade.
     */
    public void startRecord() {
        final InternalModels.Line line = playerPM.getCurrentLine();
        // Disabling also shows the VU meter, which is visible exactly while recording is disabled;
        // the transcript is locked so the line cannot change under the recording.
        setRecordingEnabled(false);
        setSwipeTranscriptEnabled(false);
        // Posted, so it comes before whatever the recording reports, however soon it ends.
        player.recordStarted();
        Models.Account account = AccountAccess.getCurrentAccount(this);
        // The last argument is the time limit, twice the line's length: a line from 1000 to 3500
        // gives 2 * 2500 = 5000. A missing account is sent as id 0.
        recordAudio = new RecordAudio(this).start(this, getRecording(), new StatusListener() {
            @Override
            public void onError(String error) {
                // The listener may be called off the UI thread, so every view change is moved onto
                // it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recordingEnded();
                        player.showSpeakError();
                        Toast.makeText(VideoPlayerActivity.this, R.string.speak_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onComplete(final SpeakResult result) {
                // The result is stored before the UI work is posted, so the page rebuilt by
                // refreshLine already shows the new grade.
                playerPM.setSpeakResult(line, result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        player.showSpeakResult(result.getGrade(), result.isPerfect());
                        transcript.refreshLine();
                    }
                });
            }

            @Override
            public void onCancel() {
                // Nothing to show: a cancelled recording ends with the player.
            }
        }, playerPM.getDialog().getId(), line, sessionTime, account == null ? 0 : account.getId(), new Preferences(this).getLanguage(),
                2 * (line.getEndTime() - line.getStartTime()));
        // When start gives back no recorder, nothing is recording; the user only sees the error
        // toast.
        if (recordAudio == null) {
            Toast.makeText(this, R.string.speak_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A recording that ended by itself no longer waits for its time limit.
     */
    private void recordingEnded() {
        if (recordAudio != null) {
            recordAudio.stopRecording(false);
            recordAudio = null;
        }
    }

    public void stopRecord() {
        if (recordAudio != null) {
            recordAudio.stopRecording(false);
            recordAudio = null;
            // Shows the loading view until the recognizer's result or error hides it.
            player.recordStopped();
        }
    }

    /**
     * Called from any thread; RecordAudio calls it when a recording ends. Always posted, so it
     * keeps its place after the player's posted recordStarted.
     */
    public void setRecordingEnabled(final boolean enabled) {
        // The VU meter's visibility is always the opposite of the record button's enabled state.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                player.setRecordingEnabled(enabled);
                UITools.setVisibility(vuMeter, !enabled);
            }
        });
    }

    public void setSwipeTranscriptEnabled(final boolean enabled) {
        // Unlike setRecordingEnabled, this runs at once when already on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                transcript.setEnabled(enabled);
            }
        });
    }

    public void updateVuMeter(int volume) {
        vuMeter.update(volume);
    }

    /**
     * The player moved to another line: the pages and the indicator follow.
     */
    public void lineChanged() {
        transcript.refreshLinePosition();
    }

    /**
     * The current line's result changed: its page and indicator mark are made again.
     */
    public void refreshLine() {
        transcript.refreshLine();
    }

    @Override
    public void onPageSelected(int position) {
        // When the transcript selects a page because the player moved, jumpTo has already stored
        // that position before calling lineChanged, so no second jump starts.
        if (position != playerPM.getPosition()) {
            player.jumpTo(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Only a selected page moves the player.
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only a selected page moves the player.
    }
}
