/*
 * Builds a lazily initialised pager page where the user picks either one row of a program list or
 * one scene button, sets an intensity percentage, and sends that choice over BLE to the device
 * being controlled. Program rows are loaded from SharedPreferences JSON into effectList, shown
 * through a quick adapter, and written back after each row tap; scene buttons fill sceneBean
 * instead. showType decides which packet sendData builds and which widgets are drawn selected, so
 * each tap path sets showType before it calls updateSceneViews and sendData. currentInt is shared
 * by the seek bar, the step arrows and both packet builders.
 */
package com.oblezo.bluelight.ui

import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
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
import com.oblezo.bluelight.ui.bean.ProgramBean
import com.oblezo.bluelight.ui.bean.SceneBean
import com.oblezo.bluelight.util.Constant
import com.oblezo.bluelight.widget.CircleColorView
import com.shehuan.nicedialog.NiceDialog

class FragmentEffect : LazyLoadViewPagerFragment() {

    lateinit var btn_led: ImageView
    lateinit var mEffectAdapter: BaseQuickAdapter<ProgramBean, BaseViewHolder>
    /**
     * Index into effectList of the last tapped row. Seek bar and arrow sends reuse it, so before
     * any row tap, program mode sends row 0.
     */
    private var selectedProgramIndex = 0
    /**
     * Default flash time; sendSetFlashTimeData converts it with toByte, which keeps only its low 8
     * bits.
     */
    var flashTime :Int = 50 //频闪时间

    /**
     * Intensity percentage, kept within 0..100 by the arrow checks and the seek bar max; both
     * packet kinds send it as one byte.
     */
    private var currentInt: Int = 100//默认设置100%
    val observableData = MutableLiveData<ProgramBean>()
    /**
     * Once initLifeData has run, each value posted here sets btn_led's selected state.
     */
    val obOnOff = MutableLiveData<Boolean>()
    var effectList = ArrayList<ProgramBean>()

    var sceneList = ArrayList<SceneBean>()

    /**
     * The single scene selection. onClick overwrites pos and subPos in place, and sendData reads
     * them only when showType is the scene mode.
     */
    var sceneBean = SceneBean(true, 0, 0)

    val SHOW_TYPE_PROGRAM: Int = 0
    val SHOW_TYPE_SENCE: Int = 1

    /**
     * Starts in program mode, so no scene button is drawn selected until one is tapped.
     */
    var showType = SHOW_TYPE_PROGRAM

    val timeMap = HashMap<Int, String>()

    val maxCCT = 65
    /**
     * minCCT is the offset between seek bar progress and cct value in the two conversion helpers
     * below.
     */
    val minCCT = 32

    override fun getLayoutId(): Int {
        return R.layout.fragmeng_effect
    }

