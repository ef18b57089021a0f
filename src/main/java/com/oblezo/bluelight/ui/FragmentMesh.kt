/*
 * Shows the lights of a Bluetooth mesh and their groups as two grids, and lets the user switch a
 * light on or off, pick a light or a group as the control target, and edit groups and names
 * through dialogs. Scans fill deviceList. updateDeviceInfo merges and sorts that list, and
 * generateGroupListData builds groupList from each device's groupId bits joined with group names
 * saved in SPUtils. Group membership is a bitmask with one bit per group, and every change is sent
 * to the light with sendChangeGroupIdData. The selected target is kept in BLEService as
 * controlDeviceMac and controlGroupId, where a group id of 0 means a single light is targeted.
 */
package com.oblezo.bluelight.ui

import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.scan.BleScanner
import com.oblezo.bluelight.BlueLightApplication
import com.oblezo.bluelight.R
import com.oblezo.bluelight.activity.MainActivity
import com.oblezo.bluelight.ble.BLEService
import com.oblezo.bluelight.ble.BleEvent
import com.oblezo.bluelight.ble.DataWrap
import com.oblezo.bluelight.lib.LazyLoadViewPagerFragment
import com.oblezo.bluelight.ui.bean.DeviceBean
import com.oblezo.bluelight.ui.bean.GroupBean
import com.oblezo.bluelight.util.MyUtil
import com.oblezo.bluelight.widget.PowerOnView
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.NiceDialog
import com.shehuan.nicedialog.ViewConvertListener
import com.shehuan.nicedialog.ViewHolder
import java.util.UUID

class FragmentMesh : LazyLoadViewPagerFragment() {
    /**
     * The eight masks are single bits: 1, 2, 4 and so on up to 128. A device groupId of 5
     * (0b0000_0101) therefore means groups 1 and 3, and groupNon (0) is a device in no group. The
     * setters are private, so other classes can read the masks but not reassign them.
     */
    companion object {
        val groupNon = 0
        // each group is one bit of a device's groupId
        var group1 = (1 shl 0)
            private set
        var group2 = (1 shl 1)
            private set
        var group3 = (1 shl 2)
            private set
        var group4 = (1 shl 3)
            private set
        var group5 = (1 shl 4)
            private set
        var group6 = (1 shl 5)
            private set
        var group7 = (1 shl 6)
            private set
        var group8 = (1 shl 7)
            private set
    }

    override fun getLayoutId(): Int =
        R.layout.fragment_mesh

    fun loadData() {
    }

    /**
     * Only the first showing does any work. It turns on the refresh spinner and, if BLEService
     * reports a connection, asks MainActivity to scan for the current deviceList. After
     * WAIT_FOR_REFRESH ms it stops the spinner and pushes deviceList and freshly built groups into
     * the adapters. isFirstRun is cleared at once, so later show and hide changes only log.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden && isFirstRun) {
            // 恢复ui
            isFirstRun = false
            // view!! needs the fragment's view to exist. initView must already have run, because
            // the delayed task below uses the lateinit adapters.
            view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
            val service = BLEService.getInstance()
            if (service.isConnected) {
                (activity as MainActivity).scanDevice(deviceList)
            }
            view?.postDelayed({
                // The screen may have been left by now; then there is nothing to show.
                if (view == null) return@postDelayed
                view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                    false
                if (!view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
                    // While the spinner was on, updateDeviceInfo left the adapters alone. This is
                    // where the data gathered in that time reaches both grids.
                    adapterDevice.setNewData(deviceList)
                    updateGroupListData(generateGroupListData())
                }
            }, WAIT_FOR_REFRESH)
        }
        LogUtils.e("====6666=FragmentMesh, onHiddenChanged()===hidden=$hidden")
    }

    override fun onFragmentVisibleChange(isVisible: Boolean) {
        LogUtils.e("===6666==FragmentMesh, onFragmentVisibleChange()===")
    }

    /**
     * initView runs here, once. It creates adapterDevice and adapterGroup, which every update
     * method dereferences.
     */
    override fun onFragmentFirstVisible() {
        initView()
    }

    /**
     * Both adapters are lateinit. Calling updateDeviceInfo, updateGroupListData or any dialog
     * confirm before onFragmentFirstVisible throws UninitializedPropertyAccessException.
     */
    lateinit var adapterDevice: BaseQuickAdapter<DeviceBean, BaseViewHolder>
    lateinit var adapterGroup: BaseQuickAdapter<GroupBean, BaseViewHolder>
    var groupDialog: BaseNiceDialog? = null

    /**
     * Time in ms before the first-show task stops the spinner. refreshDevice waits 2000 ms longer,
     * 7000 ms in all.
     */
    private val WAIT_FOR_REFRESH = 5000L
    /**
     * Stays true until the fragment is first shown (not hidden), and onHiddenChanged clears it at
     * that point.
     */
    var isFirstRun = true
    /**
     * The SPUtils key under which addDevice2Record and showRenameDeviceDialog write the JSON of a
     * single DeviceBean per put.
     */
    val KEY_DEVICE_LIST = "key_device_list"

    /**
     * Groups shown in the group grid, normally ending with one add item (showAdd) supplied by
     * generateGroupListData. generateGroupListData also reassigns this field to the saved list
     * while it works, and updateGroupListData then installs the final list.
     */
    var groupList: MutableList<GroupBean> = mutableListOf()

    /**
     * Devices shown in the device grid. updateDeviceInfo keeps the list sorted by short MAC, and
     * scans replace it as a whole, so dialogs must not hold on to a reference across a scan.
     */
    var deviceList: MutableList<DeviceBean> = mutableListOf()

