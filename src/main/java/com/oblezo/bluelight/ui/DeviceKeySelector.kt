/*
 * Keys a scanned device by its MAC joined to its name, so "AA" and "Lamp" give "AALamp".
 */
package com.oblezo.bluelight.ui

import com.clj.fastble.data.BleDevice

internal object DeviceKeySelector : (BleDevice) -> String {
    override fun invoke(device: BleDevice): String {
        return "${device.mac}${device.name}"
    }
}
