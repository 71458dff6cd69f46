package com.galteren.android.core.server;

import android.content.Context;
import android.util.Log;
import android.util.TimingLogger;

import com.galteren.android.core.R;
import com.galteren.android.core.account.Preferences;
import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.models.ModelHelper;
import com.galteren.android.core.data.models.Models;
import com.galteren.android.core.util.CipherUtil;
import com.galteren.android.core.util.Config;
import com.galteren.android.core.util.GA;
import com.galteren.android.core.util.LibUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.Response;

/**
 * Makes REST calls to ContentService.
 */
public class ContentService extends Service {

    /**
     * Fetches details about the account's enrolled course from the ContentService
     *
     * @param context The app's context
     * @param courseId COURSE ID of the course you wish to retrieve
     * @return COURSE object retrieved from ContentService
     * @throws JSONException
     * @throws AuthenticationException
     */
    public static JSONObject getCourse(Context context, int courseId) throws JSONException,
            AuthenticationException {
    	// The timer is cancelled only on an HTTP error. It is stopped right after the request, so
    	// the recorded time covers the network call and not the JSON parsing.
    	GA.startSpeedTracking("RemoteCourse");
    	JSONObject json = null;
        try {
        	// The course ID is appended as a path segment after the course_api string.
        	String url = Config.getBridgeApiUrl(context) + context.getString(R.string.course_api) + "/" + courseId;
            Response response = get(context, getService(context), url );
        	GA.stopSpeedTracking("ContentService", "RemoteCourse", url);
            json = createJsonObject(response);
        } catch (HttpResponseException e) {
            e.printStackTrace();
            GA.cancelSpeedTracking("RemoteCourse");
        }

        // Null here means the request failed with an HTTP error. A malformed body throws
        // JSONException instead.
        return json;
    }
    
