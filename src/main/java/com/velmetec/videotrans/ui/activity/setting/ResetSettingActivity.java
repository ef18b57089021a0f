/*
 * Runs a screen with one button that asks the device to reset over the shared TcpClient
 * connection. A tap shows a loading dialog and starts the client; once it reports a connected
 * state, a reset control command is sent. A message listener registered on the same client takes
 * the reboot reply, dismisses the dialog and shows whether the reset succeeded. The listener is
 * removed on destroy, and a stop caused by the screen turning off closes the screen and posts a
 * finish event.
 */
package com.velmetec.videotrans.ui.activity.setting;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.lib.base.BaseActivity;
import com.velmetec.videotrans.lib.event.FinishSettingActivityEvent;
import com.velmetec.videotrans.lib.socket.SocketConstants;
import com.velmetec.videotrans.utils.CommandSendUtils;
import com.velmetec.videotrans.utils.TcpClient;
import com.velmetec.videotrans.utils.TcpMessageListener;
import com.velmetec.videotrans.utils.Util;

import org.greenrobot.eventbus.EventBus;

public class ResetSettingActivity extends BaseActivity{

    private TextView mTvBack;
    private TextView mTvTitle;
    private Button mBtResetPassword;
    private Handler mHandler;
    private TcpClient.SocketListener mSocketListener;

    @Override
    protected void onStop() {
        super.onStop();
        // Screen off during stop: other subscribed setting screens are told to finish, then this
        // screen closes.
        if (!Util.getIsScreenOn(getApplicationContext())) {
            EventBus.getDefault().post(new FinishSettingActivityEvent(true));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // TcpClient is a shared instance, so the listener added in initEvent has to be removed
        // here or replies would still reach this destroyed screen. The null check covers the case
        // where it was never registered.
        if (mSocketListener != null) {
            TcpClient.getInstance().removeListener(mSocketListener);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_reset_setting;
    }

    @Override
    public void initView() {
        mTvBack = findViewById(R.id.tv_back);
        mTvTitle = findViewById(R.id.tv_title);
        mBtResetPassword = findViewById(R.id.bt_reset_password);
    }

    @Override
    public void initEvent() {
        mBtResetPassword.setOnClickListener(view -> {
            showLoadingDialog();
            // The command goes out only when the start callback reports STATE_CONNECT. Any other
            // result sends nothing, and nothing here dismisses the loading dialog.
            TcpClient.getInstance().start(result -> {
                if (result == TcpClient.STATE_CONNECT) {
                    TcpClient.getInstance().sendData(CommandSendUtils.getCommand(SocketConstants.ACTION_CONTROL, SocketConstants.DATA_RESET));
                }
            });
        });
        // The returned handle is kept because onDestroy needs it to unregister this listener.
        mSocketListener = TcpClient.getInstance().addListener(new TcpMessageListener() {
            @Override
            public void onRxReboot(boolean result) {
                dismissLoadingDialog();
                // A true result shows vtpw_reset_done and a false result shows vtpw_reset_failed.
                ToastUtils.showShort(result ? R.string.vtpw_reset_done : R.string.vtpw_reset_failed);
            }
        });
    }

    @Override
    public void loadData() {
        mHandler = new Handler();
    }

    @Override
    protected void initToolbar() {
        // The base toolbar setup runs first, then the back label and the reset title are made
        // visible.
        super.initToolbar();
        mTvBack.setVisibility(View.VISIBLE);
        mTvTitle.setVisibility(View.VISIBLE);
        mTvTitle.setText(R.string.app_reset_setting);
    }

}
