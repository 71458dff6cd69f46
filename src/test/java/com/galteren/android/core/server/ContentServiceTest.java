/*
 * Calls ContentService against the stub server and checks the JSON it returns for dialogs, lines,
 * words, activities, searches and topics, along with the cache lifetimes it records. ids() reduces
 * a result array to its list of ids, so an order can be compared as one string. Two tests turn the
 * open endpoint switch on and turn it off again in finally, because the switch is static and would
 * otherwise reach later tests. The last test reaches the private parseMaxAge by reflection to pin
 * how a Cache-Control value becomes milliseconds.
 */
package com.galteren.android.core.server;

import static com.galteren.android.core.constants.Constants.SORT_BY_MOST_RECENT_DIALOGS;
import static com.galteren.android.core.constants.Constants.SORT_BY_POPULAR_DIALOGS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galteren.android.core.account.AccountAccess;
import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.models.ModelHelper;
import com.galteren.android.core.data.models.Models;
import com.galteren.android.core.util.Switches;
import com.galteren.cambridgemobile.Student;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentServiceTest {

    @Test
    public void dialogItsLinesAndTheirWords() throws Exception {
        Application app = Student.login();
        JSONObject dialog = ContentService.getDialog(app, 3003, true);
        assertEquals("A late delivery", dialog.getString("title"));
        // The duration arrives as display text, not as a number of seconds.
        assertEquals("0:13", dialog.getString("duration"));
        JSONArray lines = ContentService.getLines(app, 3003);
        assertEquals(5, lines.length());
        // Index 3 is the fourth of the five lines.
        JSONObject line = lines.getJSONObject(3);
        assertEquals("Could you arrange an early time?", line.getString("transcript"));
        // Words are fetched by the line's own id, in the order the server lists them.
        JSONArray words = ContentService.getWords(app, line.getInt("id"));
        assertEquals("arrange", words.getJSONObject(0).getString("name"));
        assertEquals("early", words.getJSONObject(1).getString("name"));
        JSONArray activities = ContentService.getDialogActivities(app, 3003);
        assertEquals("[133012, 133013, 133014]", ids(activities));
        // the server's 404 means no lines
        assertEquals(0, ContentService.getLines(app, 9999).length());
    }

    @Test
    public void searchSortsFiltersPagesAndKeepsItsLifetime() throws Exception {
        Application app = Student.login();
        // Taken before the search so that the fetched time the search records can be bounded from
        // below.
        long before = System.currentTimeMillis();
        JSONArray popular = ContentService.searchDialogs(app, new int[] { 1, 2 }, SORT_BY_POPULAR_DIALOGS, 1, 3, -1);
        assertEquals("[3003, 3001, 3005]", ids(popular));
        // The lifetime kept from the search is 600000 ms, ten minutes.
        assertEquals(600000, ModelHelper.getDialogMaxAge());
        assertTrue(ModelHelper.getDialogFetchedTime() >= before);
        // Other filter and paging arguments give a different answer from the stub: only 3003 and
        // 3007.
        JSONArray recent = ContentService.searchDialogs(app, new int[] { 1, 2, 3 }, SORT_BY_MOST_RECENT_DIALOGS, 2, 2, 12);
        assertEquals("[3003, 3007]", ids(recent));
    }

    @Test
    public void serviceKeySearchOnTheClosedAndTheOpenEndpoint() throws Exception {
        Application app = Student.login();
        Models.ServiceKey key = new Models.ServiceKey();
        JSONArray closed = ContentService.searchDialogsForServiceKey(app, key, 11, SORT_BY_MOST_RECENT_DIALOGS,
                Content.DifficultyLevel.BEGINNER, 1, 25);
        assertEquals("[3002, 3001]", ids(closed));
        // The service key keeps its lifetime as a string of milliseconds, not as a number.
        assertEquals("600000", key.getMaxAge());

        // logged out, the open endpoint answers partner 2's dialogs, its body encrypted
        Switches.openEndPoint(true);
        try {
            // Logging out is what sends the next search to the open endpoint while the switch is
            // on.
            AccountAccess.logout(app, false);
            JSONArray open = ContentService.searchDialogsForServiceKey(app, key, null, SORT_BY_POPULAR_DIALOGS,
                    Content.DifficultyLevel.ALL, 1, 25);
            // With no topic and every difficulty level, seven dialogs come back in popularity
            // order.
            assertEquals("[3007, 3003, 3001, 3005, 3002, 3004, 3006]", ids(open));
        } finally {
            Switches.openEndPoint(false);
        }
    }

    @Test
    public void openEndpointOnlyForLoggedOutUsers() throws Exception {
        Application app = Student.login();
        Switches.openEndPoint(true);
        try {
            // logged in: the signed call, which reaches every dialog (3008 is partner 7's)
            assertEquals(3008, ContentService.getDialog(app, 3008, true).getInt("id"));
            AccountAccess.logout(app, false);
            // Signed out, the open endpoint gives no dialog for 3008, while 3001 still loads and
            // the activity ids match the signed-in answer.
            assertNull(ContentService.getDialog(app, 3008, true));
            assertEquals(3001, ContentService.getDialog(app, 3001, false).getInt("id"));
            assertEquals("[133012, 133013, 133014]", ids(ContentService.getDialogActivities(app, 3003)));
        } finally {
            Switches.openEndPoint(false);
        }
    }

    @Test
    public void topicsKeepTheirLifetime() throws Exception {
        Application app = Student.login();
        JSONArray topics = ContentService.getTopicList(app, 2);
        assertEquals("[11, 12]", ids(topics));
        assertEquals("Everyday life", topics.getJSONObject(0).getString("name"));
        // Topics keep a longer lifetime: 3600000 ms, one hour.
        assertEquals(3600000, ModelHelper.getTopicMaxAge());
    }

    @Test
    public void maxAgeIsTheFirstMaxAgeInMillisecondsElseZero() throws Exception {
        // parseMaxAge is private and static, so it is reached by reflection and invoked with a
        // null target.
        Method parse = ContentService.class.getDeclaredMethod("parseMaxAge", String.class);
        parse.setAccessible(true);
        // The null is cast to Object so that invoke receives one null argument rather than a null
        // argument array.
        assertEquals(0L, parse.invoke(null, (Object) null));
        // s-maxage does not count, so a header without max-age gives 0.
        assertEquals(0L, parse.invoke(null, "no-cache, s-maxage=60"));
        // Only the first max-age counts: 90 s gives 90000 ms, and the later 10 is ignored.
        assertEquals(90000L, parse.invoke(null, "private, max-age=90, max-age=10"));
    }

    /**
     * List.toString gives the "[a, b]" form that the assertions compare with.
     */
    private static String ids(JSONArray items) throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < items.length(); i++) {
            ids.add(items.getJSONObject(i).getInt("id"));
        }
        return ids.toString();
    }
}
