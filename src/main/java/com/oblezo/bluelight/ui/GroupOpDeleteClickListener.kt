/*
 * Deletes a group. It clears the group's bits from the groupId of each member device in the mesh
 * list and in the activity's deviceInfoMap, and sends each changed mesh device its new id. It then
 * removes the group from the list, redraws it and persists it before closing the dialog.
 */
package com.oblezo.bluelight.ui

import android.view.View

import com.oblezo.bluelight.activity.MainActivity
import com.oblezo.bluelight.ui.bean.GroupBean
import com.shehuan.nicedialog.BaseNiceDialog

class GroupOpDeleteClickListener(private val parent: GroupOpDialogListener, private val dialog: BaseNiceDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        var moveBean: GroupBean? = null
        for (bean in parent.mesh.groupList) {
            if (bean.groupId == parent.groupBean.groupId) {
                moveBean = bean
                break
            }
        }
        // clear this group's bit from every device that belongs to it
        for (bean in parent.mesh.deviceList) {
            // Infix and binds tighter than ==, so this reads ((groupId and 0xff) and gid) == gid,
            // which is true only when all of the group's bits are set; for example, device 0x05
            // matches group 0x04.
            if (bean.groupId and 0xff and parent.groupBean.groupId == parent.groupBean.groupId) {
                // Because those bits are known to be set, xor clears them, so 0x05 xor 0x04 gives
                // 0x01, kept within the low byte.
                bean.groupId = (bean.groupId xor parent.groupBean.groupId).toUByte().toInt() and 0xff
                parent.mesh.sendChangeGroupIdData(bean)
            }
        }
        // The cast fails if the hosting activity is not a MainActivity; these entries are cleared
        // without the low-byte mask.
        for (value in (parent.mesh.activity as MainActivity).deviceInfoMap.values) {
            if (value.groupId and parent.groupBean.groupId == parent.groupBean.groupId) {
                value.groupId = value.groupId xor parent.groupBean.groupId
            }
        }
        // The group is removed only if one with the same groupId was found, but the list is
        // redrawn and persisted either way.
        moveBean?.let {
            parent.mesh.groupList.remove(it)
        }
        parent.mesh.adapterGroup.notifyDataSetChanged()
        parent.mesh.persistGroupBeanData(parent.mesh.groupList)
        dialog.dismiss()
    }
}
