/*
 * Fills the device rename dialog with a title and the current name for editing. It wires back to a
 * plain dismiss and confirm to the listener that sends the new name.
 */
package com.oblezo.bluelight.ui

import com.oblezo.bluelight.R
import com.oblezo.bluelight.ui.bean.DeviceBean
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.ViewConvertListener
import com.shehuan.nicedialog.ViewHolder

class RenameDeviceDialogListener(val mesh: FragmentMesh, val device: DeviceBean) : ViewConvertListener() {
    override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
        holder.setText(R.id.dialog_title_center, R.string.edit_device_name)
        holder.setText(R.id.ed_device_name, device.deviceName)
        holder.setOnClickListener(R.id.dialog_title_back, RenameDeviceCancelClickListener(dialog))
        // Confirm gets the holder so it reads the edited text from the same view at click time.
        holder.setOnClickListener(R.id.dialog_title_right, RenameDeviceConfirmClickListener(this, holder, dialog))
    }
}
