/*
 * Splash screen that checks the device link before continuing. On each resume it requires Wi-Fi to
 * be enabled, starts the LibVideo socket on the local IP, makes sure storage permission is
 * granted, then checks the server connection two seconds later: if connected it opens
 * HomeActivity, and if not it shows a no-device dialog. In parallel it connects TcpClient and asks
 * for the device type. An "RX" reply suppresses the no-device dialog and asks the user for a new
 * SSID and password, which are sent along with a reboot command; the reboot result dialog then
 * ends the process. The TCP listener is replaced on every resume and removed in onDestroy, along
 * with pending handler messages.
 */
package com.velmetec.videotrans.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.lib.base.BaseActivity;
import com.velmetec.videotrans.utils.CommandSendUtils;
import com.velmetec.videotrans.utils.LibVideo;
import com.velmetec.videotrans.utils.TcpClient;
import com.velmetec.videotrans.utils.TcpMessageListener;
import com.velmetec.videotrans.utils.Util;
import com.shehuan.nicedialog.BaseNiceDialog;
import com.shehuan.nicedialog.NiceDialog;
import com.shehuan.nicedialog.ViewConvertListener;
import com.shehuan.nicedialog.ViewHolder;

public class VideoTransSplashActivity extends BaseActivity {

    private TextView mTvVersion;
    /**
     * The RX setup dialog currently shown, kept so a repeated RX reply replaces it rather than
     * stacking a second one.
     */
    private BaseNiceDialog mDialog;
    /**
     * Last values entered in the RX dialog; the SSID prefills the field the next time the dialog
     * opens.
     */
    private String mWifiSsid, mWifiPwd;
    private LibVideo mVideo;
    private TcpMessageListener mTcpMessageListener;
    /**
     * Delay in milliseconds between permission readiness and the server-connection check.
     */
    private final long INTENT_TIME = 2000;
    /**
     * What-code of the connection check, the only message the handler callback acts on.
     */
    private final int MESSAGE_CHECK_DELAY = 0;
    private final int MESSAGE_CHECK = 2;
    private final int MESSAGE_CREATE = 3;
    /**
     * True after the device reports "RX" and false again after a busy reply; while true, a failed
     * connection check shows no dialog because the RX setup dialog is used instead.
     */
    private boolean isRx = false;
    /**
     * Request code that onActivityResult compares against.
     */
    int mRequestCode = 1;
    private Handler mHandler = new Handler(msg -> {
        if (msg.what == MESSAGE_CHECK_DELAY) {
            // A grant posts the check from onGranted and again from the onResume that follows:
            // one check is enough.
            this.mHandler.removeMessages(MESSAGE_CHECK_DELAY);
            LogUtils.e("SplashActivity =====dev=====,():mVideo.isServerConnect()=" + mVideo.isServerConnect());
            // Example: if the server is not connected and no RX reply has arrived, the no-device
            // dialog appears; if it is connected, the app moves on to HomeActivity.
            if (!mVideo.isServerConnect()) {
                if (!isRx) {
                    showDissConnectDialog();
                }
            } else {
                goNextPage();
            }
        }
        // Returning false lets Handler fall through to its own handleMessage, which does nothing
        // here.
        return false;
    });
    @Override
    public int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    public void initView() {
        mTvVersion = findViewById(R.id.tv_version);
        TextView clause = findViewById(R.id.tv_about);
        // setFlags replaces every paint flag, so anti-aliasing has to be switched back on in the
        // next line.
        clause.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        clause.getPaint().setAntiAlias(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        mTvVersion.setText(String.format(getString(R.string.app_splash_version), AppUtils.getAppVersionName()));
        // With Wi-Fi off, the rest of the resume is skipped: no socket, no permission request and
        // no TCP connection.
        if (!NetworkUtils.getWifiEnabled()) {
            showWifiDisconnectDialog();
            return;
        }

        mVideo = LibVideo.getInstance();
        mVideo.initVideoData();
        // The socket is restarted on every resume, using the address that Util reports for this
        // device.
        mVideo.startSocket(Util.getIpAddress(mContext));

        if (!PermissionUtils.isGranted(PermissionConstants.STORAGE)) {
            PermissionUtils.permission(PermissionConstants.STORAGE)
                    .callback(new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            // Waits until the main queue is idle after the permission result
                            // before scheduling the check; returning false removes the idle
                            // handler after one run.
                            Looper.myQueue().addIdleHandler(() -> {
                                mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_DELAY, INTENT_TIME);
                                return false;
                            });
                        }

                        @Override
                        public void onDenied() {
                            ToastUtils.showShort("No Permission");
                        }
                    })
                    .request();
        } else {
            mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_DELAY, INTENT_TIME);
        }

        TcpClient.getInstance().removeListener(mTcpMessageListener); // the one of an earlier resume
        mTcpMessageListener = new TcpMessageListener() {
            @Override
            public void busy() {
                // A busy reply clears isRx, so a later failed check can show the no-device dialog
                // again.
                ToastUtils.showShort(R.string.set_rx_ssid_pwd_busy);
                isRx = false;
            }

            @Override
            public void onGetDeviceType(String deviceType) {
                // Only an exact "RX" type reacts; any other type is ignored.
                if ("RX".equals(deviceType)) {
                    isRx = true;
                    showEditRxSSidAndPwdDialog();
                }
            }

            @Override
            public void onRxReboot(boolean result) {
                // Both the success and the failure dialog end the process once the user
                // acknowledges.
                if (result) {
                    NiceDialog.init()
                            .setLayoutId(R.layout.dialog_common_single_button_lib)
                            .setConvertListener(new ViewConvertListener() {
                                @Override
                                protected void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                                    holder.setText(R.id.tv_tips, R.string.tip_rx_reboot_success);
                                    holder.setOnClickListener(R.id.btn_center, v -> {
                                        dialog.dismiss();
                                        exit();
                                    });
                                }
                            })
                            .setTheme(R.style.LoadDialog)
                            .setOutCancel(false)
                            .setWidth((int) getResources().getDimension(R.dimen.dialog_width_lib))
                            .setDimAmount(0.3f)
                            .show(getSupportFragmentManager());
                } else {
                    NiceDialog.init()
                            .setLayoutId(R.layout.dialog_common_single_button_lib)
                            .setConvertListener(new ViewConvertListener() {
                                @Override
                                protected void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                                    holder.setText(R.id.tv_tips, R.string.tip_rx_reboot_fail);
                                    holder.setOnClickListener(R.id.btn_center, v -> {
                                        dialog.dismiss();
                                        exit();
                                    });
                                }
                            })
                            .setTheme(R.style.LoadDialog)
                            .setOutCancel(false)
                            .setWidth((int) getResources().getDimension(R.dimen.dialog_width_lib))
                            .setDimAmount(0.3f)
                            .show(getSupportFragmentManager());
                }
            }
        };
        TcpClient.getInstance().addListener(mTcpMessageListener);
        // Asks for the device type only when the connect result is 1; any other result sends
        // nothing.
        TcpClient.getInstance().start(connected -> {
            if (connected == 1) {
                TcpClient.getInstance().sendData(CommandSendUtils.getCommand("DEVICE_TYPE", "1"));
            }
        });

    }


    /**
     * The button opens system Wi-Fi settings and then ends the process, so the app starts again
     * from scratch after Wi-Fi is turned on.
     */
    private void showWifiDisconnectDialog() {
        NiceDialog.init()
                .setLayoutId(R.layout.dialog_common_single_button_lib)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    public void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                        holder.setText(R.id.tv_tips, R.string.wifi_disconnect);
                        holder.setOnClickListener(R.id.btn_center, v -> {
                            dialog.dismiss();
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            exit();
                        });
                    }
                })
                .setTheme(R.style.LoadDialog)
                .setOutCancel(false)
                .setWidth(250)
                .setDimAmount(0.3f)
                .show(getSupportFragmentManager());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.e("SplashActivity =====dev=====,onConfigurationChanged():newConfig=" + newConfig);
    }

    private void showEditRxSSidAndPwdDialog() {
        // Closes any RX dialog that is still visible, so only one is shown at a time.
        if (mDialog != null && mDialog.isVisible()) {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = NiceDialog.init()
                .setLayoutId(R.layout.dialog_change_wifi_name_pwd)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    public void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                        holder.setText(R.id.et_ssid, mWifiSsid);
                        holder.setOnClickListener(R.id.bt_cancel, v -> {
                            mDialog = null;
                            dialog.dismiss();
                            exit();
                        });

                        holder.setOnClickListener(R.id.bt_confirm, v -> {
                            // Validation rules: the trimmed SSID must be 1 to 32 characters, and
                            // the trimmed password 8 to 32. Example: the password "abc123" (6
                            // characters) is rejected with a toast and the dialog stays open.
                            mWifiSsid = ((EditText) holder.getView(R.id.et_ssid)).getText().toString().trim();
                            if (TextUtils.isEmpty(mWifiSsid)) {
                                ToastUtils.showShort(R.string.wifi_name_invalidate);
                                return;
                            }

                            if (mWifiSsid != null && mWifiSsid.length() > 32) {
                                ToastUtils.showShort(R.string.wifi_name_too_long);
                                return;
                            }

                            mWifiPwd = ((EditText) holder.getView(R.id.et_password)).getText().toString().trim();
                            if (TextUtils.isEmpty(mWifiPwd)) {
                                ToastUtils.showShort(R.string.wifi_pwd_invalidate);
                                return;
                            }
                            LogUtils.e("SplashActivity =====dev=====,convertView():" + mWifiPwd.length());
                            if (mWifiPwd.length() < 8 || mWifiPwd.length() > 32) {
                                ToastUtils.showShort(R.string.wifi_password_invalidate);
                                return;
                            }

                            // The dialog is dismissed before the commands go out; the reboot
                            // command is sent last, after the name and the password.
                            dialog.dismiss();
                            //发送修改rx名称密码的pwd:
                            TcpClient.getInstance().start(ret -> {
                                if (ret == 1) {
                                    TcpClient.getInstance().sendData(CommandSendUtils.getCommand("WIFI_NAME", mWifiSsid));
                                    TcpClient.getInstance().sendData(CommandSendUtils.getCommand("PASSWORD", mWifiPwd));
                                    TcpClient.getInstance().sendData(CommandSendUtils.getNormalCommand("REBOOT"));
                                }
                            });
                        });
                    }
                })
                .setTheme(R.style.LoadDialog)
                .setOutCancel(false)
                .setWidth((int) getResources().getDimension(R.dimen.dialog_width_lib))
                .setDimAmount(0.3f)
                .show(getSupportFragmentManager());
    }

    private void goNextPage() {
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing the splash keeps it out of the back stack behind HomeActivity.
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 schedules MESSAGE_CREATE, again after INTENT_TIME.
        if (requestCode == mRequestCode) {
            LogUtils.e("SplashActivity =====dev=====,onActivityResult():.... onActivityResult, 即将调用连接");
            mHandler.sendEmptyMessageDelayed(MESSAGE_CREATE, INTENT_TIME);
        }
    }

    private void exit() {
        finish();
        // Ends the whole process after finishing the activity.
        System.exit(0);
    }

    /**
     * OK opens Wi-Fi settings and ends the process. Cancel only closes the dialog, and no further
     * check runs until the next resume.
     */
    private void showDissConnectDialog() {
        NiceDialog.init()
                .setLayoutId(R.layout.dialog_no_device)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    public void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                        holder.setOnClickListener(R.id.btn_ok, v -> {
                            dialog.dismiss();
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            exit();
                        });
                        holder.setOnClickListener(R.id.btn_cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });


                    }
                })
                .setTheme(R.style.LoadDialog)
                .setOutCancel(false)
                .setWidth(250)
                .setDimAmount(0.3f)
                .show(getSupportFragmentManager());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending connection check so it cannot run after destruction, then detaches the
        // TCP listener.
        mHandler.removeCallbacksAndMessages(null);
        TcpClient.getInstance().removeListener(mTcpMessageListener);
        LogUtils.e("SplashActivity =====dev=====,onDestroy():");
    }

    /**
     * True only when Wi-Fi is enabled and the current connection reports a non-zero IPv4 address.
     * getIpAddress returns 0 while not associated, so enabled but unconnected Wi-Fi gives false.
     */
    public boolean isWifiConfiged() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int wifiId = 0;
        if (wifiInfo != null) {
            wifiId = wifiInfo.getIpAddress();
        }
        return wifiManager.isWifiEnabled() && wifiId != 0;
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_about) {
            startActivity(new Intent(this, AboutUsActivity.class));
        }
    }
}
