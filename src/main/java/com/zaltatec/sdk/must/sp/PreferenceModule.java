package com.zaltatec.sdk.must.sp;

import com.zaltatec.sdk.common.app.ServiceModule;

/**
 * Module slot of the preference store. The store itself is com.zaltatec.sdk.preferences.PreferencesHelper,
 * reached through the PreferencesHelper forwarders; this module only takes part in the lifecycle.
 */
public class PreferenceModule extends ServiceModule {
}
