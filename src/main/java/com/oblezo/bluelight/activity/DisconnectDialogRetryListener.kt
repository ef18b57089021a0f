/*
 * Handles the retry button of the disconnect dialog: it closes the dialog, removes the blur, shows
 * the scan dialog, and starts a new BLE scan.
 */
package com.oblezo.bluelight.activity

import android.view.View
import com.shehuan.nicedialog.BaseNiceDialog

class DisconnectDialogRetryListener(private val owner: DisconnectDialogConvertListener,
                                    private val dialog: BaseNiceDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismissAllowingStateLoss()
        owner.activity.showBlur(false)
        owner.activity.showScanDeviceDialog()
        owner.activity.startBleScan()
    }

}
