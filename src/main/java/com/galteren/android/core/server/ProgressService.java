/*
 * Fetches the stored progress state for a list of word models from the report-card API and records
 * the request's duration in analytics. A missing result is mapped to an empty array, and other
 * HTTP errors to null.
 */
package com.galteren.android.core.server;

import android.content.Context;

import com.galteren.android.core.R;
import com.galteren.android.core.data.models.AbstractModel;
import com.galteren.android.core.util.Config;
import com.galteren.android.core.util.ECStringUtils;
import com.galteren.android.core.util.GA;

import java.util.List;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.scribe.model.Response;

public class ProgressService extends Service
{
    /**
     * The word head IDs are joined as CSV into the request path through a formatted string
     * resource. Timing is stopped only on success and cancelled on either error branch.
     */
    public static JSONArray getWordState(Context c, List<AbstractModel> wordHeadIdList)
            throws JSONException, AuthenticationException
    {
        JSONArray jsonArray;
        GA.startSpeedTracking("GetWordState");
        try
        {
            Response resp = get(c, getService(c), Config.getReportcardApiUrl(c) + c.getString(R.string.report_word_state_api, ECStringUtils.getWordHeadIdCSV(c, wordHeadIdList)));

            // The CSV is built a second time, for the analytics label.
            String params = "WordHeadIDs:" + ECStringUtils.getWordHeadIdCSV(c, wordHeadIdList);
            GA.stopSpeedTracking("ProgressService", "GetWordState", params);

            // A malformed body throws JSONException to the caller after timing has already
            // stopped.
            jsonArray = new JSONArray(resp.getBody());
        }
        catch (HttpResponseException e)
        {
            // A 404 means no state exists for these words, so the caller gets an empty array
            // rather than null.
            if(e.getStatusCode() == 404)
            {
                jsonArray = new JSONArray();

                GA.cancelSpeedTracking("GetWordState");
            }
            else
            {
                e.printStackTrace();
                jsonArray = null;

                GA.cancelSpeedTracking("GetWordState");
            }
        }

        return jsonArray;
    }
}
