/*
 * Fetches the activity assessment scores from the report-card API and records the request's
 * duration in analytics.
 */
package com.galteren.android.core.server;

import android.content.Context;

import com.galteren.android.core.R;
import com.galteren.android.core.account.AccountAccess;
import com.galteren.android.core.util.Config;
import com.galteren.android.core.util.GA;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.Response;

public class ReportService extends Service
{
    /**
     * Returns the parsed assessment object, or null when the server replies with an HTTP error;
     * JSON errors reach the caller.
     */
    public static JSONObject getAssessment(Context c)
            throws JSONException, AuthenticationException
    {
        JSONObject jsonObject;
        GA.startSpeedTracking("GetActivityAssessmentScore");
        try
        {
            Response resp = get(c, getService(c), Config.getReportcardApiUrl(c) + c.getString(R.string.report_activity_assessment_api));

            // Timing stops before parsing, labelled with the current account's ID.
            GA.stopSpeedTracking("ReportService", "GetActivityAssessmentScore", "AccountID:" + AccountAccess.getCurrentAccount(c).getId());

            jsonObject = new JSONObject(resp.getBody());
        }
        catch (HttpResponseException e)
        {
            e.printStackTrace();
            jsonObject = null;

            // Cancelled rather than stopped, so failed requests are not counted as timed calls.
            GA.cancelSpeedTracking("GetActivityAssessmentScore");
        }
        return jsonObject;
    }
}
