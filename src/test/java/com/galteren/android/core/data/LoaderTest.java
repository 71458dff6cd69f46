/*
 * Checks that Loader.loadQuizzes fetches only the quizzes not yet stored, priority ones first, and
 * posts one message per quiz to the caller's Handler, with the quiz id in what and its word count
 * in arg1. The course, its units and one quiz are loaded first. The main looper is idled so that
 * every posted message has arrived before the order is compared.
 */
package com.galteren.android.core.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galteren.android.core.data.models.AbstractModel;
import com.galteren.android.core.data.models.Models;
import com.galteren.cambridgemobile.Student;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

    @Test
    public void loadsMissingQuizzesPriorityFirstAndReportsWordCounts() throws Exception {
        Application app = Student.login();
        Content.getOwnedCourses(app, 501);
        // Quiz 133431 is stored beforehand, so it is the one skipped below.
        Content.getQuiz(app, 133431, 1334);
        Models.Course ngsl = Content.getCourse(app, 1334);
        // Maps every unit of course 1334 back to that course for loadQuizzes.
        Map<Models.Unit, Models.Course> units = new HashMap<Models.Unit, Models.Course>();
        for (AbstractModel unit : ngsl.getUnits(app)) {
            units.put((Models.Unit) unit, ngsl);
        }
        final List<String> loaded = new ArrayList<String>();
        Handler callback = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                loaded.add(msg.what + ":" + msg.arg1);
            }
        };

        // Set before the call; 133431 is in this list too, but because it is already stored it
        // produces no message.
        Loader.priorityQuizzes = new LinkedList<Integer>(Arrays.asList(133441, 133431, 133421));
        Loader.loadQuizzes(app, Arrays.asList(133411, 133421, 133431, 133441), units, callback);
        shadowOf(Looper.getMainLooper()).idle();

        // 133441 and 133421 come in priority order, then 133411, which is not in the list; 5, 6
        // and 12 are their word counts.
        assertEquals(Arrays.asList("133441:5", "133421:6", "133411:12"), loaded);
    }
}
