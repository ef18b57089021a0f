/*
 * Closes the group-options dialog, then asks the mesh fragment to open the device-editing dialog
 * for the same group.
 */
package com.oblezo.bluelight.ui

import android.view.View

import com.shehuan.nicedialog.BaseNiceDialog

class GroupOpEditClickListener(private val parent: GroupOpDialogListener, private val dialog: BaseNiceDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
        parent.mesh.showGroupDeviceDialog(parent.groupBean)
    }
}