    /**
     * Fetches details about the goal from the ContentService.
     *
     * @param context The app's context
     * @param partnerID The partnerID identifying the goal.
     * @return The complete goal's json.
     * @throws AuthenticationException
     */
    public static JSONArray getTopicList(Context context, int partnerID) throws JSONException,
            AuthenticationException {
        try {
        	String url = Config.getBridgeApiUrl(context) + context.getString(R.string.goal_api) + "/?partnerID=" + partnerID;
            Response response = get( context, getService(context), url ); 
            // The resource has been cached based on the Cache-Control information,
            // but we should use it before it expires, so set our cache max-age.
            System.out.println("====================== " + response.getHeaders());
            
            // The max-age is stored in milliseconds. It is 0 when the Cache-Control header is
            // absent or has no max-age.
            ModelHelper.setTopicMaxAge(parseMaxAge(response.getHeader("Cache-Control")));
        	
            return createJsonArray(response);
        } catch (HttpResponseException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    // Returns the max-age of a Cache-Control header in milliseconds, 0 if absent
    private static long parseMaxAge(String maxAgeHeader) {
		if (maxAgeHeader == null) {
			return 0;
		}
		// Only the first "max-age=<digits>" in the header is used. For example, "public,
		// max-age=3600" gives 3600000 ms.
		Pattern maxAgePattern = Pattern.compile("max-age=[\\d]+");
		Matcher m = maxAgePattern.matcher(maxAgeHeader);
		long maxAge = 0;
		if(m.find()){
			String maxAgeStr = m.group();
			// The matched text always has a single '=' followed by digits, so index 1 is the
			// number. A digit run too long for a long throws NumberFormatException.
			maxAge = Long.parseLong(maxAgeStr.split("=")[1]) * 1000;
		}
		return maxAge;
	}

    /**
     * Fetches dialog data from the ContentService.
     *
     * @param context       The app's context
     * @param dialogId      The id of the dialog to be fetched.
     * @param complete      Whether the complete dialog should be fetched.
     * @return              JSON of a Dialog
     * @throws JSONException
     */
    public static JSONObject getDialog(Context context, int dialogId, boolean complete) throws JSONException {
        GA.startSpeedTracking("RemoteDialog");
        JSONObject json = null;
        // The URL and the request path are chosen by the same open/closed test, so the URL matches
        // the endpoint that is called.
        String url = getOpenOrCloseEndPointDialogURL(context, dialogId);
        Map<String,String> parameterMap = new HashMap<String, String>();
        // The flag is sent as the literal "true" or "false".
        parameterMap.put("complete",Boolean.toString(complete));
        try {
        	Response response = getOpenOrCloseEndPointResponse(context, url, parameterMap);
        	// Tracking is stopped before parsing, so a JSONException from the body still leaves
        	// the timing recorded.
        	GA.stopSpeedTracking("ContentService", "RemoteDialog", url + ", DialogID:" + dialogId);
            json = createJsonObject(response);
        } catch (HttpResponseException e) {
            e.printStackTrace();
            GA.cancelSpeedTracking("RemoteDialog");
        }
        return json;
    }

    /**
     * Fetches vocab quiz data for an activity from the ContentService
     *
     * @param context       The app's context
     * @param activityId    The id of the activity for vocab quiz data
     * @param courseId      The course ID associated with this activity,
     *                      if the course does not contain any dialogs, a null value must be passed
     * @return              JSON quiz data
     * @throws JSONException
     * @throws AuthenticationException
     */
    public static String getVocabQuiz(Context context, int activityId, Integer courseId) throws JSONException, AuthenticationException {
    	GA.startSpeedTracking("RemoteQuiz");
        try {
        	String url = Config.getBridgeApiUrl(context);
        	// A non-null courseId selects the format that takes both IDs. Null selects the
        	// activity-only format.
        	if(courseId != null) {
        		url += context.getString(R.string.vocab_quiz_with_course_api, activityId, courseId);
        	} else {
        		url += context.getString(R.string.vocab_quiz_api, activityId);
        	}
            
            Response response = get(context, getService(context), url);
            GA.stopSpeedTracking("ContentService", "RemoteQuiz", url + ", ActivityID:" + activityId);
            // The quiz is returned as the raw body text. Callers parse it themselves.
            return response.getBody();
        } catch (HttpResponseException e) {
            e.printStackTrace();
        }
        // This line is reached only after an HTTP error, because success returns above.
        GA.cancelSpeedTracking("RemoteQuiz");
        return null;
    }

    /**
     * Fetches list of active classes for an account.
     *
     * @param context   App context
     * @param acc       Account to fetch classes for.
     * @return          JSON object of classes.
     * @throws JSONException
     * @throws AuthenticationException
     */
    public static JSONArray getActiveClassForAccount(Context context, Models.Account acc) throws JSONException, AuthenticationException {
        JSONArray json = null;
        // The class_api string is formatted with the account ID.
        String url = Config.getBridgeApiUrl(context) + context.getString(R.string.class_api, acc.getId());

        try {
            Response response = get(context, getService(context), url);
            json = createJsonArray(response);
        } catch (HttpResponseException e) {
            e.printStackTrace();
        }

        return json;
    }
    
    /**
     * Fetches all courses enrolled for the current account.
     * @param context App context
     * @param acc Account to fetch courses for.
     * @return The JSONArray containing all enrolled courses.
     * @throws JSONException
     * @throws AuthenticationException
     */
    public static JSONArray getCoursesForAccount(Context context, Models.Account acc) throws JSONException, AuthenticationException {
        JSONArray cumulativeCourseJSON = null;
        try {
        	//Call courses for each class
        	List<Integer> classIds = acc.getClassList();
        	// The array starts empty, so an account without classes gets an empty array rather
        	// than null.
        	cumulativeCourseJSON = new JSONArray();
        	//If not in a class (LT)
        	if (classIds != null) {
            	// There is one request per class, and the results are concatenated in class-list
            	// order.
            	for (int i = 0; i < classIds.size(); i++) {
            		String url = Config.getBridgeApiUrl(context) + context.getString(R.string.course_api, classIds.get(i));
                    Response response = get(context, getService(context), url);
                    
                    JSONArray courseJSON = createJsonArray(response);
                    // The first non-empty result is adopted as is. Later results are appended to
                    // it.
                    if (cumulativeCourseJSON.length() == 0) {
                    	cumulativeCourseJSON = courseJSON;
                    } else {
                    	//Combine results
                        for(int j = 0; j < courseJSON.length(); j++) {
                        	cumulativeCourseJSON.put(courseJSON.get(j));
                        }
                    }
            	}
        	}
        } catch (HttpResponseException e) {
            e.printStackTrace();
            // An HTTP error on any class discards the courses already gathered, and the caller
            // gets null.
            cumulativeCourseJSON = null;
        }
        return cumulativeCourseJSON;
    }

    /**
     * Fetches the courses of a single class. An ID of 0 means no class and yields an empty array.
     */
    public static JSONArray getCoursesForAccountWithActiveClass(Context context, int activeClassId) throws JSONException, AuthenticationException {
        JSONArray cumulativeCourseJSON = null;
        try {
            cumulativeCourseJSON = new JSONArray();
            //If not in a class (LT)
            if (activeClassId != 0) {
                String url = Config.getBridgeApiUrl(context) + context.getString(R.string.course_api, activeClassId);
                Response response = get(context, getService(context), url);

                JSONArray courseJSON = createJsonArray(response);
                if (cumulativeCourseJSON.length() == 0) {
                    cumulativeCourseJSON = courseJSON;
                } else {
                    //Combine results
                    for(int j = 0; j < courseJSON.length(); j++) {
                        cumulativeCourseJSON.put(courseJSON.get(j));
                    }
                }
            }
        } catch (HttpResponseException e) {
            e.printStackTrace();
            cumulativeCourseJSON = null;
        }
        return cumulativeCourseJSON;
    }

    /**
     * Searches dialogs and records the response's cache lifetime and fetch time on serviceKey.
     * goalId may be null. sortType, page, pageSize and difficultyLevel must not be null, because
     * unboxing or dereferencing them would throw NullPointerException.
     */
    public static JSONArray searchDialogsForServiceKey(Context context, Models.ServiceKey serviceKey, Integer goalId, Integer sortType, 
    													Content.DifficultyLevel difficultyLevel, Integer page, Integer pageSize) throws AuthenticationException, JSONException{
    	JSONArray jsonArray = null;
    	try {
        	Map<String, String> parameterMap = new HashMap<String, String>();
    		TimingLogger timings = new TimingLogger("TIMING","Content Service"); //timing
        	timings.addSplit("Before Get Dialogs");
			String url = Config.getBridgeApiUrl(context) + context.getString(R.string.dialog_api);
            if(goalId != null){
                parameterMap.put("goalID",Integer.toString(goalId));
            }
            parameterMap.put("sortBy",Integer.toString(sortType));
            parameterMap.put("page",Integer.toString(page));
            parameterMap.put("pageSize",Integer.toString(pageSize));
            parameterMap.put("difficulty",difficultyLevel.getRangeCSV());
            // The open endpoint needs the site language, region, partner and mobile parameters in
            // addition to the search ones. Without a partner the request is signed instead.
            if(Config.getOpenEndPoint(context) && Config.getPartnerID(context) != null){
            	
				appendOpenEndPointRequiredParameters(context, parameterMap);
			}

			// Tablets ask for the medium video URL and phones for the small one.
			parameterMap.put("fields", context.getString(R.string.dialog_api_fields, (LibUtils.isTablet(context) ? "mediumVideoURL" : "smallVideoURL")));
			// use the parameterMap
			Response response = getOpenOrCloseEndPointResponse(context, url, parameterMap);
			timings.addSplit("After Get Dialogs");
			timings.dumpToLog();
          
            // The resource has been cached based on the Cache-Control information,
            // but we should use it before it expires, so set our cache max-age.
            serviceKey.setMaxAge(String.valueOf(parseMaxAge(response.getHeader("Cache-Control"))));
            // The fetch time and max-age together let the caller tell when the stored dialog list
            // has expired.
            serviceKey.setFetchTime(String.valueOf(System.currentTimeMillis()));
			if (Config.getOpenEndPoint(context)) {
				// The open endpoint returns an encrypted body, which must be decrypted before it
				// can be parsed.
				jsonArray = createJsonArrayFromEncryptedResponse(response
						.getBody()); //the result is encrypted
			} else {
				jsonArray = createJsonArray(response);
			}
		} catch (HttpResponseException e) {
			e.printStackTrace();
		}
		return jsonArray;
    	
    }
    /**
     * Fetches a JSON array of dialogs from the ContentService.  Depending on
     * the parameters passed in, this will return a series of dialogs with sort and
     * difficulty ratings based on those values.
     *
     * @param context       The app's context
     * @param difficulties  The difficulty values to search for.
     * @param sortBy  How the results should be sorted.
     * @param page   Which page number the results are on
     * @param pageSize      The amount to return per page
     * @param goalId        The goal ID associated with these dialogs (pass in -1 to fetch default goal)
     * @return              JSON dialogs data
     * @throws JSONException
     * @throws AuthenticationException
     */
    public static JSONArray searchDialogs(Context context, int[] difficulties, int sortBy, int page, int pageSize, int goalId) throws JSONException, AuthenticationException {
        try {
            Response response;
            // The capacity assumes about two characters per value. For example, {1,2,3} becomes
            // "1,2,3", and an empty array gives "".
            StringBuffer diffs = new StringBuffer(difficulties.length*2);
            for (int i = 0; i < difficulties.length; i++)
            {
                diffs.append(difficulties[i]);
                if (i < difficulties.length-1)
                {
                    diffs.append(',');
                }
            }

            // A goalId of -1 selects the all-goals format. Any other value is placed into the
            // goal-specific format.
            if (goalId == -1) {
                response = get( context, getService(context), Config.getBridgeApiUrl(context) + context.getString(R.string.dialog_api_all, sortBy, page, pageSize, diffs.toString(),LibUtils.isTablet(context) ? "mediumVideoURL" : "smallVideoURL", null));
            } else {
                response = get( context, getService(context), Config.getBridgeApiUrl(context) + context.getString(R.string.dialog_api_with_fields, goalId, sortBy, page, pageSize, diffs.toString(),LibUtils.isTablet(context) ? "mediumVideoURL" : "smallVideoURL", null));
            }
            
            // The resource has been cached based on the Cache-Control information,
            // but we should use it before it expires, so set our cache max-age.
            ModelHelper.setDialogMaxAge(parseMaxAge(response.getHeader("Cache-Control")));
            // These values are kept in ModelHelper, not on a key. Each call overwrites the
            // previous search's values.
            ModelHelper.setDialogFetchedTime(System.currentTimeMillis());
            
            return createJsonArray(response);

        } catch (HttpResponseException e) {
            e.printStackTrace();
        }

        return null;
    }


    
    /**
     * Fetches a JSON array of units from the ContentService.
     *
     * @param context       The app's context
     * @param courseId      The id of the course.
     * @return              JSON units data
     * @throws JSONException
     * @throws AuthenticationException
     */
    public static JSONArray getUnits(Context context, int courseId) throws JSONException, AuthenticationException {
    	GA.startSpeedTracking("RemoteUnits");
    	JSONArray jsonArray = null;
        try {
        	String url = Config.getBridgeApiUrl(context) + context.getString(R.string.unit_api);
            // The course ID is sent as the "courseID" query parameter.
            Response response = get( context, getService(context), url, "courseID", Integer.toString(courseId));
            
            //Data may return 404 even if api is working properly
        	GA.stopSpeedTracking("ContentService", "RemoteUnits", url + ", CourseID:" + courseId );
            jsonArray = createJsonArray(response);
        } catch (HttpResponseException e) {
        	// A 404 yields an empty array, while other HTTP errors yield null. This lets callers
        	// tell "no units" apart from a failure.
        	if (e.getStatusCode() == 404) {
        		GA.cancelSpeedTracking("RemoteUnits");
        		return new JSONArray();
        	} else {
        		e.printStackTrace();
                GA.cancelSpeedTracking("RemoteUnits");
        	}  	
        }

        return jsonArray;
    }

    /**
     * Fetches a JSON array of lines from the ContentService.
     *
     * @param context       The app's context
     * @param dialogId      The id of the dialog.
     * @return              JSON lines data
     * @throws JSONException
     * @throws AuthenticationException
     */
    public static JSONArray getLines(Context context, int dialogId) throws JSONException, AuthenticationException {
    	GA.startSpeedTracking("RemoteLines");
    	JSONArray jsonArray = null;
        try {
        	String url = Config.getBridgeApiUrl(context) + context.getString(R.string.line_api);
            // The dialog ID is sent as the "dialogID" query parameter.
            Response response = get( context, getService(context), url, "dialogID", Integer.toString(dialogId));

            
            //Data may return 404 even if api is working properly
        	GA.stopSpeedTracking("ContentService", "RemoteLines", url + ", DialogID:" + dialogId);
        	jsonArray = createJsonArray(response);
        } catch (HttpResponseException e) {
        	// As in getUnits, a 404 means "no lines" and gives an empty array. Other HTTP errors
        	// give null.
        	if (e.getStatusCode() == 404) {
        		GA.cancelSpeedTracking("RemoteLines");
        		return new JSONArray();
        	} else {
        		e.printStackTrace();
                GA.cancelSpeedTracking("RemoteLines");
        	}
        }

        return jsonArray;
    }

    /**
     * Fetches a JSON array of words associated with the line
     *
     * @param context       The app's context
     * @param lineID      The id of the line
     * @return              JSON words data
     * @throws JSONException
     * @throws AuthenticationException
     */
    public static JSONArray getWords(Context context, int lineID) throws JSONException, AuthenticationException {
    	GA.startSpeedTracking("RemoteWords");
    	JSONArray jsonArray = null;
        try {
        	String url = Config.getBridgeApiUrl(context) + context.getString(R.string.word_api);
            // The line ID is sent as the "dialogLineID" query parameter.
            Response response = get( context, getService(context), url, "dialogLineID", Integer.toString(lineID));

            //Data may return 404 even if api is working properly
        	GA.stopSpeedTracking("ContentService", "RemoteWords", url + ", dialogLineID:" + lineID);
        	jsonArray = createJsonArray(response);
        } catch (HttpResponseException e) {
        	// A 404 means "no words" and gives an empty array. Other HTTP errors give null.
        	if (e.getStatusCode() == 404) {
        		GA.cancelSpeedTracking("RemoteWords");
        		return new JSONArray();
        	} else {
        		e.printStackTrace();
                GA.cancelSpeedTracking("RemoteWords");
        	}  	
        }

        return jsonArray;
    }

    
    /**
     * Fetches a JSON array of activities from the ContentService.
     *
     * @param context       The app's context
     * @param unitId      The id of the unit.
     * @return              JSON activities data
     * @throws JSONException
     * @throws AuthenticationException
     */
    public static JSONArray getActivities(Context context, int unitId) throws JSONException, AuthenticationException {
        GA.startSpeedTracking("RemoteUnitActivities");
        JSONArray jsonArray = null;
        // On the open endpoint, unitId is embedded in the URL. On the closed endpoint, it travels
        // as the "unitId" parameter.
        String url = getOpenOrCloseEndPointActivitiesURL(context, unitId);
        Map<String,String> parameterMap = new HashMap<String, String>();
        parameterMap.put("unitId",Integer.toString(unitId));
        // The response stays null if the request throws, and the null check below handles that
        // case.
        Response response =null;
        try
        {
            response = getOpenOrCloseEndPointResponse(context, url, parameterMap);
        } catch (HttpResponseException e) {
            e.printStackTrace();
        }
        // A missing response or body cancels the timer and returns null without attempting to
        // parse.
        if(response == null || response.getBody() == null ){
            GA.cancelSpeedTracking("RemoteUnitActivities");
        	jsonArray = null;
        }else {

            GA.stopSpeedTracking("ContentService", "RemoteUnitActivities", url + ", UnitID:" + unitId);
            jsonArray = createJsonArray(response);
        }
        return jsonArray;
    }

    /**
     * Fetches a JSON array of activities from the ContentService for the dialog
     *
     * @param context       The app's context
     * @param dialogId      The id of the dialog.
     * @return              JSON Array for the activities
     * @throws JSONException
     * @throws AuthenticationException
     */
    public static JSONArray getDialogActivities(Context context, int dialogId) throws JSONException, AuthenticationException {
        GA.startSpeedTracking("RemoteDialogActivities");
        JSONArray jsonArray = null;
        String url = getOpenOrCloseEndPointActivitiesURL(context, dialogId);
        Map<String,String> parameterMap = new HashMap<String, String>();
        // The dialog ID is sent as the "dialogID" parameter. On the open endpoint it is also
        // embedded in the URL.
        parameterMap.put("dialogID",Integer.toString(dialogId));
        try {

            Response response = getOpenOrCloseEndPointResponse(context, url, parameterMap);
            GA.stopSpeedTracking("ContentService", "RemoteDialogActivities", url + ", DialogID:" + dialogId);
            jsonArray = createJsonArray(response);
        } catch (HttpResponseException e) {
            e.printStackTrace();
            GA.cancelSpeedTracking("RemoteDialogActivities");
        }

        return jsonArray;
    }

    public static JSONArray getTutorScheduleJSONArray(Context context, String paramurl) throws JSONException, AuthenticationException {
    	JSONArray jsonArray = null;
        try {
        	String url = "https://tutor.example/rest/timeslot";
        	String[] keys = {"sessionType","fromDate","isReschedule"};
        	String[] values = {"LT", "2014-02-26T07:13:36.085Z", "false"};
        	Response response = get( context, getService(context), url, keys, values); 
            
        	jsonArray = createJsonArray(response);
        } catch (HttpResponseException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }
    
    /**
     * Adds the parameters the open endpoint requires. The partner ID must be set, because unboxing
     * a null Integer for Integer.toString throws NullPointerException.
     */
    private static void appendOpenEndPointRequiredParameters(Context context, Map<String, String> parameterMap)
	{
		parameterMap.put("siteLanguage", Config.getSiteLanguage(context) );

		parameterMap.put("china",Boolean.toString(Config.isRegionCDNChina(context)));

		parameterMap.put("partnerID",Integer.toString(Config.getPartnerID(context)));
        // "mobile" is always sent as "true".
        parameterMap.put("mobile","true");
	}

    private static String getOpenOrCloseEndPointDialogURL(Context context, int dialogId)
    {
        Preferences pref = new Preferences(context);
        String url;
        // The closed endpoint is used when the open endpoint is off, the user is logged in, or no
        // partner is set. This test must stay identical in getOpenOrCloseEndPointActivitiesURL and
        // getOpenOrCloseEndPointResponse so that the URL and the request agree.
        if (!Config.getOpenEndPoint(context) || pref.isUserLoggedIn() || Config.getPartnerID(context)==null)
		{
            url = Config.getBridgeApiUrl(context) + context.getString(R.string.dialog_api) + "/" + dialogId;
        } else {
            // The open URL carries the dialog ID, the site language, the China CDN flag as "true"
            // or "false", and the partner ID.
            url = Config.getBridgeApiUrl(context) + context.getString(R.string.dialog_open_endpoint_api,
        			dialogId, Config.getSiteLanguage(context),""+Config.isRegionCDNChina(context), Config.getPartnerID(context));
        }
        return url;
    }

    private static String getOpenOrCloseEndPointActivitiesURL(Context context, int parentId)
    {
        Preferences pref = new Preferences(context);
        String url;
        // This is the same three-way test as for dialogs, so activity URLs and requests pick the
        // same endpoint.
        if (!Config.getOpenEndPoint(context) || pref.isUserLoggedIn() || Config.getPartnerID(context)==null)
        {
            url = Config.getBridgeApiUrl(context) + context.getString(R.string.activity_api);
        } else {
            url = Config.getBridgeApiUrl(context) + context.getString(R.string.activity_open_endpoint_api,
                    parentId, Config.getSiteLanguage(context),""+Config.isRegionCDNChina(context), Config.getPartnerID(context));
        }
        return url;
    }

    /**
     * Requests the url from the open endpoint when it is enabled, the user is not logged in
     * and a partner is set; otherwise from the authenticated service.
     *
     * @return The response, null if the authenticated request failed
     */
    private static Response getOpenOrCloseEndPointResponse(
            Context context, String url, Map<String, String> parameterMap)
            throws JSONException, HttpResponseException {

		Response response = null;

		Preferences pref = new Preferences(context);
		// This must match the test used to build the URL passed in; otherwise a closed URL could
		// be sent to the open path or the reverse.
		if (!Config.getOpenEndPoint(context)
				|| pref.isUserLoggedIn()
				|| Config.getPartnerID(context)==null) {

			// Failures on the authenticated path are logged and give null. Only the open-endpoint
			// call can pass an HttpResponseException to the caller.
			try {
				response = get(context, getService(context), url, parameterMap);
			} catch (AuthenticationException e) {
				e.printStackTrace();
			} catch (HttpResponseException e) {
				e.printStackTrace();
			}
		} else {
			response = getOpenEndPointResponse(context, url, parameterMap);
		}
		return response;
	}
    
    /**
     * Takes an HTTP Response object and converts it into a JSONObject, if possible.
     *
     * @param response      The response object from service server
     * @return              JSONObject from the response, null if response was not parseable
     * @throws JSONException
     */
    private static JSONObject createJsonObject(Response response) throws JSONException {
        JSONObject json = null;
        // A null response or body gives null. A body that is not a JSON object throws
        // JSONException.
        if(response != null) {
            String jsonBody = getResponseBody(response);
            if( jsonBody != null )
                json = new JSONObject( jsonBody);
        } else {
            warning("Cannot create a JSON Object.  Response was null.");
        }

        return json;
    }

    /**
     * Takes an HTTP Response object and converts it into a JSONArray, if possible.
     *
     * @param response      The response object from service server
     * @return              JSONArray from the response, null if response was not parseable
     * @throws JSONException
     */
    private static JSONArray createJsonArray(Response response) throws JSONException {
        JSONArray json = null;
        // A null response or body gives null. A body that is not a JSON array throws
        // JSONException.
        if(response != null) {
            String jsonBody = getResponseBody(response);
            if( jsonBody != null )
                json = new JSONArray( jsonBody );
        } else {
            warning("Cannot create a JSON Array.  Response was null.");
        }

        return json;
    }

    private static JSONArray createJsonArrayFromEncryptedResponse(String encryptedResponseBody) throws JSONException { 
        JSONArray json = null;       
        if(encryptedResponseBody != null){
        	String jsonBody = null;
			// A decryption failure is logged and gives null. Decrypted text that is not a JSON
			// array still throws JSONException.
			try {
				jsonBody = CipherUtil.decrypt(encryptedResponseBody);
			} catch (Exception e) {
				e.printStackTrace();
			}                        
            if( jsonBody != null )
                json = new JSONArray( jsonBody );
        } else {
            warning("Cannot create a JSON Array.  Response was null.");
        } 
        return json;
    }


    /**
     * Returns the text body of a Response object as a String.
     *
     * @param response      The response object
     * @return              The response body
     */
    private static String getResponseBody(Response response) {
        String body = null;

        if( response != null ) {
            // An IllegalStateException from reading the body is logged and turned into null.
            try {
                body = response.getBody();
            } catch( IllegalStateException ise ) {
                warning("Response body encountered an Illegal State Exception.");
            }
        } else {
            warning("Cannot read body.  Response was null.");
        }


        return body;
    }

    /**
     * Writes a warning message in the Android log (not crash analytics)
     *
     * @param message       The message to be logged.
     */
    private static void warning(String message) {
        String TAG = "Content Service";
        // The message goes to the Android log only.
        Log.w(TAG, message);
    }
}
