/*
 * Helpers for device data. The first two take the last two colon-separated groups of an address
 * string. The rest read little-endian integers from byte arrays, with the low byte at index 0.
 */
package com.oblezo.bluelight.util

object MyUtil {

    /**
     * Joins the last two groups with no separator, so "12:34:56:78:9A:BC" gives "9ABC". A string
     * with no colon splits into one part, so the negative index throws and the catch falls through
     * to "FFFF".
     */
    fun parseShortAddrByMac(mac: String): String {
        try {
            val list = mac.split(":")
            return list[list.size - 2] + list[list.size - 1]
        } catch (e: Exception) {
           e.printStackTrace()
        }
        return "FFFF"
    }

    fun parseShortAddByMacWithSplit(mac: String): String {
        try {
            val list = mac.split(":")
            // Same split as above, but keeps the colon, so that input gives "9A:BC". Too few parts
            // fall back to "FF:FF".
            return list[list.size - 2] + ":" + list[list.size - 1]
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "FF:FF"
    }
    /**
     * 解析：两字节，有符号
     */
    fun convertTwoSignInt(byteArray: ByteArray): Int {
        // Only the low byte is masked, so the high byte is sign-extended before the shift: [0x34,
        // 0xFF] gives -204. Needs at least two bytes and ignores any after them.
        return ((byteArray[0].toInt() and 0xff) or (byteArray[1].toInt() shl 8))
    }

    /**
     * 解析：两字节，无符号
     */
    fun convertTwoUnSignInt(byteArray: ByteArray): Int {
        // Both bytes are masked, so [0x34, 0xFF] gives 65332 and results stay in 0..65535.
        return ((byteArray[0].toInt() and 0xff)
                or ((byteArray[1].toInt() and 0xff) shl 8))
    }

    /**
     * 解析：四字节，无符号
     */
    fun convertFourUnSignLong(byteArray: ByteArray): Long {
        //低位字节在前
        return (((byteArray[3].toInt() and 0xff) shl 24)
                or ((byteArray[2].toInt() and 0xff) shl 16)
                or ((byteArray[1].toInt() and 0xff) shl 8)
                or (byteArray[0].toInt() and 0xff)).toLong() and 0xffffffffL
    }

    /**
     * 解析：四字节，无符号，低字节在前
     */
    fun convertFourUnSignIntLowFirst(byteArray: ByteArray): Long {
        //低位字节在前
        return ((((byteArray[3].toInt() and 0xff) shl 24)
                or ((byteArray[2].toInt() and 0xff) shl 16)
                or ((byteArray[1].toInt() and 0xff) shl 8)
                or (byteArray[0].toInt() and 0xff)).toLong() and 0xffffffffL)
    }

}
