/*
 * Mutable holder of an on flag and three integers, defaulting to off and zero.
 */
package com.oblezo.bluelight.ui.bean

data class HSLBean (
    var on:Boolean = false,
    var l:Int = 0,
    var h:Int = 0,
    var s:Int = 0
)
