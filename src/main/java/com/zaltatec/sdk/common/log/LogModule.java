/*
 * Sets the global Xlog threshold at initialization from the GlobalSettings log level, then raises
 * it to VERBOSE when the DebugModule reports debug mode.
 */
package com.zaltatec.sdk.common.log;

import com.zaltatec.sdk.common.app.IApplicationModule;
import com.zaltatec.sdk.common.app.ServiceModule;
import com.zaltatec.sdk.common.debug.DebugModule;
import com.zaltatec.sdk.common.ini.GlobalSettings;

public class LogModule extends ServiceModule {

	public static final String SERVICE_NAME = "Log";

	private static final String TAG = LogModule.class.getSimpleName();

	@Override
	public void initialize() {
		super.initialize();
		final IApplicationModule applicationModule = getApplicationModule();
		// The settings level is applied first so that the debug-mode check below can override it.
		Xlog.setDebugLevel(intLogLevel());
		final DebugModule debugModule = (DebugModule) applicationModule
				.getService("DebugModule");
		if (debugModule.isDebugMode()) {
			Xlog.setDebugLevel(Xlog.VERBOSE);
		}
	}

	/**
	 * 根据全局设置得到日志级别
	 */
	protected int intLogLevel() {

		final IApplicationModule applicationModule = getApplicationModule();
		final GlobalSettings globalSettings = (GlobalSettings) applicationModule.getService("GlobalSettings");
		String logLevel = globalSettings.getLogLevel();
		int debugLevel;
		// Matching ignores case, and any unlisted value gives INFO: "error" gives ERROR, while
		// "FINE" or null gives INFO.
		if ("QUIET".equalsIgnoreCase(logLevel)) {
			debugLevel = Xlog.QUIET;
		} else if ("ASSERT".equalsIgnoreCase(logLevel)) {
			debugLevel = Xlog.ASSERT;
		} else if ("ERROR".equalsIgnoreCase(logLevel)) {
			debugLevel = Xlog.ERROR;
		} else if ("WARN".equalsIgnoreCase(logLevel)) {
			debugLevel = Xlog.WARN;
		} else {
			debugLevel = Xlog.INFO;
		}
		return debugLevel;
	}

}
