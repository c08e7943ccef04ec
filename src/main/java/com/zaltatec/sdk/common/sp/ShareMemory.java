package com.zaltatec.sdk.common.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags shared by all processes of the app, kept in SharedPreferences opened in multi-process mode
 * so that each read sees what another process wrote.
 */
public class ShareMemory {
    private static final String NAME = "sdk_share_memory";
    private final SharedPreferences mSp;

    public ShareMemory(Context context) {
        mSp = context.getSharedPreferences(NAME, Context.MODE_MULTI_PROCESS);
    }

    public boolean getBoolean(String key) {
        // A key never written reads as false.
        return mSp.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        // commit writes synchronously, so the value is stored before this returns and another
        // process can read it.
        mSp.edit().putBoolean(key, value).commit();
    }
}
