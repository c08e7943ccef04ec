/*
 * Process-wide singleton that starts services and activities through the context it was created
 * with. On HUAWEI devices that are not emulators, service starts are posted to the main-looper
 * handler. Everywhere else they run on the caller's thread. Activity starts are dropped when
 * Utils.ignoreLBMainAndDNS says so, given the current privacy-check state.
 */
package com.zaltatec.sdk.must.base;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zaltatec.sdk.common.log.Xlog;
import com.zaltatec.sdk.common.util.Utils;
import com.zaltatec.sdk.must.utils.HackUtil;

public class Launcher {
    private Context mContext;
    private Handler mHandler;
    /**
     * volatile supports the double-checked locking in with().
     */
    private static volatile Launcher sLauncher;
    /**
     * Static, and rewritten by every constructor call, so a direct construction also changes
     * isPost() for all callers.
     */
    private static boolean sPost;

    public static boolean isPost() {
        return sPost;
    }

    public Launcher(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        sPost = "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) && !HackUtil.isEmulator(context);
        Xlog.i("launcher", "Launcher: " + Build.MANUFACTURER);
    }

    /**
     * Only the context from the first call is kept; contexts passed to later calls are ignored.
     */
    public static Launcher with(Context context) {
        if (sLauncher == null) {
            synchronized (Launcher.class) {
                if (sLauncher == null) {
                    sLauncher = new Launcher(context);
                }
            }
        }
        return sLauncher;
    }

    public void startService(final Intent intent) {
        // The extra is added before the branch, so posted and direct starts both carry it.
        intent.putExtra("extra.lbsdk.hostintent", true);
        if (sPost) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BaseUtil.startService(intent, mContext);
                }
            });
        } else {
            BaseUtil.startService(intent, mContext);
        }
    }

    public void startActivity(final Intent intent) {
        boolean privacyChecked = BaseUtil.isPrivacyChecked(mContext);
        if (Utils.ignoreLBMainAndDNS(mContext, intent, privacyChecked)) {
            return;
        }
        mContext.startActivity(intent);
    }
}
