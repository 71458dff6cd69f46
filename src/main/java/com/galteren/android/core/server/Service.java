/*
 * Sends the app's REST calls: every get and post overload comes down to send, which builds and
 * signs a scribe request, executes it, retries once after a 401 and passes the response to check.
 * check records the server's clock offset from the Date header of every response, failing ones
 * included, before it rejects codes outside 2xx. The access token, arrival id and identity id live
 * in one private SharedPreferences file, and signing reads the token from it for each request, so
 * a token stored during re-authentication is used at once.
 */
package com.galteren.android.core.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galteren.android.core.account.AccountAccess;
import com.galteren.android.core.constants.Constants;
import com.galteren.android.core.util.Config;
import com.galteren.android.core.util.ECStringUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.HttpResponseException;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Request;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;

/**
 * Base of the REST clients. Requests are signed with OAuth 1.0a: login calls with the consumer only,
 * every other call with the stored access token too. A call whose token is rejected (401) is sent
 * once more after AccountAccess.reAuthenticateAccount; if that fails the caller gets
 * AuthenticationException("Cannot Re-authenticate"). Other answers outside 2xx, and failed
 * connections (status -1), are raised as HttpResponseException.
 */
public class Service {

    /**
     * Filled from Config on the first getService call and then kept for the process; the two URLs
     * are handed to every OAuthRetryService as they stand.
     */
    protected static String CONSUMER_KEY;
    protected static String CONSUMER_SECRET;
    protected static String ACCESS_TOKEN_URL;
    protected static String REQUEST_TOKEN_URL;

    private static final String OAUTH_PREFS = "OAUTH_PREFS";
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String ACCESS_TOKEN_SECRET = "accessTokenSecret";
    private static final String ARRIVAL_ID = "arrivalId";
    private static final String IDENTITY_ID = "identityId";

    /** Set while a re-authentication runs on this thread, so its own requests are not retried again. */
    private static final ThreadLocal<Boolean> reAuthenticating = new ThreadLocal<Boolean>();

    /**
     * A new OAuthRetryService is built on every call; only the consumer key and secret are cached.
     */
    protected static OAuthRetryService getService(Context c) {
        if (CONSUMER_KEY == null || CONSUMER_SECRET == null) {
            CONSUMER_KEY = Config.getConsumerKey(c);
            CONSUMER_SECRET = Config.getConsumerSecret(c);
        }
        return new OAuthRetryService(CONSUMER_KEY, CONSUMER_SECRET, ACCESS_TOKEN_URL, REQUEST_TOKEN_URL);
    }

    /**
     * The GET overloads send their parameters in the query string and always sign with the stored
     * token.
     */
    protected static Response get(Context c, OAuthRetryService s, String url) throws AuthenticationException, HttpResponseException {
        return send(c, s, Verb.GET, url, null, null, null, true);
    }

    protected static Response get(Context c, OAuthRetryService s, String url, String key, String value) throws AuthenticationException, HttpResponseException {
        return get(c, s, url, new String[] { key }, new String[] { value });
    }

    protected static Response get(Context c, OAuthRetryService s, String url, String[] keys, String[] values) throws AuthenticationException, HttpResponseException {
        return send(c, s, Verb.GET, url, null, toMap(keys, values), null, true);
    }

    protected static Response get(Context c, OAuthRetryService s, String url, Map<String, String> params) throws AuthenticationException, HttpResponseException {
        return send(c, s, Verb.GET, url, null, params, null, true);
    }

    /**
     * Posts a JSON body (or nothing, when body is null).
     */
    protected static Response post(Context c, OAuthRetryService s, String url, String body) throws AuthenticationException, HttpResponseException {
        return send(c, s, Verb.POST, url, body, null, null, true);
    }

    /**
     * Here the map goes as form body parameters, next to an optional JSON body.
     */
    protected static Response post(Context c, OAuthRetryService s, String url, String body, Map<String, String> params) throws AuthenticationException, HttpResponseException {
        return send(c, s, Verb.POST, url, body, null, params, true);
    }

    protected static Response post(Context c, OAuthRetryService s, String url, String body, String[] names, String[] values) throws AuthenticationException, HttpResponseException {
        return send(c, s, Verb.POST, url, body, null, toMap(names, values), true);
    }

    /**
     * Identical to post with a form map; it adds nothing of its own.
     */
    protected static Response postV2(Context c, OAuthRetryService s, String url, String body, Map<String, String> params) throws AuthenticationException, HttpResponseException {
        return post(c, s, url, body, params);
    }

    /**
     * Posts a form signed by the consumer alone, as the logins do before any token exists.
     */
    protected static Response postNoTokenV2(Context c, OAuthRetryService s, String url, String body, Map<String, String> params) throws AuthenticationException, HttpResponseException {
        // withToken is false, so a 401 here comes back as an HttpResponseException and is not
        // retried.
        return send(c, s, Verb.POST, url, body, null, params, false);
    }

    /**
     * An unsigned GET of the open endpoint.
     */
    protected static Response getOpenEndPointResponse(Context c, String url, Map<String, String> params) throws HttpResponseException {
        Request request = new Request(Verb.GET, url);
        addParams(request, params, false);
        // No signature and no retry; check still records the server time and rejects codes outside
        // 2xx.
        return check(c, execute(request));
    }

    protected static void storeToken(Context c, Token token) {
        // One edit writes the token and the secret together, and commit writes synchronously, so a
        // reader on the next line sees the new pair.
        prefs(c).edit().putString(ACCESS_TOKEN, token.getToken()).putString(ACCESS_TOKEN_SECRET, token.getSecret()).commit();
    }

    protected static void storeArrivalId(Context c, String arrivalId) {
        prefs(c).edit().putString(ARRIVAL_ID, arrivalId).commit();
    }

