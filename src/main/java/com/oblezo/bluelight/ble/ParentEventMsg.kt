/*
 * Sealed base of EventBus reply messages; subscribers take this type and branch by subclass.
 */
package com.oblezo.bluelight.ble

sealed class ParentEventMsg {

}
