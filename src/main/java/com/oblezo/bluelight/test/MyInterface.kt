/*
 * Single-method contract taking a name string; MyInterfaceImpl builds a proxy for it.
 */
package com.oblezo.bluelight.test

interface MyInterface {
    fun test(name: String)
}