    protected static void storeIdentityId(Context c, String identityId) {
        prefs(c).edit().putString(IDENTITY_ID, identityId).commit();
    }

    public static void removeIdentityId(Context c) {
        prefs(c).edit().remove(IDENTITY_ID).commit();
    }

    public static void clearToken(Context c) {
        prefs(c).edit().remove(ACCESS_TOKEN).remove(ACCESS_TOKEN_SECRET).commit();
    }

    public static void removeArrivalId(Context c) {
        prefs(c).edit().remove(ARRIVAL_ID).commit();
    }

    public static boolean isAccessTokenExists(Context c) {
        // Only the token string decides; the secret is not checked.
        return getStoredToken(c) != null;
    }

    /**
     * The stored access token, or null.
     */
    public static Token getStoredToken(Context c) {
        SharedPreferences p = prefs(c);
        String token = p.getString(ACCESS_TOKEN, null);
        return token == null ? null : new Token(token, p.getString(ACCESS_TOKEN_SECRET, ""));
    }

    private static Response send(Context c, OAuthRetryService s, Verb verb, String url, String body, Map<String, String> query,
                                 Map<String, String> form, boolean withToken) throws AuthenticationException, HttpResponseException {
        Response response = execute(signed(c, s, verb, url, body, query, form, withToken));
        // Retries only a 401 on a token-signed call made outside a re-authentication; any other
        // code, or a second 401, goes straight to check and is raised there.
        if (response.getCode() == 401 && withToken && reAuthenticating.get() == null) {
            Log.w("Service", "token rejected by " + url + ", re-authenticating");
            reAuthenticating.set(Boolean.TRUE);
            try {
                // A null result means no new token was obtained; the exception passes through the
                // finally block, which clears the flag first.
                if (AccountAccess.reAuthenticateAccount(c) == null) {
                    throw new AuthenticationException("Cannot Re-authenticate");
                }
            } finally {
                // Cleared even when re-authentication throws, so later calls on this thread can
                // retry again.
                reAuthenticating.remove();
            }
            // Rebuilt and re-signed so the signature uses the token stored now, with a fresh nonce
            // and timestamp.
            response = execute(signed(c, s, verb, url, body, query, form, true));
        }
        return check(c, response);
    }

    private static OAuthRequest signed(Context c, OAuthRetryService s, Verb verb, String url, String body, Map<String, String> query,
                                       Map<String, String> form, boolean withToken) {
        OAuthRequest request = new OAuthRequest(verb, url);
        // Query parameters go into the URL and form parameters into the body; the OAuth signature
        // covers both.
        addParams(request, query, false);
        addParams(request, form, true);
        if (body != null) {
            request.addHeader("Content-Type", "application/json");
            request.addPayload(body);
        }
        // The token is read from preferences at this moment, not when the call began.
        s.sign(withToken ? getStoredToken(c) : null, request);
        return request;
    }

    private static void addParams(Request request, Map<String, String> params, boolean body) {
        if (params == null) {
            return;
        }
        // Entries go out in the map's iteration order; toMap's LinkedHashMap keeps the order it
        // was given.
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Absent values, such as an unknown build date, are left out of the request.
            if (e.getValue() == null) {
                continue;
            }
            if (body) {
                request.addBodyParameter(e.getKey(), e.getValue());
            } else {
                request.addQuerystringParameter(e.getKey(), e.getValue());
            }
        }
    }

    private static Response execute(Request request) throws HttpResponseException {
        // Every request, signed or open, asks for Constants.MEDIATYPES.
        request.addHeader("Accept", Constants.MEDIATYPES);
        try {
            return request.send();
        } catch (OAuthException e) {
            // Scribe wraps connection failures in OAuthException; the status -1 lets callers tell
            // them apart from real HTTP codes.
            throw new HttpResponseException(-1, "connection failed: " + e.getMessage());
        }
    }

    private static Response check(Context c, Response response) throws HttpResponseException {
        recordServerTime(c, response.getHeader("Date"));
        // Only 200 through 299 pass; 1xx and 3xx answers are rejected as well.
        if (response.getCode() < 200 || response.getCode() >= 300) {
            throw new HttpResponseException(response.getCode(), response.getMessage());
        }
        return response;
    }

    /**
     * Keeps the offset of the server's clock, which ECStringUtils applies to synchronized times.
     * The Date header counts whole seconds, so the server's time is taken as the middle of its
     * second and the offset is kept in whole seconds: clocks that agree give 0 every time.
     */
    private static void recordServerTime(Context c, String date) {
        if (date == null) {
            return;
        }
        try {
            // Parsed with the RFC 1123 layout in a US locale, so English day and month names parse
            // whatever the device language.
            long server = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US).parse(date).getTime();
            // Example: the header parses to 1,000,000 ms and the device clock reads 997,800;
            // (1,000,500 - 997,800) / 1000 = 2.7, which rounds to 3, so the offset is 3000 ms.
            ECStringUtils.setServerOffset(c, Math.round((server + 500 - System.currentTimeMillis()) / 1000.0) * 1000);
        } catch (Exception e) {
            // An unreadable header leaves the previously stored offset unchanged.
            Log.w("Service", "unreadable Date header " + date);
        }
    }

    private static Map<String, String> toMap(String[] keys, String[] values) {
        Map<String, String> map = new java.util.LinkedHashMap<String, String>();
        // The keys drive the loop: extra values are ignored, too few values throw
        // ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        return map;
    }

    private static SharedPreferences prefs(Context c) {
        // Every stored token and id shares this one preferences file.
        return c.getSharedPreferences(OAUTH_PREFS, Context.MODE_PRIVATE);
    }
}
