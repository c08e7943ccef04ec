/*
 * Handler callback for the main process. When a service is about to be created and its class name
 * starts with com.galtenor. or com.zaltatec., it rewrites the name to StubService and records the
 * original name in StubService.sServices under the service token. It returns false, so the main
 * handler still creates the service from the rewritten info.
 */
package com.zaltatec.sdk.must;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Message;

import com.zaltatec.sdk.must.androidref.android.app.ActivityThreadRef;
import com.zaltatec.sdk.common.log.Xlog;

public class MainProcCallback extends LBHCallback {
    private static final String TAG = MainProcCallback.class.getSimpleName();

    private Context mContext;

    public MainProcCallback(Context context) {
        super(context);
        mContext = context;
    }

    private boolean blockService(ServiceInfo serviceInfo) {
        return serviceInfo != null && (serviceInfo.name.startsWith("com.galtenor.") || serviceInfo.name.startsWith("com.zaltatec."));
    }

    @Override
    protected boolean handleCreateService(Message msg) {
        ServiceInfo info = ActivityThreadRef.CreateServiceDataRef.info.get(msg.obj);
        if (info != null) {
            if (blockService(info)) {
                Object token = ActivityThreadRef.CreateServiceDataRef.token.get(msg.obj);
                if (token != null) {
                    // Skipped when there is no token, but the class name is still replaced.
                    StubService.sServices.put(token, info.name);
                }

                if (Xlog.isDebugLevel()) {
                    Xlog.i(TAG, "change service " + info + " to StubService");
                }
                info.name = StubService.class.getName();
            }
        }
        return false;
    }
}
