/*
 * Closes the device rename dialog without sending anything or changing the device name.
 */
package com.oblezo.bluelight.ui

import android.view.View

import com.shehuan.nicedialog.BaseNiceDialog

class RenameDeviceCancelClickListener(private val dialog: BaseNiceDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
