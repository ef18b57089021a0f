/*
 * Mutable record for one device whose equality and hash depend only on shortMac, so list and set
 * lookups match devices by short address alone.
 */
package com.oblezo.bluelight.ui.bean

/**
 * 设备
 */
data class DeviceBean(
    var deviceName: String = "",//设备名
    var groupId: Int = 0,//组id
    var shortMac: String = "",//设备短地址
    var firmwareVersion: String = "",//固件版本
    var ledOn: Boolean = true,//ledOn
    var color: Int = 0,
    var existState: Boolean = false,//存在状态
    ) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DeviceBean

        // Beans with equal shortMac count as equal even when the name, group, LED state or color
        // differ.
        if (shortMac != other.shortMac) return false

        return true
    }

    override fun hashCode(): Int {
        return shortMac.hashCode()
    }

}
