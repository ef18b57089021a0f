/*
 * Puts items whose showAdd is false before those where it is true, because false compares below
 * true.
 */
package com.oblezo.bluelight.ui

import com.oblezo.bluelight.ui.bean.GroupBean

import java.util.Comparator

class ShowAddComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val show1 = (o1 as GroupBean).showAdd
        val show2 = (o2 as GroupBean).showAdd
        return show1.compareTo(show2)
    }
}
