/*
 * Part of the stand-in server of stubs/, a replacement of the app's back end for this machine.
 * WordApi: the learners' word states, kept in memory per account (StubState.module "words") and
 * changed by the events the app posts, and the words' audio (a short silent WAV made here) at the
 * audio URLs the quizzes of courses.json give.
 */
package com.galteren.stub;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WordApi
{
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * The answer rule (the app's quiz applies it too): a right answer to a word that is not sleeping
     * (no ready date, or one not after the answer's date) moves it a bucket up, to 5 (mastered) at
     * most, and makes it sleep SLEEP_DAYS[new bucket] days from the answer; a wrong answer drops it
     * to bucket 0, ready at once.
     */
    private static final int[] SLEEP_DAYS = { 0, 1, 3, 7, 14, 30 };

    private WordApi()
    {
    }

    static void register(StubServer s)
    {
        s.route("GET", "/report/wordstates", WordApi::wordStates);
        s.route("POST", "/report/events", WordApi::events);
        s.route("GET", "/open/audio", WordApi::audio);
    }

    /** GET /report/wordstates?wordHeadIDs=csv: the token account's state of each word, defaults for words without one. */
    private static Reply wordStates(Call c) throws Exception
    {
        Map<Integer, JSONObject> states = states(c);
        JSONArray result = new JSONArray();
        String csv = c.query("wordHeadIDs");
        for (String id : csv == null || csv.isEmpty() ? new String[0] : csv.split(","))
        {
            synchronized (states)
            {
                result.put(new JSONObject(state(states, CourseApi.parseId(id.trim())).toString()));
            }
        }
        return Reply.json(result);
    }

    /**
     * POST /report/events: a JSON array of events (else 405). "KnownWord" events set isKnown,
     * "QuizAnswer" events apply the answer rule; others are taken without a state change. A batch
     * with a malformed event changes nothing (400).
     */
    private static Reply events(Call c) throws Exception
    {
        Object body;
        try
        {
            body = c.json();
        }
        catch (JSONException e)
        {
            body = null;
        }
        if (!(body instanceof JSONArray))
        {
            return Reply.status(405, "events must be a JSON array");
        }
        JSONArray events = (JSONArray) body;
        Map<Integer, JSONObject> states = states(c);
        synchronized (states)
        {
            Map<Integer, JSONObject> changed = new HashMap<>();
            try
            {
                for (int i = 0; i < events.length(); i++)
                {
                    JSONObject e = events.getJSONObject(i);
                    String type = e.getString("eventType");
                    if (type.equals("KnownWord") || type.equals("QuizAnswer"))
                    {
                        int id = e.getInt("wordHeadID");
                        JSONObject state = changed.containsKey(id) ? changed.get(id) : new JSONObject(state(states, id).toString());
                        changed.put(id, type.equals("KnownWord") ? state.put("isKnown", e.getInt("isKnown")) : answer(state, e));
                    }
                }
            }
            catch (JSONException | java.text.ParseException e)
            {
                return Reply.status(400, "bad event: " + e.getMessage());
            }
            states.putAll(changed);
        }
        return Reply.json(new JSONObject().put("received", events.length()));
    }

    private static JSONObject answer(JSONObject state, JSONObject event) throws JSONException, java.text.ParseException
    {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        long date = iso.parse(event.getString("date")).getTime();
        if (!event.getBoolean("correct"))
        {
            return state.put("bucket", 0).put("readyDate", JSONObject.NULL);
        }
        if (state.isNull("readyDate") || iso.parse(state.getString("readyDate")).getTime() <= date)
        {
            int bucket = Math.min(state.getInt("bucket") + 1, 5);
            state.put("bucket", bucket).put("readyDate", iso.format(date + SLEEP_DAYS[bucket] * DAY));
        }
        return state;
    }

    /** GET /open/audio/<wordId>.mp3: a 0.48 s silent WAV for a word of the quizzes. */
    private static Reply audio(Call c)
    {
        String name = c.rest().replaceFirst("^/", "");
        if (!name.endsWith(".mp3"))
        {
            return Reply.status(404, "no audio " + name);
        }
        return Reply.bytes("audio/wav", DialogApi.wav(480));
    }

    private static Map<Integer, JSONObject> states(Call c)
    {
        Map<Integer, Map<Integer, JSONObject>> accounts = StubState.module("words", ConcurrentHashMap::new);
        return accounts.computeIfAbsent(c.accountId == null ? StubState.ANONYMOUS : c.accountId, k -> new HashMap<>());
    }

    private static JSONObject state(Map<Integer, JSONObject> states, int wordHeadId) throws JSONException
    {
        JSONObject s = states.get(wordHeadId);
        return s != null ? s : new JSONObject().put("wordHeadID", wordHeadId).put("bucket", 0).put("isKnown", 0)
                .put("isFavorite", 0).put("readyDate", JSONObject.NULL);
    }
}
