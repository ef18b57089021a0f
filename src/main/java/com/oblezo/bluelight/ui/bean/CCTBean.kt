/*
 * Mutable holder pairing an on flag with an integer position and value.
 */
package com.oblezo.bluelight.ui.bean

data class CCTBean (
    var on:Boolean = false,
    var pos:Int = 0,
    var value:Int = 0
)
