package com.zaltatec.sdk.must;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Message;

import com.zaltatec.sdk.must.androidref.android.app.ActivityThreadRef;
import com.zaltatec.sdk.common.log.Xlog;

import java.lang.reflect.Field;

/**
 * Handler callback for the main thread. It reroutes one activity through PluginManagerWrapper and
 * rewrites the class name of services outside the allowed package prefixes before they are
 * created.
 */
class LBMainHCallback extends LBHCallback {
    private static final String TAG = LBMainHCallback.class.getSimpleName();
    private Context mContext;

    public LBMainHCallback(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected boolean handleLaunchActivity(Message msg) {
        try {
            Object record = msg.obj;
            // The launch record's "intent" field is read by reflection. A missing field, a null
            // intent or a null component lands in the catch and the message passes through.
            Field intentField = record.getClass().getDeclaredField("intent");
            intentField.setAccessible(true);
            Intent intent = (Intent) intentField.get(record);
            Xlog.i(TAG, "handleLaunchActivity" + " intent: " + intent);
            String className = intent.getComponent().getClassName();
            // The push SDK's GActivity is started through the plugin manager instead
            if ("com.igexin.sdk.GActivity".equals(className)) {
                PluginManagerWrapper.getInstance(mContext).startActivity(0, intent);
                return true;
            }
        } catch (Exception e) {
            Xlog.i(TAG, "handleLaunchActivity" + " caught exception:", e);
        }
        return false;
    }

    /**
     * A null ServiceInfo counts as blocked. Otherwise only class names that start with the two
     * package prefixes below are allowed through.
     */
    private boolean blockService(ServiceInfo si) {
        return (si == null) || (!si.name.startsWith("com.galtenor.") && !si.name.startsWith("com.zaltatec."));
    }

    @Override
    protected boolean handleCreateService(Message msg) {
        // Always returns false, so the platform goes on to create the service with the possibly
        // rewritten name. The ServiceInfo is changed in place before that happens.
        ServiceInfo si = ActivityThreadRef.CreateServiceDataRef.info.get(msg.obj);
        if ((si != null) && blockService(si)) {
            Object token = ActivityThreadRef.CreateServiceDataRef.token.get(msg.obj);
            if (token != null) {
                // The original name is recorded first so that StubService can restore it. With no
                // token, the name is changed and nothing is recorded.
                StubService.sServices.put(token, si.name);
            }
            if (Xlog.isDebugLevel()) {
                Xlog.d(TAG, "change service " + si + " to StubService");
            }
            si.name = StubService.class.getName();
        }
        return false;
    }
}
