package com.zaltatec.sdk.must;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.zaltatec.sdk.common.log.Xlog;
import com.zaltatec.sdk.common.util.Constants;
import com.zaltatec.sdk.must.base.BaseUtil;

import java.util.List;

/**
 * Questions about this app's top activity (BaseUtil.getTopActivity), and clearing the activities
 * of a process before it is killed.
 */
public class TopActivityManager {
    private static final String TAG = TopActivityManager.class.getSimpleName();

    /**
     * True when the top activity is one of this package's handlers of
     * ACTION_START_NEXT_CHAPTER. No top activity: false.
     */
    public static boolean isNextChapterOnTop(Context context) {
        String top = BaseUtil.getTopActivity(context);
        if (top == null) {
            return false;
        }
        try {
            Intent intent = new Intent(Constants.ACTION.ACTION_START_NEXT_CHAPTER);
            // setPackage limits the query to this app's own handlers.
            intent.setPackage(context.getPackageName());
            List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
            if (infos != null) {
                for (ResolveInfo ri : infos) {
                    ActivityInfo ai = ri.activityInfo;
                    // targetActivity is compared too: for an activity-alias, name is the alias and
                    // targetActivity the real class, and the top may be either.
                    if (ai != null && (top.equals(ai.name) || top.equals(ai.targetActivity))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Xlog.i(TAG, "isNextChapterOnTop", e);
        }
        return false;
    }

    /**
     * True when the top activity runs in the app's ":lbmain" process. No top activity: false.
     */
    public static boolean isLBMainOnTop(Context context) {
        String top = BaseUtil.getTopActivity(context);
        if (top == null) {
            return false;
        }
        String process = getActivityProcess(context, new ComponentName(context.getPackageName(), top));
        // endsWith matches the full process name "<package>:lbmain".
        return process != null && process.endsWith(":lbmain");
    }

    /**
     * Finishes the activities of the process pid before it is killed: this process finishes its
     * own; for another one, this app's tasks whose top activity runs there are removed.
     */
    public static void clearActivityStack(Context context, int pid) {
        // This process can finish its own activities directly; tasks are needed only for another
        // process.
        if (pid == android.os.Process.myPid()) {
            BaseUtil.finishActivitys();
            return;
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            String process = null;
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo psi : processes) {
                    if (psi.pid == pid) {
                        process = psi.processName;
                        break;
                    }
                }
            }
            // A pid not in the running list leaves every task as it is.
            if (process == null) {
                return;
            }
            for (ActivityManager.AppTask task : am.getAppTasks()) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                ComponentName top = info.topActivity;
                // topActivity can be null for a task with no running activity; the base intent's
                // component stands in for it.
                if (top == null && info.baseIntent != null) {
                    top = info.baseIntent.getComponent();
                }
                // Only the top activity's process is checked, so a task whose top runs in another
                // process is kept even if lower activities run in pid.
                if (top != null && process.equals(getActivityProcess(context, top))) {
                    Xlog.i(TAG, "clearActivityStack: remove task of " + top + " in " + process);
                    task.finishAndRemoveTask();
                }
            }
        } catch (Exception e) {
            Xlog.i(TAG, "clearActivityStack", e);
        }
    }

    /**
     * The process an activity of this app is declared to run in; null when it is not found.
     */
    private static String getActivityProcess(Context context, ComponentName component) {
        try {
            ActivityInfo ai = context.getPackageManager().getActivityInfo(component, 0);
            // An activity without its own process name runs in the application's process.
            if (ai.processName != null) {
                return ai.processName;
            }
            return ai.applicationInfo != null ? ai.applicationInfo.processName : null;
        } catch (PackageManager.NameNotFoundException e) {
            Xlog.i(TAG, "no activity " + component);
            return null;
        }
    }
}
