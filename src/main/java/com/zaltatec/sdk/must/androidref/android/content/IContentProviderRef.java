/*
 * Holds a reflective handle to the hidden IContentProvider.call(String, String, Bundle), which
 * ContentProviderClientRef uses on older platforms.
 */
package com.zaltatec.sdk.must.androidref.android.content;

import android.os.Bundle;

import com.zaltatec.sdk.must.androidref.ClassRefDef;
import com.zaltatec.sdk.must.androidref.MethodInfo;
import com.zaltatec.sdk.must.androidref.MethodRefDef;

import java.lang.reflect.Method;

public class IContentProviderRef {
    public static Class sClass = ClassRefDef.init(IContentProviderRef.class, "android.content.IContentProvider");

    @MethodInfo(name = "call", value = {String.class, String.class, Bundle.class})
    public static MethodRefDef<Bundle> call;

    static {
        // If the annotation-driven setup left call null, the method is looked up by name on the
        // interface instead. Any failure is printed and call stays null.
        if (call == null) {
            try {
                Method m = Class.forName("android.content.IContentProvider").getDeclaredMethod("call", String.class, String.class, Bundle.class);
                m.setAccessible(true);
                call = new MethodRefDef<Bundle>(m);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
