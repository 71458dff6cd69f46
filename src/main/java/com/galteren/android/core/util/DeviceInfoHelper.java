/*
 * Reads device identifiers from the platform and turns missing values into fixed fallbacks instead
 * of throwing.
 */
package com.galteren.android.core.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceInfoHelper {

    /**
     * The device's Android id, or "" when it has none.
     */
    public String getDeviceUUID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The SIM's phone number, or null when there is none or it may not be read.
     */
    public String getSimNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Reading the number needs a phone permission; without it the SecurityException below
            // yields null, and an empty number is also reported as null.
            String number = tm.getLine1Number();
            return (number == null || number.length() == 0) ? null : number;
        } catch (SecurityException e) {
            return null;
        }
    }
}
