/*
 * Cancel button of the scan dialog: stops the BLE scan, then finishes the owning activity.
 */
package com.oblezo.bluelight.activity

import android.view.View
import com.oblezo.bluelight.ble.BLEService

class ScanDeviceCancelClickListener(private val owner: ScanDeviceDialogConvertListener) : View.OnClickListener {

    override fun onClick(v: View) {
        BLEService.getInstance().stopScan()
        owner.activity.finish()
    }

}
