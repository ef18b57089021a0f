/*
 * Click listener that closes the dialog it holds, whichever view was clicked.
 */
package com.oblezo.bluelight.ui

import android.view.View
import com.shehuan.nicedialog.BaseNiceDialog

class DeviceInfoCloseListener(private val dialog: BaseNiceDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
