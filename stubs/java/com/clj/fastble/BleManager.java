/* Stand-in for FastBle (com.clj.fastble), which no registry here serves: only the members this app
 * calls. Bluetooth support and state come from android.bluetooth and the package manager; scans,
 * connections, writes and notifications go over the StandInRadio. Callbacks run on the main
 * thread. */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanner;

import java.util.HashMap;
import java.util.Map;

public class BleManager {
    private static final BleManager INSTANCE = new BleManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private Application context;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
    }

    public boolean isSupportBle() {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @SuppressWarnings("deprecation")
    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void cancelScan() {
        BleScanner.getInstance().stopLeScan();
    }

    public void connect(BleDevice device, BleGattCallback callback) {
        callback.onStartConnect();
        StandInRadio.Peripheral peripheral = StandInRadio.find(device.getMac());
        Connection connection = new Connection(device, peripheral, callback);
        handler.postDelayed(() -> {
            if (!isBlueEnable() || peripheral == null || !peripheral.connect(connection)) {
                callback.onConnectFail(device, new BleException(102, "connect fail"));
                return;
            }
            connections.put(device.getMac(), connection);
            // Passes a null BluetoothGatt and status 0, where FastBle hands over the connected
            // gatt.
            callback.onConnectSuccess(device, null, 0);
        }, 200);
    }

    public void notify(BleDevice device, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        Connection connection = connections.get(device.getMac());
        if (connection == null) {
            callback.onNotifyFailure(new BleException(100, "not connected"));
            return;
        }
        connection.notifyCallbacks.put(serviceUuid + "/" + notifyUuid, callback);
        callback.onNotifySuccess();
    }

    public void write(BleDevice device, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback) {
        Connection connection = connections.get(device.getMac());
        handler.post(() -> {
            if (connection == null || connections.get(device.getMac()) != connection) {
                callback.onWriteFailure(new BleException(100, "not connected"));
            } else if (!connection.peripheral.write(serviceUuid, writeUuid, data)) {
                callback.onWriteFailure(new BleException(101, "write refused"));
            } else {
                // Always reports one packet of one with the whole data, whereas FastBle by default
                // splits data longer than 20 bytes and reports each packet.
                callback.onWriteSuccess(1, 1, data);
            }
        });
    }

    private final class Connection implements StandInRadio.Link {
        final BleDevice device;
        final StandInRadio.Peripheral peripheral;
        final BleGattCallback callback;
        final Map<String, BleNotifyCallback> notifyCallbacks = new HashMap<>();

        Connection(BleDevice device, StandInRadio.Peripheral peripheral, BleGattCallback callback) {
            this.device = device;
            this.peripheral = peripheral;
            this.callback = callback;
        }

        @Override
        public void notify(String serviceUuid, String characteristicUuid, byte[] data) {
            handler.post(() -> {
                BleNotifyCallback cb = notifyCallbacks.get(serviceUuid + "/" + characteristicUuid);
                if (cb != null && connections.get(device.getMac()) == this) {
                    cb.onCharacteristicChanged(data);
                }
            });
        }

        @Override
        public void lost() {
            handler.post(() -> {
                if (connections.remove(device.getMac()) == this) {
                    // Reports a passive drop with a null gatt and a fixed status 8 whatever the
                    // cause, where FastBle passes the gatt and the status Android gave.
                    callback.onDisConnected(false, device, null, 8);
                }
            });
        }
    }
}
