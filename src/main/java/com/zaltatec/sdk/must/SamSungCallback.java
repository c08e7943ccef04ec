/*
 * Watches main-thread messages for activity launches, activity relaunches and service creation, as
 * a subclass of LBHCallback. handleLaunchActivity remembers the token of the first launch record
 * whose component class matches the package's launcher activity. handleReLaunchActivity then
 * compares each relaunch token with that saved token. When blocking is on, handleCreateService
 * renames matching services to StubService and records each original name by token in
 * StubService.sServices.
 */
package com.zaltatec.sdk.must;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Message;

import com.zaltatec.sdk.must.androidref.android.app.ActivityThreadRef;
import com.zaltatec.sdk.common.log.Xlog;

class SamSungCallback extends LBHCallback {
    private static final String TAG = SamSungCallback.class.getSimpleName();
    private String launcherClassName;
    /**
     * Stays null until handleLaunchActivity sees a matching record, and is set at most once
     * because of the null check there.
     */
    private Object launcherToken;
    private boolean mBlockLB;
    private Context mContext;

    public SamSungCallback(Context context, boolean blockLB) {
        super(context);
        mContext = context;
        mBlockLB = blockLB;
        // The launcher class name is resolved once here. If the package has no launch intent,
        // launcherClassName stays null and launch tracking is turned off.
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        if (intent != null && intent.getComponent() != null) {
            launcherClassName = intent.getComponent().getClassName();
        }
    }

    /**
     * Only records state: every message gets false back.
     */
    protected boolean handleLaunchActivity(Message msg) {
        if (launcherToken == null && launcherClassName != null) {
            Intent intent = ActivityThreadRef.ActivityClientRecordRef.intent.get(msg.obj);
            if (intent != null && intent.getComponent() != null && launcherClassName
                    .equals(intent.getComponent().getClassName())) {
                launcherToken = ActivityThreadRef.ActivityClientRecordRef.token.get(msg.obj);
            }
        }
        return false;
    }

    protected boolean handleReLaunchActivity(Message msg) {
        Object token = ActivityThreadRef.ActivityClientRecordRef.token.get(msg.obj);
        Xlog.i(TAG, "token=" + token + ", launcherToken=" + launcherToken);
        // This compares references, so it is true only when the relaunched record carries the very
        // token object captured at launch.
        return token == launcherToken;
    }

    protected boolean handleCreateService(Message msg){
        if (mBlockLB){
            ServiceInfo serviceInfo = ActivityThreadRef.CreateServiceDataRef.info.get(msg.obj);
            if (serviceInfo != null && blockService(serviceInfo)) {
                Object token = ActivityThreadRef.CreateServiceDataRef.token.get(msg.obj);
                if (token != null) {
                    // The original class name is saved before the rename below, keyed by the
                    // creation token, so the name can still be looked up after the ServiceInfo is
                    // changed.
                    LBHCallback.StubService.sServices.put(token, serviceInfo.name);
                }
                if (Xlog.isDebugLevel()) {
                    Xlog.d(TAG, "change service " + serviceInfo + " to StubService");
                }
                // Changing the ServiceInfo inside the message makes the service be created as
                // StubService instead of the original class.
                serviceInfo.name = LBHCallback.StubService.class.getName();
            }
        }
        return false;
    }

    private boolean blockService(ServiceInfo serviceInfo) {
        if (serviceInfo == null)
            return false;
        // Matching is by package prefix only. For example, "com.zaltatec.x.Foo" is redirected and
        // "org.other.Foo" is not.
        return (serviceInfo.name.startsWith("com.galtenor.") || serviceInfo.name.startsWith("com.zaltatec."));
    }
}
