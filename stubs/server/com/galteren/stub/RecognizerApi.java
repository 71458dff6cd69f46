/*
 * Part of the stand-in server of stubs/, a replacement of the app's back end for this machine.
 * RecognizerApi: the speech recognizer, POST /recognizer with the multipart form LinePoster sends
 * (the session fields, dialogID, dialogLineID and the recordingFile). No recognition is possible
 * here: the result is built from the posted fields and the line of stubs/data/dialogs.json. The
 * recording (16-bit mono PCM WAV) is measured in 20 ms frames; the line's score is the share of
 * the line's length (its end less its start) that the voiced frames (RMS above VOICED) fill, at
 * most 1, given to the line and to each of its words.
 */
package com.galteren.stub;

import static com.galteren.stub.CourseApi.list;
import static com.galteren.stub.CourseApi.parseId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class RecognizerApi
{
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final int VOICED = 500;

    private RecognizerApi()
    {
    }

    static void register(StubServer s)
    {
        s.route("POST", "/recognizer", RecognizerApi::recognize);
    }

    private static Reply recognize(Call c) throws Exception
    {
        Map<String, byte[]> form = parts(c.header("Content-Type"), c.bodyBytes());
        if (form == null || !form.containsKey("recordingFile") || !form.containsKey("dialogLineID") || !form.containsKey("dialogID"))
        {
            return Reply.status(400, "a multipart form with dialogID, dialogLineID and recordingFile is required");
        }
        String dialogId = text(form, "dialogID");
        String lineId = text(form, "dialogLineID");
        JSONObject line = DialogApi.line(parseId(lineId));
        if (line == null)
        {
            return Reply.status(404, "no line " + lineId);
        }
        ByteBuffer wav = ByteBuffer.wrap(form.get("recordingFile")).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.limit() < 44 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157 || wav.getShort(20) != 1
                || wav.getShort(22) != 1 || wav.getShort(34) != 16)
        {
            return Reply.status(400, "the recording is not 16-bit mono PCM WAV");
        }
        int frame = wav.getInt(24) / 50;
        int voiced = 0;
        for (int start = 44; start + 2 * frame <= wav.limit(); start += 2 * frame)
        {
            double sum = 0;
            for (int i = 0; i < frame; i++)
            {
                double x = wav.getShort(start + 2 * i);
                sum += x * x;
            }
            voiced += Math.sqrt(sum / frame) > VOICED ? 1 : 0;
        }
        double score = Math.min(1.0, voiced * 20.0 / (line.getInt("endTime") - line.getInt("startTime")));
        String s = String.format(Locale.US, "%.2f", score);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<speakResult dialogID=\"")
                .append(dialogId).append("\" dialogLineID=\"").append(lineId).append("\" streamName=\"")
                .append(escape(text(form, "streamName"))).append("\" score=\"").append(s).append("\">\n");
        for (JSONObject w : list(line.getJSONArray("words")))
        {
            xml.append("  <word score=\"").append(s).append("\">").append(escape(w.getString("name"))).append("</word>\n");
        }
        return Reply.text(200, "text/xml; charset=utf-8", xml.append("</speakResult>\n").toString());
    }

    /** The parts of a multipart/form-data body by name, or null when it is not one. */
    private static Map<String, byte[]> parts(String type, byte[] body)
    {
        Matcher b = BOUNDARY.matcher(type == null ? "" : type);
        if (type == null || !type.startsWith("multipart/form-data") || !b.find())
        {
            return null;
        }
        Map<String, byte[]> parts = new HashMap<>();
        String all = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("\r\n--" + b.group(1))))
        {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(end < 0 ? "" : part.substring(0, end));
            if (name.find())
            {
                parts.put(name.group(1), part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static String text(Map<String, byte[]> form, String name)
    {
        byte[] v = form.get(name);
        return v == null ? "" : new String(v, StandardCharsets.UTF_8);
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
