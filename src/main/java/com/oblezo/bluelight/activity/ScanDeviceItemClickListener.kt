/*
 * When a device row's name is tapped, takes that device from the activity's scan list by its
 * position and asks the activity to connect.
 */
package com.oblezo.bluelight.activity

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter

class ScanDeviceItemClickListener(private val owner: ScanDeviceDialogConvertListener) : BaseQuickAdapter.OnItemChildClickListener{

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val device = owner.activity.scanDeviceList[position]
        owner.activity.connectBleDevice(device)
    }

}
