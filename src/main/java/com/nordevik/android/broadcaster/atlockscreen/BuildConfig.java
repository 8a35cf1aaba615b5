package com.nordevik.android.broadcaster.atlockscreen;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
