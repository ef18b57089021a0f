/*
 * Fills the add-device dialog with a list of scanned devices that have checkboxes, plus a confirm
 * action that turns the checked devices into saved mesh devices. Tapping a row toggles that
 * device's MAC in the selection map, and each row's checkbox is drawn from the map. Confirm
 * appends one entry per selected device to the fragment's list, stores the whole list as JSON in
 * preferences, redraws the device view and starts a device refresh.
 */
package com.oblezo.bluelight.ui

import android.view.View
import android.widget.CheckBox

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.clj.fastble.data.BleDevice
import com.oblezo.bluelight.R
import com.oblezo.bluelight.ui.bean.DeviceBean
import com.oblezo.bluelight.util.MyUtil
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.ViewConvertListener
import com.shehuan.nicedialog.ViewHolder

/**
 * selectMacSet maps a MAC to its scanned device, so a MAC can be picked at most once. Every row's
 * checkbox state is read from it.
 */
class AddDeviceConvertListener(
    private val mesh: FragmentMesh,
    private val selectMacSet: MutableMap<String, BleDevice>,
    private val scanResultList: MutableList<BleDevice>
) : ViewConvertListener() {
    override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
        val rv = holder.getView<RecyclerView>(R.id.rv)
        holder.setText(R.id.dialog_title_center, mesh.getString(R.string.add_device))
        holder.setOnClickListener(R.id.dialog_title_back) { dialog.dismiss() }
        holder.setOnClickListener(R.id.dialog_title_right) {
            LogUtils.e(
                "=====FragmentMesh, convertView()===" +
                        " " +
                        "添加的设备：" + selectMacSet.values.toMutableList()
            )
            // Walks a copy of the selected devices. A device whose name is null is stored with an
            // empty name.
            for (bleDevice in selectMacSet.values.toMutableList()) {
                val selectMac = bleDevice.mac
                val shortMac = MyUtil.parseShortAddByMacWithSplit(selectMac)
                val deviceName = bleDevice.name
                val bean = DeviceBean(deviceName ?: "", shortMac = shortMac)
                mesh.deviceList.add(bean)
            }

            // The full list, older entries included, is written under one key and replaces
            // whatever was stored there.
            SPUtils.getInstance()
                .put(mesh.KEY_DEVICE_LIST, JSONObject.toJSONString(mesh.deviceList))

            mesh.adapterDevice.notifyDataSetChanged()
            dialog.dismiss()

            // Setting isRefreshing in code shows the spinner but does not call the layout's
            // refresh listener, so refreshDevice is called directly. This needs the fragment's
            // view to still exist.
            val swipeRefreshLayout = mesh.view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            swipeRefreshLayout.isRefreshing = true
            mesh.refreshDevice()
        }
        val deviceAdapter =
            object : BaseQuickAdapter<BleDevice, BaseViewHolder>(R.layout.item_add_device, scanResultList) {
                override fun convert(helper: BaseViewHolder, bleDevice: BleDevice) {
                    helper.setText(R.id.tv_name, bleDevice.name)
                    helper.setText(R.id.tv_mac, bleDevice.getMac())
                    val cbDevice =
                        helper.getView<CheckBox>(R.id.cb_device)
                    cbDevice.setChecked(selectMacSet.containsKey(bleDevice.getMac()))
                }
            }
        // A row tap adds the device if its MAC is absent and removes it if present.
        // notifyItemChanged then rebinds only that row so its checkbox matches.
        deviceAdapter.setOnItemClickListener { adapter: BaseQuickAdapter<*, *>, _: View?, position: Int ->
            val selectMac = scanResultList[position].getMac()
            if (selectMacSet.containsKey(selectMac)) {
                selectMacSet.remove(selectMac)
            } else {
                selectMacSet[selectMac] = scanResultList[position]
            }
            LogUtils.e("=====FragmentMesh, convertView()===selectMacSet=" + selectMacSet)
            adapter.notifyItemChanged(position)
        }
        rv.adapter = deviceAdapter
        rv.layoutManager = LinearLayoutManager(rv.context)
    }

}
