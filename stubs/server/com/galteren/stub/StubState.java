/*
 * Part of the stand-in server of stubs/, a replacement of the app's back end for this machine.
 * StubState: the server's in-memory state: accounts (loaded from stubs/data/accounts.json), issued
 * verifiers, access tokens (until revoked) and their accounts, and a place for other modules' state.
 */
package com.galteren.stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class StubState
{
    /** The account id of an anonymous session (a login without email and password). */
    public static final int ANONYMOUS = 0;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final List<JSONObject> accounts = new ArrayList<>();
    private static int nextAccountId = 1001;
    private static final Map<String, Integer> verifiers = new HashMap<>();
    private static final Map<String, Grant> tokens = new HashMap<>();
    private static final Map<String, Object> modules = new ConcurrentHashMap<>();

    private static final class Grant
    {
        final int accountId;
        final String secret;

        Grant(int accountId, String secret)
        {
            this.accountId = accountId;
            this.secret = secret;
        }
    }

    private StubState()
    {
    }

    /** The data folder: system property stub.data (default stubs/data). */
    public static File dataDir()
    {
        return new File(System.getProperty("stub.data", "stubs/data"));
    }

    /** Reads and parses a JSON file of the data folder (a JSONObject or JSONArray). */
    public static Object readData(String fileName) throws IOException, JSONException
    {
        File f = new File(dataDir(), fileName);
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        return new JSONTokener(text).nextValue();
    }

    /**
     * (Re)loads the accounts from accounts.json (plain JSON: an array of account objects, each with
     * "id", "email", "password" and the account fields the server sends without "password");
     * forgets accounts created since.
     */
    public static synchronized void load() throws IOException, JSONException
    {
        JSONArray list = (JSONArray) readData("accounts.json");
        accounts.clear();
        for (int i = 0; i < list.length(); i++)
        {
            JSONObject a = list.getJSONObject(i);
            accounts.add(a);
            nextAccountId = Math.max(nextAccountId, a.getInt("id") + 1);
        }
    }

    // ---- accounts (the stored objects, with "password"; send publicAccount(a)) ----

    public static synchronized JSONObject account(int id)
    {
        for (JSONObject a : accounts)
        {
            if (a.optInt("id") == id)
            {
                return a;
            }
        }
        return null;
    }

    public static synchronized JSONObject accountByEmail(String email)
    {
        if (email == null)
        {
            return null;
        }
        for (JSONObject a : accounts)
        {
            if (email.trim().equalsIgnoreCase(a.optString("email")))
            {
                return a;
            }
        }
        return null;
    }

    public static synchronized JSONObject accountByFacebookId(String facebookId)
    {
        if (facebookId == null || facebookId.isEmpty())
        {
            return null;
        }
        for (JSONObject a : accounts)
        {
            if (facebookId.equals(a.optString("facebookID", null)))
            {
                return a;
            }
        }
        return null;
    }

    /** Stores a new account, giving it a new "id"; returns the stored object. */
    public static synchronized JSONObject addAccount(JSONObject account) throws JSONException
    {
        account.put("id", nextAccountId++);
        accounts.add(account);
        return account;
    }

    /** A copy of the account without "password": the account JSON the server sends. */
    public static JSONObject publicAccount(JSONObject account)
    {
        synchronized (StubState.class)
        {
            try
            {
                JSONObject copy = new JSONObject(account.toString());
                copy.remove("password");
                return copy;
            }
            catch (JSONException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- OAuth: verifiers and access tokens ----

    /** Issues a one-time verifier for the account id (ANONYMOUS for an anonymous session). */
    public static synchronized String issueVerifier(int accountId)
    {
        String v = randomHex(16);
        verifiers.put(v, accountId);
        return v;
    }

    /** Uses up a verifier: its account id (ANONYMOUS for anonymous), or null if unknown or used. */
    public static synchronized Integer redeemVerifier(String verifier)
    {
        return verifier == null ? null : verifiers.remove(verifier);
    }

    /** Issues an access token for the account id; returns {token, secret}. */
    public static synchronized String[] issueToken(int accountId)
    {
        String token = randomHex(20);
        String secret = randomHex(20);
        tokens.put(token, new Grant(accountId, secret));
        return new String[] { token, secret };
    }

    /** The token's secret, or null if this server did not issue it or has revoked it. */
    public static String tokenSecret(String token)
    {
        return grant(token, g -> g.secret);
    }

    /** The token's account id (ANONYMOUS for anonymous), or null if unknown or revoked. */
    public static Integer tokenAccount(String token)
    {
        return grant(token, g -> g.accountId);
    }

    private static synchronized <T> T grant(String token, Function<Grant, T> field)
    {
        Grant g = tokens.get(token);
        return g == null ? null : field.apply(g);
    }

    public static synchronized void revoke(String token)
    {
        tokens.remove(token);
    }

    // ---- other modules' state ----

    /** The module state kept under key, created with create on first use. */
    @SuppressWarnings("unchecked")
    public static <T> T module(String key, Supplier<T> create)
    {
        return (T) modules.computeIfAbsent(key, k -> create.get());
    }

    static String randomHex(int bytes)
    {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
        {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
