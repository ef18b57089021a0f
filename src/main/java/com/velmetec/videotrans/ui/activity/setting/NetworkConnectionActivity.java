/*
 * Setting screen that only supplies a layout id of 0.
 */
package com.velmetec.videotrans.ui.activity.setting;

import com.velmetec.videotrans.lib.base.BaseActivity;

public class NetworkConnectionActivity extends BaseActivity{
    @Override
    public int getLayoutId() {
        return 0;
    }
}
