/*
 * Part of the stand-in server of stubs/, a replacement of the app's back end for this machine.
 * DialogApi: goals (topics), dialogs, their lines and words, and the dialog search, from
 * stubs/data/dialogs.json (goals with their partner; dialogs with a goal, a difficulty 1-3, view
 * count, publishing date, lines with times in ms and each line's words). Signed under /api; under
 * /open signed or unsigned, where the search answers with its body encrypted (AES/CBC, random IV
 * in front, Base64, with the open endpoint's key that the app's CipherUtil shares), and
 * /open/activities/<id> hands on to CourseApi's activities of a dialog. /open/media/<file>
 * serves media made here: a silent WAV per line, a header-only MP4 per dialog and size. Searches
 * and goals carry Cache-Control: max-age from the data file.
 */
package com.galteren.stub;

import static com.galteren.stub.CourseApi.find;
import static com.galteren.stub.CourseApi.list;
import static com.galteren.stub.CourseApi.parseId;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class DialogApi
{
    /** The open endpoint's key, as the app's CipherUtil has it. */
    private static final byte[] OPEN_KEY = "open-endpoint-v1".getBytes(StandardCharsets.US_ASCII);
    /** searchDialogs' most-viewed sort order (the app's Constants.SORT_BY_*); others sort most recent first. */
    private static final int SORT_POPULAR = 4;
    private static final Pattern MEDIA = Pattern.compile("(dialog|line)-(\\d+)(-small|-medium)?\\.(mp4|wav)");
    private static final int WAV_RATE = 8000;
    /** The fields every search result has; "fields" names more (the video URL of the device's size). */
    private static final List<String> BASIC_FIELDS = List.of("id", "title", "duration", "difficulty", "viewCountsTotal");

    private static JSONObject data;
    private static String baseUrl;

    private DialogApi()
    {
    }

    static void register(StubServer s) throws Exception
    {
        data = (JSONObject) StubState.readData("dialogs.json");
        baseUrl = s.baseUrl();
        s.route("GET", "/api/goals", DialogApi::goals);
        s.route("GET", "/api/dialogs", c -> c.rest().isEmpty() ? search(c, null) : dialog(c, null));
        s.route("GET", "/api/lines", DialogApi::lines);
        s.route("GET", "/api/words", DialogApi::words);
        s.route("GET", "/open/dialogs", DialogApi::open);
        s.route("GET", "/open/activities", DialogApi::openActivities);
        s.route("GET", "/open/media", DialogApi::media);
    }

    /** The dialog of stubs/data/dialogs.json with that id, else null. */
    static JSONObject dialog(int id) throws Exception
    {
        return find(data.getJSONArray("dialogs"), id);
    }

    /** GET /api/goals/?partnerID=<id>: the partner's goals. */
    private static Reply goals(Call c) throws Exception
    {
        JSONArray result = new JSONArray();
        for (JSONObject g : partnerGoals(c.query("partnerID")))
        {
            result.put(new JSONObject().put("id", g.getInt("id")).put("name", g.getString("name")));
        }
        return cached(Reply.json(result), "goals");
    }

    private static List<JSONObject> partnerGoals(String partnerId) throws Exception
    {
        List<JSONObject> goals = list(data.getJSONArray("goals"));
        goals.removeIf(g -> !String.valueOf(g.optInt("partnerID")).equals(partnerId));
        return goals;
    }

    /**
     * /open/dialogs and /open/dialogs/<id>, on the open endpoint's base: a signed request (the app
     * signs when its user is logged in) is served as under /api; an unsigned one needs a
     * partnerID and sees only the dialogs of the partner's goals. The search's body is encrypted.
     */
    private static Reply open(Call c) throws Exception
    {
        Reply refused = openRefusal(c);
        if (refused != null)
        {
            return refused;
        }
        Set<Integer> goals = openGoals(c);
        if (!c.rest().isEmpty())
        {
            return dialog(c, goals);
        }
        Reply r = search(c, goals);
        return r.code() != 200 ? r : cached(Reply.text(200, "text/plain; charset=utf-8", encrypt(r.body())), "dialogs");
    }

    /** /open/activities/<dialogId>: the dialog's activities, as CourseApi serves them for dialogID. */
    private static Reply openActivities(Call c) throws Exception
    {
        Reply refused = openRefusal(c);
        JSONObject d = dialog(parseId(c.rest().replaceFirst("^/", "")));
        Set<Integer> goals = openGoals(c);
        if (refused != null || d == null || goals != null && !goals.contains(d.getInt("goalID")))
        {
            return refused != null ? refused : Reply.status(404, "no such dialog");
        }
        String query = "dialogID=" + d.getInt("id");
        return CourseApi.activities(new Call("GET", "/api/activities", "/api/activities", query, c.headers(), new byte[0]));
    }

    /** Why an open endpoint request is refused (a bad signature, a missing partnerID), else null. */
    private static Reply openRefusal(Call c)
    {
        if (c.header("Authorization") != null)
        {
            String error = OAuthCheck.verify(c, false);
            return error == null ? null : Reply.status(401, error);
        }
        return c.query("partnerID") == null ? Reply.status(400, "missing partnerID") : null;
    }

    /** The goals an open endpoint request may see: the partner's when unsigned, all (null) when signed. */
    private static Set<Integer> openGoals(Call c) throws Exception
    {
        if (c.header("Authorization") != null)
        {
            return null;
        }
        Set<Integer> goals = new HashSet<>();
        for (JSONObject g : partnerGoals(c.query("partnerID")))
        {
            goals.add(g.getInt("id"));
        }
        return goals;
    }

    /**
     * The dialog search: difficulty (CSV; all when absent or empty), goalID, sortBy (2 most
     * recent, 4 most viewed), page (from 1) of pageSize, each dialog with the basic fields and
     * those listed in fields.
     */
    private static Reply search(Call c, Set<Integer> goals) throws Exception
    {
        int sortBy = parseId(c.query("sortBy"));
        int page = parseId(c.query("page"));
        int pageSize = parseId(c.query("pageSize"));
        Set<String> difficulties = new HashSet<>();
        String csv = c.query("difficulty");
        if (csv != null && !csv.isEmpty())
        {
            difficulties.addAll(List.of(csv.split(",")));
        }
        String goalId = c.query("goalID");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject d : list(data.getJSONArray("dialogs")))
        {
            if ((difficulties.isEmpty() || difficulties.contains(String.valueOf(d.getInt("difficulty"))))
                    && (goalId == null || goalId.equals(String.valueOf(d.getInt("goalID"))))
                    && (goals == null || goals.contains(d.getInt("goalID"))))
            {
                found.add(d);
            }
        }
        found.sort(sortBy == SORT_POPULAR ? Comparator.comparingInt(d -> -d.optInt("viewCountsTotal"))
                : Comparator.comparing((JSONObject d) -> d.optString("published")).reversed());
        Set<String> fields = new HashSet<>(BASIC_FIELDS);
        fields.addAll(List.of(c.query("fields").split(",")));
        JSONArray result = new JSONArray();
        for (int i = (page - 1) * pageSize; i < Math.min(found.size(), page * pageSize); i++)
        {
            JSONObject full = dialogJson(found.get(i));
            JSONObject d = new JSONObject();
            for (String f : fields)
            {
                if (full.has(f))
                {
                    d.put(f, full.get(f));
                }
            }
            result.put(d);
        }
        return cached(Reply.json(result), "dialogs");
    }

    /** GET .../dialogs/<id>[?complete=true|false]: one dialog (of the goals given, if any). */
    private static Reply dialog(Call c, Set<Integer> goals) throws Exception
    {
        JSONObject d = dialog(parseId(c.rest().substring(1)));
        return d == null || goals != null && !goals.contains(d.getInt("goalID"))
                ? Reply.status(404, "no such dialog") : Reply.json(dialogJson(d));
    }

    /** GET /api/lines?dialogID=<id>: the dialog's lines in order. */
    private static Reply lines(Call c) throws Exception
    {
        JSONObject d = dialog(parseId(c.query("dialogID")));
        if (d == null)
        {
            return Reply.status(404, "no such dialog");
        }
        JSONArray result = new JSONArray();
        List<JSONObject> lines = list(d.getJSONArray("lines"));
        for (int i = 0; i < lines.size(); i++)
        {
            JSONObject l = lines.get(i);
            result.put(new JSONObject().put("id", l.getInt("id")).put("dialogID", d.getInt("id")).put("sequence", i + 1)
                    .put("transcript", l.getString("transcript")).put("startTime", l.getInt("startTime"))
                    .put("endTime", l.getInt("endTime")).put("audioURL", mediaUrl("line-" + l.getInt("id") + ".wav"))
                    .put("speakable", l.getBoolean("speakable")));
        }
        return Reply.json(result);
    }

    /** GET /api/words?dialogLineID=<id>: the line's words. */
    private static Reply words(Call c) throws Exception
    {
        int lineId = parseId(c.query("dialogLineID"));
        JSONObject line = line(lineId);
        if (line == null)
        {
            return Reply.status(404, "no such line");
        }
        JSONArray result = new JSONArray();
        for (JSONObject w : list(line.getJSONArray("words")))
        {
            result.put(new JSONObject(w.toString()).put("dialogLineID", lineId));
        }
        return Reply.json(result);
    }

    /** GET /open/media/<file>: dialog-<id>-small.mp4, dialog-<id>-medium.mp4, line-<id>.wav. */
    private static Reply media(Call c) throws Exception
    {
        Matcher m = MEDIA.matcher(c.rest().substring(Math.min(1, c.rest().length())));
        boolean dialog = m.matches() && m.group(1).equals("dialog");
        JSONObject d = dialog ? find(data.getJSONArray("dialogs"), parseId(m.group(2))) : null;
        JSONObject l = m.matches() && !dialog ? line(parseId(m.group(2))) : null;
        if (d != null && m.group(4).equals("mp4") && m.group(3) != null)
        {
            return Reply.bytes("video/mp4", mp4(length(d)));
        }
        if (l != null && m.group(4).equals("wav") && m.group(3) == null)
        {
            return Reply.bytes("audio/wav", wav(l.getInt("endTime") - l.getInt("startTime")));
        }
        return Reply.status(404, "no such media");
    }

    private static JSONObject dialogJson(JSONObject d) throws Exception
    {
        int id = d.getInt("id");
        int seconds = (length(d) + 500) / 1000;
        return new JSONObject().put("id", id).put("title", d.getString("title"))
                .put("duration", String.format("%d:%02d", seconds / 60, seconds % 60))
                .put("difficulty", d.getInt("difficulty")).put("viewCountsTotal", d.getInt("viewCountsTotal"))
                .put("goalID", d.getInt("goalID"))
                .put("smallVideoURL", mediaUrl("dialog-" + id + "-small.mp4"))
                .put("mediumVideoURL", mediaUrl("dialog-" + id + "-medium.mp4"));
    }

    /** The dialog's length in ms: its last line's end. */
    private static int length(JSONObject d) throws Exception
    {
        JSONArray lines = d.getJSONArray("lines");
        return lines.getJSONObject(lines.length() - 1).getInt("endTime");
    }

    static JSONObject line(int id) throws Exception
    {
        for (JSONObject d : list(data.getJSONArray("dialogs")))
        {
            JSONObject l = find(d.getJSONArray("lines"), id);
            if (l != null)
            {
                return l;
            }
        }
        return null;
    }

    private static String mediaUrl(String file)
    {
        return baseUrl + "/open/media/" + file;
    }

    private static Reply cached(Reply r, String kind) throws Exception
    {
        return r.header("Cache-Control", "public, max-age=" + data.getJSONObject("cacheMaxAge").getInt(kind));
    }

    private static String encrypt(String text) throws Exception
    {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(OPEN_KEY, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(16 + encrypted.length).put(iv).put(encrypted).array());
    }

    /** A silent 8 kHz 16-bit mono WAV of the given length. */
    static byte[] wav(int ms)
    {
        int size = WAV_RATE * ms / 1000 * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(WAV_RATE).putInt(WAV_RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        return b.array();
    }

    /** An MP4 of the given length without tracks: ftyp and a movie header (time scale 1000). */
    private static byte[] mp4(int ms)
    {
        ByteBuffer b = ByteBuffer.allocate(24 + 8 + 108);
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200).put("isommp41".getBytes(StandardCharsets.US_ASCII));
        b.putInt(8 + 108).put("moov".getBytes(StandardCharsets.US_ASCII));
        b.putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(ms)
                .putInt(0x00010000).putShort((short) 0x0100).put(new byte[10]);
        for (int v : new int[] { 0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000 })
        {
            b.putInt(v);
        }
        return b.put(new byte[24]).putInt(1).array();
    }
}
