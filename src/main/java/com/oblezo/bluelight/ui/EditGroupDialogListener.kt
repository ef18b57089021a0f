/*
 * Builds a dialog that edits which groups one device belongs to, with membership held as a bit
 * mask. tempGroupId starts as the mask passed in, and the checkbox list changes it as rows are
 * ticked or unticked. Nothing reaches the device until the right-hand title button writes the mask
 * into device.groupId and calls the fragment's sendChangeGroupIdData. The back button only
 * dismisses, so those toggles are dropped and device.groupId keeps its value.
 */
package com.oblezo.bluelight.ui

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.oblezo.bluelight.R
import com.oblezo.bluelight.ui.bean.DeviceBean
import com.oblezo.bluelight.ui.bean.GroupBean
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.ViewConvertListener
import com.shehuan.nicedialog.ViewHolder

/**
 * tempGroupId is the pending mask; it is a var because the row listeners rewrite it and the
 * confirm handler reads its final value.
 */
class EditGroupDialogListener(private val fragment: FragmentMesh, private val device: DeviceBean, private var tempGroupId: Int) : ViewConvertListener() {
    override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
        holder.getView<TextView>(R.id.tv_dialog_subtitle).text = fragment.getString(R.string.dialog_device_subtitle, device.deviceName)
        holder.setText(R.id.dialog_title_center,
                R.string.device_edit_group_device)
        holder.setOnClickListener(R.id.dialog_title_back, object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
            }
        })
        holder.setOnClickListener(R.id.dialog_title_right, object : View.OnClickListener {
            override fun onClick(v: View) {
                // The edited mask is written into the device first, so sendChangeGroupIdData
                // receives the new groupId.
                device.groupId = tempGroupId
                fragment.sendChangeGroupIdData(device)
                dialog.dismiss()
                LogUtils.e("=====FragmentMesh, convertView()===tempGroupId:" + tempGroupId)
            }
        })

        val recyclerView = holder.getView<RecyclerView>(R.id.rvGroup)

        // A copy without the add item, which sorts first (groupId 0); the fragment's list stays whole.
        val tempGroupList = fragment.groupList.toMutableList()
        tempGroupList.removeAll { it.showAdd }


        recyclerView.adapter = object : BaseQuickAdapter<GroupBean, BaseViewHolder>(R.layout.item_dialog_group, tempGroupList) {
            // A row is checked when all of the group's bits are set in the pending tempGroupId, e.g.
            // 0101 and 0100 = 0100, so group 0100 shows checked.
            override fun convert(holder: BaseViewHolder, item: GroupBean) {
                holder.setText(R.id.cb_group, item.groupName)

                //(0011+0001) & 0001 = 0001
                //(0011+1000) & 1000 = 1000
                val checked = tempGroupId and item.groupId == item.groupId
                // 复用的条目可能还挂着旧监听，先移除再设置选中状态
                holder.getView<CheckBox>(R.id.cb_group).setOnCheckedChangeListener(null)
                holder.getView<CheckBox>(R.id.cb_group).isChecked = checked
                val view = holder.getView<CheckBox>(R.id.cb_group)
                // Each listener captures its row's item, so a toggle changes tempGroupId by
                // exactly that group's bits.
                view.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (isChecked) {
                        // OR adds the group's bits, e.g. 0001 or 0100 = 0101; if those bits are
                        // already set, the mask stays the same.
                        tempGroupId = tempGroupId or item.groupId
                    } else {
                        //0101  ^  0100 = 0001  第三个位取消
                        tempGroupId = tempGroupId xor item.groupId
                    }
                    LogUtils.e("=====FragmentMesh, convert()===tempGroupId:" + tempGroupId + ", isChecked=" + isChecked + ",item=" + item.toString())
                }
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
    }
}
