/*
 * Joins an open Wi-Fi network whose name starts with a fixed prefix. connect first makes sure
 * Wi-Fi is on and returns early when the current link already matches. Otherwise it picks the
 * first cached scan result with that prefix, reusing a saved configuration found by isExsits or
 * building an open one with createWifiConfig. It then passes that configuration to addNetWork,
 * which disables the current network and enables the chosen one. A true result means the enable
 * request was accepted, not that the link is up.
 */
package com.velmetec.videotrans.utils;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class WIFIConnectionManager {
    private static WIFIConnectionManager sInstance;

    private static final String TAG = WIFIConnectionManager.class.getName();

    private Context mContext;
    private WifiManager mWifiManager;

    public WIFIConnectionManager(Context context) {
        this.mContext = context;
        mWifiManager = (WifiManager) mContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The context from the first call is the one kept; contexts passed by later calls are ignored.
     */
    public static WIFIConnectionManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (WIFIConnectionManager.class) {
                if (sInstance == null) {
                    sInstance = new WIFIConnectionManager(context);
                }
            }
        }
        return sInstance;
    }

    public boolean connect(@NonNull String ssid) {
        android.util.Log.d(TAG, "connect() called with: ssid = [" + ssid + "]");

        boolean wifiOpened = openWifi();
        android.util.Log.d(TAG, "connect: wifi opened = " + wifiOpened);

        // This is a prefix test on the given ssid, so passing the prefix itself counts any network
        // in that family as already joined.
        boolean connected = isConnected(ssid);
        android.util.Log.d(TAG, "connect: is already connected = " + connected);
        if (connected) {
            return true;
        }

        boolean isConnected = false;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        // Reads the last cached scan and starts no new one, so an empty or stale list returns
        // false. The network is chosen by the fixed prefix, not by the ssid argument.
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        for (ScanResult result : scanResults) {
            if (result.SSID.startsWith("TV-to-WiFi_")) {
                String ssidToConnect = result.SSID;
                WifiConfiguration existConfig = isExsits(ssidToConnect, mContext);
                if (existConfig == null) {
                    WifiConfiguration wifiCong = createWifiConfig(ssidToConnect);
                    isConnected = addNetWork(wifiCong, mContext);
                } else {
                    isConnected = addNetWork(existConfig, mContext);
                }
                break;
            }
        }
        return isConnected;
    }

    public boolean isConnected(String theSSID) {
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info == null)
            return false;
        // Every state from authenticating through completed counts as connected, so a link still
        // in its handshake returns true. Any other state, such as disconnected or scanning, gives
        // false.
        switch (info.getSupplicantState()) {
            case AUTHENTICATING: // WIFI 状态验证中
            case ASSOCIATING: // WIFI 状态关联（连接）中
            case ASSOCIATED: // WIFI 状态已关联（连接）
            case FOUR_WAY_HANDSHAKE: // WIFI 状态四次握手中
            case GROUP_HANDSHAKE: // WIFI 状态组握手中
            case COMPLETED: // WIFI 已完成状态
                // The platform reports the SSID in double quotes, so "\"TV-to-WiFi_01\"" becomes
                // TV-to-WiFi_01 before the prefix test.
                String currentSSID = info.getSSID().replace("\"", "");
                return currentSSID.startsWith(theSSID);
            default:
                return false;
        }
    }

    public boolean openWifi() {
        // Because || short-circuits, setWifiEnabled is only called when Wi-Fi is off.
        return mWifiManager.isWifiEnabled() || mWifiManager.setWifiEnabled(true);
    }

    @Nullable
    public WifiConfiguration everConnected(String SSID) {
        List<WifiConfiguration> settedWifiConfigs = mWifiManager.getConfiguredNetworks();
        if (settedWifiConfigs == null || settedWifiConfigs.isEmpty()) {
            return null;
        }
        // Saved configurations store the SSID wrapped in quotes, so the plain name is quoted
        // before the exact comparison.
        String tpSsid = "\"" + SSID + "\"";
        for (WifiConfiguration config : settedWifiConfigs) {
            if (config.SSID.equals(tpSsid)) {
                return config;
            }
        }
        return null;
    }

    public static WifiConfiguration isExsits(String SSID, Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        // Older Android versions give null while Wi-Fi is still starting.
        if (existingConfigs == null) {
            return null;
        }
        for (WifiConfiguration existingConfig : existingConfigs) {
            if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                return existingConfig;
            }
        }
        return null;
    }

    public static WifiConfiguration createWifiConfig(String SSID) {
        // 生成新配置
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedProtocols.clear();
        wifiConfig.SSID = "\"" + SSID + "\"";
        // KeyMgmt.NONE with no key makes this an open-network config. A new WifiConfiguration has
        // networkId -1, which addNetWork treats as not yet saved.
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        return wifiConfig;
    }

    public static boolean addNetWork(WifiConfiguration wifiConfig, Context context) {
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info != null) {
            // The network the device is on now is disabled before the target is enabled. Passing
            // true to enableNetwork also disables all other networks.
            mWifiManager.disableNetwork(info.getNetworkId());
        }
        WifiConfiguration wifiConfiguration = wifiConfig;
        // A non-negative id means the config is already saved on the device, so it is enabled and
        // then updated. The result of the update does not affect the return value.
        if (wifiConfiguration.networkId >= 0) { // 已经存在
            boolean res1 = mWifiManager.enableNetwork(wifiConfiguration.networkId, true);
            // 使用新的wifiConfig来更新现有网络
            int res3 = mWifiManager.updateNetwork(wifiConfiguration);
            return res1;
        } else { // 不存在
            // addNetwork returns the new id, or -1 on failure. On success the configuration is
            // saved before the new id is enabled with the others disabled.
            int res0 = mWifiManager.addNetwork(wifiConfiguration);
            if (res0 >= 0) { // 添加配置的网络成功
                mWifiManager.saveConfiguration();
                boolean res2 = mWifiManager.enableNetwork(res0, true); // 断开现有网络，连接新的网络
                return res2;
            } else { // 添加配置的网络失败，说明配置可能有误
                return false;
            }
        }
    }
}
