/*
 * Part of the stand-in server of stubs/, a replacement of the app's back end for this machine.
 * OAuthCheck: verifies the OAuth 1.0a HMAC-SHA1 signature of a request with Scribe's own classes,
 * so the base string and signature match the app's Scribe 1.3.7 client byte for byte.
 */
package com.galteren.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.scribe.extractors.BaseStringExtractorImpl;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Verb;
import org.scribe.services.HMACSha1SignatureService;
import org.scribe.utils.OAuthEncoder;

final class OAuthCheck
{
    /** The app's string resources oauth_key and oauth_secret. */
    static final String CONSUMER_KEY = "cambridgemobile-android";
    static final String CONSUMER_SECRET = "stand-in-consumer-secret";

    private static final Pattern PARAM = Pattern.compile("([A-Za-z0-9_.~-]+)\\s*=\\s*\"([^\"]*)\"");

    private OAuthCheck()
    {
    }

    /**
     * Checks the call's Authorization header. On success fills in call.oauth, call.token and
     * call.accountId and returns null; otherwise returns the reason for a 401.
     *
     * @param consumerOnlyAllowed whether the path may be called without an access token
     */
    static String verify(Call call, boolean consumerOnlyAllowed)
    {
        String auth = call.header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "OAuth ", 0, 6))
        {
            return "missing OAuth Authorization header";
        }
        Map<String, String> oauth = new LinkedHashMap<>();
        Matcher m = PARAM.matcher(auth.substring(6));
        while (m.find())
        {
            if (m.group(1).startsWith("oauth_"))
            {
                oauth.put(m.group(1), OAuthEncoder.decode(m.group(2)));
            }
        }
        String signature = oauth.remove("oauth_signature");
        if (signature == null)
        {
            return "missing oauth_signature";
        }
        if (!CONSUMER_KEY.equals(oauth.get("oauth_consumer_key")))
        {
            return "unknown consumer key";
        }
        if (!"HMAC-SHA1".equals(oauth.get("oauth_signature_method")))
        {
            return "unsupported signature method";
        }

        String token = oauth.get("oauth_token");
        String tokenSecret = "";
        Integer accountId = null;
        if (token != null && !token.isEmpty())
        {
            tokenSecret = StubState.tokenSecret(token);
            accountId = StubState.tokenAccount(token);
            if (tokenSecret == null || accountId == null)
            {
                return "unknown token";
            }
        }
        else if (!consumerOnlyAllowed)
        {
            return "access token required";
        }

        Verb verb;
        try
        {
            verb = Verb.valueOf(call.method());
        }
        catch (IllegalArgumentException e)
        {
            return "unsupported method " + call.method();
        }
        // The URL exactly as the client used it: its Host header, the raw path and raw query.
        String url = "https://" + call.header("Host") + call.rawPath + (call.rawQuery != null ? "?" + call.rawQuery : "");
        OAuthRequest request = new OAuthRequest(verb, url);
        for (String[] p : call.formPairs)
        {
            request.addBodyParameter(p[0], p[1]);
        }
        for (Map.Entry<String, String> e : oauth.entrySet())
        {
            request.addOAuthParameter(e.getKey(), e.getValue());
        }
        String baseString = new BaseStringExtractorImpl().extract(request);
        String expected = new HMACSha1SignatureService().getSignature(baseString, CONSUMER_SECRET, tokenSecret);
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8)))
        {
            return "bad signature";
        }

        call.oauth = oauth;
        call.token = accountId == null ? null : token;
        call.accountId = accountId;
        return null;
    }
}
