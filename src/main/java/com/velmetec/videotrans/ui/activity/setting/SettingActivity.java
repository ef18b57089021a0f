/*
 * Runs the settings hub. Row taps either open sub-screens or send text commands over the shared
 * TcpClient, where each send starts the client and sends only after it connects. A firmware update
 * is a chain of device replies handled by one listener. GET_VERSION returns a version that is
 * compared with the bundled one. If the bundled one is newer, sendUpdateFileData hashes the
 * bundled asset and sends FW_UPDATE with its size, MD5 and a URL on this phone's Wi-Fi address.
 * The device's startUpdate reply makes the screen copy the asset to external storage and start a
 * ServerPresenter. The goConnect reply moves to the connect page, and updateFail tears everything
 * down. mPath and mFileLength are shared across these steps.
 */
package com.velmetec.videotrans.ui.activity.setting;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.lib.base.BaseSettingActivity;
import com.velmetec.videotrans.lib.event.FinishSettingActivityEvent;
import com.velmetec.videotrans.lib.socket.SocketConstants;
import com.velmetec.videotrans.lib.utils.aop.annotation.SingleClick;
import com.velmetec.videotrans.service.OnServerChangeListener;
import com.velmetec.videotrans.service.ServerPresenter;
import com.velmetec.videotrans.ui.activity.ConnectActivity;
import com.velmetec.videotrans.ui.activity.GuideActivity;
import com.velmetec.videotrans.ui.activity.HomeActivity;
import com.velmetec.videotrans.ui.bean.UpdateBean;
import com.velmetec.videotrans.utils.CommandSendUtils;
import com.velmetec.videotrans.utils.TcpClient;
import com.velmetec.videotrans.utils.TcpMessageListener;
import com.velmetec.videotrans.utils.Util;
import com.shehuan.nicedialog.BaseNiceDialog;
import com.shehuan.nicedialog.NiceDialog;
import com.shehuan.nicedialog.ViewConvertListener;
import com.shehuan.nicedialog.ViewHolder;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends BaseSettingActivity implements View.OnClickListener, OnServerChangeListener {

    private LinearLayout mLlReset;
    private LinearLayout mLlReboot;
    private LinearLayout mLlPassword;
    private LinearLayout mLlManagement;
    private LinearLayout mLlUpdate;
    private LinearLayout mLlNetwork;
    private LinearLayout mLlIr;
    private TextView mTvBack;
    private TextView mTvTitle;
    private Handler mHandler;
    private TcpClient.SocketListener mSocketListener;
    /**
     * One asset name feeds both the hash in sendUpdateFileData and the copy in startUpdate, so the
     * size and MD5 sent describe the same bytes written to mPath.
     */
    private String mFileName = "update.txt";
    /**
     * Holds the external copy of the update file; goConnect and updateFail delete it.
     */
    private String mPath = "";
    /**
     * Non-null only from startUpdate until updateFail or onDestroy stops and unregisters it.
     */
    private ServerPresenter mServerPresenter;
    /**
     * Set in sendUpdateFileData; until then it is 0.
     */
    private long mFileLength = 0;

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A stop with the screen off goes through onBackPressed, which finishes this screen.
        if (!Util.getIsScreenOn(getApplicationContext())){
            onBackPressed();
    }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the update listener and closes the shared connection, then stops the file server
        // the same way updateFail does.
        TcpClient.getInstance().removeListener(mSocketListener);
        TcpClient.getInstance().close();
        if (mServerPresenter != null) {
            mServerPresenter.stopServer(this);
            mServerPresenter.unregister(this);
            mServerPresenter = null;
        }
    }


    @Override
    public void initView() {
        mTvBack = findViewById(R.id.tv_back);
        mTvTitle = findViewById(R.id.tv_title);
        mLlReset = findViewById(R.id.ll_reset);
        mLlReboot = findViewById(R.id.ll_reboot);
        mLlPassword = findViewById(R.id.ll_password);
        mLlManagement = findViewById(R.id.ll_management);
        mLlUpdate = findViewById(R.id.ll_update);
        mLlNetwork = findViewById(R.id.ll_network);
        mLlIr = findViewById(R.id.ll_ir);

    }

    @Override
    public void initEvent() {
        mLlReset.setOnClickListener(this);
        mLlReboot.setOnClickListener(this);
        mLlPassword.setOnClickListener(this);
        mLlManagement.setOnClickListener(this);
        mLlUpdate.setOnClickListener(this);
        mLlNetwork.setOnClickListener(this);
        mLlIr.setOnClickListener(this);
        // Every device reply during reboot and update lands in this one listener.
        mSocketListener = TcpClient.getInstance().addListener(new TcpMessageListener() {
            @Override
            public void versionNameString(String versionName, int versionCode) {
                // An update starts only when the device reports a lower version code than the
                // bundled VERSION_CODE. For example, a device at 3 against a bundled 5 updates,
                // while a device at 5 gets the no-update toast with its version name.
                if (versionCode < SocketConstants.VERSION_CODE) {
                    // Storage permission is checked before the update starts, because startUpdate
                    // later writes the copy under external storage. If it is denied, only a toast
                    // appears and no update data is sent.
                    if (!PermissionUtils.isGranted(PermissionConstants.STORAGE)) {
                        PermissionUtils.permission(PermissionConstants.STORAGE).callback(new PermissionUtils.SimpleCallback() {

                            @Override
                            public void onGranted() {
                                sendUpdateFileData();
                            }

                            @Override
                            public void onDenied() {
                                ToastUtils.showShort("No Permission");
                            }
                        }).request();
                    } else {
                        sendUpdateFileData();
                    }
                } else {
                    showNoUpdateDialog(versionName);
                }
            }

            @Override
            public void onRxReboot(boolean result) {
                // The reboot reply only closes the loading dialog opened by the confirm button; no
                // result is shown.
                dismissLoadingDialog();
            }

            @Override
            public void goConnect() {
                FileUtils.delete(mPath);
                // The temporary copy is deleted first, then the connect page opens after a 2000 ms
                // delay.
                goToConnectPage(2000);
            }

            @Override
            public void updateFail() {
                // Deletes the copy, dismisses the dialog and drops the server, so a later attempt
                // starts again from a fresh startUpdate.
                FileUtils.delete(mPath);
                dismissLoadingDialog();
                if (mServerPresenter != null) {
                    mServerPresenter.stopServer(SettingActivity.this);
                    mServerPresenter.unregister(SettingActivity.this);
                    mServerPresenter = null;
                }
                ToastUtils.showLong("Update Failed, Please try again.");
            }

            @Override
            public void startUpdate() {
                // Copies the bundled asset to mPath and only then starts the file server with this
                // screen as its listener. Any failure dismisses the loading dialog, and the asset
                // stream is closed in every case.
                InputStream inputStream = null;
                try {
                    inputStream = getAssets().open(mFileName);
                    mPath = Environment.getExternalStorageDirectory().getPath() + "/cache/update.tar.gz";
                    // The old file is deleted before the write, which runs in append mode, so the
                    // file ends up holding only this copy.
                    FileUtils.delete(mPath);
                    FileUtils.createOrExistsFile(mPath);
                    FileIOUtils.writeFileFromIS(FileUtils.getFileByPath(mPath), inputStream, true);
                    mServerPresenter = new ServerPresenter(SettingActivity.this, SettingActivity.this);
                    mServerPresenter.startServer(SettingActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissLoadingDialog();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void getUpdateProgress(String progress) {
                try {
                    // The progress string is parsed as a count and divided by mFileLength, so the
                    // logged value is a fraction rather than a percent. For example, 524288 of
                    // 1048576 logs "percent: 0.50". A non-numeric string throws and is caught.
                    LogUtils.e(String.format("percent: %.2f",
                            ((Long.parseLong(progress) * 1d / mFileLength) )
                    ));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void loadData() {
        mHandler = new Handler();
        // mPath gets the same path here as in startUpdate, so the deletes in goConnect and
        // updateFail target the right file even before startUpdate runs.
        mPath = Environment.getExternalStorageDirectory().getPath() + "/cache/update.tar.gz";
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        mTvTitle.setText(R.string.app_setting);
        mTvTitle.setVisibility(View.VISIBLE);
        mTvBack.setVisibility(View.VISIBLE);
    }

    @SingleClick
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_reset:
                startActivity(new Intent(SettingActivity.this, ResetSettingActivity.class));
                break;
            case R.id.ll_reboot:
                // A confirmation dialog comes first. Confirming shows the loading dialog and sends
                // REBOOT, and onRxReboot later dismisses that loading dialog.
                NiceDialog.init()
                        .setLayoutId(R.layout.dialog_reboot_device)
                        .setConvertListener(new ViewConvertListener() {
                            @Override
                            public void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                                holder.setOnClickListener(R.id.bt_cancel, view -> dialog.dismiss());
                                holder.setOnClickListener(R.id.bt_confirm, view -> {
                                    showLoadingDialog();
                                    sendTcpCmd("REBOOT", "1");
                                    dialog.dismiss();
                                });
                            }
                        })
                        .setDimAmount(0.3f).setMargin(30).setOutCancel(true)
                        .show(getSupportFragmentManager());
                break;
            case R.id.ll_password:
                startActivity(new Intent(SettingActivity.this, ChangePasswordActivity.class));
                break;
            case R.id.ll_management:
                startActivity(new Intent(SettingActivity.this, ConnectionManagementActivity.class));
                break;
            case R.id.ll_network:
                break;
            case R.id.ll_update:
                // Starts the update chain; the device's reply arrives in versionNameString.
                sendTcpCmd("GET_VERSION", "1");
                break;
            case R.id.ll_ir:
                // The guide screen is shown until the is_skip_guide preference is true. It
                // defaults to false, so the guide is what opens at first.
                if (SPUtils.getInstance().getBoolean("is_skip_guide", false)) {
                    startActivity(new Intent(SettingActivity.this, IRLearningActivity.class));
                } else {
                    startActivity(new Intent(SettingActivity.this, GuideActivity.class));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Closes this page when a finish event is posted.
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FinishSettingActivityEvent event) {
        // Runs on the main thread, and closes the screen only when the event's flag is true.
        if (event.isFinish()) {
            onBackPressed();
        }
    }


    /**
     * Starts the shared client on every call. The command built by CommandSendUtils is sent only
     * when the callback reports STATE_CONNECT; any other result drops it silently.
     */
    private void sendTcpCmd(String cmd, String param) {
        TcpClient.getInstance().start(result -> {
            if (result == TcpClient.STATE_CONNECT) {
                TcpClient.getInstance().sendData(CommandSendUtils.getCommand(cmd, param));
            }
        });
    }

    private void showNoUpdateDialog(String versionName) {
        String text = getString(R.string.app_no_update_tips);
        // The device's version name is put into the app_no_update_tips format string.
        String result = String.format(text, versionName);
        ToastUtils.showShort(result);
    }

    private void goToConnectPage(long delayMillis) {
        // After the delay the loading dialog closes, the connect page opens, and both HomeActivity
        // and this screen are finished, so back from the connect page does not return to them.
        mHandler.postDelayed(() -> {
            dismissLoadingDialog();
            startActivity(new Intent(SettingActivity.this, ConnectActivity.class));
            ActivityUtils.finishActivity(HomeActivity.class);
            finish();
        }, delayMillis);
    }

    /**
     * Computes the MD5 of the bundled update file and builds its update description.
     */
    private void sendUpdateFileData() {
        InputStream inputStream = null;
        DigestInputStream digestInputStream = null;
        try {
            // The loading dialog stays up after a successful send and is cleared later by a device
            // reply.
            showLoadingDialog();
            inputStream = getAssets().open(mFileName);
            // The length is read from available() before any bytes are consumed. It is sent as the
            // file size and later used as the progress divisor.
            mFileLength = inputStream.available();
            MessageDigest msgDigest = MessageDigest.getInstance("MD5");
            digestInputStream = new DigestInputStream(inputStream, msgDigest);
            byte[] buf = new byte[1024 * 256];
            while (digestInputStream.read(buf) > 0);
            byte[] digestByte = digestInputStream.getMessageDigest().digest();
            // The 16-byte MD5 digest becomes a 32-character hex string.
            String md5 = ConvertUtils.bytes2HexString(digestByte);

            // The URL is built from this phone's Wi-Fi IP address, port 8200 and the /file path,
            // and sits next to the size, version code and MD5 of the asset.
            UpdateBean updateBean = new UpdateBean("update.tar.gz",
                    mFileLength, SocketConstants.VERSION_CODE, md5,
                    1, "http://" +NetworkUtils.getIpAddressByWifi()+":8200/file");
            sendTcpCmd("FW_UPDATE", GsonUtils.toJson(updateBean));

            // Keeping the screen on stops onStop from seeing a screen-off state and closing this
            // screen while the update is under way.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (IOException e) {
            // On a read or hashing failure no command is sent, so only the loading dialog needs
            // closing.
            e.printStackTrace();
            dismissLoadingDialog();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            dismissLoadingDialog();
        } finally {
            // Both streams are closed whatever happened above, and a failure while closing is only
            // logged.
            try {
                if (digestInputStream != null) {
                    digestInputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServerStarted(String ip) {
    }

    @Override
    public void onServerStopped() {
    }

    @Override
    public void onServerError(String errorMsg) {
    }

}
