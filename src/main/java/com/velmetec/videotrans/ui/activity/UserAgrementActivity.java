/*
 * Displays the user-terms screen in a shared title-bar layout: it hides the bar's delete button,
 * sets the title, and closes when the back icon is tapped.
 */
package com.velmetec.videotrans.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.BarUtils;
import com.velmetec.videotrans.R;

public class UserAgrementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agrement);
        BarUtils.setStatusBarColor(this, getResources().getColor( R.color.bg_transparent));
        initView();
    }

    private void initView() {
        View btnDelete = findViewById(R.id.btn_delete);
        btnDelete.setVisibility(View.GONE);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.prefix_user_terms);
        // The method reference sends back-icon taps to onClick, which finishes the activity only
        // for iv_back.
        findViewById(R.id.iv_back).setOnClickListener(this::onClick);
    }


    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        }
    }
}
