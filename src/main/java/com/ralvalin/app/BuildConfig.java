package com.ralvalin.app;

/**
 * BuildConfig
 * 自动生成，无需手动修改
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.qiqiu";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0.0";
}
