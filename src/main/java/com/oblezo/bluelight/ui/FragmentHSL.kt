/*
 * Drives a light's hue, saturation and intensity from a colour wheel, two 0–100 sliders with step
 * arrows, a grid of saved presets and a colour picked by the camera, and sends each result over
 * BLE. Every input writes into the shared fields currentH, currentS and currentI, and sendData
 * reads those three fields into an HSI packet for the device whose MAC BLEService holds. Slider
 * and wheel changes reach sendData either when the finger lifts or through performClick into a 100
 * ms debounced click listener, so arrow taps and programmatic progress changes also end in a send.
 * Presets are a JSON list kept in SPUtils; a long-press edits one in a dialog on temporary copies
 * and writes the whole list back only on confirm. Two LiveData fields let other code push a colour
 * or the LED on/off state into the views.
 */
package com.oblezo.bluelight.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.ClickUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.oblezo.bluelight.R
import com.oblezo.bluelight.activity.CameraViewActivity
import com.oblezo.bluelight.activity.MainActivity
import com.oblezo.bluelight.ble.BLEService
import com.oblezo.bluelight.ble.BleEvent
import com.oblezo.bluelight.ble.DataWrap
import com.oblezo.bluelight.lib.LazyLoadViewPagerFragment
import com.oblezo.bluelight.ui.bean.HSLBean
import com.oblezo.bluelight.util.Constant
import com.oblezo.bluelight.widget.CircleColorView
import com.oblezo.bluelight.widget.ColorPicker
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.NiceDialog
import com.shehuan.nicedialog.ViewConvertListener
import com.shehuan.nicedialog.ViewHolder

class FragmentHSL : LazyLoadViewPagerFragment() {
    override fun getLayoutId(): Int = R.layout.fragmeng_shl

    /**
     * Runs once, when the page first becomes visible. initButtons comes last, so the debounced
     * click listeners that call sendData are not yet attached while initTextView pushes the
     * starting progress values, and setup sends nothing.
     */
    override fun onFragmentFirstVisible() {
        initColorPickView()
        initLightRecyclerView()
        initSeekBar()
        initTextView()
        initLifeData()
        initButtons()
    }

    /**
     * LED toggle whose selected state stands for on; it is set both by its own click and by
     * obOnOff.
     */
    lateinit var btn_led: ImageView

    private fun initButtons() {
        btn_led = requireView().findViewById(R.id.btn_led_on)
        // The negated state is sent at once, but the icon flips only after a 300 ms delay, and
        // obOnOff can still overwrite it.
        btn_led.setOnClickListener {
            val newLedState = !btn_led.isSelected
            LogUtils.e("=====FragmentCCT, initButtons()===newLedState=$newLedState")
            (activity as MainActivity).sendSetLedStateData(newLedState)
            btn_led.postDelayed({ btn_led.isSelected = newLedState }, 300)
        }

        // The arrows step saturation by one within 0..100. updateSatTextView sets the slider
        // progress, and the slider listener then calls performClick, which reaches the debounced
        // sendData below. Each tap therefore sends, but a tap within 100 ms of the previous
        // debounced click still changes the value while its send is skipped.
        requireView().findViewById<ImageView>(R.id.seek_sat_left).setOnClickListener {
            if (currentS > 0) {
                currentS--
                updateSatTextView()
            }
        }
        requireView().findViewById<ImageView>(R.id.seek_sat_right).setOnClickListener {
            if (currentS < 100) {
                currentS++
                updateSatTextView()
            }
        }

        // Same stepping for intensity, kept within 0..100 and sent through the intensity slider's
        // performClick.
        requireView().findViewById<ImageView>(R.id.seek_int_left).setOnClickListener {
            if (currentI > 0) {
                currentI--
                updateIntTextView()
            }
        }
        requireView().findViewById<ImageView>(R.id.seek_int_right).setOnClickListener {
            if (currentI < 100) {
                currentI++
                updateIntTextView()
            }
        }

        // applyGlobalDebouncing installs a click listener that ignores clicks arriving within 100
        // ms of the last globally debounced click, and these three views share that window. The
        // sliders and the wheel fire these clicks themselves through performClick whenever they
        // change.
        ClickUtils.applyGlobalDebouncing(requireView().findViewById<SeekBar>(R.id.skb_int), 100L) {
            sendData()
        }
        ClickUtils.applyGlobalDebouncing(requireView().findViewById<SeekBar>(R.id.skb_sat), 100L) {
            sendData()
        }

        ClickUtils.applyGlobalDebouncing(requireView().findViewById<ColorPicker>(R.id.color_picker), 100L) {
            sendData()
        }
        // Asks for the CAMERA permission first if it is missing; when it is denied, only a toast
        // is shown.
        requireView().findViewById<ImageButton>(R.id.btn_take_photo).setOnClickListener {
            if (!PermissionUtils.isGranted(PermissionConstants.CAMERA)) {
                PermissionUtils.permission(PermissionConstants.CAMERA)
                    .callback(object : PermissionUtils.SimpleCallback {
                        override fun onGranted() {
                            openCameraView()
                        }

                        override fun onDenied() {
                            ToastUtils.showShort(R.string.tip_camera_error)
                        }
                    }).request()
            } else {
                openCameraView()
            }

        }
    }

