package com.garvonor.tasks.lite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
