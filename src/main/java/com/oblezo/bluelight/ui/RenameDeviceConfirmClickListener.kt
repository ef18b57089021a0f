/*
 * Applies a device rename. It reads the typed name and sends it to the device over BLE as one or
 * more byte arrays. It then updates the bean, the device list and the app-wide shortMac-to-name
 * map before closing the dialog.
 */
package com.oblezo.bluelight.ui

import android.view.View
import android.widget.EditText

import com.oblezo.bluelight.BlueLightApplication
import com.oblezo.bluelight.R
import com.oblezo.bluelight.ble.BLEService
import com.oblezo.bluelight.ble.BleEvent
import com.oblezo.bluelight.ble.DataWrap
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.ViewHolder

class RenameDeviceConfirmClickListener(private val parent: RenameDeviceDialogListener, private val holder: ViewHolder, private val dialog: BaseNiceDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        val nameEt = holder.getView<EditText>(R.id.ed_device_name)
        val name = nameEt.text.toString()
        // An empty name leaves the dialog open and changes nothing.
        if (name.isNotEmpty()) {
            // Colons are stripped only for the BLE payload and target, while the name map below is
            // still keyed by the unstripped shortMac.
            val shortMac = parent.device.shortMac.replace(":", "")
            val originByteArrays = BleEvent.createEditDeviceNameData(shortMac, name)
            // The edit data may span several arrays, and each is sent in order to the same device.
            for (byteArray in originByteArrays) {
                BLEService.getInstance().sendMsg(DataWrap(byteArray), false, shortMac)
            }
            parent.device.deviceName = name
            parent.mesh.adapterDevice.notifyDataSetChanged()
            BlueLightApplication.SHORT_MAC_NAME_PAIR[parent.device.shortMac] = name
            dialog.dismiss()
        }
    }
}
