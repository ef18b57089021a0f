/*
 * Handler callback that consumes every message without acting on it.
 */
package com.oblezo.bluelight.activity

import android.os.Handler
import android.os.Message

object MainActivityHandler : Handler.Callback {

    override fun handleMessage(msg: Message): Boolean {
        return true
    }

}
