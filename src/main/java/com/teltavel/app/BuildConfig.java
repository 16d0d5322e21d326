package com.teltavel.app;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String FLAVOR = "pos";
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.teltavel.pos";
    public static final int VERSION_CODE = 5007;
    public static final String VERSION_NAME = "1.0.0";

    public static final String API_BASE = "https://app.vendor.example";

    public static final String START_URL = "https://pos.vendor.example/";
    public static final String CFD_URL = "https://vendor.example/display/";

    /** Dev overrides; empty in a release build. */
    public static final String DEBUG_ORIGIN = "";
    public static final String DEBUG_START_URL = "";
    public static final String DEBUG_CFD_URL = "";

    /** Source commit the build was made from. */
    public static final String COMMIT_SHA = "b4837d6ef9c4d3371a607c5c6282f6cb16414648";
}
