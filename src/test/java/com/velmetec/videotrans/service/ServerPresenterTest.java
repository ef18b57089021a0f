/*
 * Starts the presenter's server against a shadowed Wi-Fi DHCP address, then checks it over a raw
 * socket. The listener's callbacks append to one event list that the test polls for each expected
 * count. Between start and stop the test writes an archive to external storage and expects it back
 * from /file.
 */
package com.velmetec.videotrans.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.device.DeviceOnWifi;

@RunWith(RobolectricTestRunner.class)
public class ServerPresenterTest {

    /**
     * Filled by the listener in call order: "started <ip>", "stopped" or "error <text>".
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Sends a bare HTTP/1.1 GET to the fixed port and reads until the server closes the stream.
     * ISO-8859-1 maps each byte to one char, so headers and body compare exactly.
     */
    private String get(String path) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 8200)) {
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: phone\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toString("ISO-8859-1");
        }
    }

    private void waitFor(int count) throws InterruptedException {
        DeviceOnWifi.await(() -> events.size() >= count);
        // Checks for exactly count after the wait, so an extra event, such as an error, fails the
        // test.
        assertEquals(count, events.size());
    }

    @Test
    public void servesTheUpdateArchiveAtFileUntilStopped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcpInfo = new DhcpInfo();
        // The started event below is expected to report this DHCP address as the dotted string
        // 127.0.0.1.
        dhcpInfo.ipAddress = 0x0100007F;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcpInfo);
        ServerPresenter presenter = new ServerPresenter(context, new OnServerChangeListener() {
            @Override
            public void onServerStarted(String ip) {
                events.add("started " + ip);
            }

            @Override
            public void onServerStopped() {
                events.add("stopped");
            }

            @Override
            public void onServerError(String error) {
                events.add("error " + error);
            }
        });
        presenter.startServer(context);
        waitFor(1);
        assertEquals("started 127.0.0.1", events.get(0));

        // Written after the server has started, so it is looked up at request time.
        File archive = new File(Environment.getExternalStorageDirectory(), "cache/update.tar.gz");
        archive.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(archive)) {
            out.write("firmware bytes".getBytes(StandardCharsets.US_ASCII));
        }
        String reply = get("/file");
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(reply, reply.contains("Content-Disposition: attachment;filename=update.tar.gz\r\n"));
        // "firmware bytes" is 14 ASCII bytes: 8 + 1 + 5.
        assertTrue(reply, reply.contains("Content-Length: 14\r\n"));
        // The body follows the blank line and is the file's exact content.
        assertTrue(reply, reply.endsWith("\r\n\r\nfirmware bytes"));

        presenter.stopServer(context);
        waitFor(2);
        assertEquals("stopped", events.get(1));
        // Runs after the stopped event has arrived.
        presenter.unregister(context);
    }
}
