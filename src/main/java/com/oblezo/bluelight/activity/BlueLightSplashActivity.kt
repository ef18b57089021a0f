/*
 * Entry screen that checks, in order, BLE support, that Bluetooth is on, that location is on, and
 * the location permission, before opening MainActivity. Each step either passes straight to the
 * next or opens a system prompt and re-checks when the prompt returns. A failed check shows a
 * toast and the chain stops there. `mHandler` and the delay fields give GoMainPageIdleHandler a
 * second, timed route to MainActivity.
 */
package com.oblezo.bluelight.activity

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.clj.fastble.BleManager
import com.oblezo.bluelight.R
import rx_activity_result2.RxActivityResult

class BlueLightSplashActivity : AppCompatActivity() {
    private val REQUEST_CODE_BLE = 1
    private val REQUEST_CODE_OPEN_GPS = 2

    /**
     * Message id and delay in milliseconds that GoMainPageIdleHandler uses to schedule the
     * MainActivity launch through `mHandler`.
     */
    internal val MESSAGE_CHECK_DELAY = 1
    internal val INTENT_TIME: Long = 2000

    /**
     * Opens MainActivity on a MESSAGE_CHECK_DELAY message. Returning false lets the Handler's own
     * handleMessage run afterwards.
     */
    var mHandler = Handler(Handler.Callback { msg ->
        if (msg.what == MESSAGE_CHECK_DELAY) {
            val intent = Intent(this@BlueLightSplashActivity, MainActivity::class.java)
            startActivity(intent)
        }
        false
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs once: each prompt's result goes on with the checks, so returning from the Bluetooth
        // or location screens or the permission dialog starts no second round.
        checkState()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * First gate. Without BLE support it only shows a toast. If Bluetooth is off it asks the
     * system to enable it, then reads the adapter state again rather than the result code.
     */
    private fun checkState() {
        if (!BleManager.getInstance().isSupportBle()) {
            ToastUtils.showShort(R.string.device_has_not_ble)
            return
        } else if (!BleManager.getInstance().isBlueEnable()) {
            RxActivityResult.on(this)
                    .startIntent(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                    .subscribe { result ->
                        if (!BleManager.getInstance().isBlueEnable()) {
                            ToastUtils.showShort(R.string.tip_need_ble)
                        } else {
                            checkGps()
                        }
                    }
        } else {
            checkGps()
        }
    }

    /**
     * Second gate, with the same pattern for location: it opens the location settings screen and
     * re-reads the GPS provider on return.
     */
    private fun checkGps() {
        if (!checkGPSIsOpen()) {
            RxActivityResult.on(this)
                    .startIntent(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    .subscribe { result ->
                        if (!checkGPSIsOpen()) {
                            ToastUtils.showShort(R.string.tip_open_gps)
                        } else {
                            permissionCheck()
                        }
                    }
        } else {
            permissionCheck()
        }
    }

    /**
     * Last gate: it asks for the location permission group when it is missing. A denial only shows
     * a toast, and nothing asks again.
     */
    private fun permissionCheck() {
        if (!PermissionUtils.isGranted(PermissionConstants.LOCATION)) {
            PermissionUtils.permission(PermissionConstants.LOCATION)
                    .callback(object : PermissionUtils.SimpleCallback {
                        override fun onGranted() {
                            goMainPage()
                        }

                        override fun onDenied() {
                            ToastUtils.showShort("No Permission")
                        }
                    })
                    .request()
        } else {
            goMainPage()
        }
    }

    /**
     * On API 23 and below it returns true without checking. Above that only the GPS provider
     * counts, so network-only location fails.
     */
    private fun checkGPSIsOpen(): Boolean {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            return true
        }
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    private fun goMainPage() {
        val intent = Intent(this@BlueLightSplashActivity, MainActivity::class.java)
        startActivity(intent)
    }

    /**
     * Finishing when stopped removes the splash from the back stack once another screen covers it,
     * so Back from MainActivity does not return here.
     */
    override fun onStop() {
        super.onStop()
        finish()
    }

}
