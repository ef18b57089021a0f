/*
 * Keeps one shared link to the gateway light. A scan looks for devices advertising uuidService and
 * ends after SCAN_TIME. A connection turns on notifications and reports its result; a drop empties
 * the queue and reports link loss unless the drop was asked for. Sends are moved to the main
 * looper, dropped while disconnected and given a mesh address, then written one at a time, each
 * after the previous write's callback. Incoming notifications split on their first byte: TX
 * replies are posted as TxReplyBean, with an extra counted event for each upgrade data
 * acknowledgement. Everything else is posted when ReplyMsgBean can parse it.
 */
package com.oblezo.bluelight.ble

import android.app.Application
import android.bluetooth.BluetoothGatt
import android.os.Handler
import android.os.Looper
import com.blankj.utilcode.util.LogUtils
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanner
import org.greenrobot.eventbus.EventBus
import java.util.UUID

/**
 * The link to the gateway light: scan, connect, one write queue (a failed write is retried until
 * it has failed [DataWrap.MAX_ERROR_TIME] times), the control target (one light or one group) and
 * the gateway's notifications, parsed and posted on EventBus.
 */
class BLEService private constructor() {

    companion object {
        const val uuidService = "0000fe10-0000-1000-8000-00805f9b34fb"
        const val uuidWrite = "0000fe11-0000-1000-8000-00805f9b34fb"
        const val uuidNotify = "0000fe12-0000-1000-8000-00805f9b34fb"
        /**
         * Scan length in milliseconds.
         */
        const val SCAN_TIME = 3000L

        /**
         * Built once at class load; the constructor is private, so getInstance always returns this
         * object.
         */
        private val instance = BLEService()

        @JvmStatic
        fun getInstance(): BLEService = instance
    }

    /**
     * Moves sendMsg calls made on other threads onto the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val queue = ArrayDeque<DataWrap>()
    /**
     * True while a write waits for its callback; writeNext starts nothing until it clears.
     */
    private var writing = false
    /**
     * Data acknowledgements since the last start-upgrade reply.
     */
    private var upgradePackages = 0

    /**
     * Set when a connection succeeds. writeNext only reaches it while isConnected is true.
     */
    lateinit var connectDevice: BleDevice
    var isConnected = false
        private set

    /** "EE:FF" of the light the tabs control, "" while a group is the target, null for none. */
    var controlDeviceMac: String? = null

    /** The group bit the tabs control, 0 when a light (or nothing) is the target. */
    var controlGroupId: Int = 0

    /** Told when the link to the gateway drops without being asked to. */
    var onLinkLost: (() -> Unit)? = null

    fun init(app: Application?) {
        BleManager.getInstance().init(app)
    }

    fun startScan(onFound: (BleDevice) -> Unit, onFinished: (List<BleDevice>) -> Unit) {
        // Any scan still running is cancelled first.
        BleManager.getInstance().cancelScan()
        BleScanner.getInstance().scan(arrayOf(UUID.fromString(uuidService)), null, null, false, SCAN_TIME,
            object : BleScanCallback() {
                override fun onScanStarted(success: Boolean) {
                    LogUtils.e("=====BLEService, onScanStarted()===success=$success")
                }

                override fun onScanning(bleDevice: BleDevice) {
                    onFound(bleDevice)
                }

                override fun onScanFinished(scanResultList: List<BleDevice>) {
                    onFinished(scanResultList)
                }
            })
    }

    fun stopScan() {
        BleManager.getInstance().cancelScan()
    }

