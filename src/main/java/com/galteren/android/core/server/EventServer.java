/*
 * Sends event log entries as one JSON array to the report card event endpoint and drains the local
 * event queue batch by batch. The list and single-entry overloads pass the entries' JSON to the
 * string overload, which wraps it in brackets and posts it; only a 200 response counts as sent.
 * sendBatchEvents takes batches until an empty one comes back, removing sent batches and retrying
 * the rest.
 */
package com.galteren.android.core.server;

import android.content.Context;

import com.galteren.android.core.R;
import com.galteren.android.core.data.events.EventQueue;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.util.Config;
import com.galteren.android.core.util.GA;

import java.util.List;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.scribe.model.Response;

public class EventServer extends Service {

	public static boolean sendEvent(Context context, List<InternalModels.EventLogEntry> eventLogEntries) throws JSONException, AuthenticationException {
		StringBuffer eventsSB = new StringBuffer();
		for(InternalModels.EventLogEntry eventLogEntry : eventLogEntries) {
			eventsSB.append(eventLogEntry.getJson()).append(",");
		}
		// The list must not be empty: with no comma, lastIndexOf gives -1 and deleteCharAt throws.
		// For entries {a} and {b}, "{a},{b}," becomes "{a},{b}", posted as "[{a},{b}]".
		eventsSB.deleteCharAt(eventsSB.lastIndexOf(",")); //Remove the trailing ","
		return sendEvent(context, eventsSB.toString());
	}
	
	public static boolean sendEvent(Context context, InternalModels.EventLogEntry eventLogEntry) throws JSONException, AuthenticationException {
		return sendEvent(context, eventLogEntry.getJson());
	}
	
	public static boolean sendEvent(Context context, String eventsJson) throws JSONException, AuthenticationException {
		try {
            Response response = post( context,
                    getService(context),
                    Config.getReportcardApiUrl(context) + context.getString(R.string.event_api),
                    "[" + eventsJson + "]" );
            System.out.println("RESPONSE CODE: " + response.getCode());
            // Any other code, even another 2xx, returns false, so sendBatchEvents queues the batch
            // for a retry.
            if(response.getCode() == 200){
                return true;
            }

        } catch (HttpResponseException e) {
        	//Bad JSON
        	if(e.getStatusCode() == 405) {
        		// A 405 becomes a JSONException, which sendBatchEvents handles by queueing the
        		// batch for a retry.
        		throw new JSONException(e.getMessage());
        	} else {
        		e.printStackTrace();
        	}
        }
		return false;
	}
	/**
	 * Sends the queued events in batches, removing each batch the server accepted and
	 * queueing the others for a retry.
	 */
	public static void sendBatchEvents(Context context) throws AuthenticationException{
		//Get event from sqlite database
		List<InternalModels.EventLogEntry> events = EventQueue.getNextEventBatch(context);
		
		while(events.size() > 0) {
			try {
				//Send to server
				boolean isSent = sendEvent(context, events);
				if(isSent) {
					EventQueue.remove(context, events);
				} else {
					EventQueue.retry(context, events);
				}
			} catch (AuthenticationException e) {
				e.printStackTrace();
				//Does not retry
				GA.trackEvent(null, "1:Android.EventService", "SendFailedAuthenticationException", "accountId: ?", 1);
				// Rethrowing stops the loop and leaves this batch neither removed nor retried.
				throw e;
			} catch (JSONException e) {
				e.printStackTrace();
				EventQueue.retry(context, events);
				GA.trackEvent(null, "1:Android.EventService", "SendFailedJSONException", "events: " + events, 1);
			}
			//Get next batch
			events = EventQueue.getNextEventBatch(context);
		}
	}
}
