/*
 * Shows a dialog for choosing a time index from 0 to 50, using a seek bar and one-step left and
 * right buttons, with the title showing the index as text from effect.convertTimeIndex2Str. The
 * pending choice stays in tempCCTValue until a button closes the dialog. Cancel only dismisses the
 * dialog and turns off the activity blur. Confirm stores the choice in tempEffectBean, refreshes
 * the adapter, sends data for position and saves effect.effectList to preferences.
 */
package com.oblezo.bluelight.ui

import android.view.View
import android.widget.SeekBar

import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.SPUtils
import com.oblezo.bluelight.R
import com.oblezo.bluelight.activity.MainActivity
import com.oblezo.bluelight.ui.bean.ProgramBean
import com.oblezo.bluelight.util.Constant
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.ViewConvertListener
import com.shehuan.nicedialog.ViewHolder

/**
 * Confirm writes tempCCTValue into the bean.
 */
class EditTimeDialogListener(val effect:FragmentEffect,
    var tempCCTValue: Int,
    private val currentProcess: Int,
    private val tempEffectBean: ProgramBean,
    val position: Int) : ViewConvertListener(){

    override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
        var str = effect.convertTimeIndex2Str(tempCCTValue)
        holder.setText(R.id.dialog_title_center, "Time(S):$str")
        val skbCctDialog = holder.getView<SeekBar>(R.id.skb_cct)
        // The range 0..50 matches the bounds that the step buttons enforce below.
        skbCctDialog.setMax(50)
        skbCctDialog.setProgress(currentProcess)
        // The listener receives this object and the holder, so it can reach the public
        // tempCCTValue and the title view.
        skbCctDialog.setOnSeekBarChangeListener(TimeSeekBarListener(this, holder))

        holder.setOnClickListener(R.id.seek_cct_left, object : View.OnClickListener {
            override fun onClick(view: View) {
                // This guard keeps the value at 0 or above, so a left tap at 0 changes nothing.
                if (tempCCTValue > 0) {
                    tempCCTValue = tempCCTValue - 1
                    skbCctDialog.setProgress(tempCCTValue)
                    var str = effect.convertTimeIndex2Str(tempCCTValue)
                    holder.setText(R.id.dialog_title_center, "Time(S):$str")
                }
            }
        })

        holder.setOnClickListener(R.id.seek_cct_right, object : View.OnClickListener {
            override fun onClick(view: View) {
                // This mirrors the left guard, so a right tap at 50 is ignored and the value never
                // passes the seek bar maximum.
                if (tempCCTValue < 50) {
                    tempCCTValue = tempCCTValue + 1
                    skbCctDialog.setProgress(tempCCTValue)
                    var str = effect.convertTimeIndex2Str(tempCCTValue)
                    holder.setText(R.id.dialog_title_center, "Time(S):$str")
                }
            }
        })

        holder.setOnClickListener(R.id.btn_cancel, object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
                (effect.activity as MainActivity).showBlur(false)
            }
        })
        holder.setOnClickListener(R.id.btn_confirm, object : View.OnClickListener {
            override fun onClick(view: View) {
                (effect.activity as MainActivity).showBlur(false)
                dialog.dismiss()
                // The bean is updated before the adapter refresh and sendData, so both see the new
                // timeIndex.
                tempEffectBean.timeIndex = tempCCTValue
                effect.mEffectAdapter.notifyDataSetChanged()
                effect.sendData(position)
                // The whole effect list is serialized, which replaces any JSON saved earlier under
                // this key.
                SPUtils.getInstance().put(Constant.KEY_EFFECT_JOSN, JSONObject.toJSONString(effect.effectList))
            }
        })
    }
}
