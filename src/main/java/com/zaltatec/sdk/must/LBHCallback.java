package com.zaltatec.sdk.must;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.zaltatec.sdk.must.androidref.android.app.ServiceRef;
import com.zaltatec.sdk.common.log.Xlog;

import java.util.WeakHashMap;

/**
 * Handler.Callback for an ActivityThread-style handler. Returning false lets the handler's own
 * handleMessage run as well, and true swallows the message. Subclasses override the handle* hooks,
 * and by default every message passes through.
 */
class LBHCallback implements Handler.Callback {

    private static final String TAG = LBHCallback.class.getSimpleName();
    private Context mContext;

    /**
     * These codes must match the message codes of the hooked handler. SERVICE_ARGS and
     * BIND_SERVICE are only named in logs and never intercepted.
     */
    protected static final int LAUNCH_ACTIVITY = 100;
    protected static final int CREATE_SERVICE = 114;
    protected static final int SERVICE_ARGS = 115;
    protected static final int BIND_SERVICE = 121;
    protected static final int RELAUNCH_ACTIVITY = 126;

    public LBHCallback(Context context) {
        mContext = context;
    }

    private String codeToString(int code) {
        switch (code) {
            case LAUNCH_ACTIVITY:
                return "ACT-LAUNCH_ACTIVITY";
            case RELAUNCH_ACTIVITY:
                return "ACT-RELAUNCH_ACTIVITY";
            case CREATE_SERVICE:
                return "SVC-CREATE_SERVICE";
            case BIND_SERVICE:
                return "SVC-BIND_SERVICE";
            case SERVICE_ARGS:
                return "SVC-SERVICE_ARGS";
            default:
                return Integer.toString(code);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (Xlog.isDebugLevel()) {
            Xlog.d(TAG, "handleMessage: msg %s : %s", codeToString(msg.what), msg);
        }

        boolean consume = false;
        switch (msg.what) {
            case LAUNCH_ACTIVITY: {
                consume = handleLaunchActivity(msg);
            }
            break;
            case RELAUNCH_ACTIVITY: {
                consume = handleReLaunchActivity(msg);
            }
            break;
            case CREATE_SERVICE: {
                consume = handleCreateService(msg);
            }
            break;
        }
        return consume;
    }

    protected boolean handleLaunchActivity(Message msg) {
        return false;
    }

    protected boolean handleReLaunchActivity(Message msg) {
        return false;
    }

    protected boolean handleCreateService(Message msg) {
        return false;
    }

    /**
     * A placeholder service. handleCreateService in the subclass records the original class name
     * under the service token. The stub puts that name back into its own record and then stops
     * itself at once.
     */
    public static final class StubService extends Service {
        private static final String TAG = "StubService";
        /**
         * Keys are service tokens and values are the original class names. Weak keys let entries
         * for tokens that are never created drop out.
         */
        final static WeakHashMap<Object, String> sServices = new WeakHashMap<Object, String>();

        public StubService() {
            if (Xlog.isDebugLevel()) {
                Xlog.d(TAG, "StubService()");
            }
        }

        @Override
        public void onCreate() {
            if (Xlog.isDebugLevel()) {
                Xlog.d(TAG, "StubService: onCreate()");
            }
            Object token = ServiceRef.mToken.get(this);
            if (token != null) {
                // Each entry is removed as soon as it is used, so one token maps to one creation.
                String className = sServices.remove(token);
                if (className != null) {
                    if (Xlog.isDebugLevel()) {
                        Xlog.d(TAG, "StubService: found orig name = " + className);
                    }
                    ServiceRef.mClassName.set(this, className);
                }
            }
            // Stops right after creation, so the replaced service never stays running. Start
            // requests return START_NOT_STICKY, so the system does not restart it.
            stopSelf();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (Xlog.isDebugLevel()) {
                Xlog.d(TAG, "StubService: onStartCommand intent = " + intent);
            }
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            if (Xlog.isDebugLevel()) {
                Xlog.d(TAG, "StubService: onBind intent = " + intent);
            }
            return null;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (Xlog.isDebugLevel()) {
                Xlog.d(TAG, "StubService: onDestroy()");
            }
        }
    }
}
