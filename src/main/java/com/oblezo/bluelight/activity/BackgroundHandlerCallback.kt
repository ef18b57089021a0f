/*
 * Callback for the camera screen's background handler: it logs each message and returns true,
 * marking it handled.
 */
package com.oblezo.bluelight.activity

import android.os.Handler
import android.os.Message
import com.blankj.utilcode.util.LogUtils

internal object BackgroundHandlerCallback : Handler.Callback {
    override fun handleMessage(it: Message): Boolean {
        LogUtils.e("=====CameraViewActivity, initBackgroundHandler()===it=$it")
        return true
    }

}
