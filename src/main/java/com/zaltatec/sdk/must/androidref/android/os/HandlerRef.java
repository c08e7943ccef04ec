package com.zaltatec.sdk.must.androidref.android.os;

import android.os.Handler;

import com.zaltatec.sdk.must.androidref.ClassRefDef;
import com.zaltatec.sdk.must.androidref.FieldInfo;
import com.zaltatec.sdk.must.androidref.FieldRefDef;

/**
 * Handle onto the callback field of android.os.Handler, which sees each message before
 * handleMessage does.
 */
public class HandlerRef {
    public static Class sClass = ClassRefDef.init(HandlerRef.class, Handler.class);

    /**
     * A callback that returns true stops the message before handleMessage, so one set here must
     * return false for messages it only watches.
     */
    @FieldInfo(name = "mCallback")
    public static FieldRefDef<Handler.Callback> mCallback;
}