    /**
     * initEffectView runs first because it creates mEffectAdapter, which the scene click handler
     * notifies. initSceneView ends with updateSceneViews, which needs every scene button already
     * present in the inflated layout.
     */
    override fun onFragmentFirstVisible() {
        initEffectView()
        initSeekBarView()
        initLifeData()
        initButtons()
        initSceneView()

    }
    /**
     * All fourteen scene buttons share one onClick, which works out the group and sub-index from
     * the view id alone. The final refresh clears every button, because showType still holds the
     * program mode at this point.
     */
    private fun initSceneView() {
        //蜡烛
        requireView().findViewById<ImageView>(R.id.btn_candle).setOnClickListener {
            onClick(it)
        }
        requireView().findViewById<ImageView>(R.id.btn_candle_a).setOnClickListener {
            onClick(it)
        }
        requireView().findViewById<ImageView>(R.id.btn_candle_b).setOnClickListener {
            onClick(it)
        }
        requireView().findViewById<ImageView>(R.id.btn_candle_c).setOnClickListener {
            onClick(it)
        }
        requireView().findViewById<ImageView>(R.id.btn_candle_d).setOnClickListener {
            onClick(it)
        }
        requireView().findViewById<ImageView>(R.id.btn_candle_e).setOnClickListener {
            onClick(it)
        }

        //频闪
        requireView().findViewById<ImageView>(R.id.btn_flash).setOnClickListener {
            onClick(it)
        }
        requireView().findViewById<ImageView>(R.id.btn_flash_a).setOnClickListener {
            onClick(it)
        }
        requireView().findViewById<ImageView>(R.id.btn_flash_b).setOnClickListener {
            onClick(it)
        }
        requireView().findViewById<ImageView>(R.id.btn_flash_c).setOnClickListener {
            onClick(it)
        }

        //光照
        requireView().findViewById<ImageView>(R.id.btn_light).setOnClickListener {
            onClick(it)
        }
        requireView().findViewById<ImageView>(R.id.btn_light_a).setOnClickListener {
            onClick(it)
        }
        requireView().findViewById<ImageView>(R.id.btn_light_b).setOnClickListener {
            onClick(it)
        }
        requireView().findViewById<ImageView>(R.id.btn_light_c).setOnClickListener {
            onClick(it)
        }

        updateSceneViews()
    }
    /**
     * Selects one light button for subPos 0..3; any other value leaves them all unselected. The
     * clearing is done beforehand by updateSceneViews.
     */
    private fun updateLightView(subPos: Int) {
        when (subPos) {
            0 -> {
                requireView().findViewById<ImageView>(R.id.btn_light).isSelected = true
            }
            1 -> {
                requireView().findViewById<ImageView>(R.id.btn_light_a).isSelected = true
            }
            2 -> {
                requireView().findViewById<ImageView>(R.id.btn_light_b).isSelected = true
            }
            3 -> {
                requireView().findViewById<ImageView>(R.id.btn_light_c).isSelected = true
            }
        }
    }

    /**
     * Same pattern for the flash group, subPos 0..3.
     */
    private fun updateFlashView(subPos: Int) {
        when (subPos) {
            0 -> {
                requireView().findViewById<ImageView>(R.id.btn_flash).isSelected = true
            }
            1 -> {
                requireView().findViewById<ImageView>(R.id.btn_flash_a).isSelected = true
            }
            2 -> {
                requireView().findViewById<ImageView>(R.id.btn_flash_b).isSelected = true
            }
            3 -> {
                requireView().findViewById<ImageView>(R.id.btn_flash_c).isSelected = true
            }
        }
    }

    /**
     * The candle group has six buttons, so it accepts index 0..5.
     */
    private fun updateCandleView(index: Int) {
        when (index) {
            0 -> {
                requireView().findViewById<ImageView>(R.id.btn_candle).isSelected = true
            }
            1 -> {
                requireView().findViewById<ImageView>(R.id.btn_candle_a).isSelected = true
            }
            2 -> {
                requireView().findViewById<ImageView>(R.id.btn_candle_b).isSelected = true
            }
            3 -> {
                requireView().findViewById<ImageView>(R.id.btn_candle_c).isSelected = true
            }
            4 -> {
                requireView().findViewById<ImageView>(R.id.btn_candle_d).isSelected = true
            }
            5 -> {
                requireView().findViewById<ImageView>(R.id.btn_candle_e).isSelected = true
            }
        }
    }

    private fun initButtons() {

        btn_led = requireView().findViewById(R.id.btn_led_on)
        btn_led.setOnClickListener(LedClickListener(this))
        // Each arrow tap moves the value by 1 inside 0..100. updateIntTextViews sets the seek bar
        // progress, which fires onProgressChanged and its debounced click, so an arrow tap also
        // leads to a send.
        requireView().findViewById<ImageView>(R.id.seek_int_left)?.setOnClickListener {
            if (currentInt > 0) {//还能往左调节时
                currentInt--
                updateIntTextViews()
            }
        }

        requireView().findViewById<ImageView>(R.id.seek_int_right)?.setOnClickListener {
            if (currentInt < 100) {//还能往右调节时
                currentInt++
                updateIntTextViews()
            }
        }

        //点击防抖，间隔100毫秒后才进行数据下发
        ClickUtils.applyGlobalDebouncing(requireView().findViewById<SeekBar>(R.id.skb_int), 100) {
           sendData(selectedProgramIndex)
        }

        //设置频闪时间
        requireView().findViewById<ImageView>(R.id.btn_light_c)?.setOnLongClickListener {
            showEditFlashTimeDialog()
            true
        }
    }

