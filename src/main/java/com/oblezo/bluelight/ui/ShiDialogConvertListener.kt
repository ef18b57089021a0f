/*
 * Builds the hue dialog for one effect entry: a ColorPicker edits a working hue, cancel discards
 * it, and confirm copies it into the entry's h, refreshes the list, sends the entry and saves
 * every effect as JSON.
 */
package com.oblezo.bluelight.ui

import android.view.View
import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.SPUtils
import com.oblezo.bluelight.R
import com.oblezo.bluelight.activity.MainActivity
import com.oblezo.bluelight.ui.bean.ProgramBean
import com.oblezo.bluelight.util.Constant
import com.oblezo.bluelight.widget.ColorPicker
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.ViewConvertListener
import com.shehuan.nicedialog.ViewHolder

class ShiDialogConvertListener(private val effect: FragmentEffect,
                               private var tempH: Short,
                               private val tempEffectBean: ProgramBean,
                               private val position: Int) : ViewConvertListener() {

    override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
        val colorPicker = holder.getView<ColorPicker>(R.id.color_picker)
        // The picker starts at the hue passed in as tempH, not at tempEffectBean.h.
        colorPicker.setHsiValue(tempH.toInt())
        colorPicker.setOnHsiValueChangeListener(object : ColorPicker.HsiValueChangeListener {
            override fun onHsiValueChange(value: Int) {
                // Each picker change narrows the Int to Short and replaces the working hue;
                // nothing is applied until confirm.
                tempH = value.toShort()
            }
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

                // The hue is written into the entry before the refresh, send and save that follow.
                tempEffectBean.h = tempH

                effect.mEffectAdapter.notifyDataSetChanged()
                effect.sendData(position)

                // The whole effectList is serialised under KEY_EFFECT_JOSN, replacing the copy
                // saved earlier.
                val jsonArray = JSONObject.toJSONString(effect.effectList)
                val sp = SPUtils.getInstance()
                sp.put(Constant.KEY_EFFECT_JOSN, jsonArray)
            }
        })
    }

}
