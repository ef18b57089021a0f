/*
 * Asks the mesh fragment to show the rename dialog for this group, then closes the group-options
 * dialog.
 */
package com.oblezo.bluelight.ui

import android.view.View

import com.shehuan.nicedialog.BaseNiceDialog

class GroupOpRenameClickListener(private val parent: GroupOpDialogListener, private val dialog: BaseNiceDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        parent.mesh.showRenameGroupDialog(parent.groupBean)
        dialog.dismiss()
    }
}