    /**
     * 编辑频闪时长
     */
    private fun showEditFlashTimeDialog() {
        (activity as MainActivity).showBlur(true, 3)
        // flashTime is passed to the listener twice, together with this fragment.
        NiceDialog.init()
            .setLayoutId(R.layout.dialog_edit_cct_item)
            .setConvertListener(FlashTimeDialogConvertListener(this, flashTime, flashTime))
            .setDimAmount(0.6f)
            .setWidth(-1)
            .setHeight(0)
            .setOutCancel(false)
            .show(fragmentManager)

    }

    /**
     * 发送频闪时间数据
     */
    internal fun sendSetFlashTimeData() {
        // Returns without sending when no control device is set. The address used for sending is
        // the mac with every colon removed.
        val mac = BLEService.getInstance().controlDeviceMac
        if(null == mac){
            return
        }
        val shortAddr = mac.replace(":", "")
        LogUtils.e("=====loadData(),shortAddr=${shortAddr}mac=${mac} ")
        // With the default flashTime of 50, the packet carries the byte 50.
        val mData: ByteArray = BleEvent.createSetFlashTimeData(flashTime.toByte())
        BLEService.getInstance().sendMsg(DataWrap(mData), false,shortAddr)
    }

    /**
     * Setting progress from code also fires onProgressChanged with fromUser false, and that
     * triggers the debounced send.
     */
    private fun updateIntTextViews() {
        requireView().findViewById<SeekBar>(R.id.skb_int).progress = currentInt
        requireView().findViewById<TextView>(R.id.tv_sk_int).text = "INT $currentInt%"
    }

