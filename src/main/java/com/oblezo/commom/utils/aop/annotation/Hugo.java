/*
 * Marks methods with an annotation that is recorded in class files but not kept by the VM, so
 * reflection cannot see it at run time.
 */
package com.oblezo.commom.utils.aop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface Hugo {
}
