package com.zaltatec.sdk.must.androidref;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A group of parameter types inside MethodInfo2: type 0 takes the classes, type 1 loads the
 * strings as class names.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TypeItem {
    /**
     * Defaults to 0, so a group that only lists classes needs no type.
     */
    int type() default 0;

    Class[] classes() default {};

    String[] strings() default {};
}
