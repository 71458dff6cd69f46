/*
 * Part of the stand-in server of stubs/, a replacement of the app's back end for this machine.
 * CourseApi: classes, courses, units, activities, vocabulary quizzes, assessment band, from
 * stubs/data/courses.json (classes with their course ids; courses with units, each unit's
 * activities, each vocabulary quiz activity with its words). The active class of an account is the
 * account's "activeClassID"; POST /control/accounts/<id>/activeclass (classID=...) changes it, a
 * control path of the stand-in only (not a back-end call, no OAuth).
 */
package com.galteren.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class CourseApi
{
    private static JSONObject data;
    private static int quizType;
    private static String baseUrl;

    private CourseApi()
    {
    }

    static void register(StubServer s) throws Exception
    {
        data = (JSONObject) StubState.readData("courses.json");
        quizType = data.getJSONObject("activityTypes").getInt("vocabQuiz");
        baseUrl = s.baseUrl();
        s.route("GET", "/api/accounts", CourseApi::classes);
        s.route("GET", "/api/courses", CourseApi::courses);
        s.route("GET", "/api/units", CourseApi::units);
        s.route("GET", "/api/activities", CourseApi::activities);
        s.route("GET", "/api/quizzes", CourseApi::quiz);
        s.route("GET", "/report/assessment", CourseApi::assessment);
        s.route("POST", "/control/accounts", CourseApi::setActiveClass);
    }

    /** GET /api/accounts/<id>/classes: the account's classes, the active one with "isActive" true. */
    private static Reply classes(Call c) throws Exception
    {
        String[] parts = c.rest().split("/");
        JSONObject account = c.account();
        if (parts.length != 3 || !parts[2].equals("classes"))
        {
            return Reply.status(404, "no such path");
        }
        if (account == null || !parts[1].equals(String.valueOf(account.getInt("id"))))
        {
            return Reply.status(403, "not this token's account");
        }
        JSONArray ids = account.optJSONArray("classList");
        JSONArray result = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++)
        {
            JSONObject cls = find(data.getJSONArray("classes"), ids.getInt(i));
            if (cls != null)
            {
                result.put(new JSONObject().put("id", cls.getInt("id")).put("name", cls.getString("name"))
                        .put("isActive", cls.getInt("id") == account.optInt("activeClassID")));
            }
        }
        return Reply.json(result);
    }

    /** GET /api/courses: the courses of the token account's active class; /api/courses/<id>: one course. */
    private static Reply courses(Call c) throws Exception
    {
        if (!c.rest().isEmpty())
        {
            JSONObject course = find(data.getJSONArray("courses"), parseId(c.rest().replaceFirst("^/", "")));
            return course == null ? Reply.status(404, "no such course") : Reply.json(course(course));
        }
        JSONArray result = new JSONArray();
        JSONObject account = c.account();
        JSONObject cls = account == null ? null : find(data.getJSONArray("classes"), account.optInt("activeClassID"));
        for (int i = 0; cls != null && i < cls.getJSONArray("courses").length(); i++)
        {
            result.put(course(find(data.getJSONArray("courses"), cls.getJSONArray("courses").getInt(i))));
        }
        return Reply.json(result);
    }

    /** GET /api/units?courseID=<id>. */
    private static Reply units(Call c) throws Exception
    {
        JSONObject course = find(data.getJSONArray("courses"), parseId(c.query("courseID")));
        if (course == null)
        {
            return Reply.status(404, "no such course");
        }
        JSONArray result = new JSONArray();
        JSONArray units = course.getJSONArray("units");
        for (int i = 0; i < units.length(); i++)
        {
            JSONObject u = units.getJSONObject(i);
            result.put(new JSONObject().put("id", u.getInt("id")).put("name", u.getString("name"))
                    .put("courseID", course.getInt("id")));
        }
        return Reply.json(result);
    }

    /**
     * GET /api/activities?unitId=<id>: the unit's activities; ?dialogID=<id>: the dialog's watch,
     * learn and speak activities (those whose child is the dialog, in any unit; for a dialog of
     * stubs/data/dialogs.json that no unit holds, its own, id dialogId * 10 + type, unit 0).
     */
    static Reply activities(Call c) throws Exception
    {
        JSONArray result = new JSONArray();
        String dialogId = c.query("dialogID");
        if (dialogId != null)
        {
            for (JSONObject course : list(data.getJSONArray("courses")))
            {
                for (JSONObject u : list(course.getJSONArray("units")))
                {
                    for (JSONObject a : list(u.getJSONArray("activities")))
                    {
                        if (a.getInt("typeID") != quizType && dialogId.equals(String.valueOf(a.optInt("childID"))))
                        {
                            result.put(activity(u, a));
                        }
                    }
                }
            }
            int id = parseId(dialogId);
            if (result.length() == 0 && DialogApi.dialog(id) != null)
            {
                JSONObject types = data.getJSONObject("activityTypes");
                for (String mode : new String[] {"watch", "learn", "speak"})
                {
                    result.put(new JSONObject().put("id", id * 10 + types.getInt(mode)).put("unitID", 0)
                            .put("typeID", types.getInt(mode)).put("childID", id).put("name", mode));
                }
            }
            return Reply.json(result);
        }
        JSONObject unit = unit(parseId(c.query("unitId")));
        if (unit == null)
        {
            return Reply.status(404, "no such unit");
        }
        for (JSONObject a : list(unit.getJSONArray("activities")))
        {
            result.put(activity(unit, a));
        }
        return Reply.json(result);
    }

    private static JSONObject activity(JSONObject unit, JSONObject a) throws Exception
    {
        return new JSONObject().put("id", a.getInt("id")).put("unitID", unit.getInt("id")).put("typeID", a.getInt("typeID"))
                .put("childID", a.optInt("childID")).put("name", a.getString("name"));
    }

    /**
     * GET /api/quizzes/<activityId>[?courseID=<id>]: the vocabulary quiz of a quiz activity (of that
     * course, when given). Each root quiz word's id is activityId * 100 + its position; its word
     * carries an audio URL under /open and four choices: the word and the next three of the quiz,
     * in alphabetical order.
     */
    private static Reply quiz(Call c) throws Exception
    {
        int activityId = parseId(c.rest().replaceFirst("^/", ""));
        String courseId = c.query("courseID");
        JSONObject activity = null;
        for (JSONObject course : list(data.getJSONArray("courses")))
        {
            for (JSONObject u : list(course.getJSONArray("units")))
            {
                JSONObject a = find(u.getJSONArray("activities"), activityId);
                if (a != null && (courseId == null || courseId.equals(String.valueOf(course.getInt("id")))))
                {
                    activity = a;
                }
            }
        }
        if (activity == null || activity.getInt("typeID") != quizType)
        {
            return Reply.status(404, "no such quiz");
        }
        List<JSONObject> words = list(activity.getJSONArray("words"));
        JSONArray roots = new JSONArray();
        for (int i = 0; i < words.size(); i++)
        {
            JSONObject w = words.get(i);
            List<String> choices = new ArrayList<>();
            for (int k = 0; k < Math.min(4, words.size()); k++)
            {
                choices.add(words.get((i + k) % words.size()).getString("word"));
            }
            choices.sort(null);
            JSONObject word = new JSONObject().put("id", w.getInt("id")).put("wordHeadID", w.getInt("wordHeadID"))
                    .put("name", w.getString("word")).put("definition", w.getString("definition"))
                    .put("example", w.getString("example"))
                    .put("audioURL", baseUrl + "/open/audio/" + w.getInt("id") + ".mp3")
                    .put("choices", new JSONArray(choices));
            roots.put(new JSONObject().put("id", activityId * 100 + i + 1).put("quizWord", word));
        }
        return Reply.json(new JSONObject().put("id", activityId).put("name", activity.getString("name"))
                .put("courseID", courseId == null ? JSONObject.NULL : Integer.valueOf(courseId))
                .put("rootQuizWords", roots));
    }

    /**
     * GET /report/assessment: the band the level check stored for the token's account
     * (StubState.module "assessment", account id to band), else the account's "wordFrequencyBand".
     */
    private static Reply assessment(Call c) throws Exception
    {
        JSONObject account = c.account();
        if (account == null)
        {
            return Reply.status(404, "no assessment for an anonymous session");
        }
        Map<Integer, Integer> bands = StubState.module("assessment", ConcurrentHashMap::new);
        Integer band = bands.get(account.getInt("id"));
        return Reply.json(new JSONObject().put("wordFrequencyBand", band != null ? band : account.optInt("wordFrequencyBand")));
    }

    /** POST /control/accounts/<id>/activeclass with classID: makes one of the account's classes active. */
    private static Reply setActiveClass(Call c) throws Exception
    {
        String[] parts = c.rest().split("/");
        JSONObject account = parts.length == 3 && parts[2].equals("activeclass") ? StubState.account(parseId(parts[1])) : null;
        if (account == null)
        {
            return Reply.status(404, "no such account");
        }
        int classId = parseId(c.form("classID"));
        JSONArray ids = account.optJSONArray("classList");
        for (int i = 0; ids != null && i < ids.length(); i++)
        {
            if (ids.getInt(i) == classId)
            {
                synchronized (StubState.class)
                {
                    account.put("activeClassID", classId);
                }
                return Reply.json(new JSONObject().put("activeClassID", classId));
            }
        }
        return Reply.status(400, "not a class of the account");
    }

    private static JSONObject course(JSONObject course) throws Exception
    {
        return new JSONObject().put("id", course.getInt("id")).put("name", course.getString("name"));
    }

    private static JSONObject unit(int id) throws Exception
    {
        for (JSONObject course : list(data.getJSONArray("courses")))
        {
            JSONObject u = find(course.getJSONArray("units"), id);
            if (u != null)
            {
                return u;
            }
        }
        return null;
    }

    static JSONObject find(JSONArray items, int id) throws Exception
    {
        for (JSONObject o : list(items))
        {
            if (o.getInt("id") == id)
            {
                return o;
            }
        }
        return null;
    }

    static List<JSONObject> list(JSONArray items) throws Exception
    {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < items.length(); i++)
        {
            result.add(items.getJSONObject(i));
        }
        return result;
    }

    /** An id from the path or a parameter; -1 when absent or not a number. */
    static int parseId(String s)
    {
        try
        {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }
}
