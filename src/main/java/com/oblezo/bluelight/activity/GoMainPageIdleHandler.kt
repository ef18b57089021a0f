/*
 * When the splash's message queue goes idle, it schedules the MainActivity launch after
 * INTENT_TIME ms. Returning false removes the idle handler, so it runs once.
 */
package com.oblezo.bluelight.activity

import android.os.MessageQueue

internal class GoMainPageIdleHandler(private val activity: BlueLightSplashActivity) : MessageQueue.IdleHandler {

    override fun queueIdle(): Boolean {
        activity.mHandler.sendEmptyMessageDelayed(activity.MESSAGE_CHECK_DELAY, activity.INTENT_TIME)
        return false
    }
}
