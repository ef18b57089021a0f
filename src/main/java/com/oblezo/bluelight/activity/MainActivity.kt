/*
 * Runs the light screens. On create it registers with EventBus, adds the four tab fragments
 * hidden, wires the tab buttons, hooks link loss and opens the scan dialog while a scan runs.
 * Picking a device stops the scan and connects through BLEService. On success it sends a hello
 * frame and shows the current tab. Tab commands go into BLEService's write queue. Replies come
 * back as EventBus events on the main thread. They either update deviceInfoMap and the Mesh tab,
 * or move a firmware upgrade along: a hello reply may offer the upgrade, a start reply sends the
 * first package, each data acknowledgement sends the next, and the end reply sends the key.
 */
package com.oblezo.bluelight.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.clj.fastble.data.BleDevice
import com.oblezo.bluelight.BlueLightApplication
import com.oblezo.bluelight.R
import com.oblezo.bluelight.ble.BLEService
import com.oblezo.bluelight.ble.BleEvent
import com.oblezo.bluelight.ble.DataWrap
import com.oblezo.bluelight.ble.ParentEventMsg
import com.oblezo.bluelight.ble.ReplyMsgBean
import com.oblezo.bluelight.ble.TxReplyBean
import com.oblezo.bluelight.ble.UpgradeDataPackageEvent
import com.oblezo.bluelight.ui.FragmentCCT
import com.oblezo.bluelight.ui.FragmentEffect
import com.oblezo.bluelight.ui.FragmentHSL
import com.oblezo.bluelight.ui.FragmentMesh
import com.oblezo.bluelight.ui.bean.DeviceBean
import com.oblezo.bluelight.util.MyUtil
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.NiceDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The light part's main screen: picks and connects the gateway light, hosts the Mesh, CCT, HSI and
 * Effect tabs (shown and hidden in one container), sends their commands and hands the lights'
 * replies to them.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Devices found in the current scan, one per MAC; emptied each time a scan starts.
     */
    val scanDeviceList: MutableList<BleDevice> = mutableListOf()

    /** Every light heard from, by "EE:FF". */
    val deviceInfoMap: MutableMap<String, DeviceBean> = linkedMapOf()

    /**
     * sendUpgradePackage reads the image size from bytes 24 to 27, low byte first. The key is
     * bytes 32 to 47, and the image itself begins at UPGRADE_HEADER.
     */
    var upgradeData: ByteArray = ByteArray(0)

    /**
     * tabs and fragments are matched by index. The code casts fragments by position, so 0 must
     * stay Mesh, 1 CCT, 2 HSI and 3 Effect.
     */
    private val tabs = listOf(R.id.light_tab_mesh, R.id.light_tab_cct, R.id.light_tab_hsl, R.id.light_tab_effect)
    private val fragments: List<Fragment> = listOf(FragmentMesh(), FragmentCCT(), FragmentHSL(), FragmentEffect())
    private var currentTab = 0
    private var scanDialog: BaseNiceDialog? = null
    /**
     * The list last passed to scanDevice. Replies add to this same list object, so the caller sees
     * new lights appear in it.
     */
    private var meshDevices: MutableList<DeviceBean> = mutableListOf()
    /**
     * Name bytes received so far for each light, kept until its last piece arrives.
     */
    private val nameParts = HashMap<String, ByteArray>()
    /**
     * Keeps the upgrade dialog from reopening on every hello reply. It is reset on each successful
     * connect.
     */
    private var upgradeOffered = false
    /**
     * Number of packages already sent; the next package's offset is this count times
     * UPGRADE_PACKAGE.
     */
    private var upgradeSent = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.light_activity_main)
        // Unregistered in onDestroy; until then replies reach this activity.
        EventBus.getDefault().register(this)
        val transaction = supportFragmentManager.beginTransaction()
        // All fragments are added and hidden, so only selectTab ever shows one. commitNow makes
        // them exist before selectTab runs or replies reach them.
        fragments.forEach { transaction.add(R.id.light_tab_content, it).hide(it) }
        transaction.commitNow()
        tabs.forEachIndexed { index, id -> findViewById<View>(id).setOnClickListener { selectTab(index) } }
        // The service is a singleton, so onDestroy clears this callback to stop it holding the
        // activity.
        BLEService.getInstance().onLinkLost = { showDisconnectDialog() }
        showScanDeviceDialog()
        startBleScan()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        BLEService.getInstance().onLinkLost = null
    }

    private fun selectTab(index: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        // Exactly one fragment ends up shown; the others are hidden, not removed, so they keep
        // their state.
        fragments.forEachIndexed { i, fragment ->
            if (i == index) transaction.show(fragment) else transaction.hide(fragment)
        }
        transaction.commitNow()
        // Marks only the chosen tab button as selected.
        tabs.forEachIndexed { i, id -> findViewById<View>(id).isSelected = i == index }
        currentTab = index
    }

    fun showScanDeviceDialog() {
        showBlur(true)
        // Kept so that notifyScanList can refresh the dialog's list and connectBleDevice can close
        // it. Tapping outside does not close it.
        scanDialog = NiceDialog.init()
            .setLayoutId(R.layout.light_dialog_scan_device)
            .setConvertListener(ScanDeviceDialogConvertListener(this))
            .setWidth(300)
            .setDimAmount(0.6f)
            .setOutCancel(false)
            .show(supportFragmentManager)
    }

    fun startBleScan() {
        scanDeviceList.clear()
        notifyScanList()
        // Found devices are kept once per MAC. The finished callback only logs the count.
        BLEService.getInstance().startScan({ device ->
            if (scanDeviceList.none { it.mac == device.mac }) {
                scanDeviceList.add(device)
                notifyScanList()
            }
        }, { LogUtils.e("=====MainActivity, scan finished===${it.size} devices") })
    }

    private fun notifyScanList() {
        // Does nothing if the dialog is gone, its view is not built yet or its list has no
        // adapter.
        scanDialog?.view?.findViewById<RecyclerView>(R.id.rv_scan_device)?.adapter?.notifyDataSetChanged()
    }

    fun connectBleDevice(device: BleDevice) {
        // The scan is stopped and the dialog closed before connecting, and scanDialog is cleared
        // so notifyScanList does nothing afterwards.
        BLEService.getInstance().stopScan()
        scanDialog?.dismissAllowingStateLoss()
        scanDialog = null
        BLEService.getInstance().connect(device) { connected ->
            if (connected) {
                showBlur(false)
                val shortMac = MyUtil.parseShortAddByMacWithSplit(device.mac)
                // Names this light by its short address, so replies from it have a name before any
                // name reply arrives.
                BlueLightApplication.SHORT_MAC_NAME_PAIR[shortMac] = device.name ?: ""
                // until a light or group is picked on the Mesh tab, the tabs control the gateway light
                if (BLEService.getInstance().controlDeviceMac == null && BLEService.getInstance().controlGroupId == 0) {
                    BLEService.getInstance().controlDeviceMac = shortMac
                }
                // A new connection may offer the upgrade again.
                upgradeOffered = false
                // The hello reply carries the device id and firmware version that receiveTxReply
                // checks for an upgrade.
                BLEService.getInstance().sendMsg(DataWrap(BleEvent.createTXChannelData(cmd = BleEvent.TX_HELLO, data = ByteArray(0)), DataWrap.SEND_TYPE_TX), false, false)
                // Shows the current tab again and highlights its button.
                selectTab(currentTab)
            } else {
                ToastUtils.showShort(R.string.light_connect_fail)
                // On failure the user goes back to a new scan dialog with a fresh scan.
                showScanDeviceDialog()
                startBleScan()
            }
        }
    }

    private fun showDisconnectDialog() {
        showBlur(true)
        NiceDialog.init()
            .setLayoutId(R.layout.light_dialog_tips)
            .setConvertListener(DisconnectDialogConvertListener(this))
            .setWidth(300)
            .setDimAmount(0.6f)
            .setOutCancel(false)
            .show(supportFragmentManager)
    }

    fun showBlur(show: Boolean, type: Int = 0) {
        findViewById<View>(R.id.light_blur).visibility = if (show) View.VISIBLE else View.GONE
    }

    /** Asks each light (all lights when there are none yet) for its state and name. */
    fun scanDevice(devices: MutableList<DeviceBean>) {
        meshDevices = devices
        // Short addresses drop their colons: "EE:FF" becomes "EEFF".
        val targets = if (devices.isEmpty()) listOf("FFFF") else devices.map { it.shortMac.replace(":", "") }
        targets.forEach {
            // The address overload is used, so each query goes to that light rather than to the
            // control target.
            BLEService.getInstance().sendMsg(DataWrap(BleEvent.createGetDevicesData(it, BleEvent.QUERY_ALL)), false, it)
        }
    }

    fun sendSingleDeviceCmd(bytes: ByteArray) {
        BLEService.getInstance().sendMsg(DataWrap(bytes), false, false)
    }

    /** LED on or off for the control target: the selected group, else the selected light. */
    fun sendSetLedStateData(on: Boolean) {
        val service = BLEService.getInstance()
        // A selected group takes precedence over a selected light; with neither, nothing is sent.
        if (service.controlGroupId != 0) {
            sendSetLedStateByGroup(on, service.controlGroupId)
        } else if (!service.controlDeviceMac.isNullOrEmpty()) {
            sendSingleDeviceCmd(BleEvent.createSetLedStateData(service.controlDeviceMac!!.replace(":", ""), on))
        }
    }

    fun sendSetLedStateByGroup(on: Boolean, groupId: Int) {
        // The group address is "C0" followed by the group id in two hex digits: group 3 gives
        // "C003".
        sendSingleDeviceCmd(BleEvent.createSetLedStateData(String.format("C0%02X", groupId), on))
    }

    fun sendGetLedState(shortMac: String) {
        sendSingleDeviceCmd(BleEvent.createGetDevicesData(shortMac, BleEvent.QUERY_STATE))
    }

    fun getDeviceFirmware(shortMac: String) {
        // The firmware comes from the state query, whose REPLY_STATE answer holds the version
        // bytes.
        sendGetLedState(shortMac.replace(":", ""))
    }

    /**
     * Depends on the Mesh tab staying at index 0.
     */
    private fun meshFragment(): FragmentMesh = fragments[0] as FragmentMesh

    /**
     * MAIN mode runs this on the main thread, so the maps, the lists and the fragments are touched
     * only there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun receiveEventMsg(msg: ParentEventMsg) {
        LogUtils.e("=====MainActivity, receiveEventMsg()===msg=$msg")
        when (msg) {
            is ReplyMsgBean -> receiveReply(msg)
            is TxReplyBean -> receiveTxReply(msg)
            is UpgradeDataPackageEvent -> sendUpgradePackage()
            else -> {}
        }
    }

    private fun receiveReply(msg: ReplyMsgBean) {
        // The first reply from a light creates its entry, named from SHORT_MAC_NAME_PAIR or "" if
        // it has no name there.
        val bean = deviceInfoMap.getOrPut(msg.shortAdd) {
            DeviceBean(deviceName = BlueLightApplication.SHORT_MAC_NAME_PAIR[msg.shortAdd] ?: "", shortMac = msg.shortAdd)
        }
        when (msg.cmd) {
            ReplyMsgBean.REPLY_STATE -> {
                // on/off, group bits, firmware version (major, minor)
                bean.ledOn = msg.data[0].toInt() == 1
                // Masking turns the signed byte into 0 to 255: a byte of -128 becomes 128.
                bean.groupId = msg.data[1].toInt() and 0xff
                bean.firmwareVersion = "${msg.data[2]}.${msg.data[3]}"
                bean.existState = true
                // Only the controlled light's on/off state is pushed to the three control tabs.
                if (msg.shortAdd == BLEService.getInstance().controlDeviceMac) {
                    (fragments[1] as FragmentCCT).obOnOff.value = bean.ledOn
                    (fragments[2] as FragmentHSL).obOnOff.value = bean.ledOn
                    (fragments[3] as FragmentEffect).obOnOff.value = bean.ledOn
                }
            }
            ReplyMsgBean.REPLY_NAME -> {
                // A name comes in pieces, each added to what was stored before: "Lig" then "ht"
                // with isEnd set gives "Light".
                val name = (nameParts.remove(msg.shortAdd) ?: ByteArray(0)) + msg.data
                if (!msg.isEnd) {
                    nameParts[msg.shortAdd] = name
                    // While the name is incomplete the device list is not updated.
                    return
                }
                bean.deviceName = String(name, Charsets.UTF_8)
                BlueLightApplication.SHORT_MAC_NAME_PAIR[msg.shortAdd] = bean.deviceName
            }
            ReplyMsgBean.REPLY_SET_NAME -> {
                // A result of 1 means the rename succeeded.
                ToastUtils.showShort(if (msg.result == 1.toByte()) R.string.edit_device_name_success else R.string.edit_device_name_fail)
                val addr = msg.shortAdd.replace(":", "")
                // The light is asked again so its name is read back. Returning skips the list
                // update.
                BLEService.getInstance().sendMsg(DataWrap(BleEvent.createGetDevicesData(addr, BleEvent.QUERY_ALL)), false, addr)
                return
            }
        }
        // The bean is added only once to the list last given to scanDevice.
        if (!meshDevices.contains(bean)) {
            meshDevices.add(bean)
        }
        // The Mesh tab is updated only once its view exists.
        if (meshFragment().view != null) {
            meshFragment().updateDeviceInfo(deviceInfoMap)
        }
    }

    private fun receiveTxReply(msg: TxReplyBean) {
        when (msg.cmd.toByte()) {
            TxReplyBean.RESULT_COMMAND_HELLO -> {
                // device id (4 bytes) and firmware version (2 bytes), low byte first
                val deviceId = msg.data.sliceArray(0..3).reversedArray().joinToString("") { String.format("%02X", it) }
                // A 16-bit value, low byte first: 0x05 then 0x01 gives 261.
                val version = (msg.data[4].toInt() and 0xff) or ((msg.data[5].toInt() and 0xff) shl 8)
                // A device id with no known newest version offers nothing.
                val newest = BlueLightApplication.deviceVersionMap[deviceId] ?: return
                if (version < newest && !upgradeOffered) {
                    upgradeOffered = true
                    showUpgradeDialog(deviceId)
                }
            }
            TxReplyBean.RESULT_COMMAND_START_UPGRADE -> {
                // Starts counting again, so the first package goes from offset 0.
                upgradeSent = 0
                sendUpgradePackage()
            }
            TxReplyBean.RESULT_COMMAND_END_UPGRADE_DATA -> {
                // The 16 bytes at 32 to 47 of the upgrade data go out as the key.
                val key = upgradeData.sliceArray(32..47)
                BLEService.getInstance().sendMsg(DataWrap(BleEvent.createTXChannelData(cmd = BleEvent.TX_SEND_KEY, data = key), DataWrap.SEND_TYPE_TX, true), false, false)
            }
            TxReplyBean.RESULT_COMMAND_SEND_KEY -> {
                ToastUtils.showShort(if (msg.data.firstOrNull() == 1.toByte()) R.string.light_upgrade_done else R.string.light_upgrade_fail)
                // Hello again reads the new version. upgradeOffered stays true, so no second
                // dialog opens.
                BLEService.getInstance().sendMsg(DataWrap(BleEvent.createTXChannelData(cmd = BleEvent.TX_HELLO, data = ByteArray(0)), DataWrap.SEND_TYPE_TX), false, false)
            }
        }
    }

    private fun showUpgradeDialog(deviceId: String) {
        NiceDialog.init()
            .setLayoutId(R.layout.light_dialog_tips)
            .setConvertListener(UpgradeDialogConvertListener { upgrade ->
                if (upgrade) {
                    // Runs on the main thread, like the rest of the upgrade steps.
                    GlobalScope.launch(Dispatchers.Main) {
                        sendUpgradeData(deviceId)
                    }
                }
            })
            .setWidth(300)
            .setDimAmount(0.6f)
            .setOutCancel(false)
            .show(supportFragmentManager)
    }

    /** The image after the 100-byte header, [UPGRADE_PACKAGE] bytes a package: offset (4 bytes, low first) and data. */
    private fun sendUpgradePackage() {
        // Image size from bytes 24 to 27, low byte first.
        val size = (upgradeData[24].toInt() and 0xff) or ((upgradeData[25].toInt() and 0xff) shl 8) or
                ((upgradeData[26].toInt() and 0xff) shl 16) or ((upgradeData[27].toInt() and 0xff) shl 24)
        val offset = upgradeSent * UPGRADE_PACKAGE
        // Once every byte is sent, the end command goes out; its reply triggers the key.
        if (offset >= size) {
            BLEService.getInstance().sendMsg(DataWrap(BleEvent.createTXChannelData(cmd = BleEvent.TX_END_UPGRADE, data = ByteArray(0)), DataWrap.SEND_TYPE_TX, true), false, false)
            return
        }
        // The last package may be short: a size of 40 gives packages at 0, 16 and 32, the last
        // holding 8 bytes.
        val end = minOf(offset + UPGRADE_PACKAGE, size)
        // The offset comes first, low byte first, followed by the bytes that follow the header at
        // that offset.
        val data = byteArrayOf(offset.toByte(), (offset shr 8).toByte(), (offset shr 16).toByte(), (offset shr 24).toByte()) +
                upgradeData.sliceArray(UPGRADE_HEADER + offset until UPGRADE_HEADER + end)
        // The count goes up before the write is queued, so the next data acknowledgement sends the
        // next package.
        upgradeSent++
        BLEService.getInstance().sendMsg(DataWrap(BleEvent.createTXChannelData(cmd = BleEvent.TX_UPGRADE_DATA, data = data), DataWrap.SEND_TYPE_TX, true), false, false)
    }

    companion object {
        const val UPGRADE_HEADER = 100
        const val UPGRADE_PACKAGE = 16
    }
}
