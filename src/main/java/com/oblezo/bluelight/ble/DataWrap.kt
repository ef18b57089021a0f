/*
 * Bundles one outgoing BLE payload with its send mode, upgrade flag, error count and target short
 * address.
 */
package com.oblezo.bluelight.ble

class DataWrap(
    var data: ByteArray,
    var sendType: Byte = SEND_TYPE_MESH,
    var isUpgrade: Boolean = false,
    var errorTime: Int = 0,
    var shortAdd: String = ""
) {
    companion object {
        const val SEND_TYPE_TX: Byte = 0
        const val SEND_TYPE_MESH: Byte = 1
        @JvmField
        var MAX_ERROR_TIME = 2
    }
}
