/*
 * Parses the first 48 bytes of an upgrade file into eight 32-bit header fields followed by a
 * four-word key. The constructor does all the parsing from the given array, so every field is set
 * once construction ends. toString prints each value in hex. An array shorter than 48 bytes makes
 * sliceArray throw an IndexOutOfBoundsException.
 */
package com.oblezo.bluelight.upgrade

import com.blankj.utilcode.util.ConvertUtils

class Tag_UpgradeFileHeader(data: ByteArray) {

    companion object {
        const val UPGRADE_FILE_MAGIC: Long = 3145229265L
        const val UPGRADE_ELMENT_MAGIC: Long = 3145229277L
    }

    /**
     * Overwritten in init with the words at bytes 32 to 47.
     */
    var key = LongArray(4)

    var magic:Long = 0
    var deviceId:Long = 0
    var DataSize:Long = 0
    var ElmentNum:Long = 0
    var magicElement:Long = 0
    var address:Long = 0
    var size:Long = 0
    var FlashType:Long = 0

    // Each field is a little-endian 32-bit value, read as reversed bytes parsed from hex
    init {
        // Example: bytes 01 02 03 04 reverse to the hex string 04030201, giving 0x04030201.
        // Because Long covers the full unsigned 32-bit range, words above 0x7FFFFFFF stay
        // positive.
        magic = ConvertUtils.bytes2HexString(data.sliceArray(0..3).reversedArray()).toLong(16)
        deviceId = ConvertUtils.bytes2HexString(data.sliceArray(4..7).reversedArray()).toLong(16)
        DataSize = ConvertUtils.bytes2HexString(data.sliceArray(8..11).reversedArray()).toLong(16)
        ElmentNum = ConvertUtils.bytes2HexString(data.sliceArray(12..15).reversedArray()).toLong(16)
        magicElement = ConvertUtils.bytes2HexString(data.sliceArray(16..19).reversedArray()).toLong(16)
        address = ConvertUtils.bytes2HexString(data.sliceArray(20..23).reversedArray()).toLong(16)
        size = ConvertUtils.bytes2HexString(data.sliceArray(24..27).reversedArray()).toLong(16)
        FlashType = ConvertUtils.bytes2HexString(data.sliceArray(28..31).reversedArray()).toLong(16)
        // Holds four consecutive words at offsets 32, 36, 40 and 44, kept in file order.
        key = longArrayOf(
            ConvertUtils.bytes2HexString(data.sliceArray(32..35).reversedArray()).toLong(16),
            ConvertUtils.bytes2HexString(data.sliceArray(36..39).reversedArray()).toLong(16),
            ConvertUtils.bytes2HexString(data.sliceArray(40..43).reversedArray()).toLong(16),
            ConvertUtils.bytes2HexString(data.sliceArray(44..47).reversedArray()).toLong(16))
    }

    override fun toString(): String {
        return "Tag_UpgradeFileHeader(magic=${magic.toString(16)}, deviceId=${deviceId.toString(
            16
        )}, DataSize=${DataSize.toString(16)}, ElmentNum=${ElmentNum.toString(16)}, magicElement=${magicElement.toString(
            16
        )}, address=${address.toString(16)},size=${size.toString(16)} FlashType=${FlashType.toString(
            16
        )}, key=${key.asList().joinToString { it.toString(16) }})"
    }
}
