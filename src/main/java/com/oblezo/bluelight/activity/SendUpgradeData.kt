/*
 * Readies a firmware upgrade. On an IO thread it copies the bundled asset for deviceId into the
 * app's external firmware folder and loads its bytes into upgradeData. It then sends bytes 24 to
 * 27 over the TX channel as command 2 and waits one second.
 */
package com.oblezo.bluelight.activity

import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.oblezo.bluelight.ble.BLEService
import com.oblezo.bluelight.ble.BleEvent
import com.oblezo.bluelight.ble.DataWrap
import com.oblezo.bluelight.upgrade.Tag_UpgradeFileHeader
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun MainActivity.sendUpgradeData(deviceId : String) {

    withContext(Dispatchers.IO) {
        delay(1000)
        val file = File(this@sendUpgradeData.getExternalFilesDir("firmware"),
                "upgrade_$deviceId.bin")
        // Deleting first clears any earlier copy before the asset is written.
        FileUtils.delete(file)
        val isSuc = FileIOUtils.writeFileFromIS(file, assets.open("upgrade_$deviceId.bin"))
        LogUtils.e("=====MainActivity, "
                + "receiveEventMsg()===文件写到外部私有目录: $isSuc, ${file.absoluteFile}")
        upgradeData = FileIOUtils.readFile2BytesByChannel(file)
        // The file must be at least 100 bytes long, because the header log slices bytes 0 to 99.
        LogUtils.e("=====MainActivity, receiveEventMsg()===upgradeHead=${Tag_UpgradeFileHeader(upgradeData.sliceArray(0..99))}")
    }
    //发送升级文件第24~27字节
    val orderData = BleEvent.createTXChannelData(cmd = 2,
            data = upgradeData.sliceArray(24..27))
    BLEService.getInstance().sendMsg(DataWrap(orderData, DataWrap.SEND_TYPE_TX, true), false, false)
    delay(1000)

}
