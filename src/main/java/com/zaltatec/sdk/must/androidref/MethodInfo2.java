package com.zaltatec.sdk.must.androidref;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Like MethodInfo, but the parameter types are given as TypeItem groups, so hidden types can be
 * named by class name. The groups are joined in order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MethodInfo2 {
    String name();

    /**
     * An empty array means a method with no parameters.
     */
    TypeItem[] value();
}
