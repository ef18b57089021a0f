/*
 * Drives a Bluetooth light's colour temperature, brightness and per-channel colour offset from one
 * screen, then sends the combined setting to the controlled device. Seek bars, step arrows and
 * preset grids all write the same fields, currentCCT and currentINT, and redraw through
 * updateCctViews or updateINTViews. sendData builds and sends one packet from those fields and
 * from whichever offset icon is selected. It is reached from seek-bar clicks debounced by
 * ClickUtils, from finger-up on any seek bar, and from offset-channel toggles. Long-pressing a
 * preset opens a dialog that edits a working copy and, on confirm, writes the preset back and
 * saves the whole list as JSON in SPUtils. All wiring happens once, on first visibility, and later
 * init steps rely on adapters and fields set by earlier ones.
 */
package com.oblezo.bluelight.ui

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.ClickUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.oblezo.bluelight.R
import com.oblezo.bluelight.activity.MainActivity
import com.oblezo.bluelight.ble.BLEService
import com.oblezo.bluelight.ble.BleEvent
import com.oblezo.bluelight.ble.DataWrap
import com.oblezo.bluelight.lib.LazyLoadViewPagerFragment
import com.oblezo.bluelight.ui.bean.CCTBean
import com.oblezo.bluelight.ui.bean.INTBean
import com.oblezo.bluelight.util.Constant
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.NiceDialog
import com.shehuan.nicedialog.ViewConvertListener
import com.shehuan.nicedialog.ViewHolder

/**
 * Live values sit in plain fields, but widgets are looked up by id on each use. The offset icons'
 * selected state therefore lives only in the views, and sendData reads it from them rather than
 * from a field.
 */
class FragmentCCT : LazyLoadViewPagerFragment() {

    /**
     * Assigned in initButtons. The obOnOff observer in initLifeData writes to it, so initButtons
     * has to run before initLifeData.
     */
    lateinit var btn_led: ImageView
    /**
     * Built in initCctView. updateCctViews calls notifyDataSetChanged on it, so reaching
     * updateCctViews before initCctView would hit an uninitialised lateinit.
     */
    lateinit var cctAdapter: BaseQuickAdapter<CCTBean, BaseViewHolder>
    /**
     * Parsed from SPUtils JSON, and the same list instance backs cctAdapter. Editing a bean in
     * place and notifying is therefore enough to redraw, and saving re-serialises the whole list.
     */
    lateinit var cctList: List<CCTBean>
    /**
     * Built in initINTView and notified by every updateINTViews call, so it must exist before
     * brightness is first redrawn.
     */
    lateinit var intAdapter: BaseQuickAdapter<INTBean, BaseViewHolder>
    lateinit var intList: List<INTBean>
    /**
     * Last user-chosen offset for each channel, each 0..100 from its seek bar. sendData uses only
     * the one whose channel icon is selected.
     */
    var offsetB: Int = 0
    var offsetG: Int = 0
    var offsetP: Int = 0
    var offsetR: Int = 0

    /**
     * Its observer in initLifeData only logs the value.
     */
    val observableData = MutableLiveData<CCTBean>()
    /**
     * Observed in initLifeData to mirror each posted value onto btn_led's selected state.
     */
    val obOnOff = MutableLiveData<Boolean>()


    /**
     * Colour temperature in hundreds of kelvin. The arrows and the seek bar keep it within
     * minCCT..maxCCT, and preset taps copy a preset's value as is. For example, 32 shows as 3200K
     * and is sent as 3200.
     */
    var currentCCT: Int = 32
    val maxCCT = 65
    val minCCT = 32
    /**
     * Brightness percent; the arrows and the seek bar keep it within 0..100.
     */
    var currentINT: Int = 100

    override fun getLayoutId(): Int {
        return R.layout.fragmeng_cct
    }

    override fun onFragmentVisibleChange(isVisible: Boolean) {

    }

    /**
     * Order matters here. Both adapters must exist before initSeekBar, because its redraw calls
     * notify them. initCctView also attaches the debounced click handlers that every seek bar's
     * performClick relies on. initButtons must assign btn_led before initLifeData observes
     * obOnOff.
     */
    override fun onFragmentFirstVisible() {

        initCctView()
        initINTView()

        initSeekBar()
        initButtons()
        initLifeData()

        initOffsetView()

    }

