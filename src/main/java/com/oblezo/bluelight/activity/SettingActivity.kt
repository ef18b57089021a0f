/*
 * Shows a rename screen for one device, parsed from the JSON "data" extra into a DeviceBean whose
 * name fills the edit field. The activity listens on EventBus from onCreate until onDestroy. It
 * handles reply messages on the main thread. A set-name reply shows a success or failure toast,
 * then sends a query for all devices through the BLE service.
 */
package com.oblezo.bluelight.activity

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.oblezo.bluelight.R
import com.oblezo.bluelight.ble.BLEService
import com.oblezo.bluelight.ble.BleEvent
import com.oblezo.bluelight.ble.DataWrap
import com.oblezo.bluelight.ble.ParentEventMsg
import com.oblezo.bluelight.ble.ReplyMsgBean
import com.oblezo.bluelight.ui.bean.DeviceBean
import com.oblezo.testdrawlayout.MenuItem

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SettingActivity : AppCompatActivity() {

    private lateinit var currentDevice: DeviceBean

    /**
     * The callback returns true for every message, so anything posted here counts as handled and
     * nothing else runs.
     */
    private val mHandler = Handler { true }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        // The device comes as a JSON string under the "data" key, and currentDevice is set only
        // when that extra is present.
        val data = intent.getStringExtra("data")
        if (data != null) {
            currentDevice = JSONObject.parseObject(data, DeviceBean::class.java)
        }

        LogUtils.e("=====SettingActivity, onCreate()===data=$data")
        val title = findViewById<TextView>(R.id.dialog_title_center)
        title.text = getString(R.string.title_rename)

        updateCurrentItemView()

        // 开始监听 EventBus 广播的消息
        EventBus.getDefault().register(this)
    }

    private fun updateCurrentItemView() {
        val deviceName = findViewById<EditText>(R.id.ed_device_name)
        // The Editable built by the factory replaces the field's whole contents with the stored
        // name.
        deviceName.text = Editable.Factory.getInstance().newEditable(currentDevice.deviceName)
    }

    //处理EventBus接收的消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun receiveMsg(msg: ParentEventMsg) {
        // Only ReplyMsgBean messages are acted on; other ParentEventMsg subclasses, such as
        // TxReplyBean, pass through unchanged.
        if (msg is ReplyMsgBean) {
            when (msg.cmd) {
                ReplyMsgBean.REPLY_NAME -> {
                    //收到获取设备名称的回复, result
                    LogUtils.e("=====SettingActivity, receiveMsg()===msg=$msg")
                    // The name bytes are decoded as UTF-8 only once the reply is flagged as the
                    // last part.
                    if (msg.isEnd) {
                        val deviceName = String(msg.data)

                        val mdevice = MenuItem(deviceName, msg.shortAdd)

                        LogUtils.e("=====MainActivity, receiveEventMsg()==shortAdd=${msg.shortAdd}=deviceName=$deviceName")

                    }
                }
                ReplyMsgBean.REPLY_SET_NAME -> {
                    //收到设置名称的回复, result
                    LogUtils.e("=====SettingActivity, receiveMsg()===收到设置名称的回复, msg=$msg")
                    // A result byte of 1 means success; any other value shows the failure toast.
                    if (msg.result == 1.toByte()) {
                        ToastUtils.showShort(R.string.edit_device_name_success)
                    } else {
                        ToastUtils.showShort(R.string.edit_device_name_fail)
                    }

                    // Whatever the outcome, all devices are queried again with address "FFFF".
                    // Colons are stripped from the reply's short address, so "12:34" becomes
                    // "1234". DataWrap's default send type is mesh.
                    val data = BleEvent.createGetDevicesData("FFFF", BleEvent.QUERY_ALL)
                    BLEService.getInstance().sendMsg(DataWrap(data), false, msg.shortAdd.replace(":", ""))
                }

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    fun onClick(view: View) {
    }

}