    /**
     * Updates the device list from the given devices and refreshes the device and group views
     * @param deviceMap DeviceBean map
     */
    fun updateDeviceInfo(deviceMap: Map<String, DeviceBean>) {
        LogUtils.e("=====FragmentMesh, updateDeviceInfo()===deviceMap=$deviceMap")
        // Outside a refresh, the incoming map replaces deviceList outright, so any device missing
        // from the map disappears from the grid. During a refresh, only beans already in
        // deviceList are changed, field by field and matched by shortMac. An incoming device with
        // no match is dropped until the next outright replacement.
        if (!view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
            deviceList = deviceMap.values.toMutableList()
        } else {
            // while refreshing, update the existing beans in place
            val temp = deviceMap.values.toMutableList()
            temp.forEach { new ->
                deviceList.forEach { old ->
                    if (old.shortMac == new.shortMac) {
                        old.existState = new.existState
                        old.ledOn = new.ledOn
                        old.firmwareVersion = new.firmwareVersion
                        old.color = new.color
                        old.groupId = new.groupId
                        old.deviceName = new.deviceName
                    }
                }
            }
        }
        // Sorts by the short MAC read as hex. For example, "0A:1B" becomes "0A1B", which is 2587,
        // and sorts before "0B:00", which is 2816. toInt(16) accepts only hex digits once the
        // colons are removed; any other character throws NumberFormatException.
        if (deviceList.size > 1) {
            deviceList.sortWith(Comparator { p0, p1 ->
                p0.shortMac.replace(":", "").toInt(16) - p1.shortMac.replace(
                    ":",
                    ""
                ).toInt(16)
            })
        }

        // During a refresh the adapters are left untouched. The delayed task in onHiddenChanged or
        // refreshDevice pushes the data once the spinner is off.
        if (!view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
            adapterDevice.setNewData(deviceList)
            updateGroupListData(generateGroupListData())
        }

    }

    /**
     * Replaces groupList and hands it to the group adapter. Callers normally pass the result of
     * generateGroupListData, which already contains the add item.
     */
    fun updateGroupListData(newGroupData: MutableList<GroupBean>) {
        LogUtils.e("=====FragmentMesh, updateGroupListData()===newGroupData=$newGroupData")
        groupList = newGroupData
        adapterGroup.setNewData(groupList)
    }

    /**
     * add a device to [deviceList]
     */
    fun addDevice2Record(device: DeviceBean) {
        // A device whose shortMac is already listed is ignored, so each short MAC appears at most
        // once. A new device is appended at the end without sorting, and only the device grid is
        // notified, so the groups are not rebuilt here.
        val filter = deviceList.filter { it.shortMac == device.shortMac }

        if (filter.isNotEmpty()) {
            return
        }
        deviceList.add(device)
        SPUtils.getInstance().put(KEY_DEVICE_LIST, JSONObject.toJSONString(device))
        adapterDevice.notifyDataSetChanged()
    }