    /**
     * Wires the four offset bars identically: range 0..100, start at the stored offset, label
     * follows progress, and each change performs a click that the debounced handler from
     * initCctView turns into sendData. The touch listener adds a send on finger-up, so the final
     * position goes out even if the debounce swallowed the last click. Returning false leaves the
     * drag itself to the SeekBar.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initOffsetView() {

        val seekbarRed = requireView().findViewById<SeekBar>(R.id.skb_offset_r)
        // 设置初始状态
        seekbarRed.max = 100
        seekbarRed.progress = offsetR
        seekbarRed.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags change offsetR. Programmatic progress changes still relabel and
                // still perform the click.
                if (fromUser) {
                    offsetR = progress
                }
                updateOffsetTextR(progress)
                requireView().findViewById<SeekBar>(R.id.skb_offset_r).performClick() //ClickUtil
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
        seekbarRed.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    sendData()
                }
                return false
            }
        })

        val seekbarGreen = requireView().findViewById<SeekBar>(R.id.skb_offset_g)
        seekbarGreen.max = 100
        seekbarGreen.progress = offsetG
        seekbarGreen.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    offsetG = progress
                }
                updateOffsetTextG(progress)
                requireView().findViewById<SeekBar>(R.id.skb_offset_g).performClick() //ClickUtil

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
        seekbarGreen.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    sendData()
                }
                return false
            }
        })

        val seekbarBlue = requireView().findViewById<SeekBar>(R.id.skb_offset_b)
        seekbarBlue.max = 100
        seekbarBlue.setProgress(offsetB)
        seekbarBlue.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    offsetB = progress
                }
                updateOffsetTextB(progress)
                requireView().findViewById<SeekBar>(R.id.skb_offset_b).performClick() //ClickUtil

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
        seekbarBlue.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    sendData()
                }
                return false
            }
        })

        val seekbarPink = requireView().findViewById<SeekBar>(R.id.skb_offset_p)
        seekbarPink.max = 100
        seekbarPink.setProgress(offsetP)
        seekbarPink.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    offsetP = progress
                }
                updateOffsetTextP(progress)
                requireView().findViewById<SeekBar>(R.id.skb_offset_p).performClick() //ClickUtil

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
        seekbarPink.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    sendData()
                }
                return false
            }
        })
        // The progress was set before the listeners were attached, so no change callback has
        // labelled the bars yet; these calls fill the labels for the starting values.
        updateOffsetTextR(offsetR)
        updateOffsetTextG(offsetG)
        updateOffsetTextB(offsetB)
        updateOffsetTextP(offsetP)

    }

    /**
     * Each updateOffsetText method writes the raw progress with no unit: 37 shows as "37".
     */
    private fun updateOffsetTextR(progress: Int) {
        val tvOffsetR =  requireView().findViewById<TextView>(R.id.tv_color_offset_r)
        tvOffsetR.setText("$progress")
    }

    private fun updateOffsetTextG(progress: Int) {
        val tvOffsetG =  requireView().findViewById<TextView>(R.id.tv_color_offset_g)
        tvOffsetG.setText("$progress")
    }

    private fun updateOffsetTextB(progress: Int) {
        val tvOffsetB =  requireView().findViewById<TextView>(R.id.tv_color_offset_b)
        tvOffsetB.setText("$progress")
    }

    private fun updateOffsetTextP(progress: Int) {
        val tvOffsetP =  requireView().findViewById<TextView>(R.id.tv_color_offset_p)
        tvOffsetP.setText("$progress")
    }

    /**
     * Both observers use the fragment itself as lifecycle owner, so they stop receiving values
     * when it is destroyed.
     */
    private fun initLifeData() {
        observableData.observe(this, Observer { it ->
            LogUtils.e("FragmentCCT =====xgh=====,onChanged():" + it)
        })

        obOnOff.observe(this, Observer { t ->
            LogUtils.e("=====FragmentCCT, onChanged()===t=$t")
            // The posted value replaces whatever the LED click handler set, so the icon shows the
            // last value posted here.
            btn_led.isSelected = t
        })
    }

