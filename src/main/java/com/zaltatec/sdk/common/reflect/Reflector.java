package com.zaltatec.sdk.common.reflect;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods of a class known only by name. A missing class or method, or a throw inside the
 * called method, raises an unchecked exception to the caller.
 */
public class Reflector {
    private final Class<?> mClass;

    public Reflector(String className) {
        // This uses the loader that loaded Reflector, not a context's loader, so classes added
        // only to a context loader need the Context constructor.
        this(className, Reflector.class.getClassLoader());
    }

    /**
     * Loads the class through the context's class loader.
     */
    public Reflector(String className, Context context) {
        this(className, context.getClassLoader());
    }

    private Reflector(String className, ClassLoader loader) {
        try {
            // Passing true runs the class's static initializers now; a throw there comes out as
            // ExceptionInInitializerError, which is not caught here.
            mClass = Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Object invoke(String methodName) {
        return invoke(null, methodName, new Class[0], new Object[0]);
    }

    public Object invoke(String methodName, Class[] paramTypes, Object[] args) {
        return invoke(null, methodName, paramTypes, args);
    }

    public Object invoke(Object receiver, String methodName) {
        return invoke(receiver, methodName, new Class[0], new Object[0]);
    }

    /**
     * A null receiver calls a static method.
     */
    public Object invoke(Object receiver, String methodName, Class[] paramTypes, Object[] args) {
        try {
            Method method = findMethod(methodName, paramTypes);
            method.setAccessible(true);
            return method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            // The target's own exception becomes the cause, so callers see what the called method
            // threw, not the reflection wrapper.
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Method findMethod(String methodName, Class[] paramTypes) throws NoSuchMethodException {
        // getDeclaredMethod sees only one class, so the search walks up the superclasses; the
        // lowest declaration wins. Parameter types must match the declaration exactly; a subtype
        // or boxed type does not match.
        for (Class<?> clazz = mClass; clazz != null; clazz = clazz.getSuperclass()) {
            try {
                return clazz.getDeclaredMethod(methodName, paramTypes);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(mClass.getName() + "." + methodName);
    }
}
