/*
 * Device list screen: it loads the activity_device layout, puts the title_all_device string in the
 * toolbar's centre title, and closes on iv_back.
 */
package com.oblezo.bluelight.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.oblezo.bluelight.R
import com.oblezo.bluelight.ui.bean.DeviceBean

class DeviceActivity : AppCompatActivity() {

    /**
     * lateinit: reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: BaseQuickAdapter<DeviceBean, BaseViewHolder>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device)
        initView()
    }

    private fun initView() {
        val toolBar = findViewById<Toolbar>(R.id.tool_bar)

        // The title is looked up inside the toolbar, not the whole window, so dialog_title_center
        // must be a child of tool_bar.
        val centerV = toolBar.findViewById<TextView>(R.id.dialog_title_center)
        centerV.text = getString(R.string.title_all_device)

    }

    fun onClick(view: View) {
        when (view.id) {
            R.id.iv_back -> {
                finish()
            }

        }
    }
}
