package com.zaltatec.sdk.must.androidref;

import java.lang.reflect.Field;

/**
 * Instance field of the target class, named by the FieldInfo annotation.
 */
public class FieldRefDef<T> {
    private Field targetField;

    public FieldRefDef(Class clazz, Field field) throws Exception {
        // Without FieldInfo there is nothing to bind, so NoSuchFieldException names the handle
        // field.
        if (field.isAnnotationPresent(FieldInfo.class)) {
            FieldInfo fieldInfo = field.getAnnotation(FieldInfo.class);
            // getDeclaredField finds private fields but not those of superclasses.
            targetField = clazz.getDeclaredField(fieldInfo.name());
            targetField.setAccessible(true);
        } else {
            throw new NoSuchFieldException(field.getName());
        }
    }

    /**
     * Wraps a field already looked up by the caller.
     */
    public FieldRefDef(Field field) {
        targetField = field;
        targetField.setAccessible(true);
    }

    public T get(Object object) {
        try {
            // For a static field the receiver is ignored and may be null.
            return (T) targetField.get(object);
        } catch (Exception e) {
            // Access failures (also a null or wrong receiver) read as null; set() failures are
            // ignored.
            return null;
        }
    }

    /**
     * A value of the wrong type is dropped without notice; read it back with get to check.
     */
    public void set(Object object, T value) {
        try {
            targetField.set(object, value);
        } catch (Exception e) {}
    }

}
