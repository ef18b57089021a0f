package com.velmetec.videotrans.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.device.Device;
import standin.device.DeviceOnWifi;

@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {

    private final List<String> heard = new CopyOnWriteArrayList<>();

    private static long alive(String thread) {
        // Counting by class-name suffix matches every live instance of a nested thread class such
        // as TcpClient$InThread.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().endsWith(thread)).count();
    }

    /** Asks the stand-in device its Wi-Fi name; the listeners hear it. */
    private static void askWifiName() {
        TcpClient.getInstance().sendData(CommandSendUtils.getNormalCommand("GET_WIFI_NAME"));
    }

    private static String readFrame(InputStream in) throws Exception {
        StringBuilder frame = new StringBuilder();
        // A frame ends at the blank line, that is "\n\n"; at end of stream the partial text read
        // so far is returned.
        while (!frame.toString().endsWith("\n\n")) {
            int b = in.read();
            if (b == -1) break;
            frame.append((char) b);
        }
        return frame.toString();
    }

    @Test
    public void framesGoToTheGatewayAndRepliesReachTheListeners() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.gateway = 0x0100007F; // the device: 127.0.0.1 on this machine
        // The phone's own address is set to the same loopback value as the gateway.
        dhcpInfo.ipAddress = 0x0100007F;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcpInfo);

        TcpClient client = TcpClient.getInstance();
        TcpClient.SocketListener listener = client.addListener(new TcpMessageListener() {
            @Override
            public void getWifiSSid(String ssid) {
                heard.add("ssid " + ssid);
            }

            @Override
            public void onSetWifiPwd(boolean result) {
                heard.add("pwd " + result);
            }

            @Override
            public void versionNameString(String version, int id) {
                heard.add("version " + version + " " + id);
            }

            @Override
            public void busy() {
                heard.add("busy");
            }
        });
        try (ServerSocket device = new ServerSocket()) {
            device.setReuseAddress(true);
            // The client is expected to connect to the gateway on port 9100, so the test listens
            // there.
            device.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 9100));
            client.start(state -> {
            });
            try (Socket link = device.accept()) {
                client.sendData(CommandSendUtils.getNormalCommand("GET_WIFI_NAME"));
                client.sendData(CommandSendUtils.getCommand("PASSWORD", "secret123"));
                InputStream in = link.getInputStream();
                // A command with no data goes out as DATA:1.
                assertEquals("ACTION:GET_WIFI_NAME\nDATA:1\n\n", readFrame(in));
                assertEquals("ACTION:PASSWORD\nDATA:secret123\n\n", readFrame(in));

                OutputStream out = link.getOutputStream();
                // Four framed replies and a bare "busy" line arrive in one write, so the client
                // has to split them itself.
                out.write(("ACTION:GET_WIFI_NAME\nDATA:TV-to-WiFi_1:a\n\n"
                        + "ACTION:PASSWORD\nDATA:FAILED\n\n"
                        + "ACTION:GET_VERSION\nDATA:65541\n\n"
                        + "ACTION:GET_VERSION\nDATA:null\n\n"
                        + "busy\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Only four entries are awaited because the GET_VERSION reply with DATA:null gives
                // no callback, which makes "busy" the fourth entry.
                DeviceOnWifi.await(() -> heard.size() >= 4);
            } finally {
                client.close();
                client.removeListener(listener);
            }
        }
        // 65541 is reported as "1.0.5" together with the raw number, and a PASSWORD reply of
        // FAILED becomes false.
        assertEquals(List.of("ssid TV-to-WiFi_1:a", "pwd false", "version 1.0.5 65541", "busy"), heard);
    }

    @Test
    public void aSecondStartWhileConnectingOrAStartRightAfterACloseKeepsOneLink() throws Exception {
        DeviceOnWifi.startFree();
        TcpClient client = TcpClient.getInstance();
        TcpClient.SocketListener listener = client.addListener(new TcpMessageListener() {
            @Override
            public void getWifiSSid(String ssid) {
                heard.add(ssid);
            }
        });
        try {
            client.start(state -> {
            });
            // A second start right after the first must still leave one reader thread and one
            // answer per question.
            client.start(state -> {
            });
            askWifiName();
            DeviceOnWifi.await(() -> heard.size() == 1 && alive("TcpClient$InThread") == 1);

            // the closed link's threads leave the new one alone
            client.close();
            client.start(state -> {
            });
            askWifiName();
            DeviceOnWifi.await(() -> heard.size() == 2 && alive("TcpClient$OutThread") == 1 && alive("TcpClient$InThread") == 1);
            askWifiName();
            // A third answer shows the new link still works after the old threads have gone.
            DeviceOnWifi.await(() -> heard.size() == 3);
        } finally {
            client.close();
            client.removeListener(listener);
            Device.stop();
        }
    }

    @Test
    public void listenersMayLeaveInTheirOwnCallback() throws Exception {
        DeviceOnWifi.startFree();
        TcpClient client = TcpClient.getInstance();
        // Two listeners each remove themselves inside their callback; hearing both shows that
        // removal during dispatch neither skips the other listener nor throws.
        for (int i = 0; i < 2; i++) {
            client.addListener(new TcpMessageListener() {
                @Override
                public void getWifiSSid(String ssid) {
                    heard.add(ssid);
                    client.removeListener(this);
                }
            });
        }
        try {
            client.start(state -> {
            });
            askWifiName();
            DeviceOnWifi.await(() -> heard.size() == 2);
        } finally {
            client.close();
            Device.stop();
        }
    }
}
