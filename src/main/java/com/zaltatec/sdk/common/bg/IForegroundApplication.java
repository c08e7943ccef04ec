package com.zaltatec.sdk.common.bg;

import android.content.Context;

/**
 * Tells ServiceStarter whether the app is in the foreground, which decides how a service is started.
 */
public interface IForegroundApplication {
    boolean isForeground(Context context);
}
