package com.mimeza.downloadtracker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
