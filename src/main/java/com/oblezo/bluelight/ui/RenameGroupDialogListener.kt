/*
 * Fills the group rename dialog with a title, a label before the field, the current group name for
 * editing, and back and confirm handlers.
 */
package com.oblezo.bluelight.ui

import com.oblezo.bluelight.R
import com.oblezo.bluelight.ui.bean.GroupBean
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.ViewConvertListener
import com.shehuan.nicedialog.ViewHolder

class RenameGroupDialogListener(val mesh: FragmentMesh, val groupBean: GroupBean) : ViewConvertListener() {
    override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
        holder.setText(R.id.dialog_title_center, mesh.getString(R.string.title_rename_group))
        holder.setText(R.id.tv_item_name, R.string.tv_group_pre)
        holder.setText(R.id.ed_name, groupBean.groupName)
        holder.setOnClickListener(R.id.dialog_title_back, RenameGroupCancelClickListener(dialog))
        // Confirm gets the holder so it reads ed_name at click time, and this listener so it can
        // find the group through mesh and groupBean.
        holder.setOnClickListener(R.id.dialog_title_right, RenameGroupConfirmClickListener(this, holder, dialog))
    }
}
