package ru.dralevio.client;

public final class BuildConfig {
    public static final String FLAVOR = "standard";
    public static final String BUILD_TYPE = "debug";
    public static final String APPLICATION_ID = "ru.dralevio.client.debug";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "0.13.0-test";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final boolean PRINCESS = false;
}
