/*
 * Wraps one static field of a target class, named by a FieldInfo annotation on the declaring
 * field, and reads or writes it with failures swallowed.
 */
package com.zaltatec.sdk.must.androidref;

import java.lang.reflect.Field;

public class StaticFieldRefDef<T> {
    private Field targetField;

    public StaticFieldRefDef(Class clazz, Field field) throws Exception {
        if (field.isAnnotationPresent(FieldInfo.class)) {
            FieldInfo fieldInfo = field.getAnnotation(FieldInfo.class);
            // getDeclaredField finds only fields declared on clazz itself, not inherited ones.
            targetField = clazz.getDeclaredField(fieldInfo.name());
            targetField.setAccessible(true);
        } else {
            throw new NoSuchFieldException(field.getName());
        }
    }

    public T get() {
        try {
            return (T)targetField.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    public void set(T value) {
        try {
            targetField.set(null, value);
        } catch (Exception e) {}
    }

}
