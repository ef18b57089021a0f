/*
 * Shared runnable whose run method does nothing when posted or called.
 */
package com.oblezo.bluelight.activity

object SendGetDeviceListRunnable : Runnable {

    override fun run() {
    }
}
