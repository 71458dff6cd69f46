package com.galteren.android.core;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
