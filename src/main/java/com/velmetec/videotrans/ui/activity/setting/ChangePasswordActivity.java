/*
 * Menu screen for the two password options: the Wi-Fi row opens ChangeWiFiPasswordActivity and the
 * admin row opens ChangeAdminPasswordActivity. It finishes itself when stopped with the screen
 * off, and also when any screen posts a FinishSettingActivityEvent whose isFinish is true.
 */
package com.velmetec.videotrans.ui.activity.setting;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.velmetec.videotrans.R;
import com.velmetec.videotrans.lib.base.BaseSettingActivity;
import com.velmetec.videotrans.lib.event.FinishSettingActivityEvent;
import com.velmetec.videotrans.utils.Util;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChangePasswordActivity extends BaseSettingActivity implements View.OnClickListener {

    private LinearLayout mLlWifi;
    private LinearLayout mLlAdmin;

    @Override
    protected void onStop() {
        super.onStop();
        boolean isScreenOn = Util.getIsScreenOn(getApplicationContext());
        if (!isScreenOn) {
            // Posting before finishing lets the other open settings screens close along with this
            // one.
            EventBus.getDefault().post(new FinishSettingActivityEvent(true));
            finish();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_change_password;
    }

    @Override
    public void initView() {
        mLlAdmin = findViewById(R.id.ll_admin);
        mLlWifi = findViewById(R.id.ll_wifi);
    }

    @Override
    public void initEvent() {
        mLlAdmin.setOnClickListener(this);
        mLlWifi.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        setToolTitle(R.string.app_change_password);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.ll_wifi) {
            startActivity(new Intent(ChangePasswordActivity.this, ChangeWiFiPasswordActivity.class));
        } else if (vId == R.id.ll_admin) {
            startActivity(new Intent(ChangePasswordActivity.this, ChangeAdminPasswordActivity.class));
        }
    }

    /**
     * Delivered on the main thread, so finish() runs on the UI thread even if the event is posted
     * elsewhere.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FinishSettingActivityEvent event) {
        if (event.isFinish()) {
            finish();
        }
    }
}
