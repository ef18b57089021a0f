/*
 * Handles a tap on a group tile. The add tile opens the create-group dialog, and any other tile
 * with devices switches the whole group on or off, then rechecks each device's light state. Errors
 * in the synchronous part are caught and printed.
 */
package com.oblezo.bluelight.ui

import android.view.View

import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.oblezo.bluelight.activity.MainActivity

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class GroupItemClickListener(private val mesh: FragmentMesh) : BaseQuickAdapter.OnItemClickListener {

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        try {
            val groupBean = mesh.groupList[position]

            if (groupBean.showAdd) { // 创建设备分组
                mesh.showAddGroupDialog()
                return
            }

            // The first device's ledOn stands for the whole group: if it is on, the group is
            // switched off, and the reverse. An empty group sends nothing.
            if (groupBean.deviceList.size > 0) {
                val deviceBean = groupBean.deviceList[0]

                (mesh.activity as MainActivity).sendSetLedStateByGroup(
                    !deviceBean.ledOn,
                    groupBean.groupId
                )

                // 延时500毫秒，再查询灯的开关状态
                GlobalScope.launch {
                    delay(500)
                    // This block runs after onItemClick has returned, outside the surrounding try.
                    // Each short MAC loses its colons, so "AB:CD" is sent as "ABCD".
                    groupBean.deviceList.forEach {
                        // The screen may have been left within the delay; then nothing is asked.
                        (mesh.activity as? MainActivity)?.sendGetLedState(
                            it.shortMac.replace(
                                ":",
                                ""
                            )
                        )
                    }

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This is logged after a caught error too, but is skipped when the add tile returns early.
        LogUtils.e("=====FragmentMesh, initDeviceGroupView()===position=$position")
    }
}
