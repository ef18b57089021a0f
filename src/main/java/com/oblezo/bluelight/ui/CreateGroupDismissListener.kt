/*
 * Dismisses the dialog it was built with on each click and does nothing else.
 */
package com.oblezo.bluelight.ui

import android.view.View

import com.shehuan.nicedialog.BaseNiceDialog

internal class CreateGroupDismissListener(private val dialog: BaseNiceDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
