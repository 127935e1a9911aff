package com.lanretor.lianliankan;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
