package com.tm.sdk.proxy;

import android.content.Context;

/**
 * STAND-IN for the DNS proxy that a host may ship (outside this project): keeps the context it was
 * started with.
 */
public class Proxy {
    public static Context sStarted;

    /**
     * Keeps the context it was given so a test can check what start received; it always returns 0.
     */
    public static int start(Context context) {
        sStarted = context;
        return 0;
    }
}
