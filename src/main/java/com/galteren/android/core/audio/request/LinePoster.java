/*
 * Uploads a recorded ogg file to the recognizer URL as a multipart POST and parses the reply into
 * a SpeakResult. post builds the form fields, sends the request through HttpClientHelper with
 * retries, times the round trip and always closes the client. The form carries a stream name built
 * from the account id and session time, along with the session and line identifiers and the file
 * itself. cancel aborts the request held in the post field, so it needs post to have created that
 * request first.
 */
package com.galteren.android.core.audio.request;

import android.net.http.AndroidHttpClient;

import com.galteren.android.core.audio.recognizer.SpeakResult;
import com.galteren.android.core.util.ECStringUtils;
import com.galteren.android.core.util.GA;
import com.galteren.android.core.util.HttpClientHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * This class encapsulates a specific request of posting an audio line to the recognizer
 * server.
 */
public class LinePoster {
	
	private File oggFile;
	private String recognizerUrl = null;
	private long sessionTime;
	private int accountId;
	private String userLanguage;
	
	/**
	 * Kept in a field so that cancel can abort the request in flight; it is null until post runs.
	 */
	private HttpPost post;
	
	public LinePoster(File oggFile, String recognizerUrl, long sessionTime, int accountId, String userLanguage) {
		
		this.oggFile = oggFile;
		this.sessionTime = sessionTime;
		this.accountId = accountId;
		this.userLanguage = userLanguage;
		this.recognizerUrl = recognizerUrl;
	}
	
	public void cancel() {
		post.abort();
	}
	
	public SpeakResult post(int dialogId, int lineId) {
		// Stays null on a timeout, on any other failure, or on a response without a body, so
		// callers must handle null.
		SpeakResult sr = null;
		AndroidHttpClient httpclient = null;
	    MultipartEntity reqEntity = new MultipartEntity();
		
		try {
			GA.startSpeedTracking("Response");
			reqEntity = setRequestEntityParts(reqEntity, dialogId, lineId);
			httpclient = HttpClientHelper.open(null);
			
			post = new HttpPost(recognizerUrl);
            post.setEntity(reqEntity);
			
            // The timing spans executeWithRetries and getEntity, so it includes retries but not
            // XML parsing.
            long requestStart= System.currentTimeMillis();
			HttpResponse response = HttpClientHelper.executeWithRetries(httpclient, post);
			HttpEntity resEntity = response.getEntity();
			long requestEnd= System.currentTimeMillis();
			GA.stopSpeedTracking("Recognizer", "Response", recognizerUrl);

			// Parse the response XML and create a SpeakResult object
			if (resEntity != null) {
				sr = SpeakResult.parseXml(resEntity.getContent());
				sr.setResponseTime(requestEnd - requestStart);
			}
		} catch (SocketTimeoutException e) {
			// A timeout is only recorded as an event, and null is returned.
			GA.trackEvent(null, "1:Android.Record", "RecordMaxSpeechTimeout", "dialogLineID: " + lineId, 1L);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			HttpClientHelper.close(httpclient);
		}
		
		return sr;
	}
	
    private MultipartEntity setRequestEntityParts(MultipartEntity reqEntity, 
    		int dialogId, int lineId) throws FileNotFoundException,
            UnsupportedEncodingException {
    	
        final int sessionTypeId = 1;
        final String fileType = "ogg";
        final String clientIp = "127.0.0.1";
        final String operatingSystem = "Android";
        final boolean transcript = true;
        final boolean translation = true;

        // sessionLineTimeKey comes from formatLongToDate with no time value, while sessionTimeKey
        // uses the session time.
        final String currTime = ECStringUtils.formatLongToDate(null, "yyyyMMddHHmmssSSS");
        final String streamName = getStreamName(Integer.toString(accountId), sessionTime, Integer
                .toString(sessionTypeId), Integer.toString(lineId), Integer.toString(dialogId));

        addPart(reqEntity, "fileType", fileType);
        addPart(reqEntity, "streamName", streamName);
        addPart(reqEntity, "sessionTimeKey", sessionTime);
        addPart(reqEntity, "sessionLineTimeKey", currTime);
        addPart(reqEntity, "accountID", accountId);
        addPart(reqEntity, "sessionTypeID", sessionTypeId);
        addPart(reqEntity, "dialogLineID", lineId);
        addPart(reqEntity, "dialogID", dialogId);
        addPart(reqEntity, "tunneling", false);
        addPart(reqEntity, "clientIP", clientIp);
        addPart(reqEntity, "os", operatingSystem);
        addPart(reqEntity, "transcript", transcript);
        addPart(reqEntity, "translation", translation);
        addPart(reqEntity, "nativeLanguage", userLanguage);
        reqEntity.addPart("recordingFile", new FileBody(oggFile));

        return reqEntity;
    }
	
    private void addPart(MultipartEntity entity, String key, Object value) throws UnsupportedEncodingException {
        // Every value is sent as its toString text, so booleans become "true" or "false" and
        // numbers their decimal digits; a null value, such as a null userLanguage, throws
        // NullPointerException here.
        entity.addPart(key, new StringBody(value.toString()));
    }
    
    private String getStreamName(String accountID, long sessionTimeKey, String sessionTypeID, String dialogLineID,
            String dialogID) {
        // Part1 is the full timestamp used in the file name, and part2 is the date path placed
        // between the suffix and the account folder.
        String sessionTimePart1 = ECStringUtils.formatLongToDate(sessionTimeKey, "yyyyMMddHHmmssSSS");
        String sessionTimePart2 = ECStringUtils.formatLongToDate(sessionTimeKey, "/yyyy/MM/dd/");
        String streamName = "";
        String accountSuffix = "";
        StringBuffer sb = null;
        
        // Last three digits of the account id, reversed and padded with zeros
        if (accountID.length() > 3) 
        {
            // Account 12345 keeps "345", which reverses to "543"; account 7 keeps "7", which is
            // padded to "700".
            accountSuffix = accountID.substring(accountID.length() - 3);
        } 
        else 
        {
            accountSuffix = accountID;
        }
        
        sb = new StringBuffer(accountSuffix);
        accountSuffix = sb.reverse().toString();
        
        // Zeros are appended on the right after reversing, so the suffix is always three
        // characters.
        while (accountSuffix.length() < 3) 
        {
            accountSuffix += "0";
        }
        
        streamName += accountSuffix;
        streamName += sessionTimePart2;
        streamName += accountID + "/";
        streamName += sessionTimePart1 + "_";
        streamName += accountID + "_";
        streamName += sessionTypeID + "_";
        streamName += dialogLineID + "_";
        streamName += dialogID;
        
        return streamName;
    }
}
