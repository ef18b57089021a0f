/*
 * Closes the group-options dialog when cancel is tapped, with no other effect.
 */
package com.oblezo.bluelight.ui

import android.view.View

import com.shehuan.nicedialog.BaseNiceDialog

class GroupOpCancelClickListener(private val dialog: BaseNiceDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
