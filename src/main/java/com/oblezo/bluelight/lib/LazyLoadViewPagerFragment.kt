package com.oblezo.bluelight.lib

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A tab page that inflates [getLayoutId] and sets itself up once ([onFragmentFirstVisible]) when
 * its view exists and it is the user-visible page; later visibility changes (hide/show by the
 * host) go to [onFragmentVisibleChange].
 */
abstract class LazyLoadViewPagerFragment : Fragment() {
    private var firstVisibleDone = false

    protected abstract fun getLayoutId(): Int

    protected abstract fun onFragmentFirstVisible()

    protected abstract fun onFragmentVisibleChange(isVisible: Boolean)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        @Suppress("DEPRECATION")
        if (userVisibleHint) {
            firstVisible()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        onFragmentVisibleChange(!hidden)
    }

    private fun firstVisible() {
        if (!firstVisibleDone) {
            firstVisibleDone = true
            onFragmentFirstVisible()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        firstVisibleDone = false
    }
}
