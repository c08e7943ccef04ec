/*
 * Binds reflective handles, declared as static fields of a reference class, to members of a target
 * class. init walks the reference class's declared fields. For each static field whose declared
 * type is one of five handle types, it builds that handle against the target class and stores it
 * in the field. parseMethodInfo turns a field's method annotation into a method name and its
 * parameter types.
 */
package com.zaltatec.sdk.must.androidref;

import android.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ClassRefDef {

    /**
     * Returns targetClass so the call can initialize a static Class field in the reference class.
     * A handle whose constructor throws is skipped without trace, leaving that field as it was.
     */
    public static Class init(Class refClass, Class targetClass) {
        Field[] fields = refClass.getDeclaredFields();
        if (fields == null || fields.length == 0) {
            return targetClass;
        }

        for (Field field : fields) {
            Class<?> fieldType = field.getType();
            int modifiers = field.getModifiers();
            if ((modifiers & Modifier.STATIC) != 0) {
                try {
                    Object ref = null;
                    // Types are compared by identity, so a field declared as a subclass of a
                    // handle type is left unset.
                    if (fieldType == MethodRefDef.class) {
                        ref = new MethodRefDef(targetClass, field);
                    } else if (fieldType == StaticMethodRefDef.class) {
                        ref = new StaticMethodRefDef(targetClass, field);
                    } else if (fieldType == FieldRefDef.class) {
                        ref = new FieldRefDef(targetClass, field);
                    } else if (fieldType == StaticFieldRefDef.class) {
                        ref = new StaticFieldRefDef(targetClass, field);
                    } else if (fieldType == CtorRefDef.class) {
                        ref = new CtorRefDef(targetClass, field);
                    }
                    if (ref != null) {
                        field.setAccessible(true);
                        field.set(null, ref);
                    }
                } catch (Exception e) {}
            }
        }
        return targetClass;
    }

    /**
     * Class.forName here uses this class's defining loader and initializes the target class. Null
     * is returned only when that lookup fails.
     */
    public static Class init(Class refClass, String targetClassName) {
        try {
            Class<?> targetClass = Class.forName(targetClassName);
            return init(refClass, targetClass);
        } catch (Exception e) {
            return null;
        }
    }

    public static Pair<String, Class[]> parseMethodInfo(Field field) throws Exception {
        String name = null;
        Class[] params = null;
        // MethodInfo wins when both annotations are present.
        if (field.isAnnotationPresent(MethodInfo.class)) {
            MethodInfo methodInfo = field.getAnnotation(MethodInfo.class);
            name = methodInfo.name();
            params = methodInfo.value();
        } else if (field.isAnnotationPresent(MethodInfo2.class)) {
            MethodInfo2 methodInfo2 = field.getAnnotation(MethodInfo2.class);
            TypeItem[] types = methodInfo2.value();
            List<Class> list = new ArrayList<>();
            // Parameters keep the item order: items {type 0, [Context]} then {type 1,
            // ["android.os.Bundle"]} give [Context, Bundle]. An item of any other type adds
            // nothing.
            for (int i = 0; i < types.length; ++i) {
                TypeItem type = types[i];
                // type 0 lists classes, type 1 lists class names
                if (type.type() == 0) {
                    Class[] classes = type.classes();
                    for (int j = 0; j < classes.length; ++j) {
                        list.add(classes[j]);
                    }
                } else if (type.type() == 1) {
                    String[] strings = type.strings();
                    for (int j = 0; j < strings.length; ++j) {
                        // A name that cannot be loaded throws ClassNotFoundException out to the
                        // caller.
                        list.add(Class.forName(strings[j]));
                    }
                }
            }
            name = methodInfo2.name();
            params = list.toArray(new Class[list.size()]);
        } else {
            throw new NoSuchMethodException(field.getName());
        }
        return new Pair<>(name, params);
    }

}
