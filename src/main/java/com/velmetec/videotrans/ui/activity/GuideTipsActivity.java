/*
 * Shows the infrared learning tips page under a toolbar title and, like the guide, posts a
 * FinishSettingActivityEvent when it stops while the screen is off.
 */
package com.velmetec.videotrans.ui.activity;

import com.velmetec.videotrans.R;
import com.velmetec.videotrans.lib.base.BaseActivity;
import com.velmetec.videotrans.lib.event.FinishSettingActivityEvent;
import com.velmetec.videotrans.utils.Util;

import org.greenrobot.eventbus.EventBus;

public class GuideTipsActivity extends BaseActivity {



    @Override
    public int getLayoutId() {
        return R.layout.activity_guide_tips;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A stop with the screen on, such as pressing back, posts nothing.
        if (!Util.getIsScreenOn(getApplicationContext())) {
            EventBus.getDefault().post(new FinishSettingActivityEvent(true));
        }
    }

    @Override
    public void initView() {
        setToolTitle(R.string.app_about_ir_learning);
    }
}
