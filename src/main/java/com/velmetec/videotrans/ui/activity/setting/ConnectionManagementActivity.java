/*
 * Shows the Wi-Fi name of the phone's current connection and the list of connected devices
 * reported over TCP. initEvent registers a listener and requests the list with
 * "GET_CONNECTED_DEVICE", and the reply fills the adapter and closes the loading dialog. loadData
 * opens that dialog and schedules its dismissal after 5 seconds, so it closes even with no reply.
 * onDestroy clears the handler and unregisters the listener.
 */
package com.velmetec.videotrans.ui.activity.setting;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmetec.videotrans.R;
import com.velmetec.videotrans.lib.base.BaseActivity;
import com.velmetec.videotrans.lib.event.FinishSettingActivityEvent;
import com.velmetec.videotrans.ui.adapter.DeviceInfoAdapter;
import com.velmetec.videotrans.ui.bean.ConnectedDeviceListBean;
import com.velmetec.videotrans.utils.CommandSendUtils;
import com.velmetec.videotrans.utils.TcpClient;
import com.velmetec.videotrans.utils.TcpMessageListener;
import com.velmetec.videotrans.utils.Util;

import java.text.MessageFormat;

import org.greenrobot.eventbus.EventBus;

public class ConnectionManagementActivity extends BaseActivity {
    private TextView mTvTitle;
    private TextView mTvCurrentWifi;
    private RecyclerView mRvDeviceList;
    private RecyclerView mRvBlockedList;
    private DeviceInfoAdapter mAdapter;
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
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending 5-second dismissal so it cannot run after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        TcpClient.getInstance().removeListener(mListener);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_connection_management;
    }

    @Override
    public void initView() {
        mTvTitle = findViewById(R.id.tv_title);
        mTvCurrentWifi = findViewById(R.id.tv_current_wifi);
        mRvDeviceList = findViewById(R.id.rv_device_list);
        mRvBlockedList = findViewById(R.id.rv_blocked_list);
        initDeviceListView();
        initBlockedListView();
    }

    @Override
    public void initEvent() {
        mListener = TcpClient.getInstance().addListener(new TcpMessageListener() {
            @Override
            public void onGetConnectedDevice(ConnectedDeviceListBean devices) {
                dismissLoadingDialog();
                // setNewData replaces the whole list with the reply's entries rather than
                // appending to it.
                mAdapter.setNewData(devices.getDeviceInfoBeans());
            }
        });
        // The request is sent only when start reports STATE_CONNECT; otherwise the list stays
        // empty and only the 5-second fallback closes the dialog.
        TcpClient.getInstance().start(result -> {
            if (result == TcpClient.STATE_CONNECT) {
                TcpClient.getInstance().sendData(CommandSendUtils.getNormalCommand("GET_CONNECTED_DEVICE"));
            }
        });
    }

    @Override
    public void loadData() {
        setWiFiName();
        showLoadingDialog();
        mHandler = new Handler();
        // Fallback dismissal after 5000 ms when no device list arrives.
        mHandler.postDelayed(this::dismissLoadingDialog, 5000);
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        // Sets the title directly on mTvTitle, so initView must already have found that view when
        // this runs.
        mTvTitle.setText(R.string.app_connection_management);
    }

    private void initDeviceListView() {
        mAdapter = new DeviceInfoAdapter(R.layout.item_device_info);
        mRvDeviceList.setLayoutManager(new LinearLayoutManager(this));
        mRvDeviceList.setAdapter(mAdapter);
    }

    private void initBlockedListView() {
    }

    private void setWiFiName() {
        String name = "";
        ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        String wifiInfo = wifi.getExtraInfo();
        // With no extra info the name stays "" and the label reads "Current wifi:".
        if (wifiInfo != null) {
            // The SSID is reported wrapped in quotes
            name = wifiInfo;
            // The start and end quotes are stripped separately: "\"Home\"" becomes "Home\"" and
            // then "Home", while "\"Lab" becomes "Lab".
            if (wifiInfo.startsWith("\"")) {
                name = wifiInfo.substring(1, wifiInfo.length());
            }
            if (name.endsWith("\"")) {
                name = name.substring(0, name.length() - 1);
            }
        }
        mTvCurrentWifi.setText(MessageFormat.format("Current wifi:{0}", name));
    }
}
