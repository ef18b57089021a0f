package com.dranoren.btcontroller.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.dranoren.btcontroller.R;
import com.dranoren.btcontroller.connect.LeDeviceListAdapter;

import java.util.ArrayList;

/**
 * Activity for scanning and displaying available Bluetooth LE devices.
 */
public class BTConnectActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private final static String TAG = "BLE_Connect";
    private static final int REQUEST_ENABLE_BT = 1; //请求打开蓝牙
    private static final long SCAN_PERIOD = 10000; // Stops scanning after 10 seconds.
    /**
     * Static, so it is shared by every instance. The scan timeout reads it so the no-device toast
     * only shows while this screen is visible.
     */
    private static boolean isForeground = false; //用来检查当前activity是否在前台

    private boolean mScanning; //是否进行蓝牙扫描
    private Handler handler = new Handler(); //Handler to stop the scan after a pre-defined scan period.
    private LinearLayout ll_dialog_bg; //blutooth scan controller
    private Button bt_show_dialog; //get bluetooth list controller
    private ListView lvDevices; //device list
    private ProgressBar pb;//device list controller

    private LeDeviceListAdapter mLeDeviceListAdapter;
    private BluetoothAdapter mBluetoothAdapter; //To get a BluetoothAdapter we first call the static getDefaultAdapter() method.
    private ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>(); //save BluetoothDevice object into ArrayList


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_btconnect);
        // 检查当前手机是否支持ble 蓝牙,如果不支持退出程序
        Log.i(TAG, "onCreate[]");
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        // Get the BluetoothAdapter
        getDefaultAdapter(this);
        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            // Finishing inside onCreate skips onResume, so the later code can rely on
            // mBluetoothAdapter being non-null.
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initView();
    }

    /**
     * 获得当前手机的蓝牙设备
     */
    @SuppressWarnings("deprecation")
    public void getDefaultAdapter(Context context) {
        // API 17 and below use the static default adapter. From 18 on it comes from the
        // BluetoothManager service. Every SDK level takes one branch.
        if (Build.VERSION.SDK_INT <= 17) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } else if (Build.VERSION.SDK_INT >= 18) {
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * 初始化
     */
    private void initView() {
        bt_show_dialog = findViewById(R.id.bt_show_dialog);
        ll_dialog_bg = findViewById(R.id.ll_dialog_bg);
        bt_show_dialog.setOnClickListener(this);
        ll_dialog_bg.setOnClickListener(this);
        // 设置ListView
        lvDevices = findViewById(R.id.lv_divices);
        pb = findViewById(R.id.pb);
        lvDevices.setOnItemClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume[]");
        // open bt
        startBTPower();
        // Ensures Bluetooth is enabled on the device. If it is not, startBTPower above has fired the intent that asks the user to turn it on.
        if (!isBleEnable()) {
            return;
        }
        // Check position permission status 判断是否需要检查权限
        if (!checkGPSStatus()) {
            ActivityUtils.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return;
        }
        permissionCheck();
        isForeground = true;
        ll_dialog_bg.setVisibility(View.GONE);
    }


    // Checks whether Bluetooth is enabled on the device.
    private boolean isBleEnable() {
        return mBluetoothAdapter.isEnabled();
    }

    public boolean checkGPSStatus() {
        // Up to API 23 the location check is skipped and reported as on. Above that, only the GPS
        // provider counts, not network location.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) return true;
        LocationManager locationManager
                = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    /**
     * Make sure bluetooth is on before an attempt is made to communicate with a Bluetooth device. If bluetooth is disabled, we request the user turn it on.
     */
    private void startBTPower() {
        if (!mBluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);// //打开蓝牙
        }
    }

    /**
     * Check the group permissions
     */
    private void permissionCheck() {
        // Only requests when the location group is not yet granted. When it is already granted, no
        // scan is started automatically.
        if (!PermissionUtils.isGranted(PermissionConstants.LOCATION)) {
            PermissionUtils.permission(PermissionConstants.LOCATION)
                    .callback(new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            // The 500 ms delay lets the grant dialog close before the simulated
                            // click opens the list and starts a scan.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.bt_show_dialog).performClick(); //自动点击
                                }
                            }, 500);
                        }

                        @Override
                        public void onDenied() {
                            ToastUtils.showShort("No Permission");
                        }
                    }).request();
        }
    }

    /**
     * //对于用户离开当前activity的情况下，应该停止扫描节省电池
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause[]");
        // The pending timeout runnable is not removed here. It still fires later, but with
        // isForeground false it shows no toast, and a new scan drops it.
        scanLeDevice(false); //停止扫描设备
        BTDeviceListClear(); //清空列表中的信息
        isForeground = false; //不再前台运行
    }

    /**
     * 通过Handler在扫描时长结束后执行Runnable对象（用来停止设备的扫描）
     * Activity.runOnUiThread():可以直接把代码写到方法中的run中也可以实现UI更新
     *
     * @param enable
     */
    private void scanLeDevice(final boolean enable) {
        Log.i(TAG, "scanLeDevice[] " + enable);
        if (enable) {
            // Stops scanning after a pre-defined scan period. then set button status; an earlier
            // scan's timeout left from a pause is dropped first.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // API21之前停止指定设备的扫描
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    pb.setVisibility(View.GONE);
                    // The empty-result toast appears only if the scan found nothing and the screen
                    // is in the foreground.
                    if (mLeDevices.size() == 0) {
                        if (isForeground) {
                            Toast.makeText(BTConnectActivity.this, R.string.scan_result_no_data, Toast.LENGTH_SHORT).show();
                            Log.i(TAG, "scanLeDevice[] 10s , no device was found");
                            return;
                        }
                    }
                }
            }, SCAN_PERIOD);
            mScanning = true;
            // API21之前开始扫描
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            pb.setVisibility(View.VISIBLE);
        } else {
            mScanning = false;
            // API21之前停止扫描
            mBluetoothAdapter.stopLeScan(mLeScanCallback); //Device scan callback.
            pb.setVisibility(View.GONE);
        }
    }

    // If you want to scan for only specific types of peripherals, you can instead call startLeScan(UUID[], BluetoothAdapter.LeScanCallback), providing an array of UUID objects that specify the GATT services your app supports.

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            Log.i(TAG, "BluetoothAdapter.LeScanCallback(),device=" + device);
            // Scan results may arrive off the UI thread, so list changes and adapter updates are
            // made on it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Duplicates are dropped because BluetoothDevice equality compares addresses.
                    // The adapter is still rebuilt on every callback.
                    if (!mLeDevices.contains(device)) {
                        mLeDevices.add(device);
                        Log.i(TAG, "device = " + device.getName() + " , " + device.getAddress() + " , rssi = " + rssi);
                    }
                    mLeDeviceListAdapter = new LeDeviceListAdapter(BTConnectActivity.this, mLeDevices);
                    lvDevices.setAdapter(mLeDeviceListAdapter);
                    mLeDeviceListAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * 清空BluetoothDevice list
     */
    public void BTDeviceListClear() {
        if (mLeDevices != null) {
            if (mLeDevices.size() > 0) {
                mLeDevices.clear();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_show_dialog:
                //控制bluetooth list 显示和隐藏
                ll_dialog_bg.setVisibility(View.VISIBLE);
                // A running scan is left alone and its list kept. Otherwise the list is cleared
                // before a fresh scan.
                if (mScanning) { //if search bluetooth list now
                    Log.i(TAG, "scanLeDevice[] scanning");
                    return;
                } else {
                    BTDeviceListClear();
                    scanLeDevice(true); //扫描BLE设备
                }
                break;
            case R.id.ll_dialog_bg:
                ll_dialog_bg.setVisibility(View.GONE);
                break;
        }
    }

    @Override //ListView中BLE设备列表的点击事件
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mLeDevices == null || mLeDevices.size() == 0) {
            return;
        }
        // The position indexes mLeDevices directly because the adapter is built from this same
        // list.
        final BluetoothDevice device = mLeDevices.get(position);
        Log.i(TAG, "onItemClick[] device = " + device.getName() + " , " + device.getAddress());
        // 传递device
        Intent intent = new Intent(BTConnectActivity.this, BTControlActivity.class);
        // The name may be null for devices that advertise none. The address is always present.
        intent.putExtra(BTControlActivity.EXTRAS_DEVICE_NAME, device.getName());
        intent.putExtra(BTControlActivity.EXTRAS_DEVICE_ADDRESS, device.getAddress());
        // Stop scanning before leaving
        if (mScanning) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            pb.setVisibility(View.GONE);
            mScanning = false;
        }
        startActivity(intent);
        // Finishing removes this screen, so going back from the control screen does not return
        // here.
        finish();
    }

}
