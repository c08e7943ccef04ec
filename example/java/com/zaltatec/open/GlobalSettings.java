package com.zaltatec.open;

/**
 * The example host's SDK settings. The SDK reads these static fields by name from the host
 * (GlobalSettingsHelper, LBSdkCrashReportService); the game app ships its own copy.
 */
public class GlobalSettings {
    /**
     * These must stay public static with exactly these names and types, since the SDK finds them
     * by name; a renamed field is not read.
     */
    public static boolean AUTO_CHECK_NEWVER_ONSTART = true;
    public static boolean ENABLE_CRASH_REPORT = true;
    public static boolean TWLOAD_API_CONTROL = false;
    public static boolean USE_REGENG = true;
    public static boolean USE_BWBX = false;
    public static boolean START_CHECK_PRIVACY_PERMISSION = false;
    public static int SELECTED_AREA = 0;
    public static int USE_HTTP_OR_HTTPS = 0;
}
