/*
 * Turns a plain function into a pull-to-refresh listener and calls it on every refresh gesture.
 */
package com.oblezo.bluelight.ui

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class SwipeRefreshAction(private val function: () -> Unit) :
    SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        function.invoke()
    }
}
