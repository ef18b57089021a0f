/*
 * Takes ConnectActivity from an ordinary Wi-Fi network to the device's network. It checks the
 * shown Wi-Fi name, the network config added for the scanned device, and the opening of Home once
 * LibVideo reports its server connected. The Wi-Fi state is set through WifiManager's shadow. The
 * test drives the activity lifecycle by hand to stand for a visit to the system settings.
 */
package com.velmetec.videotrans.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.device.DeviceOnWifi.await;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.velmetec.videotrans.R;
import com.velmetec.videotrans.utils.LibVideo;
import com.velmetec.videotrans.utils.WIFIConnectionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

import standin.device.Device;
import standin.device.DeviceOnWifi;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    @After
    public void tearDown() {
        // Closes LibVideo's socket 0 and stops Device after each test.
        LibVideo.getInstance().closeSocket(0);
        Device.stop();
    }

    /**
     * Marks the given SSID as the connected network with a completed supplicant state, which is
     * what the activity reads back as the current Wi-Fi.
     */
    private static void joinWifi(WifiManager wifi, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void joinsTheDeviceWifiAndOpensHomeOnceTheVideoLinkIsUp() throws Exception {
        DeviceOnWifi.startFree();
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions are granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Sets WIFIConnectionManager's static sInstance field to null before either activity is
        // built.
        ReflectionHelpers.setStaticField(WIFIConnectionManager.class, "sInstance", null);
        joinWifi(wifi, "Home");
        shadowOf(wifi).setScanResults(Collections.emptyList()); // nothing found yet: nothing to join
        // With an empty scan this first lifecycle adds no network, so get(0) below can only be
        // what the second activity added.
        Robolectric.buildActivity(ConnectActivity.class).setup().pause().stop().destroy();

        ScanResult device = new ScanResult();
        device.SSID = "TV-to-WiFi_abc";
        shadowOf(wifi).setScanResults(Collections.singletonList(device));
        ActivityController<ConnectActivity> controller = Robolectric.buildActivity(ConnectActivity.class).setup();
        ConnectActivity connect = controller.get();
        assertEquals("Current wifi:Home", ((TextView) connect.findViewById(R.id.tv_wifi_name)).getText().toString());
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        // The SSID is stored in quotes, as WifiConfiguration needs for a named network.
        assertEquals("\"TV-to-WiFi_abc\"", joined.SSID);
        // The added network is also the last one enabled.
        assertEquals(joined.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // The user goes to the Wi-Fi settings and comes back on the device's network.
        connect.findViewById(R.id.bt_connect).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(connect).getNextStartedActivity().getAction());
        joinWifi(wifi, "TV-to-WiFi_abc");
        // Simulates coming back from settings: the activity reads the Wi-Fi name again on its way
        // back to resumed.
        controller.pause().stop().restart().start().resume();
        assertEquals("Current wifi:TV-to-WiFi_abc", ((TextView) connect.findViewById(R.id.tv_wifi_name)).getText().toString());
        // Advances the looper's clock so work posted with a delay can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the video link restarts
        await(LibVideo.getInstance()::isServerConnect);
        await(() -> {
            // Peeks instead of taking the intent, so the check can repeat until Home is queued.
            Intent next = shadowOf(connect).peekNextStartedActivity();
            return next != null && HomeActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // Opening Home also finishes the connect screen.
        assertTrue(connect.isFinishing());
        controller.pause().stop().destroy();
    }
}
