/*
 * Seek bar listener for the time dialog: each user drag stores the bar position in the dialog
 * listener and shows it as text converted by effect.convertTimeIndex2Str.
 */
package com.oblezo.bluelight.ui

import android.widget.SeekBar
import com.blankj.utilcode.util.LogUtils
import com.oblezo.bluelight.R
import com.shehuan.nicedialog.ViewHolder

internal class TimeSeekBarListener(private val dialogListener: EditTimeDialogListener,
                                   private val holder : ViewHolder) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            LogUtils.e("FragmentEffect =====dbg=====,onProgressChanged():progress=$progress")
            // The raw bar position is stored; only the title shows the converted time.
            dialogListener.tempCCTValue = progress

            val timeStr = dialogListener.effect.convertTimeIndex2Str(dialogListener.tempCCTValue)
            holder.setText(R.id.dialog_title_center, "Time(S):$timeStr")
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
