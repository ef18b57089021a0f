/*
 * Orders group items by ascending groupId. Each item must be a GroupBean, or the cast throws.
 */
package com.oblezo.bluelight.ui

import com.oblezo.bluelight.ui.bean.GroupBean

import java.util.Comparator

class GroupIdComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return ((o1 as GroupBean).groupId).compareTo((o2 as GroupBean).groupId)
    }
}
