/*
 * Orders items by shortMac after casting each to DeviceBean, so any other item type throws
 * ClassCastException.
 */
package com.oblezo.bluelight.ui

import com.oblezo.bluelight.ui.bean.DeviceBean

import java.util.Comparator

class DeviceShortMacComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues((o1 as DeviceBean).shortMac, (o2 as DeviceBean).shortMac)
}
