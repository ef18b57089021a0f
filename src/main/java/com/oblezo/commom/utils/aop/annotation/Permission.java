/*
 * Method annotation holding an array of permission strings. It is retained at run time so
 * reflection can read it.
 */
package com.oblezo.commom.utils.aop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Des: 权限申请
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {

    String[] value();
}
