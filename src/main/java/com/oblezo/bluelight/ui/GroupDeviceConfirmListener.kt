/*
 * Applies the group-device dialog: the fragment's device list becomes a copy of tempDeviceList,
 * the device adapter and group list are rebuilt, the dialog closes, then each device's groupId is
 * sent.
 */
package com.oblezo.bluelight.ui

import android.view.View
import com.blankj.utilcode.util.LogUtils
import com.shehuan.nicedialog.BaseNiceDialog

class GroupDeviceConfirmListener(private val listener: GroupDeviceDialogListener, private val dialog: BaseNiceDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        // tempDeviceList must be set before a click; a null list throws here.
        listener.fragment.deviceList = listener.tempDeviceList!!.toMutableList()
        listener.fragment.adapterDevice.setNewData(listener.fragment.deviceList)
        listener.fragment.updateGroupListData(listener.fragment.generateGroupListData())
        LogUtils.e("=====FragmentMesh, convertView()===需要更改设备的groupId")
        dialog.dismiss()

        for (bean in listener.tempDeviceList!!) {
            listener.fragment.sendChangeGroupIdData(bean)
        }
    }
}
