/*
 * Makes the chosen group the control target by storing its groupId in the BLEService singleton. It
 * closes the dialog first, then redraws both the device list and the group list.
 */
package com.oblezo.bluelight.ui

import android.view.View

import com.oblezo.bluelight.ble.BLEService
import com.shehuan.nicedialog.BaseNiceDialog

class GroupOpControlClickListener(private val parent: GroupOpDialogListener, private val dialog: BaseNiceDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
        val bleService = BLEService.getInstance()
        bleService.controlGroupId = parent.groupBean.groupId
        parent.mesh.adapterDevice.notifyDataSetChanged()
        parent.mesh.adapterGroup.notifyDataSetChanged()
    }
}
