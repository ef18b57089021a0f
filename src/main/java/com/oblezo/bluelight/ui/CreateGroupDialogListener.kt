/*
 * Wires the create-group dialog's buttons: cancel gets a dismiss listener, confirm gets a submit
 * listener given this listener, the view holder and the dialog.
 */
package com.oblezo.bluelight.ui

import com.oblezo.bluelight.R
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.ViewConvertListener
import com.shehuan.nicedialog.ViewHolder

class CreateGroupDialogListener(val mesh: FragmentMesh) : ViewConvertListener() {
    override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
        holder.setOnClickListener(R.id.btn_cancel, CreateGroupDismissListener(dialog))
        holder.setOnClickListener(R.id.btn_confirm, CreateGroupSubmitListener(this, holder, dialog))
    }


}