    /**
     * Hooks up the LED toggle, the step arrows for CCT and brightness, the four channel icons and
     * the colour-offset switch. It also puts every offset channel into its off state before
     * anything is sent.
     */
    private fun initButtons() {

        btn_led = requireView().findViewById<ImageView>(R.id.btn_led_on)
        btn_led.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The new state goes to MainActivity at once, but the icon only flips 300 ms
                // later. An obOnOff value arriving in that gap is overwritten by the delayed set.
                val isSelected = btn_led.isSelected
                val newLedState = !isSelected
                LogUtils.e("=====FragmentCCT, initButtons()===newLedState=$newLedState")
                (getActivity() as MainActivity).sendSetLedStateData(newLedState)
                btn_led.postDelayed(Runnable { btn_led.setSelected(newLedState) }, 300)
            }

        })
        val btn_cct_left = requireView().findViewById<ImageView>(R.id.seek_cct_left)
        btn_cct_left.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Steps by one within minCCT..maxCCT; at either end the click does nothing.
                // updateCctViews moves the seek bar, and that bar's change callback performs the
                // click that sends the new value.
                if (currentCCT > minCCT) {
                    currentCCT -= 1
                    updateCctViews()
                }
            }
        })
        val btn_cct_right = requireView().findViewById<ImageView>(R.id.seek_cct_right)
        btn_cct_right.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (currentCCT < maxCCT) {
                    currentCCT += 1
                    updateCctViews()
                }
            }
        })
        val btn_light_left = requireView().findViewById<ImageView>(R.id.seek_light_left)
        btn_light_left.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Same pattern for brightness, bounded to 0..100, with updateINTViews moving the
                // light bar and so reaching sendData.
                if (currentINT > 0) {
                    currentINT -= 1
                    updateINTViews()
                }
            }
        })
        val btn_light_right = requireView().findViewById<ImageView>(R.id.seek_light_right)
        btn_light_right.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (currentINT < 100) {
                    currentINT += 1
                    updateINTViews()
                }
            }
        })


        // All four channels start off: bars disabled, icons unselected. The first send therefore
        // carries channel 0 and offset 0.
        requireView().findViewById<SeekBar>(R.id.skb_offset_r).isEnabled = false
        requireView().findViewById<SeekBar>(R.id.skb_offset_g).isEnabled = false
        requireView().findViewById<SeekBar>(R.id.skb_offset_b).isEnabled = false
        requireView().findViewById<SeekBar>(R.id.skb_offset_p).isEnabled = false

        requireView().findViewById<ImageView>(R.id.iv_offset_r).isSelected = false
        requireView().findViewById<ImageView>(R.id.iv_offset_g).isSelected = false
        requireView().findViewById<ImageView>(R.id.iv_offset_b).isSelected = false
        requireView().findViewById<ImageView>(R.id.iv_offset_p).isSelected = false

        // All four icons share one handler, and that handler keeps at most one channel selected.
        requireView().findViewById<ImageView>(R.id.iv_offset_r).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                updateOffsetColorView(view)
            }
        })
        requireView().findViewById<ImageView>(R.id.iv_offset_g).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                updateOffsetColorView(view)
            }
        })
        requireView().findViewById<ImageView>(R.id.iv_offset_b).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                updateOffsetColorView(view)
            }
        })
        requireView().findViewById<ImageView>(R.id.iv_offset_p).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                updateOffsetColorView(view)
            }
        })

        requireView().findViewById<ImageView>(R.id.btn_color_offset).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val isSelected: Boolean = view.isSelected()
                var isOpen: Boolean = !isSelected
                // The icon flips, and its new state is sent. Without a controlled device nothing
                // is sent.
                view.isSelected = isOpen
                val mac = BLEService.getInstance().controlDeviceMac
                if (mac != null) {
                    // The controlled device's address is passed with its colons removed. The
                    // offset on/off packet does not depend on which channel icon is selected.
                    val shortAddr = mac.replace(":", "")
                    LogUtils.e("=====loadData(),shortAddr=" + shortAddr + "mac=" + mac + " ")
                    val bs: ByteArray =
                        BleEvent.createSetColorOffsetState(isOpen)
                    BLEService.getInstance().sendMsg(
                        DataWrap(bs),
                        false, shortAddr
                    )
                }
            }
        })
    }

    /**
     * Toggles the tapped channel and forces the other three off, so at most one offset channel is
     * ever active. The tapped bar is enabled exactly when its icon ends up selected. Example: with
     * R off, tapping R selects and enables R, clears G, B and P, and sendData sends channel 1 with
     * offsetR. Tapping R again leaves all off, so channel 0 with offset 0 is sent.
     */
    private fun updateOffsetColorView(view: View) {
        when (view.id) {
            R.id.iv_offset_r -> {
                requireView().findViewById<ImageView>(R.id.iv_offset_r).setSelected(!requireView().findViewById<ImageView>(
                    R.id.iv_offset_r).isSelected)
                requireView().findViewById<SeekBar>(R.id.skb_offset_r).setEnabled(requireView().findViewById<ImageView>(R.id.iv_offset_r).isSelected)

                requireView().findViewById<SeekBar>(R.id.skb_offset_g).isEnabled = false
                requireView().findViewById<ImageView>(R.id.iv_offset_g).isSelected = false

                requireView().findViewById<SeekBar>(R.id.skb_offset_b).setEnabled(false)
                requireView().findViewById<ImageView>(R.id.iv_offset_b).isSelected = false

                requireView().findViewById<SeekBar>(R.id.skb_offset_p).setEnabled(false)
                requireView().findViewById<ImageView>(R.id.iv_offset_p).isSelected = false

            }

            R.id.iv_offset_g -> {
                requireView().findViewById<ImageView>(R.id.iv_offset_g).setSelected(!requireView().findViewById<ImageView>(
                    R.id.iv_offset_g).isSelected)
                requireView().findViewById<SeekBar>(R.id.skb_offset_g).setEnabled(requireView().findViewById<ImageView>(R.id.iv_offset_g).isSelected)

                requireView().findViewById<SeekBar>(R.id.skb_offset_r).setEnabled(false)
                requireView().findViewById<ImageView>(R.id.iv_offset_r).isSelected = false

                requireView().findViewById<SeekBar>(R.id.skb_offset_b).setEnabled(false)
                requireView().findViewById<ImageView>(R.id.iv_offset_b).isSelected = false

                requireView().findViewById<SeekBar>(R.id.skb_offset_p).setEnabled(false)
                requireView().findViewById<ImageView>(R.id.iv_offset_p).isSelected = false

            }

            R.id.iv_offset_b -> {
                requireView().findViewById<ImageView>(R.id.iv_offset_b).setSelected(!requireView().findViewById<ImageView>(
                    R.id.iv_offset_b).isSelected)
                requireView().findViewById<SeekBar>(R.id.skb_offset_b).setEnabled(requireView().findViewById<ImageView>(R.id.iv_offset_b).isSelected)

                requireView().findViewById<SeekBar>(R.id.skb_offset_r).setEnabled(false)
                requireView().findViewById<ImageView>(R.id.iv_offset_r).isSelected = false

                requireView().findViewById<SeekBar>(R.id.skb_offset_g).setEnabled(false)
                requireView().findViewById<ImageView>(R.id.iv_offset_g).isSelected = false

                requireView().findViewById<SeekBar>(R.id.skb_offset_p).setEnabled(false)
                requireView().findViewById<ImageView>(R.id.iv_offset_p).isSelected = false

            }

            R.id.iv_offset_p -> {
                requireView().findViewById<ImageView>(R.id.iv_offset_p).setSelected(!requireView().findViewById<ImageView>(
                    R.id.iv_offset_p).isSelected)
                requireView().findViewById<SeekBar>(R.id.skb_offset_p).setEnabled(requireView().findViewById<ImageView>(R.id.iv_offset_p).isSelected)

                requireView().findViewById<SeekBar>(R.id.skb_offset_r).setEnabled(false)
                requireView().findViewById<ImageView>(R.id.iv_offset_r).isSelected = false

                requireView().findViewById<SeekBar>(R.id.skb_offset_g).setEnabled(false)
                requireView().findViewById<ImageView>(R.id.iv_offset_g).isSelected = false

                requireView().findViewById<SeekBar>(R.id.skb_offset_b).setEnabled(false)
                requireView().findViewById<ImageView>(R.id.iv_offset_b).isSelected = false

            }
        }

        // Sends on every toggle, whether the channel was switched on or off.
        sendData()
    }

    /**
     * The CCT bar maps progress 0..33 onto 32..65, while the brightness bar maps 0..100 directly.
     * Both follow the offset bars' pattern: user drags update the field, every change performs a
     * debounced click, and finger-up sends.
     */
    private fun initSeekBar() {
        val seekCct: SeekBar = requireView().findViewById(R.id.skb_cct)
        seekCct.max = maxCCT - minCCT // 校正最大值（从 32 到 65）
        seekCct.progress = convertCct2Progress(currentCCT)
        seekCct.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    currentCCT = convertProgress2Cct(progress)
                    updateCctViews()
                }
                // Runs for programmatic changes too, so arrow and preset updates that move the bar
                // also reach sendData through the debounced click.
                requireView().findViewById<SeekBar>(R.id.skb_cct)
                    .performClick() //ClickUtil
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        seekCct.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    sendData()
                }
                return false
            }
        })
        // Fills the label and preset highlight for the starting value. This needs cctAdapter from
        // initCctView.
        updateCctViews()

        // 光强
        val seekLight: SeekBar = requireView().findViewById(R.id.skb_light)
        seekLight.max = 100 // 校正最大值（0到100）
        seekLight.progress = currentINT
        seekLight.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    currentINT = progress
                    updateINTViews()
                }
                requireView().findViewById<SeekBar>(R.id.skb_light)
                    .performClick() //ClickUtil
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        seekLight.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    sendData()
                }
                return false
            }
        })
        // Same for brightness; this needs intAdapter from initINTView.
        updateINTViews()


    }

    /**
     * 进度值转换为色温值
     */
    fun convertProgress2Cct(progress: Int): Int {
        // Adds minCCT to the progress: 0 gives 32, 10 gives 42, 33 gives 65. There is no clamping,
        // so callers must pass progress within the bar's 0..33.
        val cctValue = minCCT + progress
        LogUtils.e("FragmentCCT =====xgh=====,convertProgress2Cct():cctValue=$cctValue")
        return cctValue
    }
    /**
     * Inverse of convertProgress2Cct: 45 gives 13. A value outside 32..65 yields progress outside
     * the bar's range.
     */
    fun convertCct2Progress(cctValue: Int): Int {
                     return  cctValue - minCCT
                 }

    /**
     * Single redraw point for CCT: seek bar, label and preset highlight all follow currentCCT.
     * Setting the bar's progress here fires its callback with fromUser false, which leaves
     * currentCCT alone but still performs the click that sends.
     */
    private fun updateCctViews() {
        val value = currentCCT
        val progress = convertCct2Progress(value)
        val seekCct: SeekBar = requireView().findViewById(R.id.skb_cct)
        seekCct.progress = progress
        // 文本显示：实际色温值 ×  100 + 后缀"00K"
        val tvCCT: TextView = requireView().findViewById(R.id.tv_sk_cct)
        // With currentCCT at 45, the label reads the cct_prefix string followed by 4500K.
        tvCCT.text = "${getString(R.string.cct_prefix)}$value" + "00K"
        // The preset grid highlights the preset equal to the new value, if any.
        cctAdapter.notifyDataSetChanged()
    }

    /**
     * Brightness counterpart of updateCctViews. At 75 the label shows the cctLightPrefix string
     * then 75%, and any preset whose value is 75 is highlighted on rebind.
     */
    private fun updateINTViews() {
        val seekLight: SeekBar = requireView().findViewById(R.id.skb_light)
        seekLight.progress = currentINT

        val tvLight: TextView = requireView().findViewById(R.id.tv_sk_light)
        tvLight.text = "${getString(R.string.cctLightPrefix)}$currentINT%"
        intAdapter.notifyDataSetChanged()
    }

    /**
     * Presets come from SPUtils under key_cct_json, falling back to Constant.DEFAULT_CCT, and the
     * parsed list backs a 3-column grid. A tap makes the preset current and redraws; a long press
     * opens the edit dialog over a blurred background. The six seek bars also get their debounced
     * click handlers here, so this must run before any bar moves.
     */
    private fun initCctView() {

        val strCCTJson = SPUtils.getInstance().getString("key_cct_json", Constant.DEFAULT_CCT)
        cctList = JSONObject.parseArray(strCCTJson, CCTBean::class.java)
        cctAdapter = object :
            BaseQuickAdapter<CCTBean, BaseViewHolder>(R.layout.item_rv_cct, cctList) {
            override fun convert(helper: BaseViewHolder?, item: CCTBean?) {
                //给Button设置文字
                helper?.getView<Button>(R.id.btn_item)?.text = StringBuilder().append(item?.value).append("00K").toString()
                //设置按钮的点击事件
                helper?.addOnClickListener(R.id.btn_item)
                helper?.addOnLongClickListener(R.id.btn_item)
                //初始化当前的色温值开关状态
                helper?.getView<Button>(R.id.btn_item)?.isSelected = currentCCT == item?.value
            }
        }
        cctAdapter.setOnItemChildClickListener(object :
            BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View?, position: Int) {
                // The preset's value is copied as is. updateCctViews then moves the bar, so the
                // new value also reaches the device via the bar's debounced click.
                currentCCT = cctList[position].value
                cctAdapter.notifyDataSetChanged()
                updateCctViews()
                LogUtils.e("FragmentCCT =====xgh=====,点击了Item () position=$position,currentCCT=$currentCCT")
            }
        })

        cctAdapter.setOnItemChildLongClickListener(object :
            BaseQuickAdapter.OnItemChildLongClickListener {
            override fun onItemChildLongClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int): Boolean {
                (activity as MainActivity).showBlur(true, 1)
                showEditCCtItemDialog(cctList[position])
                return true
            }
        })

        requireView().findViewById<RecyclerView>(R.id.rv_cct).run {
            adapter = cctAdapter
            val gridLayoutManager = GridLayoutManager(getActivity(), 3) // 3 列
            layoutManager = gridLayoutManager
        }
        // Each seek bar's performClick lands in handlers like this one. ClickUtils global
        // debouncing with a 100 ms window limits how often a drag reaches sendData.
        ClickUtils.applyGlobalDebouncing(requireView().findViewById<SeekBar>(R.id.skb_cct), 100, object : View.OnClickListener {
            override fun onClick(v: View) {
                sendData()
            }
        })
        ClickUtils.applyGlobalDebouncing(requireView().findViewById<SeekBar>(R.id.skb_light), 100, object : View.OnClickListener {
            override fun onClick(v: View) {
                sendData()
            }
        })
        ClickUtils.applyGlobalDebouncing(requireView().findViewById<SeekBar>(R.id.skb_offset_r), 100, object : View.OnClickListener {
            override fun onClick(v: View) {
                sendData()
            }
        })
        ClickUtils.applyGlobalDebouncing(requireView().findViewById<SeekBar>(R.id.skb_offset_g), 100, object : View.OnClickListener {
            override fun onClick(v: View) {
                sendData()
            }
        })
        ClickUtils.applyGlobalDebouncing(requireView().findViewById<SeekBar>(R.id.skb_offset_b), 100, object : View.OnClickListener {
            override fun onClick(v: View) {
                sendData()
            }
        })
        ClickUtils.applyGlobalDebouncing(requireView().findViewById<SeekBar>(R.id.skb_offset_p), 100, object : View.OnClickListener {
            override fun onClick(v: View) {
                sendData()
            }
        })

    }

    /**
     * Brightness presets follow the CCT pattern under key_int_json. They default to four presets,
     * 25, 50, 75 and 100, shown in a 2-column grid that reuses the CCT item layout.
     */
    private fun initINTView() {
        val strINTJson = SPUtils.getInstance().getString(
            "key_int_json",
            "[{\"pos\":0,\"value\":25},{\"pos\":1,\"value\":50},{\"pos\":2,\"value\":75},{\"pos\":3,\"value\":100}]"
        )
        intList = JSONObject.parseArray(strINTJson, INTBean::class.java)
        intAdapter = object :
            BaseQuickAdapter<INTBean, BaseViewHolder>(R.layout.item_rv_cct, intList) {
            override fun convert(helper: BaseViewHolder?, item: INTBean?) {
                helper?.getView<Button>(R.id.btn_item)?.text =
                    StringBuilder().append(item?.value).append('%').toString()
                helper?.addOnClickListener(R.id.btn_item)
                helper?.addOnLongClickListener(R.id.btn_item)
                // The cell is highlighted only while its value equals currentINT, so notifying
                // after a change moves the highlight.
                helper?.getView<Button>(R.id.btn_item)?.isSelected = currentINT == item?.value
            }
        }
        intAdapter.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(
                adapter: BaseQuickAdapter<Any, BaseViewHolder>,
                view: View?,
                position: Int
            ) {
                // Copied as is. updateINTViews moves the light bar, whose callback performs the
                // debounced click that sends.
                currentINT = intList[position].value
                intAdapter.notifyDataSetChanged()
                updateINTViews()
                LogUtils.e("FragmentCCT =====xgh=====,initView():点击了 :" + position)
            }

        })

        intAdapter.setOnItemChildLongClickListener(object :
            BaseQuickAdapter.OnItemChildLongClickListener {
            override fun onItemChildLongClick(
                adapter: BaseQuickAdapter<Any, BaseViewHolder>,
                view: View,
                position: Int
            ): Boolean {
                (getActivity() as MainActivity).showBlur(true, 1)
                // The bean is passed by reference, so the dialog's confirm edits the very object
                // held in intList.
                showEditLightItemDialog(intList.get(position))
                return true
            }
        })

        val rv = requireView().findViewById<RecyclerView>(R.id.rv_light)
        rv.setAdapter(intAdapter)
        val gridLayoutManager: GridLayoutManager = GridLayoutManager(getActivity(), 2) // 2 列
        rv.setLayoutManager(gridLayoutManager)

    }

    /**
     * Edit Dialog
     */


    private fun showEditCCtItemDialog(cctBean: CCTBean) {

        // Working copy changed by the bar and the arrows. The bean itself changes only on confirm,
        // so cancel discards all edits.
        var tempCCTValue = cctBean.value

        NiceDialog.init()
            .setLayoutId(R.layout.dialog_edit_cct_item)
            .setConvertListener(object : ViewConvertListener() {
                override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
                    holder.setText(R.id.dialog_title_center, "CCT:" + cctBean.value + "00K")

                    val progress = convertCct2Progress(cctBean.value)

                    val skb_cct_dialog = holder.getView<SeekBar>(R.id.skb_cct)
                    // Same 0..33 progress mapping as the main CCT bar, starting at the preset's
                    // current value.
                    skb_cct_dialog.max = maxCCT - minCCT
                    skb_cct_dialog.progress =  progress
                    skb_cct_dialog.setOnSeekBarChangeListener(object :
                        SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(
                            seekBar: SeekBar?,
                            progress: Int,
                            fromUser: Boolean
                        ) {
                            // Only user drags set the working value here; the arrows set it
                            // themselves before moving the bar.
                            if (fromUser) {
                                tempCCTValue = convertProgress2Cct(progress)
                                holder.setText(R.id.dialog_title_center, "CCT:" + tempCCTValue + "00K")
                            }
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                    })

                    holder.setOnClickListener(R.id.btn_cancel, object : View.OnClickListener {
                        override fun onClick(view: View) {
                            (getActivity() as MainActivity).showBlur(false)
                            dialog.dismiss()
                        }
                    })
                    holder.setOnClickListener(R.id.btn_confirm, object : View.OnClickListener {
                        override fun onClick(view: View) {
                            (getActivity() as MainActivity).showBlur(false)
                            dialog.dismiss()
                            // Mutates the bean inside cctList and redraws its cell by pos, which
                            // assumes pos equals the bean's index in the list. It then saves the
                            // whole list, so initCctView loads the edit next time. currentCCT is
                            // left unchanged and nothing is sent to the device.
                            cctBean.value = tempCCTValue
                            cctAdapter.notifyItemChanged(cctBean.pos)
                            SPUtils.getInstance().put("key_cct_json", JSONObject.toJSONString(cctList))
                        }
                    })
                    holder.setOnClickListener(R.id.seek_cct_left, object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // The arrows step the working value within 32..65 and keep the bar and
                            // title in sync with it.
                            if (tempCCTValue > minCCT) {
                                tempCCTValue -= 1
                                skb_cct_dialog.progress =  convertCct2Progress(tempCCTValue)
                                holder.setText(R.id.dialog_title_center, "CCT:" + tempCCTValue + "00K")
                            }
                        }
                    })
                    holder.setOnClickListener(R.id.seek_cct_right, object : View.OnClickListener {
                        override fun onClick(view: View) {
                            if (tempCCTValue < maxCCT) {
                                tempCCTValue += 1
                                skb_cct_dialog.progress =  convertCct2Progress(tempCCTValue)
                                holder.setText(R.id.dialog_title_center, "CCT:" + tempCCTValue + "00K")
                            }
                        }
                    })
                }
            })
            .setDimAmount(0.6f)
            .setWidth(-1)
            .setHeight(0)
            .setOutCancel(false)
            .show(getFragmentManager())
    }

    /**
     * Mirrors the CCT dialog on the same layout, but the bar holds the percent directly over
     * 0..100 and the title reads INT: followed by the value and %.
     */
    private fun showEditLightItemDialog(brightBean: INTBean) {
        var tempBrightValue = brightBean.value

        NiceDialog.init()
            .setLayoutId(R.layout.dialog_edit_cct_item)
            .setConvertListener(object : ViewConvertListener() {
                override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
                    holder.setText(R.id.dialog_title_center, "INT:" + brightBean.value + "%")

                    val skb_cct_dialog = holder.getView<SeekBar>(R.id.skb_cct)
                    skb_cct_dialog.max = 100
                    skb_cct_dialog.progress = brightBean.value
                    skb_cct_dialog.setOnSeekBarChangeListener(object :
                        SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(
                            seekBar: SeekBar?,
                            progress: Int,
                            fromUser: Boolean
                        ) {
                            if (fromUser) {
                                tempBrightValue = progress
                                holder.setText(R.id.dialog_title_center, "INT:" + tempBrightValue + "%")
                            }
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                    })

                    holder.setOnClickListener(R.id.btn_cancel, object : View.OnClickListener {
                        override fun onClick(view: View) {
                            (getActivity() as MainActivity).showBlur(false)
                            dialog.dismiss()
                        }
                    })
                    holder.setOnClickListener(R.id.btn_confirm, object : View.OnClickListener {
                        override fun onClick(view: View) {
                            (getActivity() as MainActivity).showBlur(false)
                            dialog.dismiss()
                            // Writes back into the bean in intList, redraws the cell at pos and
                            // persists the list under key_int_json. currentINT is not touched.
                            brightBean.value = tempBrightValue
                            intAdapter.notifyItemChanged(brightBean.pos)
                            SPUtils.getInstance().put("key_int_json", JSONObject.toJSONString(intList))
                        }
                    })
                    holder.setOnClickListener(R.id.seek_cct_left, object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Steps the working brightness within 0..100 and keeps the bar and
                            // title in step.
                            if (tempBrightValue > 0) {
                                tempBrightValue -= 1
                                skb_cct_dialog.progress = tempBrightValue
                                holder.setText(R.id.dialog_title_center, "INT:" + tempBrightValue + "%")
                            }
                        }
                    })
                    holder.setOnClickListener(R.id.seek_cct_right, object : View.OnClickListener {
                        override fun onClick(view: View) {
                            if (tempBrightValue < 100) {
                                tempBrightValue += 1
                                skb_cct_dialog.progress = tempBrightValue
                                holder.setText(R.id.dialog_title_center, "INT:" + tempBrightValue + "%")
                            }
                        }
                    })
                }
            })
            .setDimAmount(0.6f)
            .setWidth(-1)
            .setHeight(0)
            .setOutCancel(false)
            .show(getFragmentManager())
    }

    /**
     * 发送数据进行绑定的设备控制
     */
    fun sendData() {
        // Scales to kelvin for the packet: 32 gives 3200 and 65 gives 6500, well inside Short's
        // range for the cast below.
        var tempCCT: Int = currentCCT * 100
        var tempInt: Int = currentINT

        LogUtils.e("FragmentCCT =====xgh=====,loadData():tempCCT=$tempCCT,tempInt=$tempInt")

        // Without a controlled device, nothing is built or sent; the values above are only logged.
        val mac = BLEService.getInstance().controlDeviceMac ?: return
        val shortAddr = mac.replace(":", "")

        LogUtils.e("=====loadData(),shortAddr=" + shortAddr + "mac=" + mac + " ")
        // oR carries the selected channel's offset, or 0 when none is selected.
        // updateOffsetColorView keeps at most one icon selected, so the order of the checks below
        // does not change the result.
        var oR: Int = 0
        // 颜色通道：1=R，2=G，3=B，4=P，0=未选
        var colorChannel: Int = 0
        if (requireView().findViewById<ImageView>(R.id.iv_offset_r).isSelected) {
            oR = offsetR
            colorChannel = 1
        } else if (requireView().findViewById<ImageView>(R.id.iv_offset_g).isSelected) {
            oR = offsetG
            colorChannel = 2
        } else if (requireView().findViewById<ImageView>(R.id.iv_offset_b).isSelected) {
            oR = offsetB
            colorChannel = 3
        } else if (requireView().findViewById<ImageView>(R.id.iv_offset_p).isSelected) {
            oR = offsetP
            colorChannel = 4
        }

        // All byte casts fit: brightness 0..100, channel 0..4, offset 0..100. Example: 4500K at
        // 80% with G selected and offsetG at 20 passes brightness 80, CCT 4500, channel 2 and
        // offset 20.
        val bs: ByteArray = BleEvent.createCctEffectData(
            shortAddr, 0, tempInt.toByte(),
            tempCCT.toShort(), colorChannel.toByte(), oR.toByte()
        )
        BLEService.getInstance().sendMsg(DataWrap(bs), false, false)

    }

}
