/*
 * Opens the word list of quiz 133411 through Host, taps its first word, and checks the definition
 * dialog's text and audio. Media players are caught through ShadowMediaPlayer's create listener,
 * which is set before launch so that every player the screen makes lands in the list in creation
 * order. The test then checks that closing the dialog ends playback and that a failed sound does
 * not block the next one.
 */
package com.galteren.android.core.quiz.fragments;

import static com.galteren.cambridgemobile.Student.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.galteren.android.core.audio.player.WordDetailAudioPlayer;
import com.galteren.cambridgemobile.Student;
import com.galteren.host.Host;
import com.galteren.stub.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class QuizDefinitionDialogFragmentTest {

    @Test
    public void readyWordShowsDefinitionAndExampleAndPlaysItsAudioUntilClosed() throws Exception {
        Application app = Student.loginWithQuizzes(133411);
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Host host = Host.launch();
        // The extras name the quiz, its course 1334 and unit 13341, along with a type id.
        host.start("WordListActivity_", Map.of("id", 133411, "type_id", 10, "course_id", 1334, "unitId", 13341));

        host.row(0);
        assertTrue(host.screen().contains("title: \"answer\""));
        assertEquals("to say or write something back to a question", text(host, "quiz_definition"));
        assertEquals("Example: Please answer all the questions.", text(host, "quiz_example"));
        host.click("quiz_listen");
        // Nothing before the listen tap plays sound, so exactly one player exists here.
        assertEquals(1, players.size());
        // The audio URL is built from the running stub server's base URL, which start() is called
        // again to give.
        assertEquals(DataSource.toDataSource(app, Uri.parse(StubServer.start().baseUrl() + "/open/audio/60049.mp3")),
                players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The positive button closes the dialog, and with it the player reaches END.
        host.dialog("positive");
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // a sound that cannot be opened leaves the next one free to play
        WordDetailAudioPlayer.play(app, StubServer.start().baseUrl() + "/open/media/none.wav");
        // The newest player is the last in the list, whatever number the failed play created.
        host.row(0);
        host.click("quiz_listen");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
    }
}
