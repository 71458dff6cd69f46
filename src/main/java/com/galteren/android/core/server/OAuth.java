/*
 * Sends the login, anonymous login, social login, registration, password-reset and logout requests
 * to the bridge API, and turns successful login replies into stored OAuth state. Most login calls
 * share one pattern. They build a common parameter map with appendBasicParameters, post it, and
 * parse the JSON reply. Then, when tokens are wanted, they pass the reply to
 * processRequestVerifierAccessTokens, which sets the token URLs, exchanges the reply's verifier
 * for an access token and stores it with the arrival and identity IDs. Several entry points write
 * the static consumer key and secret before calling getService, so those fields are state shared
 * across calls.
 */
package com.galteren.android.core.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.util.TimingLogger;

import com.galteren.android.core.R;
import com.galteren.android.core.util.Config;
import com.galteren.android.core.util.ECStringUtils;
import com.galteren.android.core.util.Installation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.Response;
import org.scribe.model.Verifier;

/**
 * All members are static; each public call builds its own URL and parameters and reads
 * configuration from the given Context.
 */
public class OAuth extends Service
{
    public static void loginPing(Context c)
            throws Exception
    {
        String bridgeApiUrl = Config.getBridgeApiUrl(c);
        // The login path is appended to the bridge URL after makeHttps, so the request goes over
        // https whatever scheme Config returns.
        String url = ECStringUtils.makeHttps(bridgeApiUrl) + c.getString(R.string.oauth_login);

        // Assigned before getService and the post below, so the static consumer credentials match
        // this Context's Config when those calls run.
        CONSUMER_KEY    = Config.getConsumerKey(c);
        CONSUMER_SECRET = Config.getConsumerSecret(c);

        try
        {
            Map<String, String> params = new HashMap<String, String>();

            appendBasicParameters(c, params);
            params.put("partnerID", String.valueOf(Config.getPartnerID(c)));

            Response resp = postNoTokenV2(c, getService(c), url, null, params);
            // Any code other than 200 is ignored silently: nothing is stored and no exception is
            // raised.
            if (resp.getCode() == 200)
            {
                JSONObject respJSON = new JSONObject(resp.getBody());

                // The verifier is read only to log its length, but getString still throws
                // JSONException if the key is absent, and the catch below rewraps it.
                String verifier = respJSON.getString("verifier");
                Log.d("loginPing verifier", "length " + verifier.length());

                // Only the identity ID is kept here; unlike the other login calls, no access token
                // is exchanged.
                storeIdentityId(c, respJSON.getString("identityID"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Every failure, including JSON errors, reaches the caller as a plain Exception with
            // the original as its cause.
            throw new Exception(e);
        }
    }

    /**
     * Returns the "account" object from the login reply, or null when that key is absent or JSON
     * null. When storeTokens is true, it first exchanges and stores the tokens.
     */
    public static JSONObject authenticateAccount(Context c, String username, String password, boolean storeTokens)
            throws Exception
    {
        JSONObject jsonObject = null;

        String bridgeApiUrl = Config.getBridgeApiUrl(c);
        String url = ECStringUtils.makeHttps(bridgeApiUrl) + c.getString(R.string.oauth_login);

        CONSUMER_KEY    = Config.getConsumerKey(c);
        CONSUMER_SECRET = Config.getConsumerSecret(c);

        try
        {
            Map<String, String> params = new HashMap<String, String>();

            appendBasicParameters(c, params);
            params.put("partnerID", String.valueOf(Config.getPartnerID(c)));
            // A null username or password is left out of the request rather than sent as an empty
            // value.
            if (username != null)
            {
                params.put("email", username);
            }
            if (password != null)
            {
                params.put("password", password);
            }

            Response resp = postNoTokenV2(c, getService(c), url, null, params);
            if (resp.getCode() == 200)
            {
                jsonObject = new JSONObject(resp.getBody());
            }
            else
            {
                // Thrown inside the try, so the caller receives it wrapped in an Exception whose
                // cause carries the status code.
                throw new HttpResponseException(resp.getCode(), resp.getMessage());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Exception(e);
        }

        // Runs outside the try, so JSONException or AuthenticationException from token storage
        // reaches the caller unwrapped.
        if (storeTokens)
        {
            processRequestVerifierAccessTokens(c, bridgeApiUrl, jsonObject);
        }

        // isNull is true both for a missing key and for an explicit JSON null.
        if (!jsonObject.isNull("account"))
        {
            return jsonObject.getJSONObject("account");
        }
        else
        {
            return null;
        }
    }

    /**
     * Signs in with no credentials, so the identity or visitor ID added by appendBasicParameters
     * is the only identity sent. Tokens are always stored, and the "account" object or null is
     * returned.
     */
    public static JSONObject authenticateAnonymousAccount(Context c)
            throws Exception
    {
        JSONObject jsonObject = null;

        String bridgeApiUrl = Config.getBridgeApiUrl(c);
        String url = ECStringUtils.makeHttps(bridgeApiUrl) + c.getString(R.string.oauth_login);

        CONSUMER_KEY    = Config.getConsumerKey(c);
        CONSUMER_SECRET = Config.getConsumerSecret(c);

        try
        {
            Map<String, String> params = new HashMap<String, String>();

            appendBasicParameters(c, params);
            params.put("partnerID", String.valueOf(Config.getPartnerID(c)));

            Response resp = postNoTokenV2(c, getService(c), url, null, params);

            if (resp.getCode() == 200)
            {
                jsonObject = new JSONObject(resp.getBody());
            }
            else
            {
                throw new HttpResponseException(resp.getCode(), resp.getMessage());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Exception(e);
        }

        // Unconditional here, unlike authenticateAccount, where the caller chooses.
        processRequestVerifierAccessTokens(c, bridgeApiUrl, jsonObject);

        if (!jsonObject.isNull("account"))
        {
            return jsonObject.getJSONObject("account");
        }
        else
        {
            return null;
        }
    }

    /**
     * Signs in with a social access token and ID and always stores the resulting tokens. It does
     * not assign the consumer key and secret, so getService sees whatever values those static
     * fields already hold.
     */
    public static JSONObject loginUsingFacebookV2(Context c, String fbToken, String fbId)
            throws Exception
    {
        JSONObject jsonObject = null;

        String bridgeApiUrl = Config.getBridgeApiUrl(c);
        String url = ECStringUtils.makeHttps(bridgeApiUrl) + c.getString(R.string.oauth_fblogin);

        try
        {
            Map<String, String> params = new HashMap<String, String>();

            appendBasicParameters(c, params);
            params.put("facebookAccessToken", fbToken);
            params.put("facebookID",          fbId);
            params.put("partnerID",           String.valueOf(Config.getPartnerID(c)));

            // Uses postV2, not postNoTokenV2 as the other login calls do.
            Response resp = postV2(c, getService(c), url, null, params);
            if (resp.getCode() == 200)
            {
                jsonObject = new JSONObject(resp.getBody());
            }
            else
            {
                throw new HttpResponseException(resp.getCode(), resp.getMessage());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Exception(e);
        }

        processRequestVerifierAccessTokens(c, bridgeApiUrl, jsonObject);

        if (!jsonObject.isNull("account"))
        {
            return jsonObject.getJSONObject("account");
        }
        else
        {
            return null;
        }
    }

    /**
     * Takes the consumer key, secret and partner ID from the caller instead of Config. It builds
     * its parameters by hand, so it sends "accessToken" rather than "facebookAccessToken", sends
     * no identity or visitor ID, and uses the application name without the "-Android" suffix.
     */
    @Deprecated
    public static JSONObject loginUsingFacebook(Context c, boolean storeTokens, String key, String secret,
                                                String partnerId, String fbToken, String fbId)
            throws Exception
    {
        JSONObject jsonObject = null;

        String bridgeApiUrl = Config.getBridgeApiUrl(c);
        String url = ECStringUtils.makeHttps(bridgeApiUrl) + c.getString(R.string.oauth_fblogin);

        CONSUMER_KEY    = key;
        CONSUMER_SECRET = secret;

        try
        {
            ApplicationInfo appInfo = c.getApplicationInfo();
            String headerAppName    = c.getPackageManager().getApplicationLabel(appInfo).toString();
            // Null when getAppDate cannot read the build date.
            String headerBuildDate  = getAppDate(appInfo);

            Map<String, String> params = new HashMap<String, String>();

            params.put("accessToken",          fbToken);
            params.put("facebookID",           fbId);
            params.put("siteLanguage",         Config.getSiteLanguage(c));
            params.put("applicationName",      headerAppName);
            params.put("applicationBuildDate", headerBuildDate);
            params.put("china",                String.valueOf(Config.isRegionCDNChina(c)));
            params.put("mobile",               "true");
            params.put("partnerID",            partnerId);

            Response resp = post(c, getService(c), url, null, params);
            if (resp.getCode() == 200)
            {
                jsonObject = new JSONObject(resp.getBody());
            }
            else
            {
                throw new HttpResponseException(resp.getCode(), resp.getMessage());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Exception(e);
        }

        if (storeTokens)
        {
            processRequestVerifierAccessTokens(c, bridgeApiUrl, jsonObject);
        }

        if (!jsonObject.isNull("account"))
        {
            return jsonObject.getJSONObject("account");
        }
        else
        {
            return null;
        }
    }

    /**
     * Posts the caller's map unchanged to the identity account endpoint, with no basic parameters
     * and no makeHttps. Returns the parsed reply on 200, or null for any other code.
     */
    public static JSONObject authenticateRegisterAccount(Context c, Map<String, String> parameters)
            throws Exception
    {
        JSONObject jsonObject = null;

        TimingLogger logger = new TimingLogger("TIMING", "Authenticate Register account");

        try
        {
            final String signupUrl = Config.getBridgeApiUrl(c) + c.getString(R.string.identity_account);
            logger.addSplit("Before post");
            Response resp = post(c, getService(c), signupUrl, null, parameters);
            logger.addSplit("After post");
            // Logs the elapsed time between the two splits under the "TIMING" tag.
            logger.dumpToLog();
            if (resp.getCode() == 200)
            {
                jsonObject = new JSONObject(resp.getBody());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Failures become an unchecked IllegalStateException here, unlike the login calls,
            // which throw a checked Exception.
            throw new IllegalStateException(e);
        }
        return jsonObject;
    }

    /**
     * Older form taking parallel name and value arrays; any exception is printed and turns into
     * false.
     */
    @Deprecated
    public static boolean resetPassword(Context c, String[] names, String[] values)
            throws Exception
    {
        boolean retValue = false;
        try
        {
            final String resetPasswordUrl = Config.getBridgeApiUrl(c) + c.getString(R.string.oauth_resetpassword);

            Response resp = post(c, getService(c), resetPasswordUrl, null, names, values);
            if (resp.getCode() == 200)
            {
                retValue = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            retValue = false;
        }
        return retValue;
    }

    /**
     * Returns true only on a 200 reply. Exceptions are printed and also yield false, so the caller
     * cannot tell a network error from a refusal.
     */
    public static boolean resetPassword(Context c, String email)
            throws Exception
    {
        try
        {
            final String resetPasswordUrl = Config.getBridgeApiUrl(c) + c.getString(R.string.oauth_resetpassword);

            Map<String, String> params = new HashMap<String, String>();
            params.put("email", email);

            Response resp = post(c, getService(c), resetPasswordUrl, null, params);

            if (resp.getCode() == 200)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true only on a 200 reply. Only AuthenticationException and HttpResponseException are
     * caught, which leave code at 0 and give false; any other exception reaches the caller.
     */
    public static boolean logoutUserRequest(Context c)
            throws Exception
    {
        int code = 0;

        final String url = Config.getBridgeApiUrl(c) + c.getString(R.string.oauth_logout);

        try
        {
            Response resp = post(c, getService(c), url, null);
            code = resp.getCode();
        }
        catch (AuthenticationException e)
        {
            e.printStackTrace();
        }
        catch (HttpResponseException e)
        {
            e.printStackTrace();
        }

        return code == 200;
    }

    // *********** Private section *********** ||

    private static void processRequestVerifierAccessTokens(Context c, String bridgeApiUrl, JSONObject jsonObject)
            throws JSONException, AuthenticationException
    {
        // Set before the verifier is exchanged below.
        setRequestAndAccessTokenUrl(c, bridgeApiUrl);

        Log.d("OAUTH", "jsonResponse keys: " + (jsonObject != null ? jsonObject.names() : null));

        // All three values are read before anything is stored, so a reply missing any of these
        // keys throws JSONException and stores nothing.
        String verifier      = jsonObject.getString("verifier");
        String arrivalId     = jsonObject.getString("arrivalID");
        String identityId    = jsonObject.getString("identityID");

        Verifier v           = new Verifier(verifier);
        OAuthRetryService os = getService(c);

        // store access token, arrivalId and identityId
        storeToken(c, os.getAccessToken(v));
        storeArrivalId(c, arrivalId);
        storeIdentityId(c, identityId);
    }

    /**
     * Both token URLs share one base, forced to https.
     */
    private static void setRequestAndAccessTokenUrl(Context c, String bridgeApiUrl) {
        String url = ECStringUtils.makeHttps(bridgeApiUrl);
        ACCESS_TOKEN_URL  = url + c.getString(R.string.oauth_accesstoken);
        REQUEST_TOKEN_URL = url + c.getString(R.string.oauth_requesttoken);
    }

    /**
     * Uses the modification time of the classes.dex entry inside the installed package file as the
     * build date. Any failure, such as an unreadable file or a missing entry, yields null.
     */
    private static String getAppDate(ApplicationInfo ai)
    {
        String dateString = null;

        try
        {
            ZipFile zf  = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateString = df.format(new Date(ze.getTime()));
            zf.close();
        }
        catch (Exception ex)
        {
        }
        return dateString;
    }

    private static void appendBasicParameters(Context c, Map<String, String> params)
    {
        ApplicationInfo appInfo = c.getApplicationInfo();
        String headerAppName    = c.getPackageManager().getApplicationLabel(appInfo).toString();
        String headerBuildDate  = getAppDate(appInfo);

        // A stored identity ID replaces the installation-based visitor ID; exactly one of the two
        // is sent.
        SharedPreferences prefs = c.getSharedPreferences("OAUTH_PREFS", Context.MODE_PRIVATE);
        String identityId = prefs.getString("identityId", null);

        if(identityId != null)
        {
            params.put("identityID", identityId);
        }
        else
        {
            params.put("visitorID", Installation.id(c));
        }

        params.put("siteLanguage",         Config.getSiteLanguage(c));
        // The "-Android" suffix marks the platform; the deprecated login sends the bare label.
        params.put("applicationName",      headerAppName + "-Android");
        params.put("applicationBuildDate", headerBuildDate);
        params.put("china",                String.valueOf(Config.isRegionCDNChina(c)));
        params.put("mobile",               String.valueOf(true));
    }

    /**
     * Null until an arrival ID has been stored under "arrivalId" in OAUTH_PREFS.
     */
    public static String getArrivalID(Context c)
    {
        SharedPreferences prefs = c.getSharedPreferences("OAUTH_PREFS", Context.MODE_PRIVATE);
        return prefs.getString("arrivalId", null);
    }
}
