/*
 * Makes ContentProviderClient.call usable at every platform level. From JELLY_BEAN_MR1 onward the
 * public method is called. Below that, the client's hidden mContentProvider field is read and
 * IContentProvider.call is invoked on that object reflectively.
 */
package com.zaltatec.sdk.must.androidref.android.content;

import android.content.ContentProviderClient;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.zaltatec.sdk.must.androidref.ClassRefDef;
import com.zaltatec.sdk.must.androidref.FieldInfo;
import com.zaltatec.sdk.must.androidref.FieldRefDef;

import java.lang.reflect.Field;

public class ContentProviderClientRef {
    public static Class sClass = ClassRefDef.init(ContentProviderClientRef.class,
            ContentProviderClient.class);

    @FieldInfo(name = "mContentProvider")
    public static FieldRefDef<Object> mContentProvider;

    static {
        // Fallback for when ClassRefDef.init left the handle unset: binds the private field
        // directly. Any failure is only printed, and the handle stays null.
        if (mContentProvider == null) {
            try {
                Field f = ContentProviderClient.class.getDeclaredField("mContentProvider");
                f.setAccessible(true);
                mContentProvider = new FieldRefDef<Object>(f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static Bundle call(ContentProviderClient client, String method, String arg, Bundle extras)
            throws RemoteException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return client.call(method, arg, extras);
        } else {
            // Reads the hidden provider object that the client wraps.
            Object provider = mContentProvider.get(client);
            if (provider != null) {
                return IContentProviderRef.call.invoke(provider, method, arg, extras);
            }
        }
        // Reached only below JELLY_BEAN_MR1, when the client holds no provider.
        return null;
    }
}
