/*
 * Looks up the hidden IActivityManager interface and resolves whichever bindService overload
 * matches the running platform, since the parameter list differs between releases. Three candidate
 * handles describe the 8, 16 and 23 signatures. The wrapper checks them in that order, calls the
 * first non-null one and fills in the extra trailing arguments itself. TypeItem entries given as
 * strings name hidden interfaces by class name, because they cannot be written as class literals.
 */
package com.zaltatec.sdk.must.androidref.android.app;

import android.content.Intent;
import android.os.IBinder;

import com.zaltatec.sdk.must.androidref.ClassRefDef;
import com.zaltatec.sdk.must.androidref.MethodInfo2;
import com.zaltatec.sdk.must.androidref.MethodRefDef;
import com.zaltatec.sdk.must.androidref.TypeItem;

public class IActivityManagerRef {
    public static Class sClass = ClassRefDef.init(IActivityManagerRef.class, "android.app.IActivityManager");

    /**
     * 不同版本获取会不同,调用前需要判断
     * 8:int bindService(IApplicationThread paramIApplicationThread,
     * IBinder paramIBinder, Intent paramIntent, String paramString,
     * IServiceConnection paramIServiceConnection, int paramInt)
     * <p/>
     * 16:int bindService(IApplicationThread paramIApplicationThread,
     * IBinder paramIBinder, Intent paramIntent, String paramString,
     * IServiceConnection paramIServiceConnection, int paramInt, int userId)
     * <p/>
     * 23:int bindService(IApplicationThread paramIApplicationThread, IBinder paramIBinder, Intent
     * paramIntent, String paramString, IServiceConnection paramIServiceConnection, int paramInt1,
     * String paramString2, int paramInt2)
     */
    @MethodInfo2(name = "bindService", value = {
            @TypeItem(strings = "android.app.IApplicationThread", type = 1),
            @TypeItem(classes = {IBinder.class, Intent.class, String.class}),
            @TypeItem(type = 1, strings = "android.app.IServiceConnection"),
            @TypeItem(classes = {int.class, int.class})})
    private static MethodRefDef<Integer> bindService16;

    /**
     * Shares its leading parameters with the other two handles and differs only in the trailing
     * int, String, int.
     */
    @MethodInfo2(name = "bindService", value = {
            @TypeItem(strings = "android.app.IApplicationThread", type = 1),
            @TypeItem(classes = {IBinder.class, Intent.class, String.class}),
            @TypeItem(type = 1, strings = "android.app.IServiceConnection"),
            @TypeItem(classes = {int.class, String.class, int.class})})
    private static MethodRefDef<Integer> bindService23;

    /**
     * Shortest form, whose last parameter is the single int flags value.
     */
    @MethodInfo2(name = "bindService", value = {
            @TypeItem(strings = "android.app.IApplicationThread", type = 1),
            @TypeItem(classes = {IBinder.class, Intent.class, String.class}),
            @TypeItem(type = 1, strings = "android.app.IServiceConnection"),
            @TypeItem(classes = {int.class})})
    private static MethodRefDef<Integer> bindService8;

    /**
     * Takes only the IServiceConnection, so it needs no per-platform variants.
     */
    @MethodInfo2(name = "unbindService", value = {
            @TypeItem(type = 1, strings = "android.app.IServiceConnection")})
    public static MethodRefDef<Object> unbindService;

    /**
     * activityManager is the IActivityManager instance to call on. packageName is passed only to
     * the 23 form and ignored otherwise.
     */
    public static Integer bindService(Object activityManager, Object caller,
                                      IBinder token, Intent service,
                                      String resolvedType,
                                      Object connection, int flags, String packageName) {
        // The first non-null handle wins, so if several resolved the 8 form takes precedence over
        // 16 and 23.
        if (bindService8 != null) {
            //8
            return bindService8.invoke(activityManager, new Object[]{caller,
                    token, service, resolvedType, connection, flags});
        }
        // The trailing 0 fills the extra int the 16 form expects.
        if (bindService16 != null) {
            //16
            return bindService16.invoke(activityManager, new Object[]{caller,
                    token, service, resolvedType, connection, flags, 0});
        }
        // packageName fills the String slot and 0 the final int. Example: flags 1 and packageName
        // "p" produce arguments [caller, token, service, resolvedType, connection, 1, "p", 0].
        if (bindService23 != null) {
            //23
            return bindService23.invoke(activityManager, new Object[]{caller,
                    token, service, resolvedType, connection, flags, packageName, 0});
        }
        // Returned when none of the three handles resolved, in which case no call is made.
        return -1;
    }
}
