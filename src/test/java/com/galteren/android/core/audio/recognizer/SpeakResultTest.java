/*
 * Feeds SpeakResult.parseXml small XML replies built from strings, and checks the line id, grade
 * and perfect flag it reads, as well as that replies without a score or without a speakResult root
 * throw.
 */
package com.galteren.android.core.audio.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeakResultTest {

    /**
     * Turns the text into a UTF-8 byte stream, the form parseXml reads.
     */
    private static SpeakResult parse(String xml) throws Exception {
        return SpeakResult.parseXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void theLineAndItsScoreMakeTheGrade() throws Exception {
        SpeakResult r = parse("<?xml version=\"1.0\"?>\n<speakResult dialogID=\"3001\" dialogLineID=\"300103\" score=\"0.85\">"
                + "<word score=\"0.85\">suggest</word></speakResult>");
        assertEquals(300103, r.getLineId());
        // A score of 0.85 grades B and is not perfect, while 1.00 is perfect; an element with only
        // dialogLineID and score is enough to parse.
        assertEquals("B", r.getGrade());
        assertFalse(r.isPerfect());
        assertTrue(parse("<speakResult dialogLineID=\"1\" score=\"1.00\"/>").isPerfect());
    }

    @Test
    public void aReplyWithoutScoreOrNotAResultThrows() {
        for (String reply : new String[] { "<speakResult dialogLineID=\"1\"/>", "<error score=\"1\" dialogLineID=\"1\"/>", "no line 9 in dialog 3001" }) {
            // fail throws an AssertionError, which is an Error and not an Exception, so the catch
            // below never hides a reply that parsed.
            try {
                parse(reply);
                fail(reply);
            } catch (Exception e) {
                // expected
            }
        }
    }
}
