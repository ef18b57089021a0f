/*
 * Maps a GroupBean to its groupName, for use as a selector function.
 */
package com.oblezo.bluelight.ui

import com.oblezo.bluelight.ui.bean.GroupBean

internal object GroupNameSelector : (GroupBean) -> String {

    override fun invoke(it: GroupBean): String {
        return it.groupName
    }
}
