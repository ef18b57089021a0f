/*
 * Handles the cancel button of the disconnect dialog: it closes the dialog, then turns off the
 * blur on the owning activity.
 */
package com.oblezo.bluelight.activity

import android.view.View
import com.shehuan.nicedialog.BaseNiceDialog

class DisconnectDialogCancelListener(private val owner: DisconnectDialogConvertListener,
                                     private val dialog: BaseNiceDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismissAllowingStateLoss()
        owner.activity.showBlur(false)
    }

}
