/*
 * Holds a scene's on flag, pos and subPos. Only pos takes part in equals and hashCode, so beans
 * that differ just in on or subPos compare equal.
 */
package com.oblezo.bluelight.ui.bean

data class SceneBean(var on: Boolean, var pos: Int, var subPos: Int) {
    /**
     * Defaults to off, at pos 0 and subPos 0.
     */
    constructor() : this(false, 0, 0)
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SceneBean

        if (pos != other.pos) return false

        return true
    }

    override fun hashCode(): Int {
        return pos
    }

    override fun toString(): String {
        return "SceneBean(on=$on, pos=$pos, subPos=$subPos)"
    }


    companion object {
        const val DATA_INVALIDATE = 0//数据无效态
        const val DATA_VALIDATE = 1
    }
}
