/*
 * Tests the player for dialog 3001 in its watch, speak and learn modes through Host, and provides
 * the static helpers that other tests import: launch, play, shows and activity. A test opens the
 * dialog's detail, taps a mode, then passes simulated seconds and reads the screen dump, whose
 * lines are compared as text. Progress percentages are read back per activity id through models
 * that hold only that id.
 */
package com.galteren.android.core.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.view.ViewPager;

import com.galteren.android.core.account.AccountAccess;
import com.galteren.android.core.activity.DialogDetailActivity;
import com.galteren.android.core.data.Progress;
import com.galteren.android.core.data.models.Models;
import com.galteren.host.Host;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    /** Launches the app signed out (the detail signs in anonymously). */
    public static Host launch() {
        // Logging out before launch makes each test start from the same signed-out state, whatever
        // the previous test left.
        AccountAccess.logout(RuntimeEnvironment.getApplication(), false);
        return Host.launch();
    }

    /** Launches the app, opens dialog 3001's detail and taps the mode button. */
    public static Host play(String button) {
        Host host = launch();
        // The detail screen is started directly, with only the dialog id in its extras.
        host.start("DialogDetailActivity", Collections.singletonMap(DialogDetailActivity.DIALOG_ID, 3001));
        host.click(button);
        return host;
    }

    /** Whether the screen has the line (or the start of one). */
    public static boolean shows(Host host, String line) {
        // Dump lines are indented, so the two leading spaces match a name at the start of a line
        // and not inside a longer token.
        return host.screen().contains("  " + line);
    }

    public static Models.ECActivity activity(int id) {
        // Progress lookups need only the id, so the rest of the model stays empty.
        Models.ECActivity a = new Models.ECActivity();
        a.setId(id);
        return a;
    }

    @Test
    public void watchPlaysLineByLineToTheCompletePostRoll() {
        Host host = play("watch_only");
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(shows(host, "bigText: \"I can't decide which phone to buy.\""));
        assertTrue(shows(host, "counter_text: \"1/4\""));
        // The cc button hides the caption on the first tap and brings it back on the second.
        host.click("cc");
        assertTrue(shows(host, "bigText: \"\""));
        host.click("cc");
        host.pass(3);
        assertTrue(shows(host, "bigText: \"Can you give me some advice?\""));
        assertTrue(shows(host, "start_time: \"0:02\""));
        assertTrue(shows(host, "indicator: \"\u2713 \u25CF \u25CB \u25CB\""));
        host.click("playButton");
        host.pass(5);
        assertTrue(shows(host, "counter_text: \"2/4\""));
        host.click("playButton");
        // Watching to the end shows the post-roll text and sets activity 132912 to 100 percent.
        host.pass(9);
        assertTrue(shows(host, "bigText: \"Watch complete!\""));
        assertEquals(100, Progress.getPercent(app, activity(132912)));
        host.click("doneButton");
        assertTrue(host.current() instanceof DialogDetailActivity);
        // Back on the detail screen, watch shows its plain background while learn shows the
        // selected state.
        assertTrue(shows(host, "watch_only: on @drawable/ec_mode_button_bg"));
        assertTrue(shows(host, "learn_only: on @drawable/ec_learn_mode_selected_state"));
    }

    @Test
    public void swipesMoveThePlayerAndThePlayerMovesThePages() {
        Host host = play("speak_only");
        ViewPager pager = (ViewPager) host.view("pager");
        pager.setCurrentItem(2);
        host.idle();
        assertTrue(shows(host, "counter_text: \"3/4\""));
        assertTrue(shows(host, "bigText: \"I suggest the smaller one. It's cheaper.\""));
        assertTrue(shows(host, "indicator: \"\u25CB \u25CB \u25CF \u25CB\""));
        // no swiping while a recording runs
        host.pass(4);
        host.click("recordButton");
        // The pager is disabled for as long as a recording runs and enabled again when it stops.
        assertFalse(pager.isEnabled());
        host.click("speakSmallRec");
        assertTrue(pager.isEnabled());
        host.click("playButton");
        // The play button moves the pager on to index 3, the fourth line, and the third line's
        // mark shows it as done.
        assertEquals(3, pager.getCurrentItem());
        assertTrue(shows(host, "indicator: \"\u25CB \u25CB \u2713 \u25CF\""));
    }

    @Test
    public void learnAsksEachWordOnceAndAWrongAnswerStillCountsAsStarted() {
        Host host = play("learn_only");
        host.pass(3);
        assertTrue(shows(host, "bigText: \"I can't _____ which phone to buy. (to choose something after thinking about it)\""));
        // "Decide " with a capital and a trailing space counts as right, so the answer is compared
        // without regard to case or surrounding spaces.
        host.type("learn_answer", "Decide ");
        host.click("learn_check");
        assertTrue(shows(host, "speak_grade_text: \"\u2713 decide\""));
        assertTrue(shows(host, "line_status: \"decide \u2713\""));
        host.click("playButton");
        host.pass(3);
        host.type("learn_answer", "advise");
        host.click("learn_check");
        // A wrong answer shows the expected word, here "advice".
        assertTrue(shows(host, "speak_grade_text: \"\u2717 advice\""));
        for (int line = 3; line <= 4; line++) {
            host.click("playButton");
            host.pass(4);
        }
        host.click("playButton");
        // One right answer out of five words gives 20 percent.
        assertTrue(shows(host, "bigText: \"You knew 1 of 5 words.\""));
        assertEquals(20, Progress.getPercent(RuntimeEnvironment.getApplication(), activity(132913)));

        // a run with only wrong answers leaves 0 %, and the button still shows learn as started
        host.click("playAgainButton");
        assertTrue(shows(host, "counter_text: \"1/4\""));
        host.pass(3);
        host.type("learn_answer", "choose");
        host.click("learn_check");
        host.back();
        assertEquals(0, Progress.getPercent(RuntimeEnvironment.getApplication(), activity(132913)));
        // Matches the learn icon and its status line together, across the line break, so the
        // drawable checked belongs to the learn icon.
        assertTrue(host.screen().contains("learn_icon\n        wls_status: \"\" on @drawable/ec_icon_learn_incomplete"));
    }
}
