/*
 * Waits for the phone to reach the device's video server and then moves on to HomeActivity. Each
 * resume or Wi-Fi connect event queues two delayed Handler messages: after 2 s MESSAGE_CREATE
 * restarts the LibVideo socket on the phone's IP, and after 7.1 s MESSAGE_CHECK tests
 * isServerConnect, opening HomeActivity on success or checking again every 7.1 s. Stopping,
 * destroying, opening Wi-Fi settings and losing the network all clear the queue. mVideo is set in
 * loadData and must be set before the first message fires.
 */
package com.velmetec.videotrans.ui.activity;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.lib.base.BaseActivity;
import com.velmetec.videotrans.utils.LibVideo;
import com.velmetec.videotrans.utils.Util;
import com.velmetec.videotrans.utils.WIFIConnectionManager;
import com.oblezo.commom.receiver.NetworkType;

import java.text.MessageFormat;

public class ConnectActivity extends BaseActivity {

    private TextView mTvWifiName;
    private Button mBtConnect;


    private final int MESSAGE_CHECK = 0;
    private final int MESSAGE_CREATE = 1;

    private LibVideo mVideo;
    /**
     * The Handler is created on the looper of the thread that builds the activity, so messages run
     * on the UI thread; returning false lets Handler's own handleMessage run afterwards, which
     * does nothing by default.
     */
    private Handler mHandler = new Handler(msg->{
        switch (msg.what) {
            case MESSAGE_CHECK:
                checkNetWork();
                break;
            case MESSAGE_CREATE:
                // On every MESSAGE_CREATE the socket is closed, the video state is reset and the
                // socket is restarted, in that order, using the address from Util.getIpAddress.
                mVideo.closeSocket(1);
                mVideo.initVideoData();
                mVideo.startSocket(Util.getIpAddress(mContext));
                break;
        }
        return false;
    });

    /**
     * This flag is false after the first onResume, so the loading dialog can appear only on later
     * resumes.
     */
    private boolean isFirst = true;


    @Override
    public int getLayoutId() {
        return R.layout.activity_connect;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setWiFiName();
        // The first resume shows no dialog; a later one, such as returning from Wi-Fi settings,
        // shows it only when the SSID begins with TV-to-WiFi, and MESSAGE_CHECK dismisses it.
        if (isFirst) {
            isFirst = false;
        }else if(getWiFiSsid().startsWith("TV-to-WiFi"))
        {
            showLoadingDialog();
        }
        mHandler.sendEmptyMessageDelayed(MESSAGE_CREATE, 2000);
        mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK, 7100);
    }

    /**
     * Drop pending handler messages
     */
    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
        protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void initView() {
        mTvWifiName = findViewById(R.id.tv_wifi_name);
        mBtConnect = findViewById(R.id.bt_connect);
    }

    @Override
    public void initEvent() {
        mBtConnect.setOnClickListener(view -> {
            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            // Clearing the queue stops a pending check from leaving this screen while the user is
            // in Wi-Fi settings; onResume queues a new pair on return.
            mHandler.removeCallbacksAndMessages(null);
        });

    }

    @Override
    public void loadData() {
        mVideo = LibVideo.getInstance();
        WIFIConnectionManager.getInstance(this).connect("TV-to-WiFi_");
    }

    private void setWiFiName() {
        // On Android 9 and later, without the location permission, the label is set only from the
        // permission callback. If permission is denied, a toast appears and the label stays as it was.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ){
            if(!PermissionUtils.isGranted(PermissionConstants.LOCATION)){
                PermissionUtils.permission(PermissionConstants.LOCATION)
                        .callback(new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                mTvWifiName.setText(MessageFormat.format("Current wifi:{0}", getWiFiSsid()));
                            }

                            @Override
                            public void onDenied() {
                                ToastUtils.showShort("No Permission");
                            }
                        })
                        .request();
            } else {
                mTvWifiName.setText(MessageFormat.format("Current wifi:{0}", getWiFiSsid()));
            }
        }else {
            mTvWifiName.setText(MessageFormat.format("Current wifi:{0}", getWiFiSsid()));
        }

    }

    /**
     * Returns the SSID without quotes, or unknown id when the API 27 branch finds no connected
     * network or no extra info.
     */
    private String getWiFiSsid() {
        String ssid = "unknown id";
        // API 27 reads the SSID from the active network's extra info, or returns "unknown id".
        // Other levels use WifiManager.
        if (Build.VERSION.SDK_INT>26 && Build.VERSION.SDK_INT < 28) {
            if (Build.VERSION.SDK_INT == 27) {
                ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getExtraInfo() != null){
                        return networkInfo.getExtraInfo().replace("\"", "");

                    }
                }
            }
            return ssid;
        }
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // getSSID wraps the name in quotes; for example, a quoted TV-to-WiFi_01 comes back here as
        // TV-to-WiFi_01.
        return wifiInfo.getSSID().replace("\"", "");
    }


    private void goNextPage() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    private void checkNetWork() {
        // Every check dismisses the loading dialog first, so the dialog lasts at most until the
        // first check after a resume.
        dismissLoadingDialog();
            if (mVideo.isServerConnect()) {
                goNextPage();
            } else {
                // If the server is not connected yet, the check runs again in 7.1 s and keeps
                // repeating until it connects or the queue is cleared.
                mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK, 7100);
            }

    }

    @Override
    public void onNetConnected(NetworkType networkType) {
        if (networkType == NetworkType.NETWORK_WIFI) {
            setWiFiName();
            mHandler.removeCallbacksAndMessages(null); // a pair queued by onResume is replaced
            mHandler.sendEmptyMessageDelayed(MESSAGE_CREATE, 2000);
            mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK, 7100);
        }
    }

    @Override
    public void onNetDisconnected() {
        // Dropping the queue stops both the socket restart and the checks until onNetConnected or
        // onResume queues them again.
        mHandler.removeCallbacksAndMessages(null);
    }

}
