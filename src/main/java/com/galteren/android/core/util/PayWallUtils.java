/*
 * Decides paywall hits from a comma-separated list of dialog ids kept in Preferences. PlayerPM's
 * store calls addCompletedDialog when learn or speak reaches 100 percent, and isPayWallHit reads
 * the same list.
 */
package com.galteren.android.core.util;

import android.content.Context;
import android.text.TextUtils;

import com.galteren.android.core.account.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The paywall of an account that is not activated. Learn and speak are free on FREE_DIALOGS
 * dialogs: a dialog counts once its learn or speak mode is completed (Preferences'
 * wlsCompletedDialogIds). With that many counted, learn and speak of any other dialog hit the
 * paywall; the counted ones stay open.
 */
public class PayWallUtils {

    public static final int FREE_DIALOGS = 3;

    public static boolean isPayWallHit(Context context, int dialogId) {
        List<String> completed = getCompletedDialogIds(context);
        // With "4,7,9" completed, dialog 5 is blocked and dialog 7 stays open; with only two ids
        // recorded, nothing is blocked.
        return completed.size() >= FREE_DIALOGS && !completed.contains(String.valueOf(dialogId));
    }

    /**
     * Counts the dialog whose learn or speak mode was just completed.
     */
    public static void addCompletedDialog(Context context, int dialogId) {
        List<String> completed = getCompletedDialogIds(context);
        // Each id is kept once, so completing the same dialog again never uses up another free
        // slot.
        if (!completed.contains(String.valueOf(dialogId))) {
            completed.add(String.valueOf(dialogId));
            new Preferences(context).setWlsCompletedDialogIds(TextUtils.join(",", completed));
        }
    }

    private static List<String> getCompletedDialogIds(Context context) {
        String ids = new Preferences(context).getWlsCompletedDialogIds();
        // An empty stored string gives an empty list rather than a list with one empty id; copying
        // into an ArrayList makes the list growable for addCompletedDialog.
        return new ArrayList<String>(ids.length() == 0 ? new ArrayList<String>() : Arrays.asList(ids.split(",")));
    }
}
