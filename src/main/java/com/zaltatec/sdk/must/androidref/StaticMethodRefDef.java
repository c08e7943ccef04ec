package com.zaltatec.sdk.must.androidref;

import android.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Static method of the target class, named by the MethodInfo or MethodInfo2 annotation.
 */
public class StaticMethodRefDef<T> {
    private Method targetMethod;

    public StaticMethodRefDef(Class clazz, Field field) throws Exception {
        Pair<String, Class[]> info = ClassRefDef.parseMethodInfo(field);
        targetMethod = clazz.getDeclaredMethod(info.first, info.second);
        targetMethod.setAccessible(true);
    }

    public T invoke(Object... args) {
        try {
            // With a null receiver, an instance method bound here always fails and reads as null.
            // A void method also gives null, so null does not show success or failure.
            return (T) targetMethod.invoke(null, args);
        } catch (Exception e) {
            // Access failures and exceptions thrown by the method read as null.
            return null;
        }
    }

}
