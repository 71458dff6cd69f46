package com.galteren.android.core.audio.recognizer;

import java.io.InputStream;

/**
 * The recognizer's assessment of one spoken line.
 */
public class SpeakResult {
    private long responseTime;

    public static SpeakResult parseXml(InputStream in) throws Exception {
        throw new UnsupportedOperationException("recognizer result: issue 6");
    }

    public void setResponseTime(long ms) {
        responseTime = ms;
    }

    public long getResponseTime() {
        return responseTime;
    }
}
