/*
 * Runs the IR learning screen and reads the line commands it writes. The IR endpoint is either a
 * ServerSocket on port 8080 of this machine, made the Wi-Fi gateway, or the device that
 * DeviceOnWifi starts. The link lives in IRSocketUtils' static socketServer and learned keys live
 * in SPUtils, so freshIrLink resets both before each test. A typical test builds the activity,
 * accepts its connection, and waits for the app's writer. It then checks each command line in
 * order and reads learned slots from Util.getRegexStudyKeyedList.
 */
package com.velmetec.videotrans.ui.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.utils.IRSocketUtils;
import com.velmetec.videotrans.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import standin.device.Device;
import standin.device.DeviceOnWifi;

@RunWith(RobolectricTestRunner.class)
public class IRLearningActivityTest {

    @Before
    public void freshIrLink() {
        // each test starts as a new app would, with no IR link left from an earlier test
        ReflectionHelpers.setStaticField(IRSocketUtils.class, "socketServer", null);
        dropSavedValuesCache();
    }

    /** SPUtils keeps the SharedPreferences of the app it first met; a new app reads them anew. */
    private static void dropSavedValuesCache() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(SPUtils.class, "SP_UTILS_MAP").clear();
    }

    /** The app drops what it sends before its IR link is up: wait for the link in real time. */
    private static void awaitIrLink() throws InterruptedException {
        // DeviceOnWifi.await polls in real time; this is needed because the link is set up on a
        // socket thread that advancing the looper clock does not run.
        DeviceOnWifi.await(() -> ReflectionHelpers.getField(IRSocketUtils.getInstance(), "mWriter") != null);
    }

    private static void touch(View view, float x, float y) {
        // Both events carry the same down time, as one gesture needs, and the up is stamped 50 ms
        // later; idling afterwards runs what the view posts in response.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's IR port, 8080, on this machine, made the Wi-Fi gateway. */
    private static ServerSocket irPortOfTheDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.gateway = 0x0100007F; // the device: 127.0.0.1 on this machine
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcpInfo);
        ServerSocket device = new ServerSocket();
        // Address reuse lets the next test bind 8080 again while the previous test's socket is
        // still closing.
        device.setReuseAddress(true);
        device.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8080));
        // With this timeout, accept throws after five seconds instead of hanging if the app never
        // connects.
        device.setSoTimeout(5000);
        return device;
    }

    @Test
    public void learnsPlaysAndDeletesKeysOverTheIrLink() throws Exception {
        try (ServerSocket device = irPortOfTheDevice()) {
            ActivityController<IRLearningActivity> controller = Robolectric.buildActivity(IRLearningActivity.class).setup();
            IRLearningActivity activity = controller.get();
            // accept blocks until the activity built above has connected to the gateway.
            try (Socket link = device.accept()) {
                link.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.US_ASCII));
                OutputStream out = link.getOutputStream();
                awaitIrLink();
                // Advancing the looper 600 ms runs what the screen posts once the link is up, so
                // "studyStart" is the first line the device reads.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                assertEquals("studyStart", in.readLine());

                activity.findViewById(R.id.bt_11).performClick();
                assertEquals("REC11", in.readLine().trim());
                // The device answers STARTS and then FINISHF, each ending in CRLF; the app reads
                // the answer on its socket thread, so the learned flag for slot 11 is polled
                // rather than checked at once.
                out.write("STARTS\r\nFINISHF\r\n".getBytes(StandardCharsets.US_ASCII));
                DeviceOnWifi.await(() -> Util.getRegexStudyKeyedList()[11] == 1);
                // Once slot 11 is learned, the same key sends PLAY11 instead of REC11.
                activity.findViewById(R.id.bt_11).performClick();
                assertEquals("PLAY11", in.readLine().trim());

                View circle = activity.findViewById(R.id.bt_remote);
                // A touch at 10% of the width, halfway down, lands on the ring's left side, which
                // the app reports as slot 18.
                touch(circle, circle.getWidth() * 0.1f, circle.getHeight() / 2f);
                assertEquals("REC18", in.readLine().trim());
                // STOPP ends learning without success: the dialog closes and slot 18 stays at 0.
                out.write("STOPP\r\n".getBytes(StandardCharsets.US_ASCII));
                DeviceOnWifi.await(() -> !ShadowDialog.getLatestDialog().isShowing());
                assertEquals(0, Util.getRegexStudyKeyedList()[18]);

                // In edit mode, pressing a learned key asks before deleting it, and confirming
                // clears slot 11.
                activity.findViewById(R.id.tv_edit).performClick();
                assertEquals(activity.getString(R.string.app_exit_edit), ((TextView) activity.findViewById(R.id.tv_edit)).getText().toString());
                activity.findViewById(R.id.bt_11).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
                assertEquals(0, Util.getRegexStudyKeyedList()[11]);

                // Destroying the activity sends "studyStop", the last line the device gets.
                controller.pause().stop().destroy();
                assertEquals("studyStop", in.readLine());
            }
        }
    }

    @Test
    public void aKeyAfterTheDeviceEndedTheIrLinkLinksAgain() throws Exception {
        try (ServerSocket device = irPortOfTheDevice()) {
            ActivityController<IRLearningActivity> controller = Robolectric.buildActivity(IRLearningActivity.class).setup();
            IRLearningActivity activity = controller.get();
            try (Socket link = device.accept()) {
                awaitIrLink();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                assertEquals("studyStart", new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.US_ASCII)).readLine());
            } // the device ends the link
            // The app must see the closed link, shown by mWriter becoming null, before the press;
            // otherwise the press would go to the old writer.
            DeviceOnWifi.await(() -> ReflectionHelpers.getField(IRSocketUtils.getInstance(), "mWriter") == null);
            activity.findViewById(R.id.bt_11).performClick(); // links again; this press is dropped, as before the first link
            // This second accept receives the new connection that the earlier press started.
            try (Socket link = device.accept()) {
                link.setSoTimeout(5000);
                awaitIrLink();
                activity.findViewById(R.id.bt_11).performClick();
                assertEquals("REC11", new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.US_ASCII)).readLine().trim());
                controller.pause().stop().destroy();
            }
        }
    }

    @Test
    public void aKeyLearnedOnTheNumberPageIsKeptAfterAPlayOnTheMainPage() throws Exception {
        DeviceOnWifi.startFree();
        try {
            // Twenty slots with only slot 11 set, saved under study_button_list in the "[0, 0,
            // ...]" text that Arrays.toString makes, so the screen starts with key 11 already
            // learned.
            Integer[] learned = new Integer[20];
            Arrays.fill(learned, 0);
            learned[11] = 1;
            SPUtils.getInstance().put("study_button_list", Arrays.toString(learned));
            ActivityController<IRLearningActivity> controller = Robolectric.buildActivity(IRLearningActivity.class).setup();
            IRLearningActivity activity = controller.get();
            awaitIrLink();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            activity.findViewById(R.id.bt_11).performClick();
            activity.findViewById(R.id.bt_num).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(R.id.bt_3).performClick();
            DeviceOnWifi.await(() -> Util.getRegexStudyKeyedList()[3] == 1);
            shadowOf(Looper.getMainLooper()).idle();
            // one page answers: slot 3 stays learned and one success dialog shows
            assertEquals(1, Util.getRegexStudyKeyedList()[3]);
            // Only dialogs still showing are counted, so a count of 1 means just one page handled
            // the device's answer.
            assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
            controller.pause().stop().destroy();

            // after a restart (nothing cached) a fresh page shows both keys learned
            dropSavedValuesCache();
            controller = Robolectric.buildActivity(IRLearningActivity.class).setup();
            assertEquals(R.drawable.bt_close_study, shadowOf(controller.get().findViewById(R.id.bt_11).getBackground()).getCreatedFromResId());
            assertEquals(R.drawable.bt_num_select, shadowOf(controller.get().findViewById(R.id.bt_num).getBackground()).getCreatedFromResId());
            controller.pause().stop().destroy();
        } finally {
            // Removing the saved list in finally keeps the seeded slot from reaching later tests,
            // even when an assertion fails.
            SPUtils.getInstance().remove("study_button_list");
            Device.stop();
        }
    }
}
