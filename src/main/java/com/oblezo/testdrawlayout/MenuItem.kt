/*
 * Holds a name and mac pair whose equality and hash depend only on mac, plus one shared mutable
 * list of selected items.
 */
package com.oblezo.testdrawlayout

class MenuItem constructor(
        var name: String = "",
        var mac: String = ""
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MenuItem

        // Name is ignored, so MenuItem("a", "x") equals MenuItem("b", "x") and both give the same
        // hash.
        if (mac != other.mac) return false

        return true
    }

    override fun hashCode(): Int {
        return mac.hashCode()
    }

    override fun toString(): String {
        return "MenuItem(showName='$name', realName='$mac')"
    }


    companion object {
        var selectMenus = arrayListOf<MenuItem>()
    }
}
