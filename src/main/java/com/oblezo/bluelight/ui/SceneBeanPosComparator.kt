/*
 * Orders SceneBean elements by ascending pos.
 */
package com.oblezo.bluelight.ui

import com.oblezo.bluelight.ui.bean.SceneBean

import java.util.Comparator

class SceneBeanPosComparator<T> : Comparator<T>{

    override fun compare(o1: T, o2: T): Int {
        // An element that is not a SceneBean makes this cast throw ClassCastException.
        val p1 = o1 as SceneBean
        val p2 = o2 as SceneBean
        return compareValues(p1.pos, p2.pos)
    }
}
