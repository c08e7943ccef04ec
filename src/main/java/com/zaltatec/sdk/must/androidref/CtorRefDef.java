package com.zaltatec.sdk.must.androidref;

import android.util.Pair;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Constructor of the target class, given by a MethodInfo or MethodInfo2 annotation with an empty
 * name and the exact parameter types.
 */
public class CtorRefDef<T> {
    private Constructor<?> targetCtor;

    public CtorRefDef(Class clazz, Field field) throws Exception {
        Pair<String, Class[]> info = ClassRefDef.parseMethodInfo(field);
        if (info.first == null || info.first.length() != 0) {
            // A named member is a method, not a constructor.
            throw new NoSuchMethodException(field.getName());
        }
        // getDeclaredConstructor matches the types exactly and also finds private constructors,
        // which setAccessible then opens.
        targetCtor = clazz.getDeclaredConstructor(info.second);
        targetCtor.setAccessible(true);
    }

    /**
     * Arguments go in declaration order; a wrong count or type is caught too and gives null.
     */
    public T newInstance(Object... args) {
        try {
            return (T) targetCtor.newInstance(args);
        } catch (Exception e) {
            // Access failures and exceptions thrown by the constructor read as null.
            return null;
        }
    }

}