    /* methods */
    private fun initView() {
        // The group grid is set up before the device grid. Pulling down the swipe layout starts
        // refreshDevice.
        initDeviceGroupView()
        initAllDeviceView()
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setColorSchemeResources(R.color.text_red)
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            refreshDevice()
        }
    }

    /**
     * 扫描新的设备
     */
    fun scanDevice() {
        // Cancels any scan BleManager is running, then scans for BLEService.SCAN_TIME for devices
        // that advertise the BLEService service UUID. Only onScanFinished acts on the results; the
        // other two callbacks just log.
        ToastUtils.showLong(R.string.scan_new_device)
        BleManager.getInstance().cancelScan()
        BleScanner.getInstance().scan(arrayOf(UUID.fromString(BLEService.uuidService)),
            null,
            null,
            false,
            BLEService.SCAN_TIME,
            object : BleScanCallback() {
                override fun onScanFinished(scanResultList: List<BleDevice>) {
                    // A scan that ends after the screen was left has nothing to update.
                    if (view == null) return
                    val connectDevice = BLEService.getInstance().connectDevice

                    // The map is keyed by short MAC, so two scan results with the same short MAC
                    // collapse into the later one. The connected device is then written in under
                    // its own short MAC, replacing its scan entry if it was seen.
                    val devices = scanResultList.toMutableList()
                        .map {
                            val shortMac = MyUtil.parseShortAddByMacWithSplit(it.mac)
                            shortMac to DeviceBean(deviceName = it.name, shortMac = shortMac)
                        }
                        .toMap().toMutableMap()
                    val connectShortMac = MyUtil.parseShortAddByMacWithSplit(connectDevice.mac)
                    devices[connectShortMac] =
                        DeviceBean(deviceName = connectDevice.name, shortMac = connectShortMac)

                    // Scan names go into the app-wide SHORT_MAC_NAME_PAIR, over any name stored
                    // there for the same short MAC. The device cell reads names from that map
                    // first.
                    BlueLightApplication.SHORT_MAC_NAME_PAIR.putAll(
                        devices.mapValues { entry ->
                            entry.value.deviceName
                        }
                    )
                    // deviceList becomes the beans built from this scan, one per short MAC,
                    // including the connected device; updateDeviceInfo then sorts it and, outside
                    // a refresh, gives this same list to the adapter.
                    deviceList = devices.values.toMutableList()
                    // deviceList already holds these beans. Outside a refresh, updateDeviceInfo
                    // therefore just re-lists and sorts them; inside a refresh, it copies each
                    // bean's fields onto itself. MainActivity.scanDevice then receives the sorted
                    // list.
                    updateDeviceInfo(devices)
                    (activity as MainActivity).scanDevice(deviceList)

                    LogUtils.e(
                        "BLEService",
                        "=====dev=====,onScanFinished: scanResultList=" + scanResultList.joinToString { "mac=${it.mac};name=${it.name};rssi=${it.rssi}" }
                    )
                    LogUtils.e("=====FragmentMesh, onScanFinished()===deviceList=$deviceList")
                }

                override fun onScanStarted(success: Boolean) {
                    LogUtils.e("=====FragmentMesh, onScanStarted()===")
                }

                override fun onScanning(bleDevice: BleDevice) {
                    LogUtils.e("=====FragmentMesh, onScanning()===bleDevice=$bleDevice")
                }
            })
    }

    /**
     * Starts a scan and, 7000 ms later, stops the spinner, re-enables the device list and pushes
     * deviceList and rebuilt groups into the adapters. The extra 2000 ms over WAIT_FOR_REFRESH
     * gives the scan's own callback time to update deviceList first.
     */
    fun refreshDevice() {
        scanDevice()
        view?.postDelayed({
            // The screen may have been left by now; then there is nothing to show.
            if (view == null) return@postDelayed
            view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            view!!.findViewById<RecyclerView>(R.id.rvDeviceList).isEnabled = true
            adapterDevice.setNewData(deviceList)
            updateGroupListData(generateGroupListData())
        }, WAIT_FOR_REFRESH + 2000)
    }

    /**
     * Lists the scanned devices whose short MAC is not yet in deviceList as checkable rows. The
     * user's choices collect in extra. On confirm, their names go into SHORT_MAC_NAME_PAIR and
     * their beans are passed to updateDeviceInfo.
     */
    private fun showAddDeviceDialog(scanResultList: List<BleDevice>) {
        // selected devices by short mac
        var extra: MutableMap<String, Device> = mutableMapOf()

        NiceDialog.init()
            .setLayoutId(R.layout.dialog_add_device)
            .setConvertListener(object : ViewConvertListener() {
                override fun convertView(holder: ViewHolder?, dialog: BaseNiceDialog) {
                    val devicesExisted =
                        deviceList.map { MyUtil.parseShortAddByMacWithSplit(it.shortMac) }.toList()
                    holder!!.setText(R.id.dialog_add_device_center, R.string.new_device)
                    val rvDevices =
                        holder.getView<RecyclerView>(R.id.add_device_fragment_device_list)
                    // List<[Device, isChecked]>
                    val devices =
                        scanResultList.filter { !(devicesExisted.contains(MyUtil.parseShortAddByMacWithSplit(it.mac))) }
                            .map {
                                // Each row is a two-element list, [Device, Boolean checked], and
                                // convert and the click handler read it back with casts. Every row
                                // starts unchecked.
                                Device(
                                    it.mac,
                                    it.name
                                )
                            }.map { mutableListOf(it, false) }
                            .toMutableList()

                    val adapter =
                        object :
                            BaseQuickAdapter<MutableList<Any>, BaseViewHolder>(
                                R.layout.dialog_item_add_device,
                                devices
                            ) {
                            override fun convert(
                                helper: BaseViewHolder,
                                item: MutableList<Any>
                            ) {
                                val device = item[0] as Device
                                val isChecked = item[1] as Boolean
                                helper.setText(R.id.device_alias, device.alias)
                                    .setText(
                                        R.id.device_mac,
                                        MyUtil.parseShortAddByMacWithSplit(device.mac)
                                    )
                                    .setBackgroundRes(
                                        R.id.isCheck,
                                        if (isChecked) R.drawable.check else R.drawable.check1
                                    )
                            }

                        }
                    // A tap replaces the row with a new list whose flag is flipped, then redraws.
                    // Tapping twice returns the row to unchecked and drops it from extra.
                    adapter.setOnItemClickListener { _, _, i ->
                        val device = devices[i][0]
                        val isChecked = devices[i][1]
                        devices[i] = mutableListOf(device, !(isChecked as Boolean))
                        adapter.setNewData(devices)
                        extra = devices.filter { it[1] as Boolean }.map { it[0] as Device }.associate {
                            MyUtil.parseShortAddByMacWithSplit(it.mac) to it
                        }
                            .toMutableMap()
                    }
                    rvDevices.adapter = adapter
                    rvDevices.layoutManager =
                        LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

                    holder.setOnClickListener(R.id.dialog_add_device_confirm) {
                        // 添加
                        val temp = extra.values.map {
                            // Each chosen device becomes a DeviceBean built from its alias alone,
                            // keyed by its short MAC. Two chosen devices with the same short MAC
                            // collapse into one.
                            MyUtil.parseShortAddByMacWithSplit(it.mac) to DeviceBean(
                                it.alias
                            )
                        }.toMap().toMutableMap()
                        BlueLightApplication.SHORT_MAC_NAME_PAIR.putAll(
                            temp.mapValues { it.value.deviceName }
                        )
                        updateDeviceInfo(temp)

                        dialog.dismiss()
                    }
                }
            })
            .setWidth(250)
            .setDimAmount(0.6f)
            .show(fragmentManager)
    }

    /**
     * The device grid has five columns over deviceList. A tap sends an on/off command to that one
     * light, and a long press opens showDeviceOpDialog for it.
     */
    private fun initAllDeviceView() {
        adapterDevice =
            object : BaseQuickAdapter<DeviceBean, BaseViewHolder>(
                R.layout.item_device_list,
                deviceList
            ) {
                override fun convert(helper: BaseViewHolder, item: DeviceBean) {
                    LogUtils.e("=====FragmentMesh, convert()===item=$item")
                    helper.getView<TextView>(R.id.tv_device_name).marqueeRepeatLimit = 1
                    // A name stored in SHORT_MAC_NAME_PAIR wins over the bean's own deviceName.
                    // The bean's name is used only when no name, or an empty one, is stored for
                    // that short MAC.
                    val name = BlueLightApplication.SHORT_MAC_NAME_PAIR[item.shortMac]
                    helper.setText(R.id.tv_device_name, if (!name.isNullOrEmpty()) name else item.deviceName)
                    val powerOnView = helper.getView<PowerOnView>(R.id.powerState)
                    // The colour is red when ledOn is false and green when it is true. existState
                    // is passed to PowerOnView unchanged.
                    if (!item.ledOn) {
                        powerOnView.setColor(powerOnView.resources.getColor(R.color.led_red))
                    } else {
                        powerOnView.setColor(powerOnView.resources.getColor(R.color.led_green))
                    }
                    powerOnView.setExistState(item.existState)
                    // A control group id of 0 means a single light is the target. In that case
                    // only the light whose shortMac equals controlDeviceMac shows the check mark;
                    // while a group is selected, no light shows it.
                    if (BLEService.getInstance().controlGroupId == 0) {
                        helper.getView<ImageView>(R.id.iv_select).visibility =
                            if (item.shortMac == BLEService.getInstance().controlDeviceMac) View.VISIBLE else View.GONE
                    } else {
                        helper.getView<ImageView>(R.id.iv_select).visibility = View.GONE
                    }
                }
            }
        // The command asks for the opposite of the bean's current ledOn, addressed to the MAC with
        // its colons removed. ledOn itself is not changed here, so the cell's colour follows
        // whatever later update sets it.
        adapterDevice.setOnItemClickListener { adapter, view, position ->
            val device = deviceList[position]
            // unicast mesh
            val bytes = BleEvent.createSetLedStateData(
                device.shortMac.replace(
                    ":",
                    ""
                ), !device.ledOn
            )
            (activity as MainActivity).sendSingleDeviceCmd(bytes)

            LogUtils.e("=====FragmentMesh, initAllDeviceView()===device=$device")
        }
        adapterDevice.setOnItemLongClickListener { adapter, _, position ->
            val item = deviceList[position]
            showDeviceOpDialog(item)
            true
        }
        view!!.findViewById<RecyclerView>(R.id.rvDeviceList).run {
            adapter = adapterDevice
            layoutManager = GridLayoutManager(context, 5)
        }
    }

    /**
     * 群组
     */
    private fun initDeviceGroupView() {
        // Each group cell shows its device count and name, in a five-column grid over groupList.
        // The add item shows the add icon in place of a check mark.
        adapterGroup =
            object :
                BaseQuickAdapter<GroupBean, BaseViewHolder>(R.layout.item_group, groupList) {
                override fun convert(helper: BaseViewHolder, item: GroupBean) {
                    helper.setText(R.id.tv_group_item, item.deviceCount().toString())
                        .setText(R.id.tv_group_name, item.groupName)

                    helper.getView<TextView>(R.id.tv_group_name).marqueeRepeatLimit = 1
                    // A group shows the check mark when its id equals controlGroupId. The add item
                    // hides the mark again below, even if its id happens to match.
                    if (BLEService.getInstance().controlGroupId == item.groupId) {
                        helper.getView<ImageView>(R.id.iv_select).visibility = View.VISIBLE
                    } else {
                        helper.getView<ImageView>(R.id.iv_select).visibility = View.GONE
                    }

                    if (item.showAdd) {
                        helper.setVisible(R.id.iv_add, true)
                        helper.getView<ImageView>(R.id.iv_select).visibility = View.GONE
                    } else {
                        helper.setVisible(R.id.iv_add, false)
                    }
                }
            }
        adapterGroup.setOnItemClickListener { adapter, view, position: Int ->
            /* 点击添加按钮 */
            if (groupList[position].showAdd) {
                // groupList normally ends with the add item, so nine entries mean eight real
                // groups plus that item. Eight is also the number of group bits in the companion
                // object, and performCreateNativeGroup needs one bit still free.
                if (groupList.size >= 9) {
                    ToastUtils.showShort(R.string.tip_max_group)
                } else {
                    showCreateGroupDialog()
                }
            } else {
                // Selecting a group makes it the target and clears controlDeviceMac, the reverse
                // of refreshControlDevice. Both grids are redrawn so their check marks move
                // together.
                BLEService.getInstance().controlGroupId = groupList[position].groupId
                BLEService.getInstance().controlDeviceMac = ""
                adapterGroup.notifyDataSetChanged()
                adapterDevice.notifyDataSetChanged()
            }
        }

        // A long press on a real group opens the operations dialog; the add item ignores it.
        // Returning true consumes the long press, so no click follows it.
        adapterGroup.setOnItemLongClickListener { adapter, view, position ->
            val item = groupList[position]
            if (!item.showAdd) {
                showGroupOpDialog(item)
            }
            true
        }

        view!!.findViewById<RecyclerView>(R.id.rvGroup).run {
            adapter = adapterGroup
            layoutManager = GridLayoutManager(this@FragmentMesh.context, 5)
        }
    }

    /**
     * Applies the same nine-entry limit as tapping the add item, for callers outside the grid.
     */
    fun showAddGroupDialog() {
        if (groupList.size >= 9) {
            ToastUtils.showShort(R.string.tip_max_group)
        } else {
            showCreateGroupDialog()
        }
    }

    /**
     * Loads the saved groups into groupList, builds one group per bit in use from deviceList, adds
     * saved groups that no device uses, and copies the saved names onto the result. It then sorts
     * by id and appends the add item if none is present. For example, with devices 0b0001 and
     * 0b0011 and saved groups 1, 2 and 4, the result holds groups 1 (two devices), 2 (one device)
     * and 4 (taken from storage), plus the add item.
     */
    fun generateGroupListData(): MutableList<GroupBean> {
        val groupData = SPUtils.getInstance().getString("key_group_data")
        LogUtils.e("=====FragmentMesh, initView()===groupData:$groupData")
        if (!TextUtils.isEmpty(groupData)) {
            try {
                // An empty string or a parse error leaves groupList as it was. It may then still
                // contain the add item from an earlier call.
                groupList = JSONObject.parseArray(groupData, GroupBean::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val deviceGroups = parseGroupDataFromDeviceList(deviceList)
        LogUtils.e("=====FragmentMesh, generateGroupListData()===deviceGroups: $deviceGroups")
        val groupbyDeviceList = deviceGroups.groupBy { it.groupId }
        val groupbyList = groupList.groupBy { it.groupId }
        // Lists the group ids that are saved or held but used by no device; their beans are
        // carried over as stored.
        val diff = groupbyList.keys.subtract(groupbyDeviceList.keys)
        val subtract = groupbyList.filterKeys { diff.contains(it) }

        // saved groups that no device belongs to
        deviceGroups.addAll(
            subtract.values.map {
                // groupBy never produces an empty list, so it[0] is the first saved bean with that
                // id.
                it[0]
            }.toList()
        )

        // Groups built from device bits carry default names such as "group01". A saved bean with
        // the same id supplies the user's name; without one, the default name stays.
        deviceGroups.forEach { device ->
            groupList.forEach {
                if (device.groupId == it.groupId) {
                    device.groupName = it.groupName
                }
            }
        }
        if (deviceGroups.size > 1) {
            deviceGroups.sortWith(Comparator { p0, p1 ->
                p0.groupId - p1.groupId
            })
        }
        // The add item can come across through the diff step when groupList still held it, so a
        // new one is appended only when none is present. This keeps a single add item in the list.
        val showAdd = !deviceGroups.any { it.showAdd }
        if (showAdd) {
            deviceGroups.add(GroupBean(showAdd = true))
        }
        if (deviceGroups.size > 1) {
            deviceGroups.sortWith(Comparator { p0, p1 ->
                p0.groupId - p1.groupId
            })
        }
        return deviceGroups
    }

    /**
     * Offers edit-members, rename and delete for one group. Each choice dismisses this dialog
     * before acting.
     */
    private fun showGroupOpDialog(item: GroupBean) {
        NiceDialog.init()
            .setLayoutId(R.layout.dialog_group_operate)
            .setConvertListener(object : ViewConvertListener() {
                override fun convertView(holder: ViewHolder?, dialog: BaseNiceDialog) {
                    holder!!.setText(R.id.dialog_title_center, R.string.group_operate)
                    holder.setText(R.id.opDialogEdit, R.string.dialog_title_edit)
                    holder.setText(R.id.opDialogRename, R.string.rename)
                    holder.setText(
                        R.id.opDialogDelete,
                        R.string.delete
                    )

                    holder.setOnClickListener(R.id.opDialogEdit) {
                        dialog.dismiss()
                        // 编辑群组设备点击事件
                        this@FragmentMesh.showGroupDeviceDialog(item)
                    }
                    holder.setOnClickListener(R.id.opDialogRename) {
                        dialog.dismiss()
                        // 重命名群组点击事件
                        this@FragmentMesh.showRenameGroupDialog(item)
                    }
                    holder.setOnClickListener(R.id.opDialogDelete) {
                        dialog.dismiss()
                        // The delete path clears the group's bit on the devices and sends each
                        // changed light its new groupId. It then removes the group from groupList
                        // and from storage. The device grid is not redrawn here.
                        val iterator = deviceList.listIterator()
                        while (iterator.hasNext()) {
                            val device = iterator.next()
                            // Only members lose the group's bit: xor clears it, e.g. 0b0101 leaving
                            // group 0b0001 ends with 0b0100; each member gets a command.
                            if ((device.groupId and item.groupId) == 0) continue
                            val tempGroupId = (device.groupId).xor(item.groupId)
                            device.groupId = tempGroupId
                            //send cmd to delete group
                            sendChangeGroupIdData(device)
                        }
                        groupList.remove(item)
                        // persistGroupBeanData runs after the removal, so storage no longer lists
                        // the group and it does not return through the diff step in
                        // generateGroupListData.
                        adapterGroup.setNewData(groupList)
                        persistGroupBeanData(groupList)
                    }
                    holder.setOnClickListener(R.id.dialog_title_back) {
                        dialog.dismiss()
                    }
                }
            })
            .setWidth(250)
            .setDimAmount(0.6f)
            .show(fragmentManager)
    }

    /**
     * Saves the groups, without the add item, under "key_group_data"
     */
    fun persistGroupBeanData(groupList: MutableList<GroupBean>) {
        // Drops the add item so that only real groups are stored. generateGroupListData reads this
        // list back under the same key.
        val temp = groupList.filter { !it.showAdd }.toMutableList()
        SPUtils.getInstance().put("key_group_data", JSONObject.toJSONString(temp))
    }

    /**
     * 编辑群组设备点击事件
     * @param groupBean GroupBean
     */
    fun showGroupDeviceDialog(groupBean: GroupBean) {
        // The dialog edits copies made with copy(), so cancelling leaves deviceList untouched. The
        // copies are one level deep, which is enough because only the Int groupId is changed on
        // them.
        var tempDevices: MutableList<DeviceBean> = mutableListOf()
        deviceList.forEach {
            // 浅克隆
            tempDevices.add(it.copy())
        }

        NiceDialog.init()
            .setLayoutId(R.layout.dialog_edit_group_device)
            .setConvertListener(object : ViewConvertListener() {
                override fun convertView(holder: ViewHolder?, dialog: BaseNiceDialog) {
                    holder!!.setText(R.id.dialog_add_group_center, R.string.tab_group)
                    val rvList =
                        holder.getView<RecyclerView>(R.id.add_group_fragment_device_list)
                    val adapter = object :
                        BaseQuickAdapter<DeviceBean, BaseViewHolder>(
                            R.layout.dialog_item_add_device,
                            tempDevices
                        ) {
                        override fun convert(helper: BaseViewHolder, item: DeviceBean) {
                            helper.setText(R.id.device_alias, item.deviceName)
                                .setText(R.id.device_mac, item.shortMac)
                                // device don't belong to the group
                                .setBackgroundRes(
                                    R.id.isCheck,
                                    if ((item.groupId and groupBean.groupId) == 0) R.drawable.check1 else R.drawable.check
                                )
                        }
                    }
                    // Toggles the group's bit on the tapped copy. For example, with a group bit of
                    // 0b0100, a groupId of 0b0001 gains the bit and becomes 0b0101; a second tap
                    // xors it away, back to 0b0001.
                    adapter.setOnItemClickListener { _, _, position ->
                        val item = tempDevices[position]
                        // device don't belong to the group
                        item.groupId =
                            if ((item.groupId and groupBean.groupId) == 0) {
                                (item.groupId or groupBean.groupId)
                            } else {
                                (item.groupId).xor(groupBean.groupId)
                            }
                        adapter.setNewData(tempDevices)

                    }
                    rvList.adapter = adapter
                    rvList.layoutManager = LinearLayoutManager(
                        context,
                        LinearLayoutManager.VERTICAL,
                        false
                    )

                    holder.setText(R.id.dialog_add_group_confirm, R.string.confirm)
                    holder.setText(R.id.dialog_add_group_cancel, R.string.cancel)
                    // On confirm, only devices whose copy differs get a command. The group's
                    // deviceList is then rebuilt from every device that now has its bit.
                    holder.setOnClickListener(R.id.dialog_add_group_confirm) {
                        dialog.dismiss()
                        // 确认
                        for (i in 0 until deviceList.size) {
                            val device = deviceList[i]
                            // Each device is paired with its copy by short MAC, as a scan may
                            // replace deviceList while the dialog is open; a device found since
                            // has no copy and stays as it is. The xor is non-zero exactly when the
                            // two groupIds differ, so only changed devices get a command.
                            val temp = tempDevices.find { it.shortMac == device.shortMac } ?: continue
                            if (device.groupId.xor(temp.groupId) != 0) {
                                device.groupId = temp.groupId
                                //send cmd to update device groupId
                                sendChangeGroupIdData(device)
                            }
                        }
                        // The group is found by its id, as a scan may have rebuilt groupList while
                        // the dialog was open. This change is not saved to storage.
                        groupList.find { it.groupId == groupBean.groupId }?.deviceList =
                            deviceList.filter { (it.groupId and groupBean.groupId) != 0 }
                                .toMutableList()
                        // Only the group grid is redrawn. The device count shown comes from the
                        // group bean's updated deviceList.
                        adapterGroup.notifyDataSetChanged()

                        LogUtils.e("=====backlightAc======, dialog_add_group_confirm: tempDevices=$tempDevices")
                    }
                    holder.setOnClickListener(R.id.dialog_add_group_cancel) {
                        dialog.dismiss()
                        // 取消
                    }
                }
            })
            .setWidth(250)
            .setDimAmount(0.6f)
            .show(fragmentManager)
    }

    /**
     * 重命名群组点击事件
     * @param groupBean GroupBean
     */
    fun showRenameGroupDialog(groupBean: GroupBean) {
        // Renames a group through a text field. A name that is empty after trimming is ignored,
        // and the dialog is dismissed either way.
        NiceDialog.init()
            .setLayoutId(R.layout.dialog_rename_group)
            .setConvertListener(object : ViewConvertListener() {
                override fun convertView(holder: ViewHolder?, dialog: BaseNiceDialog) {
                    holder!!.setText(R.id.dialog_device_rename_center, R.string.tab_group)
                    holder.setText(R.id.dialog_rename_confirm, R.string.confirm)
                    holder.setText(R.id.dialog_rename_cancel, R.string.cancel)
                    holder.setOnClickListener(R.id.dialog_rename_confirm) {
                        // 确认
                        dialog.dismiss()
                        val groupName =
                            holder.getView<EditText>(R.id.choose_name_text).text.toString()
                                .trim()
                        if (TextUtils.isEmpty(groupName)) {
                            return@setOnClickListener
                        }
                        // The group is found by its id, as a scan may have rebuilt groupList while
                        // the dialog was open.
                        groupList.find { it.groupId == groupBean.groupId }?.groupName = groupName
                        adapterGroup.notifyDataSetChanged()
                        // Storage is rewritten from groupList, so the new name survives
                        // generateGroupListData, which copies saved names onto rebuilt groups.
                        persistGroupBeanData(groupList)
                    }
                    holder.setOnClickListener(R.id.dialog_rename_cancel) {
                        dialog.dismiss()
                        // 取消
                    }
                }
            })
            .setWidth(250)
            .setDimAmount(0.6f)
            .show(fragmentManager)
    }

    /**
     * Long-press menu for one light: select it as the target, edit its groups, rename it, or show
     * its details. Each action dismisses this dialog first.
     */
    fun showDeviceOpDialog(device: DeviceBean) {
        NiceDialog.init()
            .setLayoutId(R.layout.dialog_device_op)
            .setConvertListener(object : ViewConvertListener() {
                override fun convertView(holder: ViewHolder?, dialog: BaseNiceDialog) {
                    holder!!.setText(R.id.dialog_title_center, R.string.device_options)
                    holder.setText(R.id.dialog_title_right, R.string.select)
                    holder.setText(
                        R.id.opDialogEdit,
                        R.string.dialog_title_edit
                    )
                    holder.setText(R.id.opDialogRename, R.string.rename)
                    holder.setText(R.id.deviceInfo, R.string.device_info)

                    holder.getView<TextView>(R.id.dialog_title_right).visibility = View.VISIBLE

                    // The title's right-hand text reads "select" here and makes this light the
                    // control target.
                    holder.setOnClickListener(R.id.dialog_title_right) {
                        dialog.dismiss()
                        refreshControlDevice(device)

                        LogUtils.e(
                            "=====FragmentMesh, showDeviceOpDialog()===deviceList=${deviceList.joinToString { it.shortMac }}",
                            "\ndev control device is: "
                                    + (deviceList.find { it.shortMac == BLEService.getInstance().controlDeviceMac })
                        )
                    }
                    holder.setOnClickListener(R.id.opDialogEdit, View.OnClickListener {
                        // 编辑群组
                        dialog.dismiss()
                        showEditGroupDialog(device)
                    })
                    holder.setOnClickListener(R.id.opDialogRename, View.OnClickListener {
                        // 重命名
                        dialog.dismiss()
                        showRenameDeviceDialog(device)
                    })
                    holder.setOnClickListener(R.id.deviceInfo, View.OnClickListener {
                        // 设备信息
                        dialog.dismiss()
                        showDeviceInfoDialog(device)
                    })
                    holder.setOnClickListener(R.id.dialog_title_back) {
                        dialog.dismiss()
                    }
                }
            })
            .setWidth(250)
            .setDimAmount(0.6f)
            .show(fragmentManager)
    }

    /**
     * 选中设备点击事件
     * @param device DeviceBean
     */
    fun refreshControlDevice(device: DeviceBean) {
        // Makes the light the target and sets controlGroupId to 0, which switches both grids'
        // check marks into single-device mode. This is the reverse of a group tap, which clears
        // controlDeviceMac.
        BLEService.getInstance().controlDeviceMac = device.shortMac
        BLEService.getInstance().controlGroupId = 0

        adapterGroup.notifyDataSetChanged()
        adapterDevice.notifyDataSetChanged()
    }

    /**
     * 设备信息点击事件
     * 设备信息: 名称, mac, 固件版本和群组
     * @param device DeviceBean
     */
    fun showDeviceInfoDialog(device: DeviceBean) {
        // Shows the light's name, short MAC, firmware version and the names of the groups whose
        // bit it carries, joined with commas. Only the back button acts.
        NiceDialog.init()
            .setLayoutId(R.layout.dialog_device_info)
            .setConvertListener(object : ViewConvertListener() {
                override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
                    holder.setText(R.id.dialog_title_center, R.string.device_info)

                    val groups: List<GroupBean> = groupList.filter {
                        LogUtils.e("=====FragmentMesh, convertView()===it:$it, device.groupId=${device.groupId}")
                        // A group matches when all of its bits are set in the device's id. For
                        // example, device 0b0110 matches groups 0b0010 and 0b0100 but not 0b0001.
                        // The add item is skipped.
                        !it.showAdd && (it.groupId and device.groupId) == it.groupId
                    }
                    val belongName: String =
                        groups.joinToString(",") {
                            it.groupName
                        }

                    holder.setText(R.id.tv_device_info_name, device.deviceName)
                    holder.setText(R.id.tv_device_info_mac, device.shortMac)
                    holder.setText(R.id.tv_device_info_version, device.firmwareVersion)
                    holder.setText(R.id.tv_device_info_group, belongName)
                    holder.getView<TextView>(R.id.dialog_title_right).visibility = View.GONE

                    holder.setOnClickListener(R.id.dialog_title_back) {
                        dialog.dismiss()
                    }
                }
            })
            .setWidth(250)
            .setDimAmount(0.6f)
            .show(fragmentManager)
    }

    /**
     * 编辑群组点击事件
     * @param device DeviceBean
     */
    fun showEditGroupDialog(device: DeviceBean) {
        // The working bitmask starts from the device's groupId kept to its low eight bits, one bit
        // per group. Row taps change only this copy until confirm.
        var tempGroupId = device.groupId and 0xFF
        // 编辑群组
        groupDialog = NiceDialog.init()
            .setLayoutId(R.layout.dialog_edit_group)
            .setConvertListener(object : ViewConvertListener() {
                override fun convertView(holder: ViewHolder?, dialog: BaseNiceDialog) {
                    holder!!.setText(R.id.dialog_group_edit_center, R.string.add_group)

                    val rgGroups =
                        holder.getView<RecyclerView>(R.id.chooseGroup)
                    // Each row is a two-element list, [GroupBean, 1 or 0], where 1 means the
                    // device is in that group when the dialog opens.
                    val groupNameList = groupList
                        .filter { !it.showAdd }
                        .map { mutableListOf<Any>(it, if ((tempGroupId and it.groupId) != 0) 1 else 0) }
                        .toMutableList()
                    // Holds the tapped row's flag as it was before the tap, which decides whether
                    // the bit is cleared or set.
                    var mIsChecked = -1

                    val adapter = object : BaseQuickAdapter<MutableList<Any>,
                            BaseViewHolder>(R.layout.item_device_group_name, groupNameList) {
                        override fun convert(
                            helper: BaseViewHolder,
                            item: MutableList<Any>
                        ) {
                            val groupBean = item[0] as GroupBean
                            // The check mark follows tempGroupId, which the click handler keeps in
                            // step with the row flag.
                            helper.setText(R.id.device_group_name, groupBean.groupName)
                                .setBackgroundRes(
                                    R.id.isCheck,
                                    if ((tempGroupId and groupBean.groupId) == 0) R.drawable.check1 else R.drawable.check
                                )
                        }

                    }

                    // Keeps the row flag and tempGroupId in step. For example, with tempGroupId
                    // 0b0101, tapping the checked group 0b0100 clears its bit (0b0101 and 0b1011
                    // gives 0b0001); tapping it again sets the bit back to 0b0101.
                    adapter.setOnItemClickListener { _, _, position ->
                        mIsChecked = groupNameList[position][1] as Int

                        if (mIsChecked != 0) {
                            groupNameList[position] = mutableListOf((groupNameList[position][0]) as GroupBean, 0)
                            // reset the group bit
                            tempGroupId = tempGroupId and ((groupNameList[position][0]) as GroupBean).groupId.inv()
                        } else {
                            groupNameList[position] = mutableListOf((groupNameList[position][0]) as GroupBean, 1)
                            // set the bit
                            tempGroupId = tempGroupId or ((groupNameList[position][0]) as GroupBean).groupId
                        }

                        adapter.setNewData(groupNameList)

                        LogUtils.e("=====FragmentMesh, showEditGroupDialog()===groupNameList=$groupNameList" +
                                "\ncurrent tempGroupId=${tempGroupId}")
                    }
                    rgGroups.adapter = adapter
                    rgGroups.layoutManager = LinearLayoutManager(
                        context,
                        LinearLayoutManager.VERTICAL,
                        false
                    )

                    holder.setText(R.id.dialog_group_edit_confirm, R.string.confirm)
                    holder.setText(R.id.dialog_group_edit_cancel, R.string.cancel)
                    holder.setOnClickListener(R.id.dialog_group_edit_confirm) {
                        dialog.dismiss()
                        // 确认


                        val finalDeviceList = deviceList.map {
                            // Only the bean with this device's shortMac is changed, and that bean
                            // lives in deviceList. The light receives its whole new groupId in one
                            // command.
                            if (it.shortMac == device.shortMac) {
                                // Changes the matching bean in deviceList in place and sends
                                // the light its new groups.
                                it.groupId = tempGroupId
                                sendChangeGroupIdData(it)
                            }
                            it
                        }.toMutableList()


                        // Passing deviceList's own beans makes updateDeviceInfo re-sort the list
                        // and, outside a refresh, rebuild the groups, so the group counts reflect
                        // the new bits.
                        updateDeviceInfo(deviceList.associate { it.shortMac to it }.toMutableMap())

                        LogUtils.e("=====FragmentMesh, convertView()===groupList=$groupList")
                    }
                    holder.setOnClickListener(R.id.dialog_group_edit_cancel) {
                        dialog.dismiss()
                        // 取消
                    }
                }
            })
            .setWidth(250)
            .setDimAmount(0.6f)
            .setOutCancel(false)
            .show(fragmentManager)
    }

    /**
     * Dialog for creating a new group
     */
    private fun showCreateGroupDialog() {
        // Asks for a group name. A name that is empty after trimming is ignored; any other name
        // goes to performCreateNativeGroup.
        NiceDialog.init()
            .setLayoutId(R.layout.dialog_create_group)
            .setConvertListener(object : ViewConvertListener() {
                override fun convertView(holder: ViewHolder?, dialog: BaseNiceDialog) {
                    holder!!.setText(R.id.dialog_create_group_center, R.string.add_group)

                    holder.setText(R.id.dialog_create_group_confirm, R.string.confirm)
                    holder.setText(R.id.dialog_create_group_cancel, R.string.cancel)
                    holder.setOnClickListener(R.id.dialog_create_group_confirm) {
                        // 确认
                        dialog.dismiss()
                        val groupInfo =
                            holder.getView<EditText>(R.id.choose_group_name_text).text.toString()
                                .trim()
                        if (TextUtils.isEmpty(groupInfo)) {
                            return@setOnClickListener
                        }
                        performCreateNativeGroup(groupInfo)
                    }
                    holder.setOnClickListener(R.id.dialog_create_group_cancel) {
                        dialog.dismiss()
                        // 取消
                    }
                }
            })
            .setWidth(250)
            .setDimAmount(0.6f)
            .show(fragmentManager)
    }

    /**
     * 真正创建新的群组
     * @param groupName String
     */
    fun performCreateNativeGroup(groupName: String) {
        // Takes the lowest group bit not used by any entry in groupList. For example, with groups
        // 1 and 2 in use, {1, 2, 4, …, 128} minus {1, 2} leaves 4, and the new group gets 4.
        // first() throws NoSuchElementException if all eight bits are in use. The new group has no
        // devices until one is assigned through a dialog.
        val groupbyList = groupList.groupBy { it.groupId }.keys.toMutableList()
        val allGroupIds: MutableSet<Int> =
            mutableSetOf(
                group1, group2, group3, group4, group5, group6, group7, group8
            )
        // lowest group bit that is still free
        val subtract = (allGroupIds - groupbyList).sorted().first()
        LogUtils.e("=====FragmentMesh, performCreateNativeGroup()===groupbyList=$groupbyList,allGroupIds=$allGroupIds,subtract=$subtract")

        val groupBean = GroupBean(groupName, subtract)
        groupList.add(groupBean)
        if (groupList.size > 1) {
            groupList.sortWith(Comparator { p0, p1 ->
                p0.groupId - p1.groupId
            })
        }
        adapterGroup.setNewData(groupList)

        // Storage is rewritten so that the new, still empty group survives the next
        // generateGroupListData; without a device it would otherwise exist only in memory.
        persistGroupBeanData(groupList)
    }

    /**
     * 重命名
     * @param device DeviceBean
     */
    fun showRenameDeviceDialog(device: DeviceBean) {
        // Renames one light. A name that is empty after trimming is ignored, and the dialog cannot
        // be dismissed by tapping outside it.
        NiceDialog.init()
            .setLayoutId(R.layout.dialog_rename_device)
            .setConvertListener(object : ViewConvertListener() {
                override fun convertView(holder: ViewHolder?, dialog: BaseNiceDialog) {
                    holder!!.setText(R.id.dialog_device_rename_center, R.string.rename)

                    holder.setText(R.id.dialog_rename_confirm, R.string.confirm)
                    holder.setText(R.id.dialog_rename_cancel, R.string.cancel)
                    holder.setOnClickListener(R.id.dialog_rename_confirm) {
                        dialog.dismiss()
                        // 确认
                        val deviceName =
                            holder.getView<EditText>(R.id.choose_name_text).text.toString()
                                .trim()
                        if (TextUtils.isEmpty(deviceName)) {
                            return@setOnClickListener
                        }
                        device.deviceName = deviceName
                        // Stored both on the bean and in SHORT_MAC_NAME_PAIR, which the device
                        // cell prefers, and sent to the light, which keeps it.
                        BlueLightApplication.SHORT_MAC_NAME_PAIR[device.shortMac] = deviceName
                        // createEditDeviceNameData yields one or more payloads. Each is wrapped in
                        // DataWrap and sent to the MAC with its colons removed.
                        BleEvent.createEditDeviceNameData(device.shortMac.replace(":", ""), deviceName).forEach { BLEService.getInstance().sendMsg(DataWrap(it), false, device.shortMac.replace(":", "")) }

                        adapterDevice.setNewData(deviceList)
                        // Each put writes one device's JSON under the same KEY_DEVICE_LIST key, in
                        // deviceList order.
                        SPUtils.getInstance().apply {
                            deviceList.forEach {
                                put(
                                    KEY_DEVICE_LIST,
                                    JSONObject.toJSONString(it)
                                )
                            }
                        }
                        // Passing deviceList's own beans makes updateDeviceInfo re-sort the list
                        // and, outside a refresh, redraw both grids.
                        val temp = deviceList.associate { it.shortMac to it }.toMutableMap()

                        updateDeviceInfo(temp)
                    }
                    holder.setOnClickListener(R.id.dialog_rename_cancel) {
                        dialog.dismiss()
                        // 取消
                    }
                }
            })
            .setWidth(250)
            .setDimAmount(0.6f)
            .setOutCancel(false)
            .show(fragmentManager)
    }

    /**
     * Builds one GroupBean per group bit that is set on at least one device. The first device with
     * a given bit creates the bean with a default name; later devices are added to it. A device
     * with groupId 0b1001 lands in groups 1 and 4, and a device with 0 lands in none. The result
     * follows the map's insertion order; generateGroupListData sorts it afterwards.
     */
    private fun parseGroupDataFromDeviceList(deviceList: MutableList<DeviceBean>): MutableList<GroupBean> {
        val map: MutableMap<Int, GroupBean> = mutableMapOf()
        deviceList.forEach {
            // every set bit of groupId is one group the device belongs to
            val gbit = it.groupId
            if ((gbit and group1) == group1) {
                if (!map.containsKey(group1)) {
                    map[group1] = GroupBean("group01", group1, it)
                } else {
                    map[group1]!!.addDevice(it)
                }
            }
            if ((gbit and group2) == group2) {
                if (!map.containsKey(group2)) {
                    map[group2] = GroupBean("group02", group2, it)
                } else {
                    map[group2]!!.addDevice(it)
                }
            }

            if ((gbit and group3) == group3) {
                if (!map.containsKey(group3)) {
                    map[group3] = GroupBean("group03", group3, it)
                } else {
                    map[group3]!!.addDevice(it)
                }
            }
            if ((gbit and group4) == group4) {
                if (!map.containsKey(group4)) {
                    map[group4] = GroupBean("group04", group4, it)
                } else {
                    map[group4]!!.addDevice(it)
                }
            }
            if ((gbit and group5) == group5) {
                if (!map.containsKey(group5)) {
                    map[group5] = GroupBean("group05", group5, it)
                } else {
                    map[group5]!!.addDevice(it)
                }
            }
            if ((gbit and group6) == group6) {
                if (!map.containsKey(group6)) {
                    map[group6] = GroupBean("group06", group6, it)
                } else {
                    map[group6]!!.addDevice(it)
                }
            }
            if ((gbit and group7) == group7) {
                if (!map.containsKey(group7)) {
                    map[group7] = GroupBean("group07", group7, it)
                } else {
                    map[group7]!!.addDevice(it)
                }
            }
            if ((gbit and group8) == group8) {
                if (!map.containsKey(group8)) {
                    map[group8] = GroupBean("group08", group8, it)
                } else {
                    map[group8]!!.addDevice(it)
                }
            }
        }
        return map.values.toMutableList()
    }

    /**
     * Builds a change-group payload from the short MAC as stored, colons included, and the
     * device's full groupId. It is then sent with forceSendSingBroadcast, with an empty string as
     * the second argument.
     */
    fun sendChangeGroupIdData(device: DeviceBean) {
        val mac = device.shortMac
        val data = BleEvent.createChangeGroupIdData(mac, device.groupId)
        BLEService.getInstance().forceSendSingBroadcast(DataWrap(data), "")
    }
}
