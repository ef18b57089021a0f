package com.oblezo.commom.utils.aop;

import android.util.Log;

import java.lang.reflect.Method;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class HugoAspect {
    /**
     * Returns the one instance built during class initialisation. If building it threw, throws
     * NoAspectBoundException with that stored cause instead of returning null.
     */
    public static HugoAspect aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com.oblezo.commom.utils.aop.HugoAspect", perSingletonFault);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    private static Throwable perSingletonFault;
    public static HugoAspect ajc$perSingletonInstance = null;

    static {
        // A failure here is recorded, not rethrown, so the class still loads and the error only
        // surfaces on the first aspectOf() call.
        try {
            ajc$postClinit();
        } catch (Throwable throwable) {
            perSingletonFault = throwable;
        }
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new HugoAspect();
    }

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

        // Wall-clock milliseconds. If the original method throws, the exception propagates and no
        // duration is logged.
        long beginTime = System.currentTimeMillis();
        //执行原方法
        Object result = joinPoint.proceed();
        long endTime = System.currentTimeMillis();
        //计算方法执行时长
        long speedTime = endTime - beginTime;
        Log.d("HugoAspect", "执行时间:" + speedTime + "毫秒");
        return result;
    }
}