    /**
     * Passes the current colour, converted from H/S/I to an RGB int, so the camera screen starts
     * from it. onActivityResult does not check request code 1.
     */
    internal fun openCameraView() {
        val selectColor = CircleColorView.convertHSL2RGB(currentH, currentS, currentI)
        val intent = Intent(activity, CameraViewActivity::class.java)
        intent.putExtra(CameraViewActivity.EXTRA_COLOR, selectColor)
        startActivityForResult(intent, 1)
        LogUtils.e("=====FragmentHSL, openCameraView()===")
    }

    /**
     * Takes any result that carries an Intent, whatever the request or result code. getIntExtra
     * falls back to 0 when the colour extra is missing, and 0 is treated as nothing picked. A
     * picked RGB is converted by convertRGB2HSV, and its h, s and l are copied into the fields.
     * The views are then refreshed, and sendData(true) passes true for clearQueue to sendMsg.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data != null) {
            val selectColor = data.getIntExtra(CameraViewActivity.EXTRA_COLOR, 0)
            if (selectColor != 0) {
                val hslBean = CircleColorView.convertRGB2HSV(selectColor)
                LogUtils.e("=====FragmentHSL, onActivityResult()===selectColor=$selectColor+,hslBean=$hslBean")
                currentH = hslBean.h
                currentS = hslBean.s
                currentI = hslBean.l
                updateAllView()
                sendData(true)
            }
        }
        LogUtils.e("=====FragmentHSL, onActivityResult()===requestCode=${requestCode},resultCode=${resultCode},data=$data")
    }

    private fun initLifeData() {
        // Moves the sliders and the wheel to a colour pushed from outside; a null value throws at
        // t!!. Setting a slider's progress goes through its listener's performClick, so this can
        // also end in a debounced send.
        observableData.observe(this@FragmentHSL, object : Observer<HSLBean> {
            override fun onChanged(t: HSLBean?) {
                requireView().findViewById<SeekBar>(R.id.skb_int).progress = (t!!.l)
                requireView().findViewById<SeekBar>(R.id.skb_sat).progress = (t.s)
                requireView().findViewById<ColorPicker>(R.id.color_picker).setHsiValue(t.h)
                LogUtils.e("FragmentHSL =====xgh=====,onChanged():t=$t")
            }
        })

        // Mirrors the pushed LED state into the toggle; a null value throws explicitly.
        obOnOff.observe(this@FragmentHSL, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                if (t == null) throw NullPointerException()
                btn_led.isSelected = t
            }
        })


    }

    private fun initTextView() {
        updateIntTextView()
        updateSatTextView()
    }

    /**
     * Both sliders span 0..100, and these values match the arrows' bounds.
     */
    private fun initSeekBar() {
        requireView().findViewById<SeekBar>(R.id.skb_sat).apply {
            max = 100
            progress = currentS
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStopTrackingTouch(seekBar: SeekBar?) {

                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                // Any progress change, by the user or by code, calls performClick so the debounced
                // click listener can send. Only user drags write back into currentS.
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    if (fromUser) {
                        currentS = progress
                        updateSatTextView()
                    }
                    requireView().findViewById<SeekBar>(R.id.skb_sat).performClick()
                }

            })
            // Returning false leaves the event to the SeekBar so dragging still works. Lifting the
            // finger sends the final value, on top of any debounced sends made during the drag.
            setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    sendData()
                }
                false
            }
        }

        // Intensity slider, wired like the saturation slider but writing currentI.
        requireView().findViewById<SeekBar>(R.id.skb_int).apply {
            max = 100
            progress = currentI
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStopTrackingTouch(seekBar: SeekBar?) {

                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    if (fromUser) {
                        currentI = progress
                        updateIntTextView()
                    }
                    requireView().findViewById<SeekBar>(R.id.skb_int).performClick()
                }

            })
            setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    sendData()
                }
                false
            }
        }
    }

    /**
     * Moves the slider to currentI and relabels it. The progress change passes through the slider
     * listener, so once the click listeners exist it also triggers a debounced send.
     */
    private fun updateIntTextView() {
        requireView().findViewById<SeekBar>(R.id.skb_int).setProgress(currentI)
        requireView().findViewById<TextView>(R.id.tv_sk_int).text = "INT:$currentI"
    }

    private fun updateSatTextView() {
        requireView().findViewById<SeekBar>(R.id.skb_sat).setProgress(currentS)
        requireView().findViewById<TextView>(R.id.tv_sk_sat).text = "SAT:$currentS"
    }

    /**
     * Presets shown in the grid. The adapter holds this same list, so edits to its items appear
     * after notifyDataSetChanged.
     */
    lateinit var hsiList: MutableList<HSLBean>
    lateinit var mLightAdapter: BaseQuickAdapter<HSLBean, BaseViewHolder>
    private fun initLightRecyclerView() {
        // Presets come from the JSON saved under KEY_HSL_ITEM_STR, or from DEFAULT_SHI_LIGHT when
        // nothing is saved, and are parsed into HSLBean objects.
        val arrayList =
            JSONObject.parseArray(
                SPUtils.getInstance().getString(
                    Constant.KEY_HSL_ITEM_STR,
                    Constant.DEFAULT_SHI_LIGHT
                ), HSLBean::class.java
            )
        hsiList = arrayList
        mLightAdapter = object : BaseQuickAdapter<HSLBean, BaseViewHolder>(
            R.layout.item_shl,
            hsiList
        ) {
            // Each cell paints its preset colour and registers click and long-click on the colour
            // view; these feed the child listeners below.
            override fun convert(helper: BaseViewHolder, item: HSLBean) {
                helper.getView<CircleColorView>(R.id.view_color).setHslValue(
                    item.h,
                    item.s,
                    item.l
                )
                helper.addOnClickListener(R.id.view_color)
                helper.addOnLongClickListener(R.id.view_color)
            }
        }
        // Tapping a preset makes it the current colour, refreshes every control and sends it with
        // clearQueue true.
        mLightAdapter.setOnItemChildClickListener { adapter, view, i ->
            val lightItem = hsiList[i]
            currentH = lightItem.h
            currentS = lightItem.s
            currentI = lightItem.l
            updateAllView()
            sendData(true)
        }
        // A long-press blurs the main screen and opens the editor for that preset; returning true
        // marks the long-press as handled.
        mLightAdapter.setOnItemChildLongClickListener { adapter, view, i ->
            (activity as MainActivity).showBlur(true, 2)
            showEditHSLItemDialog(hsiList[i])
            true
        }
        requireView().findViewById<RecyclerView>(R.id.rv_int).apply {
            adapter = mLightAdapter
            // Six presets per row.
            layoutManager = GridLayoutManager(context, 6)
        }
    }

    /**
     * Edits happen on the local copies tempH, tempS and tempI, so cancel leaves the preset
     * untouched; only confirm writes them into item.
     */
    private fun showEditHSLItemDialog(item: HSLBean) {
        var tempH = item.h
        var tempS = item.s
        var tempI = item.l
        var tempColorView: CircleColorView? = null
        // Refresh the preview circle with the values being edited
        fun updateTempColorView() {
            tempColorView?.setHslValue(tempH, tempS, tempI)
        }

        // Outside taps do not close the dialog (setOutCancel false). It ends only through cancel
        // or confirm, and both of those also remove the blur.
        NiceDialog.init()
            .setLayoutId(R.layout.dialog_edit_hsl_item)
            .setConvertListener(object : ViewConvertListener() {
                @SuppressLint("SetTextI18n")
                override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
                    // tempColorView is captured here so that updateTempColorView can repaint the
                    // preview from the listeners.
                    tempColorView = holder.getView<CircleColorView>(R.id.temp_color_view)
                    tempColorView?.setHslValue(tempH, tempS, tempI)
                    holder.getView<ColorPicker>(R.id.color_picker).apply {
                        setHsiValue(tempH)
                        setOnHsiValueChangeListener(object : ColorPicker.HsiValueChangeListener {
                            override fun onHsiValueChange(element: Int) {
                                tempH = element
                                updateTempColorView()
                            }
                        })
                    }
                    // The dialog's controls touch only the temporary values, the labels and the
                    // preview; nothing is sent to the light while editing.
                    holder.setText(R.id.tv_sk_sat, "SAT:${tempS}")
                    holder.setText(R.id.tv_sk_int, "INT:${tempI}")
                    val skb_sat_dialog = holder.getView<SeekBar>(R.id.skb_sat)
                    skb_sat_dialog.apply {
                        progress = tempS
                        setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                            override fun onProgressChanged(
                                seekBar: SeekBar?,
                                progress: Int,
                                fromUser: Boolean
                            ) {
                                if (fromUser) {
                                    tempS = progress
                                    updateTempColorView()
                                    holder.setText(R.id.tv_sk_sat, "SAT:${tempS}")
                                }
                            }

                            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                            }

                            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                            }

                        })
                    }


                    val skb_lum_dialog =
                        holder.getView<SeekBar>(R.id.skb_int)
                    skb_lum_dialog.apply {
                        progress = tempI
                        setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                            override fun onProgressChanged(
                                seekBar: SeekBar?,
                                progress: Int,
                                fromUser: Boolean
                            ) {
                                if (fromUser) {
                                    tempI = progress
                                    updateTempColorView()
                                    holder.setText(R.id.tv_sk_int, "INT:${tempI}")
                                }
                            }

                            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                            }

                            override fun onStopTrackingTouch(seekBar: SeekBar?) {

                            }

                        })
                    }
                    holder.setOnClickListener(R.id.btn_cancel, object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                            (activity as MainActivity).showBlur(false)
                        }
                    })
                    holder.setOnClickListener(R.id.btn_confirm, object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // item is the object stored inside hsiList, so after it is updated the
                            // whole list is serialised back to SPUtils, replacing the stored
                            // presets.
                            dialog.dismiss()
                            item.h = tempH
                            item.s = tempS
                            item.l = tempI
                            mLightAdapter.notifyDataSetChanged()
                            SPUtils.getInstance()
                                .put(Constant.KEY_HSL_ITEM_STR, JSONObject.toJSONString(hsiList))
                            (activity as MainActivity).showBlur(false)
                        }
                    })
                    // The dialog arrows keep tempS and tempI within 0..100. Their setProgress
                    // calls arrive at the dialog slider listeners with fromUser false, which those
                    // listeners skip, so these handlers update the preview and label themselves.
                    holder.setOnClickListener(R.id.seek_sat_left,
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                if (tempS > 0) {
                                    tempS--
                                    skb_sat_dialog.setProgress(tempS)
                                    updateTempColorView()
                                    holder.setText(R.id.tv_sk_sat, "SAT:${tempS}")
                                }
                            }
                        })
                    holder.setOnClickListener(R.id.seek_sat_right,
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                if (tempS < 100) {
                                    tempS++
                                    skb_sat_dialog.setProgress(tempS)
                                    updateTempColorView()
                                    holder.setText(R.id.tv_sk_sat, "SAT:${tempS}")
                                }
                            }
                        })
                    holder.setOnClickListener(R.id.seek_int_left,
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                if (tempI > 0) {
                                    tempI--
                                    skb_lum_dialog.setProgress(tempI)
                                    updateTempColorView()
                                    holder.setText(R.id.tv_sk_int, "INT:${tempI}")
                                }
                            }
                        })
                    holder.setOnClickListener(R.id.seek_int_right,
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                if (tempI < 100) {
                                    tempI++
                                    skb_lum_dialog.setProgress(tempI)
                                    updateTempColorView()
                                    holder.setText(R.id.tv_sk_int, "INT:${tempI}")
                                }
                            }
                        })


                }
            })
            .setDimAmount(0.6f)
            .setWidth(LinearLayout.LayoutParams.MATCH_PARENT)
            .setHeight(0)
            .setOutCancel(false)
            .show(fragmentManager)
    }

    /**
     * Pushes all three fields into the controls. The progress setters go through the slider
     * listeners and can trigger debounced sends, in addition to the explicit send that callers
     * make afterwards.
     */
    private fun updateAllView() {
        requireView().findViewById<SeekBar>(R.id.skb_sat).progress = (currentS)
        requireView().findViewById<SeekBar>(R.id.skb_int).progress = (currentI)

        updateSatTextView()
        updateIntTextView()
        requireView().findViewById<ColorPicker>(R.id.color_picker).setHsiValue(currentH)
    }

    /**
     * Current hue, saturation and intensity, shared by every control and read by sendData;
     * saturation and intensity stay within 0..100 through the sliders and arrows.
     */
    var currentH = 100
    var currentS = 100
    var currentI = 100
    /**
     * Wheel changes update currentH and fire the debounced click send; lifting the finger sends
     * again with clearQueue true.
     */
    private fun initColorPickView() {
        requireView().findViewById<ColorPicker>(R.id.color_picker).apply {
            setHsiValue(currentH)
            setOnHsiValueChangeListener(object : ColorPicker.HsiValueChangeListener {
                override fun onHsiValueChange(element: Int) {
                    currentH = element
                    requireView().findViewById<ColorPicker>(R.id.color_picker).performClick()
                    LogUtils.e("FragmentHSL =====xgh=====,initColorPickView():hsiValue=$element")
                }

            })
            setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    sendData(true)
                }
                false
            }
        }
    }

    /**
     * Copies the three fields first and returns without sending when BLEService has no controlled
     * device MAC. The address loses its colons, so AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
     * Intensity and saturation are narrowed to Byte, and 0..100 fits, so 100 stays 100. Hue is
     * narrowed to Short. clearQueue is passed through to sendMsg.
     */
    fun sendData(clearQueue: Boolean = false) {
        val tempH = currentH
        val tempS = currentS
        val tempI = currentI
        LogUtils.e("FragmentHSL =====xgh=====,loadData():tempH=$tempH,tempS=$tempS,tempI=$tempI")
        val mac = BLEService.getInstance().controlDeviceMac ?: return
        val childNode = mac.replace(":", "")
        LogUtils.e("=====loadData(),shortAddr=${childNode}mac=$mac ")
        val ledData = BleEvent.createHSIData(
            childNode,
            0,
            tempI.toByte(),
            0,
            tempH.toShort(),
            tempS.toByte()
        )
        val dataWrap = DataWrap(ledData)
        BLEService.getInstance().sendMsg(dataWrap, false, clearQueue)
    }

    override fun onFragmentVisibleChange(isVisible: Boolean) {

    }

    /**
     * Colour pushed in by other code; initLifeData observes it.
     */
    var observableData: MutableLiveData<HSLBean> = MutableLiveData()

    /**
     * LED on/off state pushed in by other code; initLifeData observes it to set btn_led.
     */
    val obOnOff: MutableLiveData<Boolean> = MutableLiveData()
}
