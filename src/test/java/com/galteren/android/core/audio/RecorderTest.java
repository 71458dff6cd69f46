/*
 * Drives the speak mode of dialog 3001 through the shared Host helpers from
 * VideoPlayerActivityTest, and checks what a recording does to the screen, the stored progress and
 * the media players. Each test starts from recording(), or from the same steps with a failing
 * audio source, and gets a fresh launch. It passes simulated seconds with pass() and reads the
 * screen dump through shows(). Robolectric's ShadowAudioRecord and ShadowMediaPlayer stand in for
 * the microphone and for playback, and each hook on them is set before the click that uses it.
 */
package com.galteren.android.core.audio;

import static com.galteren.android.core.video.VideoPlayerActivityTest.activity;
import static com.galteren.android.core.video.VideoPlayerActivityTest.play;
import static com.galteren.android.core.video.VideoPlayerActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.galteren.android.core.R;
import com.galteren.android.core.audio.player.ECMediaPlayer;
import com.galteren.android.core.data.Progress;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.video.widget.VUMeterView;
import com.galteren.host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    /**
     * Used for resource colours and for the Progress lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Speak mode at the end of line 1 (2.6 s), recording. */
    private static Host recording() {
        Host host = play("speak_only");
        host.pass(3);
        host.click("recordButton");
        return host;
    }

    @Test
    public void aRecordedLineIsGradedStoredAndComparedWithTheLinesClip() {
        Host host = recording();
        host.pass(1);
        // Reads the colour of the meter's first bar; GradientDrawable.getColor returns a
        // ColorStateList, so getDefaultColor gives the plain int that is compared with the
        // gray_bar resource.
        int bar = ((GradientDrawable) ((ViewGroup) host.view("vu_meter")).getChildAt(0).getBackground()).getColor().getDefaultColor();
        // A bar other than gray shows that the meter lit up during the first second of sound.
        assertNotEquals(app.getResources().getColor(R.color.gray_bar), bar);
        host.pass(2);
        // After 3 s of recording in all, the small record button stops it and the reply is graded.
        host.click("speakSmallRec");
        assertTrue(shows(host, "speak_grade_text: \"A\""));
        InternalModels.Line line = new InternalModels.Line();
        line.setId(300101);
        // The speak score for an A is kept as the string "1.0" and looked up by line id 300101
        // alone, so a bare Line with only that id is enough.
        assertEquals("1.0", Progress.getProgress(app, line, Progress.SPEAK_SCORE));
        // One graded line brings activity 132914 to 33 percent; activity() builds the model with
        // only its id.
        assertEquals(33, Progress.getPercent(app, activity(132914)));

        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // The listener must be set before the compare click, because a player is only captured
        // when it is created; players.get(0) is therefore the first player made after this line.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host.click("compareButton");
        assertEquals(DataSource.toDataSource("https://localhost:" + System.getProperty("stub.port") + "/open/media/line-300101.wav"),
                players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // a clip that cannot be opened plays nothing
        new ECMediaPlayer().start(app, "https://localhost:" + System.getProperty("stub.port") + "/open/media/none.wav", null, 0, 1000);
    }

    @Test
    public void whileRecordingThePagerTakesNoDragAndTheMeterTakesANewBarCount() {
        Host host = recording();
        ViewPager pager = (ViewPager) host.view("pager");
        long t = SystemClock.uptimeMillis();
        // The down event only sets where the gesture began; its own result is not checked.
        pager.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        // A 200 px leftward move 50 ms later is a drag the pager would otherwise intercept as a
        // swipe, and while recording it must return false.
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0)));

        VUMeterView meter = (VUMeterView) host.view("vu_meter");
        // Two bars are added while the meter is live, then one update at the maximum value drives
        // every bar.
        meter.setBarCount(meter.getBarCount() + 2);
        meter.update(meter.getMaxAudioValue());
        // After that update the child views must match the new count, so a change of count takes
        // effect on the next update.
        assertEquals(meter.getBarCount(), meter.getChildCount());
    }

    @Test
    public void theTimeLimitStopsARecordingOfTwiceTheLine() {
        Host host = recording();
        host.pass(5);
        assertTrue(shows(host, "speakSmallRec"));
        host.pass(1);
        assertTrue(shows(host, "speak_grade_text: \"A\""));
        // The expected text ends in a newline, so the match covers the whole dump line, colour
        // included.
        assertTrue(shows(host, "recordButton: \"Record\" colour #000000\n"));
    }

    @Test
    public void aFailedRecordingEnablesRecordingAgain() {
        Host host = play("speak_only");
        host.pass(3);
        // Every read now reports ERROR_INVALID_OPERATION, so the recording fails from its first
        // read; the source must be set before the click that starts it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        host.click("recordButton");
        // The failure is reported by a toast at once, without passing any time.
        assertTrue(host.screen().contains("toast: \"Your recording could not be scored. Please try again.\""));
        // After 6 s, beyond the time limit, the record button is back to its idle label and
        // colour, and the pager takes swipes again.
        host.pass(6);
        assertTrue(shows(host, "recordButton: \"Record\" colour #000000\n"));
        assertTrue(host.view("pager").isEnabled());
    }
}
