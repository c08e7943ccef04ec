package com.zaltatec.sdk.must.androidref;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the field of the target class that a FieldRefDef or StaticFieldRefDef binds to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldInfo {
    /**
     * FieldRefDef looks this name up with getDeclaredField, so the field must be declared on the
     * target class itself, not inherited.
     */
    String name();
}
