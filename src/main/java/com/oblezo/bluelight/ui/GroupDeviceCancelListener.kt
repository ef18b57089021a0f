/*
 * Closes the dialog it holds on any click; it sends and saves nothing.
 */
package com.oblezo.bluelight.ui

import android.view.View
import com.shehuan.nicedialog.BaseNiceDialog

class GroupDeviceCancelListener(private val dialog: BaseNiceDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
