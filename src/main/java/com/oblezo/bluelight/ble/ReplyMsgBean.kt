package com.oblezo.bluelight.ble

/**
 * A mesh light's reply, as the gateway notifies it: [0] send type (1), [1] frame number, [2] cmd,
 * [3] payload length, then the payload: the light's short address (2 bytes) and the reply data.
 * Name parts (0xE8) carry a part index and an end flag before the name bytes; a set-name reply
 * (0xE9) carries one result byte (1 = done).
 */
class ReplyMsgBean(
    var cmd: Byte,
    var shortAdd: String,
    var data: ByteArray,
    var isEnd: Boolean = true,
    var result: Byte = 0
) : ParentEventMsg() {

    override fun toString(): String {
        return "ReplyMsgBean(cmd=${(cmd.toInt() and 0xff).toString(16)}, shortAdd=$shortAdd, " +
                "data=${data.contentToString()}, isEnd=$isEnd, result=$result)"
    }

    companion object {
        const val REPLY_NAME: Byte = 0xE8.toByte()
        const val REPLY_SET_NAME: Byte = 0xE9.toByte()
        const val REPLY_STATE: Byte = 0xEA.toByte()

        /** Null when the frame is too short for its length byte. */
        fun parseReply(frame: ByteArray): ReplyMsgBean? {
            if (frame.size < 6) {
                return null
            }
            val length = frame[3].toInt() and 0xff
            if (frame.size < 4 + length || length < 2) {
                return null
            }
            val payload = frame.sliceArray(4 until 4 + length)
            val shortAdd = String.format("%02X:%02X", payload[0].toInt() and 0xff, payload[1].toInt() and 0xff)
            val cmd = frame[2]
            return when (cmd) {
                REPLY_NAME -> ReplyMsgBean(cmd, shortAdd, payload.sliceArray(4 until payload.size),
                    isEnd = payload.size > 3 && payload[3].toInt() == 1)
                REPLY_SET_NAME -> ReplyMsgBean(cmd, shortAdd, payload.sliceArray(2 until payload.size),
                    result = if (payload.size > 2) payload[2] else 0)
                else -> ReplyMsgBean(cmd, shortAdd, payload.sliceArray(2 until payload.size))
            }
        }
    }
}