    fun connect(device: BleDevice, onResult: (Boolean) -> Unit) {
        BleManager.getInstance().connect(device, object : BleGattCallback() {
            override fun onStartConnect() {}

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                LogUtils.e("=====BLEService, onConnectFail()===$exception")
                onResult(false)
            }

            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt?, status: Int) {
                // Set before notifications and writes can use it.
                connectDevice = bleDevice
                isConnected = true
                // Every notification from uuidNotify goes to receive.
                BleManager.getInstance().notify(bleDevice, uuidService, uuidNotify, object : BleNotifyCallback() {
                    override fun onNotifySuccess() {}

                    override fun onNotifyFailure(exception: BleException) {
                        LogUtils.e("=====BLEService, onNotifyFailure()===$exception")
                    }

                    override fun onCharacteristicChanged(data: ByteArray) {
                        receive(data)
                    }
                })
                // Success is reported as soon as notifications are requested, without waiting for
                // onNotifySuccess.
                onResult(true)
            }

            override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice, gatt: BluetoothGatt?, status: Int) {
                isConnected = false
                // Waiting frames are dropped and writing is cleared, so a later connection starts
                // with an empty queue.
                queue.clear()
                writing = false
                // Only a drop that was not asked for calls onLinkLost.
                if (!isActiveDisConnected) {
                    onLinkLost?.invoke()
                }
            }
        })
    }

    /** Queues a frame; [clearQueue] drops the frames still waiting (a newer value replaces them). */
    fun sendMsg(data: DataWrap, atFront: Boolean, clearQueue: Boolean) {
        onMain {
            // Drops only the waiting frames; a write already in progress still finishes.
            if (clearQueue) {
                queue.clear()
            }
            enqueue(data, atFront)
        }
    }

    /** Queues a frame for the light "EEFF" ("" = the control target). */
    fun sendMsg(data: DataWrap, atFront: Boolean, shortAddr: String) {
        // The address is set at once on the calling thread; only the queueing moves to the main
        // looper.
        data.shortAdd = shortAddr
        onMain { enqueue(data, atFront) }
    }

    /** Writes the frame before any waiting one. */
    fun forceSendSingBroadcast(data: DataWrap, addr: String) {
        data.shortAdd = addr
        // The frame goes ahead of all waiting frames but still waits for the write in progress.
        onMain { enqueue(data, true) }
    }

    private fun onMain(block: () -> Unit) {
        // Runs the block at once on the main thread; from any other thread it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }

    private fun enqueue(data: DataWrap, atFront: Boolean) {
        // Frames sent while disconnected are lost, not kept for later.
        if (!isConnected) {
            LogUtils.e("=====BLEService, not connected, dropped ${data.data.contentToString()}")
            return
        }
        setTarget(data)
        if (atFront) queue.addFirst(data) else queue.addLast(data)
        writeNext()
    }

    /** A mesh frame without an address gets shortAdd, else the control group or light. */
    private fun setTarget(data: DataWrap) {
        val frame = data.data
        // Only mesh frames of at least 6 bytes whose address bytes 4 and 5 are zero get a target;
        // every other frame is written unchanged.
        if (frame[0] != DataWrap.SEND_TYPE_MESH || frame.size < 6 || frame[4].toInt() != 0 || frame[5].toInt() != 0) {
            return
        }
        // The frame's own address comes first, then the control group as "C0" plus two hex digits,
        // then the control light, else "".
        val target = when {
            data.shortAdd.isNotEmpty() -> data.shortAdd
            controlGroupId != 0 -> String.format("C0%02X", controlGroupId)
            else -> controlDeviceMac ?: ""
        }
        // The address bytes overwrite the frame from index 4 on.
        BleEvent.address(target).copyInto(frame, 4)
    }

    private fun writeNext() {
        if (writing || queue.isEmpty() || !isConnected) {
            return
        }
        // Taken off the queue before writing; a failed write puts it back at the front.
        val data = queue.removeFirst()
        writing = true
        BleManager.getInstance().write(connectDevice, uuidService, uuidWrite, data.data, object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                writing = false
                writeNext()
            }

            override fun onWriteFailure(exception: BleException) {
                writing = false
                data.errorTime++
                if (data.errorTime < DataWrap.MAX_ERROR_TIME) {
                    queue.addFirst(data)
                }
                LogUtils.e("=====BLEService, onWriteFailure()===$exception, errorTime=${data.errorTime}")
                // After success or failure, the next waiting frame is written.
                writeNext()
            }
        })
    }

    private fun receive(frame: ByteArray) {
        // Frames shorter than 4 bytes are ignored.
        if (frame.size < 4) {
            return
        }
        if (frame[0] == DataWrap.SEND_TYPE_TX) {
            val reply = TxReplyBean.parseTxReply(frame)
            EventBus.getDefault().post(reply)
            when (reply.cmd.toByte()) {
                // A start-upgrade reply resets the package count.
                TxReplyBean.RESULT_COMMAND_START_UPGRADE -> upgradePackages = 0
                // Each data acknowledgement posts the running count; MainActivity sends the next
                // package when it gets this event.
                TxReplyBean.RESULT_COMMAND_SEND_UPGRADE_DATA -> EventBus.getDefault().post(UpgradeDataPackageEvent(++upgradePackages))
            }
        } else {
            // Frames ReplyMsgBean cannot parse are dropped.
            ReplyMsgBean.parseReply(frame)?.let { EventBus.getDefault().post(it) }
        }
    }
}
