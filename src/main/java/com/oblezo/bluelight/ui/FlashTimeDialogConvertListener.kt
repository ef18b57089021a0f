/*
 * Builds the flash-time dialog: a 0–100 seek bar sets a working value shown in milliseconds,
 * cancel discards it, and confirm stores it in effect.flashTime and sends it through
 * effect.sendSetFlashTimeData.
 */
package com.oblezo.bluelight.ui

import android.view.View
import android.widget.SeekBar
import com.blankj.utilcode.util.LogUtils
import com.oblezo.bluelight.R
import com.oblezo.bluelight.activity.MainActivity
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.ViewConvertListener
import com.shehuan.nicedialog.ViewHolder

class FlashTimeDialogConvertListener(private val effect: FragmentEffect,
                                     private var tempFlashValue: Int,
                                     private val currentProcess: Int) : ViewConvertListener() {

    override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
        // The working value counts steps of 10 ms, so 25 is shown as "Time(ms):250".
        holder.setText(R.id.dialog_title_center, "Time(ms):" + tempFlashValue * 10)
        // The seek bar reuses the skb_cct view id from the layout.
        val skbFlashTime = holder.getView<SeekBar>(R.id.skb_cct)
        // With max 100, the longest time is 100 × 10 = 1000 ms.
        skbFlashTime.max = 100
        // The bar starts at currentProcess, which the caller supplies separately from
        // tempFlashValue.
        skbFlashTime.progress = currentProcess
        skbFlashTime.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    LogUtils.e("FragmentEffect =====dbg=====,onProgressChanged():progress=" + progress)
                    tempFlashValue = progress
                    // Zero is raised to 1, so the shortest time that can be chosen is 10 ms.
                    if (tempFlashValue == 0) {
                        tempFlashValue = 1
                    }
                    holder.setText(R.id.dialog_title_center, "Time(ms):" + tempFlashValue * 10)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        holder.setOnClickListener(R.id.btn_cancel, object : View.OnClickListener {
            override fun onClick(v: View?) {
                (effect.activity as MainActivity).showBlur(false)
                dialog.dismiss()
            }
        })

        holder.setOnClickListener(R.id.btn_confirm, object : View.OnClickListener {
            override fun onClick(v: View?) {
                (effect.activity as MainActivity).showBlur(false)
                dialog.dismiss()

                //发送数据
                effect.flashTime = tempFlashValue

                // flashTime is set before sendSetFlashTimeData runs; without a drag it still holds
                // the tempFlashValue passed in.
                effect.sendSetFlashTimeData()
            }
        })
    }
}
