package com.zaltatec.open;

import android.app.Application;
import android.content.Context;

import com.zaltatec.sdk.main.LBSdkHelper;

/**
 * Test class named as the UI jar's old entry: LBSdkHelper.bwbxInit falls back to its init when the
 * newer entry's class is missing, and the call is written to the main jar recorder's CALLS.
 */
public class BwbxUI {
    public BwbxUI(Context context) {
    }

    /**
     * recordPkg is ignored: only the fact that this init ran is recorded.
     */
    public void init(Application application, boolean recordPkg) {
        LBSdkHelper.CALLS.add("ui.init");
    }
}
