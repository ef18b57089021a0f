/*
 * Lets the user set a new admin password on the connected device through the shared TcpClient. A
 * text watcher keeps a trimmed copy of the field in mPwdTwo. The reset button checks that copy's
 * length, shows a loading dialog, starts the connection and sends the root-password command once
 * connected. The listener registered in initEvent gets pwdSuccess or pwdFail back. On success a
 * dialog is shown that the confirm button or a 3-second handler callback closes, and both lead to
 * ConnectActivity while the settings screens are finished. The listener is unregistered in
 * onDestroy.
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

import com.blankj.utilcode.util.ActivityUtils;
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

public class ChangeAdminPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText mEtPasswordTwo;
    private ImageView mIvPasswordTwo;
    private Button mBtResetPassword;
    /**
     * Toggled by the eye icon, so the first tap turns it false and masks the field with
     * PasswordTransformationMethod.
     */
    private boolean isSeeTwo = true;
    /**
     * Null until the user first edits the field, which the null check in onClick relies on.
     */
    private String mPwdTwo;

    private BaseNiceDialog mDialog;
    private Handler mHandler;
    /**
     * Handle returned by addListener; onDestroy needs it to unregister exactly this listener from
     * the TcpClient singleton.
     */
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
        // Without this the singleton TcpClient would keep calling pwdSuccess and pwdFail on a
        // destroyed activity.
        TcpClient.getInstance().removeListener(mListener);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_change_admin_password;
    }

    @Override
    public void initView() {
        mEtPasswordTwo = findViewById(R.id.et_password_two);
        mIvPasswordTwo = findViewById(R.id.iv_password_two);
        mBtResetPassword = findViewById(R.id.bt_reset_password);
        mBtResetPassword.setOnClickListener(this);
    }

    @Override
    public void initEvent() {
        mIvPasswordTwo.setOnClickListener(this);
        mEtPasswordTwo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so typing "  abcdefgh " stores "abcdefgh" and passes the 8-character
                // check.
                mPwdTwo = s.toString().trim();
            }
        });
        mListener = TcpClient.getInstance().addListener(new TcpMessageListener() {
            @Override
            public void pwdSuccess() {
                // Both replies close the loading dialog opened by the reset button before showing
                // their own result.
                dismissLoadingDialog();
                showSuccessDialog();
            }

            @Override
            public void pwdFail() {
                dismissLoadingDialog();
                ToastUtils.showShort(R.string.vtpw_password_not_changed);
            }
        });
    }

    @Override
    public void loadData() {
        setToolTitle(R.string.app_admin_password);
        // showSuccessDialog posts its 3-second auto-close on this handler, so it must exist before
        // a pwdSuccess reply arrives.
        mHandler = new Handler();
    }

    private void getPwdIsCorrect() {
    }

    @Override
    public void onClick(View view) {
        int vId = view.getId();
        if (vId == R.id.iv_password_two) {
            isSeeTwo = !isSeeTwo;
            changeVisibility(isSeeTwo, mEtPasswordTwo, mIvPasswordTwo, mPwdTwo);
        } else if (vId == R.id.bt_reset_password) {
            // length() > 7 means at least 8 characters: "abcdefg" (7) gets the error toast, while
            // "abcdefgh" (8) is sent; a never-edited field leaves mPwdTwo null and also gets the
            // toast.
            if (mPwdTwo != null && mPwdTwo.length() > 7) {
                showLoadingDialog();
                // The command is sent only when start reports STATE_CONNECT; for any other result
                // nothing is sent.
                TcpClient.getInstance().start(result -> {
                    if (result == TcpClient.STATE_CONNECT) {
                        TcpClient.getInstance().sendData(CommandSendUtils.getCommand(SocketConstants.ACTION_ROOT_PASSWORD, mPwdTwo));
                    }
                });
            } else {
                ToastUtils.showShort(R.string.app_error_password_tips);
            }
        }
    }

    /**
     * nowVisible true shows the text in plain form. The cursor is then placed at the end of the
     * field, whenever the trimmed copy pwd is not empty.
     */
    private void changeVisibility(boolean nowVisible, EditText editText, ImageView imageView, String pwd) {
        if (nowVisible) {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // pwd is the trimmed copy, so a field holding only spaces gives an empty pwd and the
        // cursor is left where it was.
        if (pwd != null && pwd.length() > 0) {
            editText.setSelection(editText.length());
        }
        changeImageRes(imageView, nowVisible);
    }

    private void changeImageRes(ImageView imageView, boolean visible) {
        imageView.setImageResource(visible ? R.drawable.icon_show : R.drawable.icon_unshow);
    }

    private void showSuccessDialog() {
        // setOutCancel(false) keeps taps outside from closing the dialog, so only the confirm
        // button or the delayed callback ends it.
        mDialog = NiceDialog.init()
                .setLayoutId(R.layout.dialog_change_success)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    public void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                        holder.getView(R.id.bt_confirm).setOnClickListener(v -> {
                            dialog.dismiss();
                            // Clears the pending 3-second callback so goConnectActivity does not
                            // run a second time after this tap.
                            mHandler.removeCallbacksAndMessages(null);
                            goConnectActivity();
                        });
                    }
                })
                .setDimAmount(0.3f)
                .setMargin(30)
                .setOutCancel(false)
                .show(getSupportFragmentManager());

        // Fallback if the user never taps confirm: after 3000 ms the dialog is dismissed if still
        // visible and navigation proceeds.
        mHandler.postDelayed(() -> {
            if (mDialog != null && mDialog.isVisible()) {
                mDialog.dismiss();
            }
            goConnectActivity();
        }, 3000);
    }

    private void goConnectActivity() {
        // Opens ConnectActivity, then finishes ChangePasswordActivity and SettingActivity through
        // ActivityUtils and finally itself, so Back does not return into the settings chain.
        startActivity(new Intent(ChangeAdminPasswordActivity.this, ConnectActivity.class));
        ActivityUtils.finishActivity(ChangePasswordActivity.class);
        ActivityUtils.finishActivity(SettingActivity.class);
        finish();
    }
}
