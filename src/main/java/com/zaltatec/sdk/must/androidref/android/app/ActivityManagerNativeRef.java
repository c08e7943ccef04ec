package com.zaltatec.sdk.must.androidref.android.app;

import com.zaltatec.sdk.must.androidref.ClassRefDef;
import com.zaltatec.sdk.must.androidref.MethodInfo;
import com.zaltatec.sdk.must.androidref.StaticMethodRefDef;

/**
 * Handle onto the hidden android.app.ActivityManagerNative, whose getDefault gives the
 * IActivityManager of this process.
 */
public class ActivityManagerNativeRef {
    /**
     * The class is named by string because it is hidden and cannot be written as a class literal.
     */
    public static Class sClass = ClassRefDef.init(ActivityManagerNativeRef.class,
            "android.app.ActivityManagerNative");

    /**
     * An empty value list binds the overload with no parameters.
     */
    @MethodInfo(name = "getDefault", value = {})
    public static StaticMethodRefDef<Object> getDefault;
}
