/*
 * Formats and parses times and dates, maps numbers to labels, and tracks a clock offset. Every
 * date pattern goes through utcFormat in UTC with the US locale, so results do not depend on the
 * device's zone or language. setServerOffset stores an offset in private preferences,
 * getSynchronizedDateLong adds it to the device clock, and isReadyToQuiz compares a parsed date
 * against that corrected time.
 */
package com.galteren.android.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.galteren.android.core.R;
import com.galteren.android.core.data.models.AbstractModel;
import com.galteren.android.core.data.models.InternalModels;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * String and date helpers. Dates are in UTC. "Synchronized" times are this device's clock moved by
 * the offset to the server's clock that the server layer records from its replies.
 */
public class ECStringUtils {
    private static final String TIME_PREFS = "TIME_PREFS";
    private static final String SERVER_OFFSET = "serverOffset";

    public static String formatLongToDate(Long millis, String pattern) {
        // A null time formats the current device time, without the server offset.
        return utcFormat(pattern).format(new Date(millis == null ? System.currentTimeMillis() : millis));
    }

    /**
     * A duration in ms as m:ss, or h:mm:ss from an hour on.
     */
    public static String formatTime(long ms) {
        // Fractions of a second are dropped: 3,725,400 ms is 3725 s, so h=1, m=2, s=5 and the
        // result is 1:02:05; 65,000 ms gives 1:05.
        long seconds = ms / 1000;
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * Parses "h:mm:ss", "m:ss" or plain seconds (fractions allowed) into ms; null or unreadable
     * text gives 0.
     */
    public static long parseStringTimeToLong(String time) {
        if (time == null || time.trim().length() == 0) {
            return 0;
        }
        try {
            double seconds = 0;
            for (String part : time.trim().split(":")) {
                // Each colon multiplies the running total by 60: "1:02:05" gives (1·60+2)·60+5 =
                // 3725 s, or 3,725,000 ms, and "90.5" gives 90,500 ms. An empty inner part, as in
                // "1::2", throws and returns 0, while a trailing colon is dropped by split, so
                // "1:" gives 1000.
                seconds = seconds * 60 + Double.parseDouble(part);
            }
            return Math.round(seconds * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getDifficultyString(Context context, int difficulty) {
        // Values at or below 1 are beginner, 2 is intermediate, and anything above is advanced.
        if (difficulty <= 1) {
            return context.getString(R.string.difficulty_beginner);
        } else if (difficulty == 2) {
            return context.getString(R.string.difficulty_intermediate);
        }
        return context.getString(R.string.difficulty_advanced);
    }

    /**
     * The word head ids of the given root quiz words, comma separated.
     */
    public static String getWordHeadIdCSV(Context context, List<AbstractModel> rootQuizWords) {
        StringBuilder sb = new StringBuilder();
        for (AbstractModel model : rootQuizWords) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            // Each element must be a RootQuizWord or the cast throws; an empty list gives an empty
            // string.
            sb.append(((InternalModels.RootQuizWord) model).getWordDetail(context).getWordHeadId());
        }
        return sb.toString();
    }

    public static String makeHttps(String url) {
        if (url != null && url.startsWith("http://")) {
            return "https://" + url.substring("http://".length());
        }
        return url;
    }

    /**
     * A letter for a score ratio from 0 to 1: A from 0.9, B from 0.8, C from 0.7, D from 0.6, else F.
     */
    public static String getGrade(float ratio) {
        // Boundaries are inclusive, so 0.8 gives B and 0.79 gives C.
        if (ratio >= 0.9f) {
            return "A";
        } else if (ratio >= 0.8f) {
            return "B";
        } else if (ratio >= 0.7f) {
            return "C";
        } else if (ratio >= 0.6f) {
            return "D";
        }
        return "F";
    }

    public static long getSynchronizedDateLong(Context context, String date, String pattern) throws ParseException {
        return getDateLong(date, pattern);
    }

    public static long getSynchronizedDateLong(Context context) {
        // The offset defaults to 0 until setServerOffset is called, so until then this equals the
        // device clock.
        return System.currentTimeMillis() + getServerOffset(context);
    }

    public static String getSynchronizedDateString(Context context, String pattern) {
        return formatLongToDate(getSynchronizedDateLong(context), pattern);
    }

    public static long getDateLong(String date, String pattern) throws ParseException {
        return utcFormat(pattern).parse(date).getTime();
    }

    /**
     * True once the ready date has passed in synchronized time; an unreadable date counts as ready.
     */
    public static boolean isReadyToQuiz(Context context, String readyDate, String pattern) {
        try {
            // A ready date exactly equal to the synchronized now counts as ready.
            return getDateLong(readyDate, pattern) <= getSynchronizedDateLong(context);
        } catch (ParseException e) {
            return true;
        }
    }

    /**
     * Records how far the server's clock is ahead of this device's, in ms.
     */
    public static void setServerOffset(Context context, long offset) {
        context.getSharedPreferences(TIME_PREFS, Context.MODE_PRIVATE).edit().putLong(SERVER_OFFSET, offset).commit();
    }

    private static long getServerOffset(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(TIME_PREFS, Context.MODE_PRIVATE);
        return prefs.getLong(SERVER_OFFSET, 0);
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // these static methods may be called from any thread.
        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df;
    }
}
