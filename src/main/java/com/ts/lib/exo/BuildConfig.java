package com.ts.lib.exo;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.ts.lib.exo";
    public static final String BUILD_TYPE = "debug";
}
