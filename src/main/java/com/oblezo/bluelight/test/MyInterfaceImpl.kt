/*
 * create builds a java.lang.reflect.Proxy implementing MyInterface from this class's class loader,
 * without storing or returning it.
 */
package com.oblezo.bluelight.test

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

class MyInterfaceImpl {

    fun create() {

        Proxy.newProxyInstance(
            javaClass.classLoader,
            arrayOf(MyInterface::class.java), object : InvocationHandler {
                override fun invoke(proxy: Any?, method: Method?, args: Array<out Any>?): Any {
                    // Forwards each call through Method.invoke, passing the received proxy and
                    // args.
                    return method!!.invoke(proxy, args)
                }
            })
    }

}
