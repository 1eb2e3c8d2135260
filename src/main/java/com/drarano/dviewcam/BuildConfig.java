package com.drarano.dviewcam;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
