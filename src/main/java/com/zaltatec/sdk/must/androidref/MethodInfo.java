package com.zaltatec.sdk.must.androidref;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Name and parameter types of the method a method handle binds to. An empty name marks a
 * constructor.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MethodInfo {
    String name();

    /**
     * The exact parameter types in declaration order; an empty array means no parameters.
     */
    Class[] value();
}
