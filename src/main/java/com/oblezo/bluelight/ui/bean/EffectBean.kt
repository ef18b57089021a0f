package com.oblezo.bluelight.ui.bean

/**
 * 特效的节目数据
 */
data class EffectBean(
    var on:Boolean = false,//on
    var pos:Int = 0,//位置
    var hsi:Int = 0,//hsi 特效值
    var cct:Int = 0,//cct 特效值
    var timeIndex:Int = 0,//速度的下标
    var hsiValidate:Int = DATA_INVALIDATE,//当前hsi改程序是否有效 0 否 1 是
    var cctValidate:Int = DATA_INVALIDATE,//当前cct改程序是否有效 0 否 1 是
) {
    /**
     * These are the values for hsiValidate and cctValidate. Both fields start invalid.
     */
    companion object{
        //数据无效
        const val DATA_INVALIDATE = 0
        //数据有效
        const val DATA_VALIDATE = 1
    }

    /**
     * Effects with the same pos are equal even when their values, speed or validity differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EffectBean

        if (pos != other.pos) return false

        return true
    }

    /**
     * pos itself is the hash, which keeps it consistent with equals.
     */
    override fun hashCode(): Int {
        return pos
    }
}
