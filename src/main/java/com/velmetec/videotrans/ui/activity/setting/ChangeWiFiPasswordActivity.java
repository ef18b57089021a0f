/*
 * Lets the user set or cancel the device Wi-Fi password. initEvent registers a TCP listener and
 * then sends a compare command with an empty password. The first pwdCorrect or pwdIncorrect reply
 * fixes the starting state: correct means the device has no password, incorrect means it has one.
 * isFirst ensures only that first reply sets up the UI, and later pwdIncorrect replies count as
 * failed attempts. With the checkbox on, the button sends the new password; with it off, it asks
 * for confirmation and sends the reset value. A pwdSuccess reply shows a dialog and leads to
 * ConnectActivity, as on the admin screen.
 */
package com.velmetec.videotrans.ui.activity.setting;

import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.lib.base.BaseActivity;
import com.velmetec.videotrans.lib.event.FinishSettingActivityEvent;
import com.velmetec.videotrans.lib.socket.SocketConstants;
import com.velmetec.videotrans.ui.activity.ConnectActivity;
import com.velmetec.videotrans.utils.CommandSendUtils;
import com.velmetec.videotrans.utils.TcpClient;
import com.velmetec.videotrans.utils.TcpMessageListener;
import com.velmetec.videotrans.utils.Util;
import com.shehuan.nicedialog.BaseNiceDialog;
import com.shehuan.nicedialog.NiceDialog;
import com.shehuan.nicedialog.ViewConvertListener;
import com.shehuan.nicedialog.ViewHolder;

import org.greenrobot.eventbus.EventBus;

public class ChangeWiFiPasswordActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTvTips;
    private ImageView mIvCheck;
    private LinearLayout mLlEdit;
    private EditText mEtPasswordTwo;
    private ImageView mIvPasswordTwo;
    private Button mBtResetPassword;
    private boolean isSeeTwo = true;
    private String mPwdTwo;
    /**
     * isNeedPassword is the checkbox state, and hasPassword records whether the first reply showed
     * an existing password. The button is enabled when either is true, so a device without a
     * password and an unchecked box leaves nothing to submit.
     */
    private boolean isNeedPassword = false, hasPassword = true;
    /**
     * Stays true until the first compare reply arrives, so that reply is read as the device's
     * initial state rather than as the result of a change.
     */
    private boolean isFirst = true;

    private BaseNiceDialog mDialog;
    private Handler mHandler;
    private TcpClient.SocketListener mListener;

    @Override
    protected void onStop() {
        super.onStop();
        boolean isScreenOn = Util.getIsScreenOn(getApplicationContext());
        if (!isScreenOn) {
            EventBus.getDefault().post(new FinishSettingActivityEvent(true));
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TcpClient.getInstance().removeListener(mListener);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_change_wifi_password;
    }

    @Override
    public void initView() {
        mIvCheck = findViewById(R.id.iv_check);
        mLlEdit = findViewById(R.id.ll_edit);
        mEtPasswordTwo = findViewById(R.id.et_password_two);
        mIvPasswordTwo = findViewById(R.id.iv_password_two);
        mBtResetPassword = findViewById(R.id.bt_reset_password);
        mTvTips = findViewById(R.id.tv_tips);
    }

    @Override
    public void initEvent() {
        mBtResetPassword.setOnClickListener(this);
        mIvPasswordTwo.setOnClickListener(this);
        mIvCheck.setOnClickListener(this);
        mEtPasswordTwo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so surrounding spaces do not count toward the 8-character minimum.
                mPwdTwo = s.toString().trim();
            }
        });
        mListener = TcpClient.getInstance().addListener(new TcpMessageListener() {
            @Override
            public void pwdSuccess() {
                dismissLoadingDialog();
                showSuccessDialog();
            }

            @Override
            public void pwdFail() {
                dismissLoadingDialog();
                ToastUtils.showShort(R.string.vtpw_password_not_changed);
            }

            @Override
            public void pwdCorrect() {
                // The first answer tells whether the device currently has a password
                if (isFirst) {
                    // No password on the device: box unchecked, editor and tips hidden, button
                    // disabled until the user checks the box.
                    isNeedPassword = false;
                    hasPassword = false;
                    changeUI();
                    isFirst = false;
                }
            }

            @Override
            public void pwdIncorrect() {
                if (isFirst) {
                    // The device has a password: box checked, editor shown, button enabled.
                    isNeedPassword = true;
                    hasPassword = true;
                    changeUI();
                    isFirst = false;
                } else {
                    // After setup, an incorrect reply ends the pending request, so the loading
                    // dialog is closed before the toast.
                    dismissLoadingDialog();
                    ToastUtils.showShort("Original password incorrect.");
                }
            }
        });
        // Sent only after the listener is registered, so the reply has a handler to reach.
        getPwdIsCorrect();
    }

    @Override
    public void loadData() {
        setToolTitle(R.string.app_wifi_password);
        mHandler = new Handler();
        // The button stays disabled until the first compare reply calls changeUI.
        mBtResetPassword.setEnabled(false);
    }

    /**
     * Derives every control from the two flags. For example, hasPassword true with the box
     * unchecked gives an enabled button and a hidden editor, so a tap leads to the cancel
     * confirmation.
     */
    private void changeUI() {
        LogUtils.e("isEnable: " + (isNeedPassword || hasPassword));
        mBtResetPassword.setEnabled((isNeedPassword || hasPassword));
        mIvCheck.setImageResource(isNeedPassword ? R.drawable.icon_device_checked : R.drawable.icon_device_unchecked);
        mLlEdit.setVisibility(isNeedPassword ? View.VISIBLE : View.GONE);
        mTvTips.setVisibility(isNeedPassword ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.iv_check) {
            // Only the checkbox flag changes here; hasPassword keeps the value from the first
            // reply.
            isNeedPassword = !isNeedPassword;
            changeUI();
        } else if (vId == R.id.iv_password_two) {
            isSeeTwo = !isSeeTwo;
            changeVisibility(isSeeTwo, mEtPasswordTwo, mIvPasswordTwo, mPwdTwo);
        } else if (vId == R.id.bt_reset_password) {
            if (isNeedPassword) {
                // Same rule as the admin screen: at least 8 trimmed characters, and null before
                // any edit.
                if (mPwdTwo != null && mPwdTwo.length() > 7) {
                    showLoadingDialog();
                    sendTcpCmd(SocketConstants.ACTION_PASSWORD, mPwdTwo);
                } else {
                    ToastUtils.showShort(R.string.app_error_password_tips);
                }
            } else {
                // Reached only when hasPassword is true, because with both flags false changeUI
                // has disabled the button.
                showConfirmResetDialog();
            }
        }
    }

    private void showConfirmResetDialog() {
        NiceDialog.init()
                .setLayoutId(R.layout.dialog_normal)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    public void convertView(ViewHolder holder, BaseNiceDialog dialog) {
                        holder.setText(R.id.tv_title, "Cancel Password");
                        holder.setText(R.id.tv_tips, "There will be no password needed after \n canceling it");
                        // Cancelling, or tapping outside (setOutCancel(true)), closes the dialog
                        // without sending anything.
                        holder.setOnClickListener(R.id.bt_cancel, v -> dialog.dismiss());
                        holder.getView(R.id.bt_confirm).setOnClickListener(v -> {
                            dialog.dismiss();
                            showLoadingDialog();
                            // The result comes back through pwdSuccess or pwdFail, and both close
                            // this loading dialog.
                            sendTcpCmd(SocketConstants.ACTION_PASSWORD, SocketConstants.DATA_RESET_WIFI_PW);
                        });
                    }
                })
                .setDimAmount(0.3f)
                .setMargin(30)
                .setOutCancel(true)
                .show(getSupportFragmentManager());
    }

    /**
     * Re-places the cursor at the end of the field after switching between plain and masked text.
     */
    private void changeVisibility(boolean nowVisible, EditText editText, ImageView imageView, String pwd) {
        if (nowVisible) {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // pwd is the trimmed copy, so a field of only spaces leaves the cursor in place.
        if (pwd != null && pwd.length() > 0) {
            editText.setSelection(editText.length());
        }
        changeImageRes(imageView, nowVisible);
    }

    private void showSuccessDialog() {
        mDialog = NiceDialog.init()
                .setLayoutId(R.layout.dialog_change_success)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    public void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                        holder.getView(R.id.bt_confirm).setOnClickListener(v -> {
                            dialog.dismiss();
                            // Removes the pending auto-close so navigation does not run twice.
                            mHandler.removeCallbacksAndMessages(null);
                            goConnectActivity();
                        });
                    }
                })
                .setDimAmount(0.3f)
                .setMargin(30)
                .setOutCancel(false)
                .show(getSupportFragmentManager());

        // After 3000 ms, dismisses the dialog if it is still visible and navigates even without a
        // tap.
        mHandler.postDelayed(() -> {
            if (mDialog != null && mDialog.isVisible()) {
                mDialog.dismiss();
            }
            goConnectActivity();
        }, 3000);
    }

    private void changeImageRes(ImageView imageView, boolean visible) {
        imageView.setImageResource(visible ? R.drawable.icon_show : R.drawable.icon_unshow);
    }

    private void goConnectActivity() {
        // Opens ConnectActivity and finishes the two parent settings screens and this one, so Back
        // does not return into them.
        startActivity(new Intent(ChangeWiFiPasswordActivity.this, ConnectActivity.class));
        ActivityUtils.finishActivity(ChangePasswordActivity.class);
        ActivityUtils.finishActivity(SettingActivity.class);
        finish();
    }

    /**
     * Compares an empty password: a match means the device has none.
     */
    private void getPwdIsCorrect() {
        sendTcpCmd(SocketConstants.ACTION_COMPARE_PW, "");
    }

    /**
     * Shared by the compare, new-password and reset requests: it starts the connection and sends
     * the built command only when the result is STATE_CONNECT.
     */
    private void sendTcpCmd(String cmd, String param) {
        TcpClient.getInstance().start(result -> {
            if (result == TcpClient.STATE_CONNECT) {
                TcpClient.getInstance().sendData(CommandSendUtils.getCommand(cmd, param));
            }
        });
    }
}
