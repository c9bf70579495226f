package com.da.tumblrpageview;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
