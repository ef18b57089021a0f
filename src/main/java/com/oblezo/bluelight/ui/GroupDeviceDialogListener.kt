/*
 * Sets up the dialog that edits which devices belong to a group. It shows a fixed title, a
 * subtitle built from the group name, confirm and back handlers, and a vertical list of the
 * devices in tempDeviceList.
 */
package com.oblezo.bluelight.ui

import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.oblezo.bluelight.R
import com.oblezo.bluelight.ui.bean.DeviceBean
import com.oblezo.bluelight.ui.bean.GroupBean
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.ViewConvertListener
import com.shehuan.nicedialog.ViewHolder


/**
 * Binds the dialog for editing a group's devices in tempDeviceList.
 */
class GroupDeviceDialogListener(val fragment: FragmentMesh, val groupBean: GroupBean, val tempDeviceList: List<DeviceBean>?) : ViewConvertListener() {
    override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
        holder.setText(R.id.dialog_title_center, R.string.device_edit_group_device)
        val tvSubTitle = holder.getView<TextView>(R.id.tv_dialog_subtitle)
        // The group name is inserted into the format string as its argument.
        tvSubTitle.text = fragment.getString(R.string.dialog_group_subtitle, groupBean.groupName)

        // The confirm handler and the adapter both receive this listener, which exposes fragment,
        // groupBean and tempDeviceList publicly for them.
        holder.setOnClickListener(R.id.dialog_title_right, GroupDeviceConfirmListener(this, dialog))
        holder.setOnClickListener(R.id.dialog_title_back, GroupDeviceCancelListener(dialog))
        val rv = holder.getView<RecyclerView>(R.id.rv)
        // tempDeviceList is handed to the adapter as is, including when it is null.
        val adapter = GroupDeviceAdapter(this, R.layout.item_dialog_group, tempDeviceList)
        rv.adapter = adapter
        rv.layoutManager = LinearLayoutManager(rv.context)
    }
}
