/*
 * On a long press of a device row, it sets that device's name from the app-wide short-MAC map,
 * using an empty name if none is found. It then asks the activity for the device's firmware and
 * opens the device dialog 500 ms later.
 */
package com.oblezo.bluelight.ui

import android.view.View

import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.oblezo.bluelight.BlueLightApplication
import com.oblezo.bluelight.activity.MainActivity

internal class AllDeviceLongClickListener(private val mesh: FragmentMesh) : BaseQuickAdapter.OnItemLongClickListener {

    override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int): Boolean {

        LogUtils.e("=====FragmentMesh, initAllDeviceView()===position=$position")
        val deviceBean = mesh.deviceList[position]
        val deviceName = BlueLightApplication.SHORT_MAC_NAME_PAIR[deviceBean.shortMac]
        deviceBean.deviceName = deviceName ?: ""

        (mesh.activity as MainActivity).getDeviceFirmware(deviceBean.shortMac)
        view?.postDelayed({ mesh.showDeviceOpDialog(deviceBean) }, 500)
        // Returning true consumes the long press, so no plain click follows it.
        return true
    }

}
