package com.galteren.android.core.util;

import android.content.Context;

import com.galteren.android.core.data.models.Models;

public class ProgressUtils {

    public static boolean isLearnHasProgress(Context context, Models.Dialog dialog) {
        throw new UnsupportedOperationException("learn progress: issue 6");
    }
}
