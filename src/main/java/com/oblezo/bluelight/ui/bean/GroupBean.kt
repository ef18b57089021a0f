/*
 * Group record whose device list starts with the optional constructor device; the generated
 * equals, hashCode and toString use only the four constructor fields.
 */
package com.oblezo.bluelight.ui.bean

/**
 * 组
 */
data class GroupBean @JvmOverloads constructor(
    var groupName: String = "",
    var groupId: Int = 0,
    var deviceBean: DeviceBean? = null,
    var showAdd: Boolean = false,
) {
    /**
     * The JVM transient flag makes serializers that honor it skip this list.
     */
    @Transient
    var deviceList: MutableList<DeviceBean> = mutableListOf()

    init {
        deviceBean?.let {
            deviceList.add(it)
        }
    }

    fun deviceCount(): Int {
        return deviceList.size
    }

    fun addDevice(deviceBean: DeviceBean) {
        deviceList.add(deviceBean)
    }
}
