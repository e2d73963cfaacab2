package dev.clock.expenses;

public final class BuildConfig {
    public static final String APPLICATION_ID = "dev.clock.expenses";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 51;
    public static final String VERSION_NAME = "0.4.2";
}
