/*
 * Wires each of the five entries of the group-options dialog to its own listener. All but cancel
 * receive this object, which exposes mesh and groupBean publicly for them.
 */
package com.oblezo.bluelight.ui

import com.oblezo.bluelight.R
import com.oblezo.bluelight.ui.bean.GroupBean
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.ViewConvertListener
import com.shehuan.nicedialog.ViewHolder

class GroupOpDialogListener(val mesh: FragmentMesh, val groupBean: GroupBean) : ViewConvertListener() {
    /**
     * Each listener also gets the dialog; rename dismisses it after opening the next dialog, while
     * edit and control dismiss it first.
     */
    override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
        holder.setOnClickListener(R.id.dialog_item_group_rename, GroupOpRenameClickListener(this, dialog))
        holder.setOnClickListener(R.id.dialog_item_group_edit, GroupOpEditClickListener(this, dialog))
        holder.setOnClickListener(R.id.dialog_item_group_ctl, GroupOpControlClickListener(this, dialog))
        holder.setOnClickListener(R.id.dialog_item_group_del, GroupOpDeleteClickListener(this, dialog))
        holder.setOnClickListener(R.id.dialog_cancel, GroupOpCancelClickListener(dialog))
    }
}
