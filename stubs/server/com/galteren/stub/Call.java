/*
 * Part of the stand-in server of stubs/, a replacement of the app's back end for this machine.
 * Call: one request as a route handler sees it.
 */
package com.galteren.stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Call
{
    private final String method;
    private final String path;
    final String rawPath;
    final String rawQuery;
    private final Map<String, List<String>> headers;
    private final byte[] bodyBytes;
    private final String body;
    private final Map<String, String> query;
    final List<String[]> formPairs;
    private final Map<String, String> form;

    // Set by the server after routing and OAuth checking.
    String prefix = "";
    String token;
    Integer accountId;
    Map<String, String> oauth = Collections.emptyMap();

    Call(String method, String path, String rawPath, String rawQuery, Map<String, List<String>> headers, byte[] body)
    {
        this.method = method;
        this.path = path;
        this.rawPath = rawPath;
        this.rawQuery = rawQuery;
        this.headers = headers;
        this.bodyBytes = body;
        this.body = new String(body, StandardCharsets.UTF_8);
        this.query = toMap(parsePairs(rawQuery));
        this.formPairs = isForm() ? parsePairs(this.body) : new ArrayList<>();
        this.form = toMap(formPairs);
    }

    public String method()
    {
        return method;
    }

    /** The path without the query, URL-decoded. */
    public String path()
    {
        return path;
    }

    /** The part of the path after the matched route prefix ("" or starting with "/"). */
    public String rest()
    {
        return path.substring(Math.min(prefix.length(), path.length()));
    }

    /** A query parameter (URL-decoded; the first one if repeated), or null. */
    public String query(String name)
    {
        return query.get(name);
    }

    /** A form body parameter (application/x-www-form-urlencoded), or null. */
    public String form(String name)
    {
        return form.get(name);
    }

    /** The body as text (decoded as UTF-8). */
    public String body()
    {
        return body;
    }

    /** The body's raw bytes (a copy), e.g. a multipart body with binary parts. */
    public byte[] bodyBytes()
    {
        return bodyBytes.clone();
    }

    /** The body parsed as JSON: a JSONObject, JSONArray or other org.json value. */
    public Object json() throws JSONException
    {
        return new JSONTokener(body).nextValue();
    }

    /** A request header (first value, name case-insensitive), or null. */
    public String header(String name)
    {
        return StubServer.first(headers, name);
    }

    /** The request headers; the map's name lookup is case-insensitive. */
    public Map<String, List<String>> headers()
    {
        return headers;
    }

    /** An oauth_* parameter of the verified Authorization header, or null. */
    public String oauthParam(String name)
    {
        return oauth.get(name);
    }

    /** The verified access token, or null for a consumer-only or unsigned request. */
    public String token()
    {
        return token;
    }

    /**
     * The account the verified access token belongs to, as JSON without the password; null for a
     * consumer-only, anonymous-session or unsigned request.
     */
    public JSONObject account()
    {
        if (accountId == null || accountId == StubState.ANONYMOUS)
        {
            return null;
        }
        JSONObject a = StubState.account(accountId);
        return a == null ? null : StubState.publicAccount(a);
    }

    private boolean isForm()
    {
        String type = header("Content-Type");
        return type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded");
    }

    static List<String[]> parsePairs(String s)
    {
        List<String[]> pairs = new ArrayList<>();
        if (s == null || s.isEmpty())
        {
            return pairs;
        }
        for (String part : s.split("&"))
        {
            if (part.isEmpty())
            {
                continue;
            }
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            pairs.add(new String[] { decode(k), decode(v) });
        }
        return pairs;
    }

    private static Map<String, String> toMap(List<String[]> pairs)
    {
        Map<String, String> m = new LinkedHashMap<>();
        for (String[] p : pairs)
        {
            m.putIfAbsent(p[0], p[1]);
        }
        return Collections.unmodifiableMap(m);
    }

    private static String decode(String s)
    {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
