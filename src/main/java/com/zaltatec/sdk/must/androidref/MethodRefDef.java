package com.zaltatec.sdk.must.androidref;

import android.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Instance method of the target class, named by the MethodInfo or MethodInfo2 annotation.
 */
public class MethodRefDef<T> {
    private Method targetMethod;

    public MethodRefDef(Class clazz, Field field) throws Exception {
        Pair<String, Class[]> info = ClassRefDef.parseMethodInfo(field);
        // getDeclaredMethod finds private methods but not inherited ones, so the annotation must
        // name a method declared on clazz.
        targetMethod = clazz.getDeclaredMethod(info.first, info.second);
        targetMethod.setAccessible(true);
    }

    /**
     * Wraps a method already looked up by the caller.
     */
    public MethodRefDef(Method method) {
        targetMethod = method;
        targetMethod.setAccessible(true);
    }

    public T invoke(Object receiver, Object... args) {
        try {
            // A primitive result arrives boxed; a void method gives null, the same as a failure.
            return (T) targetMethod.invoke(receiver, args);
        } catch (Exception e) {
            // Access failures and exceptions thrown by the method read as null.
            return null;
        }
    }

}
