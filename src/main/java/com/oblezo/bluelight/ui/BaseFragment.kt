/*
 * Generic base for lazily loaded pager fragments that holds LiveData of T and leaves the layout
 * and visibility hooks to subclasses.
 */
package com.oblezo.bluelight.ui

import androidx.lifecycle.MutableLiveData

import com.oblezo.bluelight.lib.LazyLoadViewPagerFragment

abstract class BaseFragment<T>: LazyLoadViewPagerFragment() {

    /**
     * Public and mutable, so outside code can both set and observe values.
     */
    val observableData = MutableLiveData<T>()

    protected abstract override fun getLayoutId(): Int

    protected abstract override fun onFragmentFirstVisible()

    protected abstract override fun onFragmentVisibleChange(isVisible: Boolean)

}
