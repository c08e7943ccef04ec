package com.zaltatec.sdk.must.androidref;

import android.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds the static wrapper fields of a mirror class to members of the real class.
 */
public class ClassRefDef {

    public static Class init(Class clazz, Class otherClazz) {
        Field[] fields = clazz.getDeclaredFields();
        if (fields == null || fields.length == 0) {
            // With no fields there is nothing to bind, but the target class is still returned.
            return otherClazz;
        }

        for (Field field : fields) {
            Class<?> fieldClazz = field.getType();
            int modifiers = field.getModifiers();
            // Only static fields are bound; instance fields are ignored.
            if ((modifiers & Modifier.STATIC) != 0) {
                try {
                    Object obj = null;
                    // Types are matched exactly, so a subclass of a wrapper type is left unset.
                    if (fieldClazz == MethodRefDef.class) {
                        obj = new MethodRefDef(otherClazz, field);
                    } else if (fieldClazz == StaticMethodRefDef.class) {
                        obj = new StaticMethodRefDef(otherClazz, field);
                    } else if (fieldClazz == FieldRefDef.class) {
                        obj = new FieldRefDef(otherClazz, field);
                    } else if (fieldClazz == StaticFieldRefDef.class) {
                        obj = new StaticFieldRefDef(otherClazz, field);
                    } else if (fieldClazz == CtorRefDef.class) {
                        obj = new CtorRefDef(otherClazz, field);
                    }
                    if (obj != null) {
                        field.setAccessible(true);
                        field.set(null, obj);
                    }
                } catch (Exception e) {}
            }
        }
        return otherClazz;
    }

    public static Class init(Class clazz, String otherClass) {
        try {
            Class<?> otherClazz = Class.forName(otherClass);
            return init(clazz, otherClazz);
        } catch (Exception e) {
            // A missing class yields null instead of an exception.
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
                        // An unresolvable name throws ClassNotFoundException out of this method.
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
