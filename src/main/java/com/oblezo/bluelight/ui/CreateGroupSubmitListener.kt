/*
 * Confirms the create-group dialog. It reads the typed group name and rejects an empty one with a
 * toast; otherwise it asks the fragment to create the group and closes the dialog.
 */
package com.oblezo.bluelight.ui

import android.text.TextUtils
import android.view.View
import android.widget.EditText

import com.blankj.utilcode.util.ToastUtils
import com.oblezo.bluelight.R
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.ViewHolder

internal class CreateGroupSubmitListener(
    private val listener: CreateGroupDialogListener,
    private val holder: ViewHolder,
    private val dialog: BaseNiceDialog
) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        val editText = holder.getView<EditText>(R.id.ed_group_name).text
        // An empty field keeps the dialog open. A name made only of spaces is not empty and
        // passes.
        if (TextUtils.isEmpty(editText)) {
            ToastUtils.showShort(R.string.tip_group_name_empty)
            return
        }
        listener.mesh.performCreateNativeGroup(editText.toString())
        ToastUtils.showShort(R.string.create_group_success)
        dialog.dismiss()
    }
}
