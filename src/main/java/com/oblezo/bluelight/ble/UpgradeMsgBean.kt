package com.oblezo.bluelight.ble

/**
 * 升级命令模型
 */
class UpgradeMsgBean(var magic1: Byte, var magic2: Byte, var command: Byte, var payload: ByteArray): ParentEventMsg() {
}
