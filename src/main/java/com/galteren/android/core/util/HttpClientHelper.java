/*
 * Creates, uses and closes Android HTTP clients. The caller opens a client, passes it with each
 * request to executeWithRetries, and closes it when done.
 */
package com.galteren.android.core.util;

import android.net.http.AndroidHttpClient;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpClientHelper {
    private static final int MAX_TRIES = 3;

    public static AndroidHttpClient open(String userAgent) {
        return AndroidHttpClient.newInstance(userAgent);
    }

    /**
     * Retries on I/O errors, up to MAX_TRIES attempts in all. A timeout is not retried.
     */
    public static HttpResponse executeWithRetries(AndroidHttpClient client, HttpUriRequest request) throws IOException {
        IOException last = null;
        // With MAX_TRIES at 3, three failed attempts in a row rethrow the third error, and a
        // success on any attempt returns at once.
        for (int i = 0; i < MAX_TRIES; i++) {
            try {
                return client.execute(request);
            } catch (SocketTimeoutException e) {
                // A timeout is rethrown immediately, before the general IOException branch can
                // catch it.
                throw e;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    public static void close(AndroidHttpClient client) {
        if (client != null) {
            client.close();
        }
    }
}
