/*
 * Event message, a ParentEventMsg subclass, carrying a mutable sendCount.
 */
package com.oblezo.bluelight.ble

data class UpgradeDataPackageEvent(var sendCount: Int): ParentEventMsg()
