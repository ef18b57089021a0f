/*
 * An AspectJ around advice wraps each execution of a method carrying the annotation named in the
 * pointcut. It logs the declaring class and method name, runs the method, then logs the elapsed
 * wall-clock time in milliseconds. The method's own result is returned unchanged.
 */
package com.oblezo.commom.utils.aop;

import android.util.Log;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class HugoAspect {
    /**
     * 入口切点
     */
    @Pointcut("execution(@ com.velmetec.videotrans.lib.utils.aop.annotation.Hugo * *(..))")
    public void methodAnnotated() {
    }

    /**
     * 在连接点进行方法替换
     */
    @Around("methodAnnotated()")
    public Object aroundJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        //获得方法签名
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        //获得类名
        Class<?> cls = methodSignature.getDeclaringType();
        //获得Method
        Method method = methodSignature.getMethod();
        Log.d("HugoAspect", "监听方法:" + cls.getName() + " " + method.getName());

        long beginTime = System.currentTimeMillis();
        //执行原方法
        Object result = joinPoint.proceed();
        // If proceed throws, the exception propagates from this point, so this line and the
        // duration log never run.
        long endTime = System.currentTimeMillis();
        //计算方法执行时长
        long speedTime = endTime - beginTime;
        Log.d("HugoAspect", "执行时间:" + speedTime + "毫秒");
        return result;
    }
}
