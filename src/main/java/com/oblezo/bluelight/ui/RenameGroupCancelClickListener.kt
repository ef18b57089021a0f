/*
 * Closes the group rename dialog, leaving the group name and stored groups unchanged.
 */
package com.oblezo.bluelight.ui

import android.view.View

import com.shehuan.nicedialog.BaseNiceDialog

class RenameGroupCancelClickListener(private val dialog: BaseNiceDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
