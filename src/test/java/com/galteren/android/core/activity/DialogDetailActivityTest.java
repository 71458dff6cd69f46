/*
 * Tests DialogDetailActivity on Robolectric through Host. Host starts activities by name, clicks
 * views by id, toggles the network and renders the current screen as indented text, which the
 * tests search. Helpers from VideoPlayerActivityTest launch the app, open the player and match
 * single screen lines. The tests cover the details shown on return from the player and the mode
 * buttons' icons and selection from stored progress. They also check the speak grade, the paywall
 * result code and offline use of the cached dialog.
 */
package com.galteren.android.core.activity;

import static com.galteren.android.core.video.VideoPlayerActivityTest.activity;
import static com.galteren.android.core.video.VideoPlayerActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.galteren.android.core.constants.Constants;
import com.galteren.android.core.data.InternalProgress;
import com.galteren.android.core.data.Progress;
import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.util.PayWallUtils;
import com.galteren.android.core.video.VideoPlayerActivity;
import com.galteren.android.core.video.VideoPlayerActivityTest;
import com.galteren.host.Host;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogDetailActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts the activity by its simple name, with the dialog id in the DIALOG_ID extra.
     */
    private static void open(Host host, int dialogId) {
        host.start("DialogDetailActivity", Collections.singletonMap(DialogDetailActivity.DIALOG_ID, dialogId));
    }

    @Test
    public void detailsThenTheModesActionOpensThePlayer() {
        // Opening speak mode sends SPEAK in the player's intent. Going back returns to the details
        // screen for the same dialog.
        Host host = VideoPlayerActivityTest.play("speak_only");
        Activity player = host.current();
        assertEquals("SPEAK", player.getIntent().getStringExtra(Constants.PLAYER_MODE));
        host.back();
        assertTrue(shows(host, "video_title: \"Asking for advice\""));
        assertTrue(shows(host, "video_difficulty: \"Beginner\""));
        assertTrue(shows(host, "video_views: \"| 1520 views\""));
        assertTrue(shows(host, "video_duration: \"0:10\""));
        // After speak mode was played without being finished, the watch button carries the
        // selected state as the next incomplete mode.
        assertTrue(shows(host, "watch_only: on @drawable/ec_watch_mode_selected_state"));
    }

    @Test
    public void buttonsShowEachModesStateTheNextIncompleteOneAndTheSpeakGrade() {
        // Progress is stored per activity id. The screen must then show one mode with the done
        // icon, one with the learn-incomplete icon, and the learn button selected.
        InternalProgress.setProgress(app, activity(132912), Progress.PERCENT, "100");
        InternalProgress.setProgress(app, activity(132914), Progress.PERCENT, "40");
        Host host = VideoPlayerActivityTest.play("watch_only");
        host.back();
        String screen = host.screen();
        assertTrue(screen.contains("watch_only: on @drawable/ec_mode_button_bg\n      player_mode_container\n        wls_icon: image @drawable/watch_icon\n        wls_status: \"\" on @drawable/ec_icon_done"));
        assertTrue(screen.contains("learn_only: on @drawable/ec_learn_mode_selected_state\n      player_mode_container\n        wls_icon: image @drawable/learn_icon\n        wls_status: \"\" on @drawable/ec_icon_default_carat"));
        assertTrue(screen.contains("wls_status: \"\" on @drawable/ec_icon_learn_incomplete"));
        // No speak grade is shown until speak scores exist.
        assertFalse(screen.contains("speak_grade_text"));

        InternalProgress.setProgress(app, activity(132913), Progress.PERCENT, "100");
        InternalProgress.setProgress(app, activity(132914), Progress.PERCENT, "100");
        for (int line = 300101; line <= 300103; line++) {
            InternalModels.Line l = new InternalModels.Line();
            l.setId(line);
            InternalProgress.setProgress(app, l, Progress.SPEAK_SCORE, line == 300103 ? "0.7" : "0.9");
        }
        host.back();
        open(host, 3001);
        assertTrue(shows(host, "speak_grade_text: \"B\""));
        // With every mode at 100 percent, no button carries a selected state.
        assertFalse(host.screen().contains("_selected_state"));
    }

    @Test
    public void payWallHitOutsideWatchModeFinishesWithResult2() {
        // Marks FREE_DIALOGS dialogs, starting at 3002, as completed, so one more dialog is past
        // the free allowance.
        for (int dialog = 3002; dialog < 3002 + PayWallUtils.FREE_DIALOGS; dialog++) {
            PayWallUtils.addCompletedDialog(app, dialog);
        }
        // 3007: a catalogue dialog that no unit holds has its modes too
        Host host = VideoPlayerActivityTest.launch();
        open(host, 3007);
        // Watch mode opens the player even past the allowance.
        host.click("watch_only");
        assertTrue(host.current() instanceof VideoPlayerActivity);
        host.back();
        Activity detail = host.current();
        // Learn mode past the allowance finishes the details activity with
        // PAY_WALL_HIT_RESULT_CODE instead of opening the player.
        host.click("learn_only");
        assertTrue(detail.isFinishing());
        assertEquals(Constants.PAY_WALL_HIT_RESULT_CODE, shadowOf(detail).getResultCode());

        // a dialog counted among the free ones stays open
        open(host, 3002);
        // Dialog 3002 is among the completed free ones, so learn mode still reaches the player.
        host.click("learn_only");
        assertTrue(host.current() instanceof VideoPlayerActivity);
    }

    @Test
    public void offlineTheCachedDialogOpensElseAToast() {
        Host host = VideoPlayerActivityTest.launch();
        // Offline with nothing cached, the details screen does not open and a toast is shown
        // instead.
        host.network(false);
        open(host, 3001);
        assertFalse(host.current() instanceof DialogDetailActivity);
        assertTrue(host.screen().contains("toast: \"This video is not available offline. Please connect and try again.\""));

        host.network(true);
        // Opening the dialog once online caches it, so the later offline open and watch click
        // succeed.
        open(host, 3001);
        host.back();
        host.network(false);
        open(host, 3001);
        host.click("watch_only");
        assertTrue(host.current() instanceof VideoPlayerActivity);
        host.back();

        // lines lost from the cache: offline, the player is not opened
        ReflectionDB.getInstance(app).deleteAll(InternalModels.Line.class);
        // Offline, with the dialog's lines gone from the cache, learn mode stays on the details
        // screen and shows the same toast.
        host.click("learn_only");
        assertTrue(host.current() instanceof DialogDetailActivity);
        assertTrue(host.screen().contains("toast: \"This video is not available offline."));
    }
}
