/*
 * Shows the about-us screen with a title bar whose back icon closes it, and routes clicks to the
 * feedback, user agreement and user permission screens.
 */
package com.velmetec.videotrans.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;
import com.velmetec.videotrans.R;

public class AboutUsActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        BarUtils.setStatusBarColor(this,getResources().getColor(R.color.bg_transparent));
        initView();
    }

    private void initView() {
        TextView tvTitle;
        // GONE removes the delete button from the layout entirely, not just from view.
        findViewById(R.id.btn_delete).setVisibility(View.GONE);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.about);

        // Only the back icon gets a listener here; the other ids in onClick get no listener from
        // this method.
        findViewById(R.id.iv_back).setOnClickListener(this::onClick);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case  R.id.root_feedback:
                ActivityUtils.startActivity(new Intent(this,FeedbackActivity.class));
                break;
            case  R.id.tv_user_agrement:
                ActivityUtils.startActivity(new Intent(this,UserAgrementActivity.class));
                break;
            case  R.id.tv_user_permis:
                ActivityUtils.startActivity(new Intent(this, UserPermissionActivity.class));
                break;

            // Unknown ids do nothing.
            default:
        }
    }
}
