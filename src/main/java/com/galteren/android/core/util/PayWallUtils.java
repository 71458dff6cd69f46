package com.galteren.android.core.util;

import android.content.Context;

public class PayWallUtils {

    public static boolean isPayWallHit(Context context, int dialogId) {
        throw new UnsupportedOperationException("paywall: issue 6");
    }
}
