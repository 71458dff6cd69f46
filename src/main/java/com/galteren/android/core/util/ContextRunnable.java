/*
 * Defines the job contract that ECService invokes, passing the application context on its
 * background thread.
 */
package com.galteren.android.core.util;

import android.content.Context;

/**
 * A unit of background work that ECService runs on its schedule. Implementations need a public
 * no-argument constructor, because ECService creates them from their class.
 */
public interface ContextRunnable {
    void run(Context ctx);
}
