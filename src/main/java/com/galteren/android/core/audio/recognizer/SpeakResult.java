/*
 * Parses the recognizer's XML reply into a line id and a score, from which the grade and the
 * perfect flag are derived; the caller sets the response time after parsing.
 */
package com.galteren.android.core.audio.recognizer;

import android.util.Xml;

import com.galteren.android.core.util.ECStringUtils;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * The recognizer's assessment of one spoken line: the root element carries the line's id and its
 * score from 0 to 1, e.g. {@code <speakResult dialogLineID="300101" score="0.85">...}.
 */
public class SpeakResult {
    private long responseTime;
    private int lineId;
    private float score;

    /**
     * Reads the result; a reply without a line id or score, or that is no XML, throws.
     */
    public static SpeakResult parseXml(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        // Skips the prolog to the root element; only its attributes are read, nothing below it.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "speakResult");
        SpeakResult result = new SpeakResult();
        // A missing attribute gives null, which parseInt and parseFloat reject, so parseXml
        // throws.
        result.lineId = Integer.parseInt(parser.getAttributeValue(null, "dialogLineID"));
        result.score = Float.parseFloat(parser.getAttributeValue(null, "score"));
        return result;
    }

    public void setResponseTime(long ms) {
        responseTime = ms;
    }

    public int getLineId() {
        return lineId;
    }

    public float getScore() {
        return score;
    }

    public String getGrade() {
        return ECStringUtils.getGrade(score);
    }

    public boolean isPerfect() {
        // Only a full score counts; e.g. 0.85 does not.
        return score >= 1;
    }
}
