package com.oblezo.bluelight.ui

/**
 * A scanned light in the add-device list: its MAC and the name it advertises.
 */
data class Device(val mac: String, val alias: String)
