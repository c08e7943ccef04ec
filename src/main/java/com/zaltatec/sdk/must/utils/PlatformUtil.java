/*
 * Static pass-through to the PlatformModule service. Each call looks the module up again, by the
 * name Platform, from the SDK application and forwards to it. So answers about the install ABI,
 * ARM or x86 and word size all come from that module.
 */
package com.zaltatec.sdk.must.utils;

import com.zaltatec.sdk.common.app.PlatformModule;
import com.zaltatec.sdk.must.LBSdkHelper;

public class PlatformUtil {
    private PlatformUtil() {

    }

    public static String getInstallAbi() {
        return getPlatformModule().getInstallAbi();
    }

    public static boolean isInstallX86() {
        return getPlatformModule().isInstallX86();
    }

    public static boolean isInstallArm() {
        return getPlatformModule().isInstallArm();
    }

    private static PlatformModule getPlatformModule() {
        return (PlatformModule) LBSdkHelper.getApplication().getService("Platform");
    }

    public static boolean is64() {
        return getPlatformModule().is64();
    }

    public static String getInstallDirAbi() {
        return getPlatformModule().getInstallDirAbi();
    }
}
