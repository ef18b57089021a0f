/*
 * Binds the click handlers of a per-device action menu shown in a nice dialog. Every item except
 * cancel passes the device to the fragment's refreshControlDevice. The rename, group and info
 * items also open the fragment's matching follow-up dialog, and every item ends by dismissing the
 * menu.
 */
package com.oblezo.bluelight.ui

import android.view.View
import com.blankj.utilcode.util.LogUtils
import com.oblezo.bluelight.R
import com.oblezo.bluelight.ble.BLEService
import com.oblezo.bluelight.ui.bean.DeviceBean
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.ViewConvertListener
import com.shehuan.nicedialog.ViewHolder

class DeviceOpDialogListener(private val fragment: FragmentMesh, private val device: DeviceBean) : ViewConvertListener() {
    override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
        holder.setOnClickListener(R.id.dialog_item_rename_device, object : View.OnClickListener {
            override fun onClick(v: View) {
                // Unlike the group and info items, rename asks for its dialog before
                // refreshControlDevice runs for this device.
                fragment.showRenameDeviceDialog(device)
                fragment.refreshControlDevice(device)
                dialog.dismiss()
            }
        })
        holder.setOnClickListener(R.id.dialog_item_edit_group, object : View.OnClickListener {
            override fun onClick(v: View) {
                fragment.refreshControlDevice(device)
                fragment.showEditGroupDialog(device)
                dialog.dismiss()
            }
        })
        holder.setOnClickListener(R.id.dialog_item_info, object : View.OnClickListener {
            override fun onClick(v: View) {
                fragment.refreshControlDevice(device)
                fragment.showDeviceInfoDialog(device)
                dialog.dismiss()
            }
        })
        holder.setOnClickListener(R.id.dialog_cancel, object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
            }
        })
        holder.setOnClickListener(R.id.dialog_item_control, object : View.OnClickListener {
            override fun onClick(v: View) {
                fragment.refreshControlDevice(device)
                dialog.dismiss()
                // Control does nothing but refresh the control device; the log reads BLEService's
                // controlDeviceMac back after that refresh.
                LogUtils.e("=====FragmentMesh, convertView()===BLEService.getInstance().controlDeviceMac=" + BLEService.getInstance().controlDeviceMac)
            }
        })
    }

}
