/*
 * Orders ProgramBean elements by ascending pos.
 */
package com.oblezo.bluelight.ui

import com.oblezo.bluelight.ui.bean.ProgramBean

import java.util.Comparator

class ProgramBeanPosComparator<T> : Comparator<T> {

    override fun compare(o: T, o1: T): Int {
        // An element that is not a ProgramBean makes this cast throw ClassCastException.
        val p1 = o as ProgramBean
        val p2 = o1 as ProgramBean
        return compareValues(p1.pos, p2.pos)
    }

}
