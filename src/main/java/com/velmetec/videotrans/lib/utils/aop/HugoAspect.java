/*
 * Times every method marked with the Hugo annotation: this around advice resolves the woven method
 * by reflection, logs its class and name, runs it, then logs the elapsed milliseconds and returns
 * its result unchanged.
 */
package com.velmetec.videotrans.lib.utils.aop;

import android.util.Log;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class HugoAspect {

    @Pointcut("execution(@ com.velmetec.videotrans.lib.utils.aop.annotation.Hugo * *(..))")
    public void methodAnnotated(){}

    @Around("methodAnnotated()")
    public Object aroundJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        //获取被监听类对象和方法
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Class<?> c = methodSignature.getDeclaringType();
        Method method = c.getDeclaredMethod(methodSignature.getName(), methodSignature.getParameterTypes());

        Log.d("HugoAspect","监听方法:"+c.getName()+" "+method.getName());

        //执行时间
        long startTime = System.currentTimeMillis();
        // If the target throws, the exception propagates from here and no execution time is
        // logged.
        Object result = joinPoint.proceed();
        long endTime = System.currentTimeMillis();
        // This is a wall-clock difference in whole milliseconds, so very short calls may log 0.
        long executeTime = endTime - startTime;
        Log.d("HugoAspect","执行时间:" + executeTime + "毫秒");
        return result;
    }

}
