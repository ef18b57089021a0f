/*
 * Binds each scanned BLE device to a list row and sends taps on its name to the adapter's
 * item-child click listener.
 */
package com.oblezo.bluelight.activity

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.clj.fastble.data.BleDevice
import com.oblezo.bluelight.R

class ScanDeviceAdapter(private val owner: ScanDeviceDialogConvertListener,
                        layoutResId: Int,
                        data: MutableList<BleDevice>) :
        BaseQuickAdapter<BleDevice, BaseViewHolder>(layoutResId, data) {

    override fun convert(helper: BaseViewHolder, item: BleDevice?) {
        // A null item shows as "null,null", because the nullable name and mac are formatted
        // straight into the text.
        helper.setText(R.id.tv_device_name, "${item?.name},${item?.mac}")
        helper.addOnClickListener(R.id.tv_device_name)
    }


}
