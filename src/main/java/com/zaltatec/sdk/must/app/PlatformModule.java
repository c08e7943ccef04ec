/*
 * Picks the install ABI for the platform module. On a VM it reads the ABI from the host package's
 * application info, fetched through PluginManagerWrapper with 0 as the first argument; on any
 * other device it defers to the parent class.
 */
package com.zaltatec.sdk.must.app;

import android.content.pm.PackageInfo;

import com.zaltatec.sdk.common.util.Utils;
import com.zaltatec.sdk.must.PluginManagerWrapper;

public class PlatformModule extends com.zaltatec.sdk.common.app.PlatformModule {

    @Override
    protected String onGetInstallAbi() {
        if (Utils.runningOnVm()) {
            PluginManagerWrapper pluginManager = PluginManagerWrapper.getInstance(getContext());
            PackageInfo hostPackageInfo = pluginManager.getHostPackageInfo(0);
            return getInstallAbi(hostPackageInfo.applicationInfo);
        } else {
            return super.onGetInstallAbi();
        }

    }
}
