/*
 * Builds the colour-temperature dialog for one effect entry: a seek bar edits a working value,
 * cancel discards it, and confirm copies it into the entry, refreshes the list, sends the entry
 * and saves every effect as JSON.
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
 * tempCCTValue is the working value that confirm writes back; position selects which entry
 * effect.sendData sends.
 */
class CctDialogConvertListener(private val effect: FragmentEffect,
                               private val tempEffectBean: ProgramBean,
                               private var tempCCTValue: Int,
                               private val position: Int) : ViewConvertListener() {

    override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
        // The stored value is shown with "00K" appended, so a cct of 56 reads "CCT:5600K".
        holder.setText(R.id.dialog_title_center, "CCT:" + tempEffectBean.cct + "00K")
        val progess = effect.convertCct2Progress(tempEffectBean.cct)
        val skbCCT = holder.getView<SeekBar>(R.id.skb_cct)
        // The bar spans maxCCT minus minCCT steps, and effect converts between bar position and
        // temperature in both directions.
        skbCCT.max = effect.maxCCT - effect.minCCT
        skbCCT.progress = progess
        skbCCT.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only drags by the user change the working value and the title.
                if (fromUser) {
                    tempCCTValue = effect.convertProgress2Cct(progress)
                    holder.setText(R.id.dialog_title_center, "CCT:" + tempCCTValue + "00K")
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

                // If the bar was never dragged, this writes the tempCCTValue passed to the
                // constructor, not the entry's previous cct.
                tempEffectBean.cct = tempCCTValue

                effect.mEffectAdapter.notifyDataSetChanged()
                effect.sendData(position)

                // The whole effect list is serialised, not just this entry, and it replaces the
                // copy saved earlier under the same key.
                val jsonArray = JSONObject.toJSONString(effect.effectList)
                val sp = SPUtils.getInstance()
                sp.put(Constant.KEY_EFFECT_JOSN, jsonArray)
            }
        })
    }

}
