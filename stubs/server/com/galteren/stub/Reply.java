/*
 * Part of the stand-in server of stubs/, a replacement of the app's back end for this machine.
 * Reply: what a route handler answers (status, content type, body, extra headers).
 */
package com.galteren.stub;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Reply
{
    private final int code;
    private final String contentType;
    private final String body;
    private byte[] raw;
    private final Map<String, String> headers = new LinkedHashMap<>();

    private Reply(int code, String contentType, String body)
    {
        this.code = code;
        this.contentType = contentType;
        this.body = body == null ? "" : body;
    }

    /** 200 with an org.json value (JSONObject, JSONArray, JSONObject.NULL, Number, Boolean). */
    public static Reply json(Object value)
    {
        return new Reply(200, "application/json; charset=utf-8", String.valueOf(value));
    }

    public static Reply text(int status, String contentType, String body)
    {
        return new Reply(status, contentType, body);
    }

    /** 200 with a binary body, e.g. a media file. */
    public static Reply bytes(String contentType, byte[] body)
    {
        Reply r = new Reply(200, contentType, null);
        r.raw = body;
        return r;
    }

    /** A plain-text reply whose body is the message, e.g. Reply.status(404, "no such unit"). */
    public static Reply status(int code, String message)
    {
        return new Reply(code, "text/plain; charset=utf-8", message);
    }

    /** Adds a response header (e.g. Cache-Control); returns this reply. */
    public Reply header(String name, String value)
    {
        headers.put(name, value);
        return this;
    }

    public int code()
    {
        return code;
    }

    public String contentType()
    {
        return contentType;
    }

    public String body()
    {
        return body;
    }

    public Map<String, String> headers()
    {
        return headers;
    }

    byte[] bytes()
    {
        return raw != null ? raw : body.getBytes(StandardCharsets.UTF_8);
    }
}
