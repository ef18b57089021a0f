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

import kotlin.jvm.internal.Ref

/**
 * Binds the dialog for editing a group's devices. tempDeviceList is a mutable holder, so the
 * caller can set the list before the dialog binds.
 */
class GroupDeviceDialogListener(val fragment: FragmentMesh, val groupBean: GroupBean, val tempDeviceList: Ref.ObjectRef<List<DeviceBean>?>) : ViewConvertListener() {
    override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
        holder.setText(R.id.dialog_title_center, R.string.device_edit_group_device)
        val tvSubTitle = holder.getView<TextView>(R.id.tv_dialog_subtitle)
        tvSubTitle.text = fragment.getString(R.string.dialog_group_subtitle, groupBean.groupName)

        holder.setOnClickListener(R.id.dialog_title_right, GroupDeviceConfirmListener(this, dialog))
        holder.setOnClickListener(R.id.dialog_title_back, GroupDeviceCancelListener(dialog))
        val rv = holder.getView<RecyclerView>(R.id.rv)
        // The adapter gets whatever list element holds at bind time. Reassigning element
        // afterwards does not change the adapter's list.
        val adapter = GroupDeviceAdapter(this, R.layout.item_dialog_group, tempDeviceList.element)
        rv.adapter = adapter
        rv.layoutManager = LinearLayoutManager(rv.context)
    }
}
