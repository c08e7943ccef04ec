package com.zaltatec.sdk.must.androidref.android.app;

import android.app.Service;
import android.os.IBinder;

import com.zaltatec.sdk.must.androidref.ClassRefDef;
import com.zaltatec.sdk.must.androidref.FieldInfo;
import com.zaltatec.sdk.must.androidref.FieldRefDef;

/**
 * Handles onto the private fields of android.app.Service that hold its token and class name.
 */
public class ServiceRef {
    /**
     * Service is public, so it is named by class literal; only its private fields need reflection.
     */
    public static Class sClass = ClassRefDef.init(ServiceRef.class, Service.class);

    /**
     * These names must match the private field names of Service exactly.
     */
    @FieldInfo(name = "mToken")
    public static FieldRefDef<IBinder> mToken;
    @FieldInfo(name = "mClassName")
    public static FieldRefDef<String> mClassName;
}
