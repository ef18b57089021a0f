/*
 * Turns a raw reply frame into a command code and a payload, with the payload also available as a
 * hex string.
 */
package com.oblezo.bluelight.ble

import com.blankj.utilcode.util.ConvertUtils

class TxReplyBean private constructor(var cmd: UByte, var data: ByteArray) :
    ParentEventMsg() {

    val result: String
        get() = ConvertUtils.bytes2HexString(data)

    override fun toString(): String {
        return "TxReplyBean(cmd=${cmd.toString(16)}, data=${data.contentToString()})"
    }

    companion object {
        const val RESULT_COMMAND_HELLO: Byte = 0x80.toByte()

        const val RESULT_COMMAND_SEND_KEY: Byte = 0x86.toByte()

        //蓝牙升级命令
        const val RESULT_COMMAND_START_UPGRADE: Byte = 0x82.toByte()

        const val RESULT_COMMAND_SEND_UPGRADE_DATA: Byte = 0x83.toByte()

        const val RESULT_COMMAND_END_UPGRADE_DATA: Byte = 0x84.toByte()

        fun parseTxReply(data: ByteArray): TxReplyBean {
            val cmd = data[2].toUByte()
            val length = data[3].toUByte()
            // Byte 2 is the command and byte 3 the unsigned payload length. With length 3 the
            // payload is bytes 4 to 6, and length 0 gives the empty range 4..3.
            val result = data.sliceArray(IntRange(4, 4 + length.toInt() - 1))

            return TxReplyBean(cmd, result)
        }
    }
}
