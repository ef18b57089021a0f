/*
 * Runs the splash screen through each outcome, with DeviceOnWifi deciding what answers at the
 * Wi-Fi gateway: no device, Wi-Fi off, a busy device, a linked device, a receiver needing new
 * credentials, and a splash left early. The splash relies on two singletons, LibVideo's video link
 * and TcpClient's control link, so setUp closes both and waits for the control writer thread to
 * end, and tearDown closes them again. The device and links run on real threads while main-looper
 * time is advanced by idle, so tests poll with await or sleep for network results and then idle
 * past the splash's timed check. Every splash built is recorded so tearDown can destroy it.
 */
package com.velmetec.videotrans.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.device.DeviceOnWifi.await;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.oblezo.bluelight.LightsHost;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.utils.LibVideo;
import com.velmetec.videotrans.utils.TcpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.device.Device;
import standin.device.DeviceOnWifi;

/** The splash with the stand-in device at the Wi-Fi gateway, storage granted. */
@RunWith(RobolectricTestRunner.class)
public class VideoTransSplashActivityTest {

    @Before
    public void setUp() throws InterruptedException {
        // The order is: video link closed, permissions granted, control link closed, then wait for
        // its writer thread to stop.
        LibVideo.getInstance().closeSocket(1); // no link left from an earlier test
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TcpClient.getInstance().close();
        awaitNoControlLink();
    }

    /** The control link's writer ends once closed, or after three tries a second apart at an empty gateway. */
    private static void awaitNoControlLink() throws InterruptedException {
        // Threads are matched by the nested class's binary name, so any live TcpClient writer,
        // from whatever test, blocks progress.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("TcpClient$OutThread")));
    }

    @After
    public void tearDown() {
        // Destroys every splash a test built, including the earlier ones in multi-step tests.
        for (ActivityController<VideoTransSplashActivity> splash : started) {
            splash.pause().stop().destroy(); // each stops listening to the device
        }
        TcpClient.getInstance().close();
        LibVideo.getInstance().closeSocket(1);
        Device.stop();
    }

    /**
     * Filled by start(); tests that build a splash directly are not in it and do not go through
     * this loop.
     */
    private final List<ActivityController<VideoTransSplashActivity>> started = new ArrayList<>();

    private VideoTransSplashActivity start() {
        started.add(Robolectric.buildActivity(VideoTransSplashActivity.class).setup());
        // Returns the newest controller's activity, which start() has just added.
        return started.get(started.size() - 1).get();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock without waiting in real time, running delayed posts
        // such as the splash's check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String tips() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog is closed; a missing dialog or tv_tips makes this throw
        // instead.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.tv_tips)).getText().toString();
    }

    @Test
    public void theSplashSaysWhenThereIsNoWifiNoDeviceOrABusyOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DeviceOnWifi.start(""); // Wi-Fi up, no device at the gateway
        VideoTransSplashActivity splash = start();
        // 2100 ms runs just past the splash's 2 s check, after which the no-device tip is shown.
        idle(2100);
        assertEquals(splash.getString(R.string.tip_no_device), tips());
        awaitNoControlLink(); // so it can't pick up the next device twice
        ShadowDialog.getLatestDialog().dismiss();

        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        splash = start();
        // With Wi-Fi disabled the tip appears at once, so 10 ms of looper time is enough.
        idle(10);
        assertEquals(splash.getString(R.string.wifi_disconnect), tips()); // its button ends the process
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);

        DeviceOnWifi.startFree("busy=true");
        String busy = start().getString(R.string.set_rx_ssid_pwd_busy);
        // A busy device is reported with a toast rather than a dialog, after a real network round
        // trip, hence await.
        await(() -> busy.equals(LightsHost.lastToast()));
    }

    @Test
    public void aSplashLeftBeforeItsCheckOpensNothing() throws Exception {
        DeviceOnWifi.startFree();
        ActivityController<VideoTransSplashActivity> splash = Robolectric.buildActivity(VideoTransSplashActivity.class).setup();
        // Polls in real time for at most 100 × 50 ms = 5 s, stopping early once the link is up.
        for (int i = 0; i < 100 && !LibVideo.getInstance().isServerConnect(); i++) {
            Thread.sleep(50); // the video link comes up in real time, within the splash's 2 s
        }
        splash.pause().stop().destroy(); // Back
        // Idling past the check after destroy must start nothing, so a destroyed splash never
        // opens the home screen.
        idle(2100);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    /** Resumed again, as after a permission prompt, the splash hears each answer once. */
    @Test
    public void aResumedSplashHearsTheDeviceOnce() throws Exception {
        DeviceOnWifi.startFree("busy=true");
        start();
        await(() -> ShadowToast.shownToastCount() > 0);
        // The number of toasts from the first answer; the second query must add exactly as many,
        // so doubling shows the device's answer was handled once per query and not twice.
        int first = ShadowToast.shownToastCount();
        started.get(0).pause().resume(); // asks the device its type again
        await(() -> ShadowToast.shownToastCount() > first);
        assertEquals(2 * first, ShadowToast.shownToastCount());
    }

    @Test
    public void aLinkedDeviceOpensTheHomeScreen() throws Exception {
        DeviceOnWifi.startFree();
        VideoTransSplashActivity splash = start();
        for (int i = 0; i < 100 && !LibVideo.getInstance().isServerConnect(); i++) {
            Thread.sleep(50); // the video link comes up in real time, within the splash's 2 s
        }
        idle(2100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anRxDeviceTakesANewWifiNameAndPasswordThenReboots() throws Exception {
        DeviceOnWifi.startFree("type=RX");
        VideoTransSplashActivity splash = start();
        // A receiver answers with a credentials dialog that has an SSID field; polled because the
        // answer arrives over the network.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.et_ssid) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        idle(2100); // the splash's check: a receiver sends no picture, so its dialog stays
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertSame(dialog, ShadowDialog.getLatestDialog());
        EditText ssid = dialog.findViewById(R.id.et_ssid);
        EditText password = dialog.findViewById(R.id.et_password);
        // A name of only a space is rejected with wifi_name_invalidate.
        ssid.setText(" ");
        dialog.findViewById(R.id.bt_confirm).performClick();
        assertEquals(splash.getString(R.string.wifi_name_invalidate), LightsHost.lastToast());
        ssid.setText("Studio RX");
        // "abc1234" has 7 characters and is rejected with wifi_password_invalidate while the
        // dialog stays open.
        password.setText("abc1234");
        dialog.findViewById(R.id.bt_confirm).performClick();
        assertEquals(splash.getString(R.string.wifi_password_invalidate), LightsHost.lastToast());
        assertTrue(dialog.isShowing());
        password.setText("goodpass99");
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The device writes the commands it receives to System.out; capturing it lets the test
        // check what was sent.
        System.setOut(new PrintStream(log, true)); // the device's log
        try {
            dialog.findViewById(R.id.bt_confirm).performClick();
            await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Restored and echoed in finally, so the console comes back and the log stays visible
            // even if await fails.
            System.setOut(console);
            System.out.print(log);
        }
        assertEquals(splash.getString(R.string.tip_rx_reboot_success), tips());
        // (?s) lets .* span newlines; the log must show WIFI_NAME, PASSWORD and REBOOT received in
        // that order, with the entered values.
        assertTrue(log.toString(), log.toString().matches("(?s).*<- WIFI_NAME Studio RX\n.*<- PASSWORD goodpass99\n.*<- REBOOT.*"));
    }
}
