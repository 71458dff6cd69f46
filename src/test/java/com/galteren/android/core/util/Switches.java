/*
 * Forwards each call to Config's setter, so a test can flip the open endpoint or pay wall switch
 * in one line and flip it back in finally.
 */
package com.galteren.android.core.util;

/**
 * Test support: Config's switches that the manifest sets, changed for a test (the next
 * AppConfig.configure sets them from the manifest again).
 */
public final class Switches {

    private Switches() {
    }

    public static void openEndPoint(boolean on) {
        Config.setOpenEndPoint(on);
    }

    public static void disablePayWall(boolean on) {
        Config.setDisablePayWall(on);
    }
}
