/*
 * Mutable pair of an integer position and value, both defaulting to zero.
 */
package com.oblezo.bluelight.ui.bean

data class INTBean (
    var pos:Int = 0,
    var value:Int = 0
)
