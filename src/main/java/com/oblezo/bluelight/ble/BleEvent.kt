package com.oblezo.bluelight.ble

/**
 * Builds the frames written to the gateway light: [0] send type (0 = for the gateway itself,
 * 1 = for the mesh), [1] frame number, [2] cmd, [3] payload length, then the payload. A mesh
 * payload starts with the target's short address, 2 bytes ("EEFF"; "FFFF" = every light,
 * "C0" + group bit = a group, "" = 0000, filled in by BLEService with the control target).
 * Numbers of two bytes are sent high byte first.
 */
object BleEvent {
    const val CMD_SET_LED: Byte = 0x01
    const val CMD_HSI: Byte = 0x02
    const val CMD_CCT: Byte = 0x03
    const val CMD_COLOR_OFFSET_STATE: Byte = 0x04
    const val CMD_GROUP_ID: Byte = 0x05
    const val CMD_FLASH_TIME: Byte = 0x06
    const val CMD_PROGRAM: Byte = 0x07
    const val CMD_SCENE: Byte = 0x08
    const val CMD_SET_NAME: Byte = 0x09
    const val CMD_GET_DEVICES: Byte = 0x0A

    /** Gateway (TX) commands; the reply to each is the command or 0x80. */
    const val TX_HELLO = 0
    const val TX_UPGRADE_DATA = 3
    const val TX_END_UPGRADE = 4
    const val TX_SEND_KEY = 6

    /** Query types of [createGetDevicesData]: state and name, or state only. */
    const val QUERY_ALL: Byte = 0
    const val QUERY_STATE: Byte = 1

    /** Bytes of a name that fit in one packet. */
    const val NAME_PART = 10

    private var frameNumber = 0

    @Synchronized
    private fun nextFrame(): Byte = (frameNumber++ and 0xff).toByte()

    private fun frame(sendType: Byte, cmd: Byte, payload: ByteArray): ByteArray =
        byteArrayOf(sendType, nextFrame(), cmd, payload.size.toByte()) + payload

    /** "EEFF" or "EE:FF" to 2 bytes; "" gives 0000. */
    fun address(addr: String): ByteArray {
        val hex = addr.replace(":", "")
        if (hex.isEmpty()) {
            return byteArrayOf(0, 0)
        }
        val value = hex.toInt(16)
        return byteArrayOf((value shr 8).toByte(), value.toByte())
    }

    private fun meshFrame(addr: String, cmd: Byte, vararg params: Byte): ByteArray =
        frame(DataWrap.SEND_TYPE_MESH, cmd, address(addr) + params)

    private fun hi(value: Short): Byte = (value.toInt() shr 8).toByte()
    private fun lo(value: Short): Byte = value.toByte()

    fun createTXChannelData(cmd: Int, data: ByteArray): ByteArray =
        frame(DataWrap.SEND_TYPE_TX, cmd.toByte(), data)

    fun createGetDevicesData(addr: String, type: Byte): ByteArray = meshFrame(addr, CMD_GET_DEVICES, type)

    fun createSetLedStateData(addr: String, on: Boolean): ByteArray =
        meshFrame(addr, CMD_SET_LED, if (on) 1 else 0)

    fun createHSIData(addr: String, mode: Byte, intensity: Byte, reserved: Byte, hue: Short, sat: Byte): ByteArray =
        meshFrame(addr, CMD_HSI, mode, intensity, reserved, hi(hue), lo(hue), sat)

    fun createCctEffectData(addr: String, mode: Byte, intensity: Byte, kelvin: Short, channel: Byte, offset: Byte): ByteArray =
        meshFrame(addr, CMD_CCT, mode, intensity, hi(kelvin), lo(kelvin), channel, offset)

    fun createSetColorOffsetState(on: Boolean): ByteArray = meshFrame("", CMD_COLOR_OFFSET_STATE, if (on) 1 else 0)

    fun createChangeGroupIdData(addr: String, groupId: Int): ByteArray =
        meshFrame(addr, CMD_GROUP_ID, groupId.toByte())

    fun createSetFlashTimeData(time: Byte): ByteArray = meshFrame("", CMD_FLASH_TIME, time)

    fun createProgramModeData(addr: String, mode: Byte, intensity: Byte, program: Byte, hue: Short, time: Byte, kelvin: Short): ByteArray =
        meshFrame(addr, CMD_PROGRAM, mode, intensity, program, hi(hue), lo(hue), time, hi(kelvin), lo(kelvin))

    fun createSceneModeData(addr: String, mode: Byte, intensity: Byte, scene: Byte, sub: Byte): ByteArray =
        meshFrame(addr, CMD_SCENE, mode, intensity, scene, sub)

    /** The UTF-8 name in parts of [NAME_PART] bytes: part index, end flag (1 on the last), bytes. */
    fun createEditDeviceNameData(addr: String, name: String): List<ByteArray> {
        val chunks = name.toByteArray(Charsets.UTF_8).toList().chunked(NAME_PART)
        return chunks.mapIndexed { index, bytes ->
            meshFrame(addr, CMD_SET_NAME, index.toByte(), if (index == chunks.size - 1) 1 else 0, *bytes.toByteArray())
        }
    }
}
