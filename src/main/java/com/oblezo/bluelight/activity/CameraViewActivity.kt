/*
 * Colour picker screen that takes a colour from a palette or from the centre of live camera
 * pictures. It sends the colour to the connected BLE device as HSI data and returns it to the
 * caller. onResume opens the camera, and CameraCallback then starts `startTakePhoto` one second
 * later. That loop takes a picture every 300 ms and updates `selectColor`. onPause closes the
 * camera and ends the loop, so each resume starts a new one. Confirm returns `selectColor` under
 * EXTRA_COLOR, while cancel returns nothing.
 */
package com.oblezo.bluelight.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.LogUtils
import com.google.android.cameraview.CameraView
import com.oblezo.bluelight.R
import com.oblezo.bluelight.ble.BLEService
import com.oblezo.bluelight.ble.BleEvent
import com.oblezo.bluelight.ble.DataWrap
import com.oblezo.bluelight.util.MyUtil
import com.oblezo.bluelight.widget.CircleColorView
import com.skydoves.colorpickerview.AlphaTileView
import com.skydoves.colorpickerview.ColorEnvelope
import com.skydoves.colorpickerview.ColorPickerView
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

class CameraViewActivity : AppCompatActivity() {


    /**
     * Runs BackgroundHandlerCallback on the takePhoto thread started in initBackgroundHandler.
     */
    private var photoHandler: Handler? = null

    /**
     * ARGB colour shared with CameraCallback. It is set from the EXTRA_COLOR extra (0 if absent),
     * from the palette and from each captured picture, and it is returned on confirm.
     */
    var selectColor: Int = 0

    /**
     * Subscription of the capture loop, kept so stopTakePhoto can end it.
     */
    private var takePhotoJob: Disposable? = null
    private val MSG_TAKE_PHOTO = 1
    /**
     * Bound to the main looper, as the activity creates it on the main thread. CameraCallback
     * posts the delayed loop start here.
     */
    internal var mainHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_view)

        intent?.let {
            selectColor = it.getIntExtra(EXTRA_COLOR, 0)

        }
        initView()
        initBackgroundHandler()
    }

    private fun initBackgroundHandler() {
        // The thread must be started before its looper is read; an unstarted HandlerThread gives a
        // null looper.
        val photoTaker = HandlerThread("takePhoto")
        photoTaker.start()
        photoHandler = Handler(photoTaker.looper, BackgroundHandlerCallback)
    }



    private fun initView() {
        findViewById<CameraView>(R.id.cameraView).addCallback(CameraCallback(this))

        findViewById<ColorPickerView>(R.id.colorPickerView).setColorListener(object : ColorEnvelopeListener {
            override fun onColorSelected(envelope: ColorEnvelope, fromUser: Boolean) {
                // The palette's own first selection, when the screen opens, changes nothing.
                if (!fromUser) return
                selectColor=envelope.color
                // A colour of 0 is stored, but it is neither shown nor sent.
                if(selectColor==0) return
                findViewById<AlphaTileView>(R.id.alphaTileView).setPaintColor(envelope.color)

                // The HSV fields go to createHSIData as l, h and s, with zero for the other two
                // byte arguments. toByte keeps only the low 8 bits of each.
                val hsl= CircleColorView.convertRGB2HSV(selectColor)
                // The target is the device BLEService reports as connected, addressed by the short
                // form of its MAC.
                val bd = BLEService.getInstance().connectDevice
                val address = bd.mac
                val shortAddress = MyUtil.parseShortAddrByMac(address)
                val gwData = BleEvent.createHSIData(shortAddress, 0.toByte(), hsl.l.toByte(), 0.toByte(), hsl.h.toShort(), hsl.s.toByte())
                BLEService.getInstance().sendMsg(DataWrap(gwData), false, true)

                LogUtils.e("=====CameraViewActivity, onColorSelected()===selectColor=${envelope.hexCode},hsl=${CircleColorView.convertRGB2HSV(selectColor)}")
            }
        })
    }

    private fun stopTakePhoto() {
        // Null-safe, so this is harmless when the loop never started; a start still waiting on
        // mainHandler is dropped too.
        takePhotoJob?.dispose()
        mainHandler.removeCallbacksAndMessages(null)
    }

    internal fun startTakePhoto() {
        // The loop fires at once and then every 300 ms (0, 300, 600 ms and on). observeOn moves
        // each tick to the main thread, where takePicture is called.
        takePhotoJob =Observable.interval(0, 300, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :Consumer<Long>{
                override fun accept(t: Long?) {
                    val cameraView = findViewById<CameraView>(R.id.cameraView)
                    // The safe call skips the tick when the view is not found.
                    cameraView?.takePicture()
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // The camera opens here and closes in onPause, so every resume reopens it and triggers a
        // new capture loop through CameraCallback.
        findViewById<CameraView>(R.id.cameraView).start()
    }

    override fun onPause() {
        super.onPause()
        findViewById<CameraView>(R.id.cameraView).stop()
        stopTakePhoto()
    }

    companion object {
        val EXTRA_COLOR = "color"
    }

    fun onClick(view: View) {
        when (view.id) {
            R.id.btn_photo -> {
                // Sends the current selectColor the same way as the palette listener but without
                // its zero check, so 0 is sent as is.
                val hsl= CircleColorView.convertRGB2HSV(selectColor)
                LogUtils.e("=====CameraViewActivity, onPictureTaken()===color=$selectColor")
                val bd = BLEService.getInstance().connectDevice
                val address = bd.mac
                val shortAddress = MyUtil.parseShortAddrByMac(address)
                val gwData = BleEvent.createHSIData(shortAddress, 0.toByte(), hsl.l.toByte(), 0.toByte(), hsl.h.toShort(), hsl.s.toByte())
                BLEService.getInstance().sendMsg(DataWrap(gwData), false, true)

            }
            R.id.btn_cancel -> {
                val data =Intent()
                // Cancel returns no colour, so the caller keeps its own values.
                setResult(RESULT_CANCELED,data)
                finish()

            }
            R.id.btn_confirm -> {
                val data =Intent()
                data.putExtra(EXTRA_COLOR,selectColor)
                // Custom result code 3, neither RESULT_OK nor RESULT_CANCELED, so callers must
                // test for 3.
                setResult(3,data)
                finish()

            }
        }
    }


}
