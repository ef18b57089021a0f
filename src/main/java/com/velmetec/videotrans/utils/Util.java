package com.velmetec.videotrans.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.blankj.utilcode.util.SPUtils;

/**
 * Small helpers shared by the screens and the socket classes.
 */
public class Util {

    /**
     * The phone's Wi-Fi IPv4 address as 4 bytes in dotted order (192.168.1.5 gives 192,168,1,5).
     */
    public static byte[] getIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = 0;
        if (wifiManager != null) {
            if (wifiManager.getDhcpInfo() != null) {
                ip = wifiManager.getDhcpInfo().ipAddress;
            }
            if (ip == 0 && wifiManager.getConnectionInfo() != null) {
                ip = wifiManager.getConnectionInfo().getIpAddress();
            }
        }
        // Android keeps the address little-endian: the lowest byte is the first number.
        return new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
    }

    public static boolean getIsScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }

    /**
     * The device's version code holds one byte each for major, minor and patch: 65542 (0x010006)
     * is "1.0.6".
     */
    public static String getVersionName(int versionCode) {
        return ((versionCode >> 16) & 0xFF) + "." + ((versionCode >> 8) & 0xFF) + "." + (versionCode & 0xFF);
    }

    /**
     * The 20 learned-key flags saved under "study_button_list" as "[0, 1, ...]"; all 0 when the
     * value is absent, has another count or holds something that is not a number.
     */
    public static int[] getRegexStudyKeyedList() {
        String listStudy = SPUtils.getInstance().getString("study_button_list");
        String[] list = listStudy.replaceAll("[\\[\\]]", "").replaceAll(" ", "").split(",");
        int[] enableList = new int[20];
        if (list.length != 20) {
            return enableList;
        }
        try {
            for (int i = 0; i < list.length; i++) {
                enableList[i] = Integer.parseInt(list[i]);
            }
        } catch (NumberFormatException e) {
            return new int[20];
        }
        return enableList;
    }
}
