package com.velmetec.videotrans.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.BarUtils;
import com.velmetec.videotrans.R;

/**
 * Shows how to send feedback; the delete button is hidden and the back button only finishes the
 * activity.
 */
public class FeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.bg_transparent));
        findViewById(R.id.btn_delete).setVisibility(View.GONE);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.feedback);
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
    }
}
