/*
 * Toggles view visibility and picks difficulty drawables. hide uses GONE, so the hidden view also
 * gives up its layout space.
 */
package com.galteren.android.core.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.galteren.android.core.R;

public class UITools {

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(Activity activity, int viewId) {
        // The id must exist in the activity's current layout, or the null view makes hide throw.
        hide(activity.findViewById(viewId));
    }

    public static void show(Activity activity, int viewId) {
        show(activity.findViewById(viewId));
    }

    public static void setVisibility(View view, boolean visible) {
        if (visible) {
            show(view);
        } else {
            hide(view);
        }
    }

    /**
     * Difficulties 1 to 3 are beginner, intermediate and advanced; others are clamped to that range.
     */
    public static int getDifficultyDrawableRes(Context context, int difficulty) {
        // Uses the same thresholds as ECStringUtils.getDifficultyString so the icon and the label
        // agree: 0 gives icon 1, and 5 gives icon 3.
        if (difficulty <= 1) {
            return R.drawable.ec_difficulty_1;
        } else if (difficulty == 2) {
            return R.drawable.ec_difficulty_2;
        }
        return R.drawable.ec_difficulty_3;
    }
}
