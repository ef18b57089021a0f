/*
 * Shows devices as checkboxes for editing one group's membership, the group being
 * listener.groupBean. A row is checked when the device's groupId mask holds all the group's bits.
 * Toggling a row edits that device bean's groupId in place rather than a copy.
 */
package com.oblezo.bluelight.ui

import android.widget.CheckBox
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.oblezo.bluelight.BlueLightApplication
import com.oblezo.bluelight.R
import com.oblezo.bluelight.ui.bean.DeviceBean

class GroupDeviceAdapter(private val listener: GroupDeviceDialogListener, layoutResId: Int, data: List<DeviceBean>?) : BaseQuickAdapter<DeviceBean, BaseViewHolder>(layoutResId, data) {
    override fun convert(holder: BaseViewHolder, item: DeviceBean) {
        // The name stored in SHORT_MAC_NAME_PAIR under the device's shortMac wins; a missing or
        // empty entry falls back to deviceName.
        val deviceName =
                if (BlueLightApplication.SHORT_MAC_NAME_PAIR[item.shortMac].isNullOrEmpty())
                    item.deviceName
                else
                    BlueLightApplication.SHORT_MAC_NAME_PAIR[item.shortMac]
        LogUtils.e("=====FragmentMesh, convert()===deviceName :" + deviceName)
        holder.setText(R.id.cb_group, deviceName)
        val checked = item.groupId and listener.groupBean.groupId == listener.groupBean.groupId
        // 复用的条目可能还挂着旧监听，先移除再设置选中状态
        holder.getView<CheckBox>(R.id.cb_group).setOnCheckedChangeListener(null)
        holder.getView<CheckBox>(R.id.cb_group).isChecked = checked
        val view = holder.getView<CheckBox>(R.id.cb_group)
        view.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // Here the device's own mask changes, e.g. device 0001 joining group 0100 becomes
                // 0101.
                item.groupId = item.groupId or listener.groupBean.groupId
            } else {
                //0101  ^  0100 = 0001  第三个位取消
                item.groupId = item.groupId xor listener.groupBean.groupId
            }
            LogUtils.e("=====FragmentMesh, convert()===tempDeviceList:" + listener.tempDeviceList + ", deviceList=" + listener.fragment.deviceList)
        }
    }
}
