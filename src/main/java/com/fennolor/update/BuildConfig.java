package com.fennolor.update;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
