/*
 * Fills in the disconnect dialog's view. It sets the tip text, wires the left button to cancel,
 * and wires the right title button to retry.
 */
package com.oblezo.bluelight.activity

import com.oblezo.bluelight.R
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.ViewConvertListener
import com.shehuan.nicedialog.ViewHolder

class DisconnectDialogConvertListener(val activity: MainActivity) : ViewConvertListener() {

    override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
        holder.setText(R.id.tv_tips, R.string.tip_ble_disconnect)
        // Both listeners get this object so they can reach the activity through it.
        holder.setOnClickListener(R.id.btn_left, DisconnectDialogCancelListener(this,dialog))
        holder.setOnClickListener(R.id.dialog_title_right, DisconnectDialogRetryListener(this,dialog))
    }


}
