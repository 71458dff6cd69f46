/*
 * Shared string keys, messages and integer IDs used across the app; each of the two ID lists holds
 * related values.
 */
package com.galteren.cambridgemobile.constants;

import java.util.Arrays;
import java.util.List;

public class AppConstants {

    public static final String STUDENT = "student";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    public static final String RE_AUTHENTICATE_MESSAGE = "Cannot Re-authenticate";
    public static final String WARNING_MESSAGE = "message";

    public static final int CAMBRIDGE_INFOCUS = 1330;
    public static final int CAMBRIDGE_NAWL = 1333;
    public static final int CAMBRIDGE_NGSL = 1334;

    /**
     * Arrays.asList gives a fixed-size list, so adding to or removing from these lists throws.
     */
    public static final List<Integer> INFOCUS_IDS = Arrays.asList(1329, 1330, 1331);
    public static final List<Integer> NGSL_NAWL_IDS = Arrays.asList(1334, 1333);
}
