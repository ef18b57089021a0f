/*
 * Toggles the LED: it sends the inverse of the button's selected state through MainActivity, then
 * flips the button's selection 300 ms later.
 */
package com.oblezo.bluelight.ui

import android.view.View
import com.blankj.utilcode.util.LogUtils
import com.oblezo.bluelight.activity.MainActivity

class LedClickListener(private val effect: FragmentEffect) : View.OnClickListener {

    override fun onClick(view: View?) {
        //is led on
        val newLedState = !effect.btn_led.isSelected
        LogUtils.e("=====FragmentCCT, initButtons()===newLedState=" + newLedState)
        (effect.activity as MainActivity).sendSetLedStateData(newLedState)

        // Until this delayed update runs, the button still reports the old state.
        effect.btn_led.postDelayed(object : Runnable{
            override fun run() {
                effect.btn_led.setSelected(newLedState)
            }
        }, 300)
    }

}
