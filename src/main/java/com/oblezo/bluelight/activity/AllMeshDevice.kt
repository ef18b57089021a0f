/*
 * Shows the activity_all_mesh_device layout and closes when iv_back is clicked.
 */
package com.oblezo.bluelight.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.oblezo.bluelight.R

class AllMeshDevice : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_mesh_device)
        initView()
    }

    /**
     * Public with one View parameter, the form a layout onClick attribute needs. Other ids are
     * ignored.
     */
    fun onClick(view: View) {
        when(view.id) {
            R.id.iv_back->finish()
        }
    }

    private fun initView() {


    }
}
