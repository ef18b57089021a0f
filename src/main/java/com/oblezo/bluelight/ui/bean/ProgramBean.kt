/*
 * Holds one program slot's h and cct values, their states and a time index. Equality and hashing
 * use only pos, so beans that share a pos collide in sets and maps.
 */
package com.oblezo.bluelight.ui.bean

data class ProgramBean(
    var pos: Int,
    var h: Short,
    var hState: Int,
    var cct: Int,
    var cctState: Int,
    var timeIndex: Int
) {
    /**
     * Creates a bean with every field zero.
     */
    constructor() : this(0, 0.toShort(), 0, 0, 0, 0)
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ProgramBean

        if (pos != other.pos) return false

        return true
    }

    override fun hashCode(): Int {
        return pos
    }

    override fun toString(): String {
        return "ProgramBean(pos=$pos, h=$h, hState=$hState, cct=$cct, cctState=$cctState, timeIndex=$timeIndex)"
    }


    companion object {
        const val DATA_INVALIDATE = 0//数据无效态
        const val DATA_VALIDATE = 1
    }
}
