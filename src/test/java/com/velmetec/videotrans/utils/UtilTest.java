/*
 * Checks under Robolectric that Util decodes a packed version code into a dotted name, gives the
 * shadowed Wi-Fi's IPv4 address in network byte order, and reads the 20 learned-key flags back
 * from SPUtils, falling back to all zeros when none are stored, the count is wrong or an entry is
 * not a number.
 */
package com.velmetec.videotrans.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.blankj.utilcode.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void versionNameAndWifiAddress() {
        // 65542 is 0x010006, one byte each for major, minor and patch, which gives 1.0.6.
        assertEquals("1.0.6", Util.getVersionName(65542));
        assertEquals("2.10.0", Util.getVersionName(0x020A00));

        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.ipAddress = 0x0501A8C0; // 192.168.1.5, kept little-endian by Android
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcpInfo);
        assertArrayEquals(new byte[]{(byte) 192, (byte) 168, 1, 5}, Util.getIpAddress(context));
    }

    @Test
    public void learnedKeysAreReadBackAndBadValuesGiveNone() {
        assertArrayEquals(new int[20], Util.getRegexStudyKeyedList());

        int[] learned = new int[20];
        learned[3] = 1;
        learned[19] = 1;
        SPUtils.getInstance().put("study_button_list", Arrays.toString(learned));
        assertArrayEquals(learned, Util.getRegexStudyKeyedList());

        SPUtils.getInstance().put("study_button_list", "[1, 1, 1]");
        assertArrayEquals(new int[20], Util.getRegexStudyKeyedList());
        // Only the final "0, 1]" matches, so index 18 becomes x: still 20 entries, but one is not
        // a number.
        SPUtils.getInstance().put("study_button_list", Arrays.toString(learned).replace("0, 1]", "x, 1]"));
        assertArrayEquals(new int[20], Util.getRegexStudyKeyedList());
    }
}
