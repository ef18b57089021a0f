/*
 * Camera events for CameraViewActivity. Once the camera opens it asks for a 16:9 ratio and, one
 * second later, starts the activity's repeating capture. Each picture's centre pixel becomes the
 * activity's selected colour and is shown in temp_color_view.
 */
package com.oblezo.bluelight.activity

import com.blankj.utilcode.util.ImageUtils
import com.google.android.cameraview.AspectRatio
import com.google.android.cameraview.CameraView
import com.oblezo.bluelight.R
import com.oblezo.bluelight.widget.CircleColorView

class CameraCallback(private val activity: CameraViewActivity) : CameraView.Callback() {
    override fun onCameraClosed(cameraView: CameraView) {

    }

    override fun onCameraOpened(cameraView: CameraView) {
        // Any failure setting the ratio is ignored, so the capture below is still scheduled.
        try {
            cameraView.setAspectRatio(AspectRatio.of(16, 9));
        } catch (e: Exception) {
        }
        activity.mainHandler.postDelayed(Runnable {
            activity.startTakePhoto()
        }, 1000)

    }

    override fun onPictureTaken(cameraView: CameraView, data: ByteArray) {
        // Sample the colour at the centre of the picture
        val bitmap = ImageUtils.bytes2Bitmap(data);
        // For a 1920x1080 picture this reads pixel (960, 540). Odd sizes round down.
        val color = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
        activity.selectColor = color
        activity.findViewById<CircleColorView>(R.id.temp_color_view).setRGBColor(activity.selectColor)
    }
}
