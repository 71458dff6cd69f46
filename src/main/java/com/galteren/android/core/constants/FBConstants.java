/*
 * Keeps the publish permission list to request, and an app-wide static flag marking a
 * publish-permission request in progress.
 */
package com.galteren.android.core.constants;

import java.util.Arrays;
import java.util.List;

public class FBConstants {

    public static final List<String> FB_PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

    /**
     * True while a request for publish permissions is in flight.
     */
    public static boolean pendingPublishReauthorization = false;
}
