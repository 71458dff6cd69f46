/*
 * Part of the stand-in server of stubs/, a replacement of the app's back end for this machine.
 * VptApi: the level-check page under /vpt, the words of stubs/data/vpt.json grouped by frequency
 * band. POST /vpt (the consumer key/secret and access token AssessmentActivity posts, or nothing for
 * an anonymous check) answers a one-page quiz; the page loads its words from /vpt/assessment/quiz,
 * posts the answers to /vpt/assessment/result, then opens a URL with wordFrequencyBand; it opens
 * /vpt/closebrowser, which AssessmentActivity's WebViewClient reads, only when the learner taps
 * Close. A signed-in learner's band is
 * kept in StubState.module("assessment"): a Map<Integer, Integer> of account id to band.
 */
package com.galteren.stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class VptApi
{
    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>Check your level</title></head><body>"
            + "<h1>Check your level</h1><p>Choose the meaning of each word.</p><form id=\"quiz\"></form>"
            + "<p id=\"result\"></p><button id=\"finish\">Finish</button> <button id=\"close\">Close</button>"
            + "<script>var session = '%s';\n"
            + "function go(url) { window.location.href = url; }\n"
            + "var xhr = new XMLHttpRequest();\n"
            + "xhr.open('GET', '/vpt/assessment/quiz?session=' + session);\n"
            + "xhr.onload = function () { JSON.parse(xhr.responseText).words.forEach(function (w, i) {\n"
            + "  var p = document.createElement('p'); p.appendChild(document.createTextNode(w.word));\n"
            + "  w.choices.forEach(function (c, k) { var l = document.createElement('label');\n"
            + "    l.innerHTML = '<br><input type=\"radio\" name=\"q' + i + '\" value=\"' + k + '\"> ';\n"
            + "    l.appendChild(document.createTextNode(c)); p.appendChild(l); });\n"
            + "  document.getElementById('quiz').appendChild(p); }); };\n"
            + "xhr.send();\n"
            + "document.getElementById('finish').onclick = function () {\n"
            + "  var answers = []; document.querySelectorAll('#quiz p').forEach(function (p, i) {\n"
            + "    var c = document.querySelector('input[name=q' + i + ']:checked'); answers.push(c ? c.value : -1); });\n"
            + "  var r = new XMLHttpRequest(); r.open('POST', '/vpt/assessment/result');\n"
            + "  r.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');\n"
            + "  r.onload = function () { var band = JSON.parse(r.responseText).wordFrequencyBand;\n"
            + "    document.getElementById('result').textContent = 'Your level: band ' + band;\n"
            + "    go('/vpt/assessment/complete?wordFrequencyBand=' + band); };\n"
            + "  r.send('session=' + session + '&answers=' + answers.join(',')); };\n"
            + "document.getElementById('close').onclick = function () { go('/vpt/closebrowser'); };\n"
            + "</script></body></html>";

    private VptApi()
    {
    }

    static void register(StubServer s)
    {
        s.route("POST", "/vpt", VptApi::start);
        s.route("GET", "/vpt/assessment/quiz", VptApi::quiz);
        s.route("POST", "/vpt/assessment/result", VptApi::result);
    }

    /** Session id -> account id (StubState.ANONYMOUS for a check without an access token). */
    private static Map<String, Integer> sessions()
    {
        return StubState.module("vpt.sessions", ConcurrentHashMap::new);
    }

    private static Reply start(Call c)
    {
        Integer accountId = StubState.ANONYMOUS;
        if (c.form("accessTokenKey") != null)
        {
            String token = c.form("accessTokenKey");
            String secret = StubState.tokenSecret(token);
            if (!OAuthCheck.CONSUMER_KEY.equals(c.form("consumerKey"))
                    || !OAuthCheck.CONSUMER_SECRET.equals(c.form("consumerSecret"))
                    || secret == null || !secret.equals(c.form("accessTokenSecret")))
            {
                return Reply.text(401, "text/html; charset=utf-8",
                        "<!DOCTYPE html><html><body><p>Your sign-in has expired. Please sign in again.</p></body></html>");
            }
            accountId = StubState.tokenAccount(token);
        }
        String session = StubState.randomHex(16);
        sessions().put(session, accountId);
        return Reply.text(200, "text/html; charset=utf-8", String.format(PAGE, session));
    }

    /** The words to ask, without their answers. */
    private static Reply quiz(Call c) throws Exception
    {
        if (!sessions().containsKey(String.valueOf(c.query("session"))))
        {
            return Reply.status(404, "unknown session");
        }
        JSONArray words = new JSONArray();
        JSONArray bands = (JSONArray) StubState.readData("vpt.json");
        for (int i = 0; i < bands.length(); i++)
        {
            JSONArray w = bands.getJSONObject(i).getJSONArray("words");
            for (int j = 0; j < w.length(); j++)
            {
                words.put(new JSONObject().put("word", w.getJSONObject(j).getString("word"))
                        .put("choices", w.getJSONObject(j).getJSONArray("choices")));
            }
        }
        return Reply.json(new JSONObject().put("words", words));
    }

    /**
     * The band is the highest one that the learner passes (half of its words or more right) with
     * every lower band passed too; the first band when none is passed.
     */
    private static Reply result(Call c) throws Exception
    {
        Integer accountId = sessions().remove(String.valueOf(c.form("session")));
        if (accountId == null)
        {
            return Reply.status(404, "unknown session");
        }
        String[] answers = c.form("answers") == null ? new String[0] : c.form("answers").split(",");
        JSONArray bands = (JSONArray) StubState.readData("vpt.json");
        int band = bands.getJSONObject(0).getInt("band");
        int n = 0;
        boolean passing = true;
        for (int i = 0; i < bands.length(); i++)
        {
            JSONArray w = bands.getJSONObject(i).getJSONArray("words");
            int right = 0;
            for (int j = 0; j < w.length(); j++, n++)
            {
                if (n < answers.length && answers[n].trim().equals(String.valueOf(w.getJSONObject(j).getInt("answer"))))
                {
                    right++;
                }
            }
            passing &= right * 2 >= w.length();
            if (passing)
            {
                band = bands.getJSONObject(i).getInt("band");
            }
        }
        if (accountId != StubState.ANONYMOUS)
        {
            StubState.<Map<Integer, Integer>>module("assessment", ConcurrentHashMap::new).put(accountId, band);
        }
        return Reply.json(new JSONObject().put("wordFrequencyBand", band));
    }
}
