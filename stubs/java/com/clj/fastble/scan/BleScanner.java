/* Stand-in for FastBle (com.clj.fastble), which no registry here serves: only the members this app
 * calls. Scans the StandInRadio's air: reports each matching peripheral, then the whole list when
 * the time is up, on the main thread. */
package com.clj.fastble.scan;

import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.BleManager;
import com.clj.fastble.StandInRadio;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Unlike FastBle, which scans the Bluetooth hardware, this stub only reports peripherals
 * registered on StandInRadio, posting each match 100 ms after the previous one, then the full list
 * once timeOut has passed.
 */
public class BleScanner {
    private static final BleScanner INSTANCE = new BleScanner();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleScanCallback current;

    public static BleScanner getInstance() {
        return INSTANCE;
    }

    public void scan(UUID[] serviceUuids, String[] names, String mac, boolean fuzzy, long timeOut,
                     BleScanCallback callback) {
        if (current != null || !BleManager.getInstance().isBlueEnable()) {
            callback.onScanStarted(false);
            return;
        }
        current = callback;
        callback.onScanStarted(true);
        List<BleDevice> found = new ArrayList<>();
        for (StandInRadio.Peripheral p : StandInRadio.inRange()) {
            if (matches(p, serviceUuids, names, mac, fuzzy)) {
                BleDevice device = new BleDevice(p.getMac(), p.getName(), p.getRssi());
                found.add(device);
                handler.postDelayed(() -> {
                    if (current == callback) {
                        callback.onScanning(device);
                    }
                }, 100L * found.size());
            }
        }
        handler.postDelayed(() -> {
            if (current == callback) {
                current = null;
                callback.onScanFinished(found);
            }
        }, timeOut);
    }

    /** Stops the scan at once: the list found so far is not reported. */
    public void stopLeScan() {
        current = null;
    }

    private static boolean matches(StandInRadio.Peripheral p, UUID[] uuids, String[] names, String mac, boolean fuzzy) {
        if (uuids != null && uuids.length > 0 && !p.getServiceUuids().containsAll(Arrays.asList(uuids))) {
            return false;
        }
        if (mac != null && !mac.isEmpty() && !mac.equalsIgnoreCase(p.getMac())) {
            return false;
        }
        if (names != null && names.length > 0) {
            for (String name : names) {
                if (p.getName() != null && (fuzzy ? p.getName().contains(name) : p.getName().equals(name))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
