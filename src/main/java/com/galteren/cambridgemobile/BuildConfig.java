package com.galteren.cambridgemobile;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
