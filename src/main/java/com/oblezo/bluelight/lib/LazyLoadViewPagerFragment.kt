package com.oblezo.bluelight.lib

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A tab page that inflates [getLayoutId] and sets itself up ([onFragmentFirstVisible]) once its
 * view exists; later visibility changes (hide/show by the host) go to [onFragmentVisibleChange].
 */
abstract class LazyLoadViewPagerFragment : Fragment() {
    protected abstract fun getLayoutId(): Int

    protected abstract fun onFragmentFirstVisible()

    protected abstract fun onFragmentVisibleChange(isVisible: Boolean)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onFragmentFirstVisible()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        onFragmentVisibleChange(!hidden)
    }
}
