package com.zaltatec.sdk.must.share;

import android.content.Context;

/**
 * Names shared between the SDK's processes.
 */
public class ShareConstants {

    /**
     * The authority of the SDK's file provider: the package name + ".lbfileprovider".
     */
    public static String getFileProviderAuthority(Context context) {
        // For example, package com.example.app gives com.example.app.lbfileprovider.
        return context.getPackageName() + ".lbfileprovider";
    }
}
