/*
 * Starts an Android service from an Intent, choosing between startService and
 * startForegroundService and retrying when a start throws. startService tries once, then retries
 * either by sleeping on the calling thread or, on the main thread, by posting a StartTask to a
 * Handler so the looper is never blocked. Each attempt goes through startServiceNotThrow, which
 * turns an exception into false.
 */
package com.zaltatec.sdk.common.bg;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zaltatec.sdk.common.log.Xlog;

public class ServiceStarter {

    private final static String TAG = "ServiceStarter";
    private final static int START_MAX_TRY = 5;
    private final static long TRY_TIMEOUT = 1000;
    /**
     * May be null; then isForeground returns false and the app is treated as background.
     */
    private IForegroundApplication stateProvider;


    public ServiceStarter() {
        this(null);
    }

    public ServiceStarter(IForegroundApplication stateProvider) {
        this.stateProvider = stateProvider;
    }

    public void startService(Context context, Intent intent) {
        boolean success = startServiceNotThrow(context, intent);
        if (success)
            return;
        // Sleeping on the main thread would freeze it, so there the retries are scheduled rather
        // than looped.
        boolean mainThread = Looper.getMainLooper() == Looper.myLooper();
        if (!mainThread) {
            int tryTimes = 0;
            // tryTimes passes the check for 0 to 4, so at most 5 retries, each after a one-second
            // sleep.
            while (tryTimes++ < START_MAX_TRY && !success) {
                sleep(TRY_TIMEOUT);
                success = startServiceNotThrow(context, intent);
            }
        } else {
            startServiceInLooper(context, intent);
        }
    }

    private void startServiceInLooper(Context context, Intent intent) {
        new StartTask(context, intent).execute();
    }

    private static void sleep(long timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            Xlog.e(TAG, "", e);
        }
    }


    /**
     * Yields false only when startServiceEffective throws, since it returns true on every path
     * that completes.
     */
    private boolean startServiceNotThrow(Context context, Intent intent) {
        boolean success = false;
        try {
            success = startServiceEffective(context, intent);
        } catch (Exception e) {
            Xlog.e(TAG, null, e);
        }
        return success;
    }

    private boolean startServiceForMultiVersion(Context context, Intent intent) {
        int sdkVersion = Build.VERSION.SDK_INT;
        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        boolean foreground = isForeground(context);
        boolean success = true;
        if (foreground || sdkVersion < Build.VERSION_CODES.O) {
            intent.removeExtra("startForground");
            context.startService(intent);
        } else if (sdkVersion < Build.VERSION_CODES.S || targetSdkVersion < Build.VERSION_CODES.S) {
            if (sdkVersion < Build.VERSION_CODES.P || targetSdkVersion < Build.VERSION_CODES.P) {
                intent.putExtra("startForground", true);
                context.startForegroundService(intent);
                return true;
            }
            try {
                intent.putExtra("startForground", true);
                context.startForegroundService(intent);
            } catch (Exception e) {
                Xlog.e(TAG, null, e);
                success = false;
            }
        }

        return success;
    }

    private boolean startServiceEffective(Context context, Intent intent) {
        // In the assets-only case the plain startService is used and the foreground extra is
        // cleared.
        if (isAssetsOnly()) {
            intent.removeExtra("startForground");
            context.startService(intent);
            return true;
        }
        // Needs an O-or-later device and target SDK and a non-foreground app; the extra then marks
        // a foreground start, and if that throws, startService is tried without it, with any
        // further exception reaching startServiceNotThrow.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O && !isForeground(context)) {
            try {
                Xlog.d(TAG, "startForegroundService: ");
                intent.putExtra("startForground", true);
                context.startForegroundService(intent);
            } catch (Exception e) {
                Xlog.d(TAG, "startForegroundService err");
                Xlog.e(TAG, null, e);
                intent.removeExtra("startForground");
                context.startService(intent);
            }
        } else {
            intent.removeExtra("startForground");
            context.startService(intent);
        }
        return true;
    }

    private boolean isForeground(Context context) {
        return stateProvider != null && stateProvider.isForeground(context);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread calling execute, which is the main
     * one when reached from startService.
     */
    private class StartTask implements Runnable {
        Context context;
        Intent intent;
        int tryCount;
        private Handler handler;

        public StartTask(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        public void execute() {
            if (handler == null) {
                handler = new Handler();
            }
            handler.postDelayed(this, TRY_TIMEOUT);
        }

        @Override
        public void run() {
            boolean success = startServiceNotThrow(context, intent);
            // tryCount passes the check for 0 to 4, so failures repost at most 5 times: 6 delayed
            // attempts after the first direct one.
            if (!success && tryCount++ < START_MAX_TRY) {
                execute();
            }
        }
    }

    public static boolean isAssetsOnly() {
        // Decided by whether the text of this class's package contains "assetsonly".
        return ServiceStarter.class.getPackage().toString().contains("assetsonly");
    }

}
