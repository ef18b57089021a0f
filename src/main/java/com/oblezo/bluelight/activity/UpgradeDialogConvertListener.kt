/*
 * Binds the new-version prompt. The left button closes the dialog and passes false to the
 * callback. The right title button closes it, shows a ready-to-upgrade toast, and passes true.
 */
package com.oblezo.bluelight.activity

import android.view.View
import com.blankj.utilcode.util.ToastUtils
import com.oblezo.bluelight.R
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.ViewConvertListener
import com.shehuan.nicedialog.ViewHolder

class UpgradeDialogConvertListener(private val callback: (Boolean) -> Unit) : ViewConvertListener() {

    override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {

        holder.setText(R.id.tv_tips, R.string.new_version)
        holder.setOnClickListener(R.id.btn_left, object : View.OnClickListener {
            override fun onClick(v: View) {
                // Dismissing with state loss allowed lets the dialog close even after the host has
                // saved its state.
                dialog.dismissAllowingStateLoss()
                callback.invoke(false)
            }
        })
        holder.setOnClickListener(R.id.dialog_title_right, object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismissAllowingStateLoss()
                ToastUtils.showLong(R.string.ready_upgrade)
                callback.invoke(true)
            }
        })
    }

}