    private fun initSeekBarView() {
        val skbInt = requireView().findViewById<SeekBar>(R.id.skb_int)
        val tvSkInt = requireView().findViewById<TextView>(R.id.tv_sk_int)
        tvSkInt.text = "INT $currentInt%"
        skbInt.max = 100
        skbInt.progress = currentInt
        // The seek bar reports changes on a 0..100 scale, matching currentInt directly with no
        // conversion.
        skbInt.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags write currentInt. Progress set from code already comes from
                // currentInt.
                if (fromUser) {
                    currentInt = progress
                    updateIntTextViews()
                }

                //触发防抖点击，由它下发数据
                requireView().findViewById<SeekBar>(R.id.skb_int).performClick()
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {

            }

        })

        // Sends on finger lift without debouncing, so the final value reaches the device even if
        // the last debounced click was dropped. Returning false leaves the event to the SeekBar,
        // so dragging still works.
        skbInt.setOnTouchListener { v, event ->
            if(event.action == MotionEvent.ACTION_UP){
                sendData(selectedProgramIndex)
            }
            false

        }
    }

    /**
     * position is used only in program mode, as an index into effectList. The scene branch ignores
     * it, which is why onClick passes 0.
     */
    fun sendData(position: Int) {
        val mac = BLEService.getInstance().controlDeviceMac
        if(null ==  mac){
            return;
        }
        val shortAddr = mac.replace(":", "")
        LogUtils.e("=====loadData(),shortAddr=${shortAddr}mac=${mac} ")
        if(showType == SHOW_TYPE_PROGRAM){
            val bean = effectList[position]
            val mDataShi = bean.h
            //针对不同状态，设置参数数据
            val tsTime: Byte = if (bean.hState == 0 && bean.cctState == 0) {
                0
            } else {
                bean.timeIndex.toByte()
            }
            // h is sent only when hState is 1, and cct only when cctState is 1; each is 0
            // otherwise.
            val tsShi: Short = if (bean.hState == 1) mDataShi else 0
            val cctint: Int= if(bean.cctState == 1) bean.cct else 0

            // cct is scaled by 100 before sending. For example, cct 32 becomes 3200 and maxCCT 65
            // becomes 6500, both within Short range. The row index is sent as one byte.
            val mData: ByteArray = BleEvent.createProgramModeData(shortAddr, 0x00, currentInt.toByte(), position.toByte(),tsShi,tsTime,(cctint * 100).toShort())
            BLEService.getInstance().sendMsg(DataWrap(mData), false, shortAddr)
        }else{
            LogUtils.e("===== send scene data...")
            // The scene packet carries the group and sub-index that onClick stored in sceneBean.
            val mData: ByteArray = BleEvent.createSceneModeData(shortAddr, 0x00, currentInt.toByte(), sceneBean.pos.toByte(),sceneBean.subPos.toByte())
            BLEService.getInstance().sendMsg(DataWrap(mData), false, shortAddr)
        }
        LogUtils.e("FragmentEffect =====xgh=====,loadData():")
    }

    /**
     * 效果
     */
    private fun initEffectView() {
        // The stored JSON falls back to Constant.DEFAULT_EFFECT when the key is missing. This list
        // object is then handed to the adapter, so later in-place changes show after
        // notifyDataSetChanged.
        val string = SPUtils.getInstance().getString(Constant.KEY_EFFECT_JOSN, Constant.DEFAULT_EFFECT)
        effectList = JSONObject.parseArray(string, ProgramBean::class.java) as ArrayList<ProgramBean>


        LogUtils.e("=====FragmentEffect, initEffectView()===effectList=${effectList}")


        mEffectAdapter = object :
            BaseQuickAdapter<ProgramBean, BaseViewHolder>(R.layout.item_effect, effectList) {
            // Each row is drawn from its own bean. h is the first argument to setHslValue, with
            // 100 and 100 for the rest. cct is shown with "00K" appended, so 32 becomes "3200K".
            // timeIndex is shown in tenths, so 25 becomes "2.5".
            override fun convert(helper: BaseViewHolder, item: ProgramBean) {
                helper?.getView<CircleColorView>(R.id.btn_color)?.setHslValue(item.h.toInt(), 100, 100)
                helper?.setText(R.id.btn_effect_shi, item.h.toString())
                helper?.setText(R.id.btn_effect_cct, item.cct.toString() + "00K")
                val s = String.format("%.1f", item.timeIndex / 10.0)
                helper?.setText(R.id.btn_effect_time, s)


                // In program mode, the buttons mirror hState and cctState, and the time label is
                // selected and enabled whenever either state is on. Selection therefore reflects
                // each bean's own flags, not selectedProgramIndex.
                if (showType == SHOW_TYPE_PROGRAM) {
                    LogUtils.e("=====FragmentEffect, convert()===helper.layoutPosition=${helper.layoutPosition},adapterPositiol=${helper.adapterPosition}")

                    //HSL
                    helper?.getView<Button>(R.id.btn_effect_shi)?.isSelected = item.hState == 1


                    //CCT
                    helper?.getView<Button>(R.id.btn_effect_cct)?.isSelected = item.cctState == 1

                    //时间
                    helper?.getView<TextView>(R.id.btn_effect_time)?.isSelected =
                        item.hState == 1 || item.cctState == 1
                    helper?.getView<TextView>(R.id.btn_effect_time)?.isEnabled =
                        item.hState == 1 || item.cctState == 1
                } else {
                    // In scene mode, every row is drawn unselected.
                    helper?.getView<Button>(R.id.btn_effect_shi)?.isSelected = false
                    helper?.getView<Button>(R.id.btn_effect_cct)?.isSelected = false
                    helper?.getView<Button>(R.id.btn_effect_time)?.isSelected = false
                }
                // Registering the children routes their taps and long presses to the two listeners
                // set below.
                helper?.addOnClickListener(R.id.btn_effect_shi)
                helper?.addOnClickListener(R.id.btn_effect_cct)
                helper?.addOnClickListener(R.id.btn_effect_time)
                helper?.addOnLongClickListener(R.id.btn_effect_shi)
                helper?.addOnLongClickListener(R.id.btn_effect_cct)
                helper?.addOnLongClickListener(R.id.btn_effect_time)
            }
        }

        // A long press opens the editor that matches the pressed child and always consumes the
        // event.
        mEffectAdapter?.setOnItemChildLongClickListener(object :
            BaseQuickAdapter.OnItemChildLongClickListener {
            override fun onItemChildLongClick(
                adapter: BaseQuickAdapter<Any, BaseViewHolder>?,
                view: View,
                position: Int
            ): Boolean {
                LogUtils.e("FragmentEffect =====xgh=====,initEffectView():长按item ,view=${view},position=${position}")
                if (view?.id == R.id.btn_effect_shi) {
                    showEditSHIDialog(position)
                } else if (view?.id == R.id.btn_effect_cct) {
                    showEditCCtDialog(position)
                } else if (view?.id == R.id.btn_effect_time) {
                    showEditTimeDialog(position)
                }
                return true
            }
        })

        mEffectAdapter?.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener{
            override fun onItemChildClick(
                adapter: BaseQuickAdapter<Any, BaseViewHolder>?,
                view: View?,
                position: Int
            ) {
                LogUtils.e("=====FragmentEffect, initEffectView()===position=${position}")

                // The new state is the inverse of the button's current selected state, and
                // switching one on forces the other off, so at most one of hState and cctState is
                // 1. For example, with hState 0 and cctState 1, a tap on the unselected h button
                // gives hState 1 and cctState 0. A tap on the time child changes neither flag but
                // still selects the row and sends it.
                val bean = effectList[position]
                if(view?.id == R.id.btn_effect_shi){
                    bean.hState = if(!(view.isSelected)) 1 else 0
                    if (bean.hState == 1) {
                        bean.cctState = 0
                    }
                }else if(view?.id == R.id.btn_effect_cct){
                    bean.cctState = if(!(view.isSelected)) 1 else 0
                    if (bean.cctState == 1) {
                        bean.hState = 0
                    }
                }
                //设置选中的为当前的，发送数据至设备
                showType = SHOW_TYPE_PROGRAM
                selectedProgramIndex = position

                updateSceneViews()
                mEffectAdapter.notifyDataSetChanged()
                sendData(position)
                //存到sp里面去
                SPUtils.getInstance().put(Constant.KEY_EFFECT_JOSN, JSONObject.toJSONString(effectList))
                LogUtils.e("FragmentEffect =====xgh=====,initEffectView():单击item, view=${view},position=${position}")
            }

        })

        //效果
        val top = View.inflate(requireContext(), R.layout.head_effect, null)
        //头部布局
        mEffectAdapter.addHeaderView(top)
        requireView().findViewById<RecyclerView>(R.id.rv_effect).apply {
            adapter = mEffectAdapter
            layoutManager = LinearLayoutManager(activity)
        }
    }

    /**
     * 弹出时间编辑框
     * @param position
     */
    private fun showEditTimeDialog(position: Int) {
        // timeIndex is passed twice, along with the bean and its position, so the listener can
        // change that row.
        val program = effectList[position]
        (activity as MainActivity).showBlur(true, 3)
        NiceDialog.init()
            .setLayoutId(R.layout.dialog_edit_cct_item)
            .setConvertListener(EditTimeDialogListener(this, program.timeIndex, program.timeIndex, program, position))
            .setDimAmount(0.6f)
            .setWidth(-1)
            .setHeight(0)
            .setOutCancel(false)
            .show(fragmentManager)
    }

    /**
     * 把时间转成单位s
     */
    internal fun convertTimeIndex2Str(timeIndex: Int): String {
        // Converts tenths to one decimal place, so 7 becomes "0.7" and 125 becomes "12.5".
        // String.format uses the default locale, so the decimal separator can vary.
        return String.format("%.1f", timeIndex / 10.0)
    }

    /**
     * 编辑CCT
     * @param position
     */
    private fun showEditCCtDialog(position: Int) {
        // The listener gets the bean, its current cct and the row position.
        val program = effectList[position]
        (activity as MainActivity).showBlur(true, 3)
        NiceDialog.init()
            .setLayoutId(R.layout.dialog_edit_cct_item)
            .setConvertListener(CctDialogConvertListener(this, program, program.cct, position))
            .setDimAmount(0.6f)
            .setWidth(-1)
            .setHeight(0)
            .setOutCancel(false)
            .show(fragmentManager)
    }

    /**
     * 编辑色环，长按色环上的SHI值进入编辑模式
     */
    private fun showEditSHIDialog(position: Int) {
        val program = effectList[position]
        (activity as MainActivity).showBlur(true, 3)
        // This editor uses its own layout and receives the bean's current h value.
        NiceDialog.init()
            .setLayoutId(R.layout.dialog_edit_effect_hsl)
            .setConvertListener(ShiDialogConvertListener(this, program.h, program, position))
            .setDimAmount(0.6f)
            .setWidth(-1)
            .setHeight(0)
            .setOutCancel(false)
            .show(fragmentManager)
    }


    private fun initLifeData() {
        // The observer is bound to this fragment's lifecycle, so values are delivered only while
        // the fragment is active.
        obOnOff.observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                btn_led.isSelected = t!!
            }
        })
    }

    /**
     * 根据进度条的值，转成cct值
     */
    internal fun convertProgress2Cct(progress: Int): Int {
        // For example, progress 0 gives 32 (minCCT) and progress 33 gives 65, which is maxCCT.
        val cctValue = progress + minCCT //seekbar从0开始，而cct最小值是minCCT，所以要加上这个MIN
        LogUtils.e("FragmentCCT =====xgh=====,convertProgress2Cct():cctValue=${cctValue}")
        return cctValue
    }
    /**
     * 把cct转换成进度条值
     */
    internal fun convertCct2Progress(cctValue: Int): Int {
        // The inverse of convertProgress2Cct; for example, cct 45 gives progress 13.
        val progress: Int = cctValue - minCCT //seekbar从0开始，而cct最小值是minCCT，所以要减去这个MIN
        return progress
    }


    /**
     * Removes the first bean equal to t, as judged by ProgramBean's equals. It then appends t and
     * restores order with ProgramBeanPosComparator, so an edited bean replaces its old entry in
     * place. It neither saves to SharedPreferences nor sends.
     */
    fun updateEffectBean(t: ProgramBean) {

        if (effectList.contains(t)) {
            effectList.remove(t)
        }
        effectList.add(t)//追加一条
        if (effectList.size > 1)//有两条以上才需要排序
        {
            effectList.sortWith(ProgramBeanPosComparator())
        }

        mEffectAdapter.notifyDataSetChanged()

        LogUtils.e("FragmentHSL =====xgh=====,onChanged():t=${t},effectList=${effectList}")
    }

    /**
     * Same replace, append and sort for sceneList. The refresh that follows reads sceneBean, not
     * sceneList.
     */
    fun updateSceneBean(vm: SceneBean) {
        if (sceneList.contains(vm)) {
            sceneList.remove(vm)
        }
        sceneList.add(vm)//追加一条
        if (sceneList.size > 1)//有两条以上才需要排序
        {
            sceneList.sortWith(SceneBeanPosComparator())
        }

        updateSceneViews()
    }

    /**
     * Clears all fourteen scene buttons first, so at most one stays selected. In scene mode it
     * then selects one, using pos 0, 1 or 2 to pick the group and subPos to pick the button.
     */
    private fun updateSceneViews() {
        requireView().findViewById<ImageView>(R.id.btn_candle).isSelected = false
        requireView().findViewById<ImageView>(R.id.btn_flash).isSelected = false
        requireView().findViewById<ImageView>(R.id.btn_light).isSelected = false

        requireView().findViewById<ImageView>(R.id.btn_candle_a).isSelected = false
        requireView().findViewById<ImageView>(R.id.btn_candle_b).isSelected = false
        requireView().findViewById<ImageView>(R.id.btn_candle_c).isSelected = false
        requireView().findViewById<ImageView>(R.id.btn_candle_d).isSelected = false
        requireView().findViewById<ImageView>(R.id.btn_candle_e).isSelected = false

        requireView().findViewById<ImageView>(R.id.btn_flash_a).isSelected = false
        requireView().findViewById<ImageView>(R.id.btn_flash_b).isSelected = false
        requireView().findViewById<ImageView>(R.id.btn_flash_c).isSelected = false

        requireView().findViewById<ImageView>(R.id.btn_light_a).isSelected = false
        requireView().findViewById<ImageView>(R.id.btn_light_b).isSelected = false
        requireView().findViewById<ImageView>(R.id.btn_light_c).isSelected = false

        if(showType != SHOW_TYPE_SENCE){ //如果不是场景，就不用选中，直接返回
            return
        }
        when (sceneBean.pos) {
            0 -> {//蜡烛
                updateCandleView(sceneBean.subPos)
            }

            1 -> {//频闪
                updateFlashView(sceneBean.subPos)
            }

            2 -> {//光照
                updateLightView(sceneBean.subPos)
            }
        }

    }

    /**
     * Makes three passes over the view id: the group sets pos, the suffix sets subPos, and any
     * scene button switches to scene mode. For example, btn_flash_b gives pos 1 and subPos 2. The
     * rows are then redrawn unselected and a scene packet is sent.
     */
    private fun onClick(view: View) {
        LogUtils.e("=====onClick view=${view}")
        when (view.id) {
            R.id.btn_candle,
            R.id.btn_candle_a,
            R.id.btn_candle_b,
            R.id.btn_candle_c,
            R.id.btn_candle_d,
            R.id.btn_candle_e -> {
                sceneBean.pos = 0
            }
            R.id.btn_flash,
            R.id.btn_flash_a,
            R.id.btn_flash_b,
            R.id.btn_flash_c -> {
                sceneBean.pos = 1

            }

            R.id.btn_light,
            R.id.btn_light_a,
            R.id.btn_light_b,
            R.id.btn_light_c -> {
                sceneBean.pos = 2

            }

        }
        //子序号：无后缀为0，_a为1，依次类推


        when (view.id) {
            R.id.btn_candle,
            R.id.btn_light,
            R.id.btn_flash -> {
                sceneBean.subPos = 0
            }

            R.id.btn_candle_a,
            R.id.btn_flash_a,
            R.id.btn_light_a -> {
                sceneBean.subPos = 1
            }
            R.id.btn_candle_b,
            R.id.btn_flash_b,
            R.id.btn_light_b -> {
                sceneBean.subPos = 2

            }
            R.id.btn_candle_c,
            R.id.btn_flash_c,
            R.id.btn_light_c -> {
                sceneBean.subPos = 3

            }
            R.id.btn_candle_d -> {
                sceneBean.subPos = 4

            }
            R.id.btn_candle_e -> {
                sceneBean.subPos = 5

            }
        }

        when (view.id) {
            R.id.btn_candle,
            R.id.btn_candle_a,
            R.id.btn_candle_b,
            R.id.btn_candle_c,
            R.id.btn_candle_d,
            R.id.btn_candle_e,
            R.id.btn_flash,
            R.id.btn_flash_a,
            R.id.btn_flash_b,
            R.id.btn_flash_c,
            R.id.btn_light,
            R.id.btn_light_a,
            R.id.btn_light_b,
            R.id.btn_light_c -> {
                showType = SHOW_TYPE_SENCE
            }

        }
        updateSceneViews()

        mEffectAdapter.notifyDataSetChanged()
        // In scene mode, sendData ignores this index.
        sendData(0)

    }

    override fun onFragmentVisibleChange(isVisible: Boolean) {
    }
}
