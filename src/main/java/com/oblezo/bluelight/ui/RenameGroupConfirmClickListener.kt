/*
 * Renames a group locally. It finds the group in mesh.groupList by groupId, sets its name to the
 * typed text, then redraws and persists the list; nothing is sent to devices.
 */
package com.oblezo.bluelight.ui

import android.view.View
import android.widget.EditText

import com.oblezo.bluelight.R
import com.oblezo.bluelight.ui.bean.GroupBean
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.ViewHolder

class RenameGroupConfirmClickListener(private val parent: RenameGroupDialogListener, private val holder: ViewHolder, private val dialog: BaseNiceDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        val nameEt = holder.getView<EditText>(R.id.ed_name)
        // Unlike the device rename, an empty name is applied as is.
        val name = nameEt.text.toString()
        var oldGroupBean: GroupBean? = null
        for (bean in parent.mesh.groupList) {
            if (bean.groupId == parent.groupBean.groupId) {
                oldGroupBean = bean
                break
            }
        }
        // If no group with this groupId is in the list, the name is left alone, but the list is
        // still redrawn and persisted and the dialog closes.
        oldGroupBean?.groupName = name
        parent.mesh.adapterGroup.notifyDataSetChanged()
        parent.mesh.persistGroupBeanData(parent.mesh.groupList)
        dialog.dismiss()
    }
}
