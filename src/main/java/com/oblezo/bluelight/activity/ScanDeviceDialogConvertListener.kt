/*
 * Builds the device-scan dialog: a vertical list of the activity's scanned devices, where a tap on
 * a device name starts a connection, and a cancel button.
 */
package com.oblezo.bluelight.activity

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.oblezo.bluelight.R
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.ViewConvertListener
import com.shehuan.nicedialog.ViewHolder

class ScanDeviceDialogConvertListener(val activity: MainActivity) : ViewConvertListener() {

    override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {

        // Item clicks look up the activity's scanDeviceList by position, so the rows shown here
        // must stay in the same order as that list.
        val adapter = ScanDeviceAdapter(this, R.layout.item_scan_device,
                activity.scanDeviceList)
        // The listener gets this object to reach the activity's scan list and connect method.
        adapter.onItemChildClickListener = ScanDeviceItemClickListener(this)
        holder.getView<RecyclerView>(R.id.rv_scan_device).apply {
            layoutManager = LinearLayoutManager(activity.applicationContext,
                    RecyclerView.VERTICAL, false)
            this.adapter = adapter
        }

        holder.setOnClickListener(R.id.btn_cancel, ScanDeviceCancelClickListener(this))
    }


}
