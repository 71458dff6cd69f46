/*
 * Part of the stand-in server of stubs/, a replacement of the app's back end for this machine.
 * AuthApi: the OAuth and account endpoints under /api (login, access-token exchange, logout,
 * reset password, register, Facebook login for accounts linked in accounts.json).
 */
package com.galteren.stub;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AuthApi
{
    private AuthApi()
    {
    }

    static void register(StubServer s)
    {
        s.allowConsumerOnly("/api/oauth/login");
        s.allowConsumerOnly("/api/oauth/access_token");
        s.allowConsumerOnly("/api/oauth/resetpassword");
        s.allowConsumerOnly("/api/identity/account");

        s.route("POST", "/api/oauth/login", AuthApi::login);
        s.route("POST", "/api/oauth/access_token", AuthApi::accessToken);
        s.route("POST", "/api/oauth/logout", AuthApi::logout);
        s.route("POST", "/api/oauth/resetpassword", AuthApi::resetPassword);
        s.route("POST", "/api/identity/account", AuthApi::createAccount);
        s.route("POST", "/api/oauth/fblogin", AuthApi::facebookLogin);
    }

    /** Consumer-signed form login, with email and password or anonymous. */
    private static Reply login(Call c) throws Exception
    {
        String email = c.form("email");
        String password = c.form("password");
        JSONObject account = null;
        if (email != null || password != null)
        {
            account = StubState.accountByEmail(email);
            if (account == null || password == null || !password.equals(account.optString("password", null)))
            {
                return Reply.status(401, "invalid credentials");
            }
        }
        return loginReply(c, account);
    }

    /** Exchanges a verifier issued by a login (once) for an access token, in Scribe's token format. */
    private static Reply accessToken(Call c)
    {
        Integer accountId = StubState.redeemVerifier(c.oauthParam("oauth_verifier"));
        if (accountId == null)
        {
            return Reply.status(401, "unknown or used verifier");
        }
        String[] t = StubState.issueToken(accountId);
        return Reply.text(200, "application/x-www-form-urlencoded",
                "oauth_token=" + t[0] + "&oauth_token_secret=" + t[1]);
    }

    private static Reply logout(Call c) throws Exception
    {
        StubState.revoke(c.token());
        return Reply.json(new JSONObject().put("status", "OK"));
    }

    private static Reply resetPassword(Call c) throws Exception
    {
        if (StubState.accountByEmail(c.form("email")) == null)
        {
            return Reply.status(404, "unknown email");
        }
        return Reply.json(new JSONObject().put("status", "OK"));
    }

    /** Registers a new account in memory. */
    private static Reply createAccount(Call c) throws Exception
    {
        String name = c.form("name");
        String email = c.form("email");
        String password = c.form("password");
        synchronized (StubState.class)
        {
            if (StubState.accountByEmail(email) != null)
            {
                return Reply.status(409, "email already registered");
            }
            String teacher = c.form("isTeacher");
            JSONObject a = new JSONObject();
            a.put("email", email.trim());
            a.put("password", password);
            a.put("name", name);
            a.put("isTeacher", "1".equals(teacher) || "true".equalsIgnoreCase(teacher) ? 1 : 0);
            a.put("nativeLanguage", c.form("nativeLanguage") != null ? c.form("nativeLanguage") : JSONObject.NULL);
            a.put("classList", new JSONArray());
            a.put("activeClassID", 0);
            for (String optional : new String[] { "phone", "deviceID" })
            {
                if (c.form(optional) != null)
                {
                    a.put(optional, c.form(optional));
                }
            }
            return Reply.json(StubState.publicAccount(StubState.addAccount(a)));
        }
    }

    /** Facebook cannot be reached here: only a facebookID that accounts.json links to an account logs in. */
    private static Reply facebookLogin(Call c) throws Exception
    {
        JSONObject account = StubState.accountByFacebookId(c.form("facebookID"));
        if (account == null)
        {
            return Reply.status(401, "unknown Facebook account");
        }
        return loginReply(c, account);
    }

    private static Reply loginReply(Call c, JSONObject account) throws Exception
    {
        String identityId = c.form("identityID");
        if (isEmpty(identityId))
        {
            identityId = "identity-" + UUID.randomUUID();
        }
        JSONObject r = new JSONObject();
        r.put("verifier", StubState.issueVerifier(account == null ? StubState.ANONYMOUS : account.getInt("id")));
        r.put("arrivalID", "arrival-" + UUID.randomUUID());
        r.put("identityID", identityId);
        r.put("account", account == null ? JSONObject.NULL : StubState.publicAccount(account));
        return Reply.json(r);
    }

    private static boolean isEmpty(String s)
    {
        return s == null || s.trim().isEmpty();
    }
}
