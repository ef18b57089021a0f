/*
 * Drives the home screen's remote-control pages against a device started on Wi-Fi, counting
 * successful plays through a listener on the shared UDP remote utility. The learned-button list is
 * written to SPUtils before the activity is built, so the activity sees it at setup. The test then
 * taps from the open page to the main page, presses one learned and one unlearned key, visits the
 * number page, and closes the remote, checking which fragment is shown at each step. tearDown
 * releases the listener, socket, activity, stored list and device, because the singleton and
 * preferences outlive a single test.
 */
package com.velmetec.videotrans.ui.activity;

import static org.junit.Assert.assertEquals;
import static standin.device.DeviceOnWifi.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.SPUtils;
import com.oblezo.bluelight.LightsHost;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.ui.fragment.IRMainFragment;
import com.velmetec.videotrans.ui.fragment.IRNumberFragment;
import com.velmetec.videotrans.ui.fragment.OpenRemoteControlFragment;
import com.velmetec.videotrans.utils.RemoteControlUDPSocketUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import standin.device.Device;
import standin.device.DeviceOnWifi;

/** The LAN remote on the home screen, played over UDP 8090 against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class HomeRemoteTest {
    /**
     * Stays null if the test fails before the activity is built, which is why tearDown checks it.
     */
    private ActivityController<HomeActivity> controller;
    /**
     * Keeps the object returned by addListener so tearDown removes exactly the one that was
     * registered.
     */
    private RemoteControlUDPSocketUtils.SocketListener listener;

    @After
    public void tearDown() {
        // The UDP utility is a process-wide singleton, so a listener left behind would keep
        // counting plays in later tests.
        RemoteControlUDPSocketUtils.getInstance().removeListener(listener);
        RemoteControlUDPSocketUtils.getInstance().closeUdp();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        SPUtils.getInstance().remove("study_button_list");
        Device.stop();
    }


    /**
     * Matches on the exact class, so a subclass is not found; fails with the class's simple name
     * when the fragment manager holds no such page.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == type) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private void tap(Fragment page, int id) {
        // performClick returns true only when a click listener handled the click, so this also
        // proves the view is wired.
        assertTrue(page.requireView().findViewById(id).performClick());
        // Runs the tasks the click posted, such as fragment show and hide, before the caller
        // checks visibility.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remotePagesPlayLearnedKeysOnTheFirstPressAndHintUnlearnedOnes() throws Exception {
        DeviceOnWifi.startFree();
        // Twenty zeros with index 11 set to 1, stored as "[0, 0, ..., 1, ...]" by Arrays.toString;
        // only button 11 counts as learned, so bt_11 plays and bt_12 does not.
        Integer[] learned = new Integer[20];
        java.util.Arrays.fill(learned, 0);
        learned[11] = 1;
        SPUtils.getInstance().put("study_button_list", java.util.Arrays.toString(learned));
        // Incremented from the socket utility's callback and read by await's polling, hence an
        // atomic counter.
        AtomicInteger played = new AtomicInteger();
        listener = RemoteControlUDPSocketUtils.getInstance().addListener(new RemoteControlUDPSocketUtils.SocketListener() {
            @Override
            public void playSuccess() {
                played.incrementAndGet();
            }

            @Override
            public void playError() {
            }
        });
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // Lets the fragment transactions posted during setup run before page() looks the fragments
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        OpenRemoteControlFragment open = page(OpenRemoteControlFragment.class);
        IRMainFragment main = page(IRMainFragment.class);
        IRNumberFragment number = page(IRNumberFragment.class);
        assertTrue(open.isVisible() && main.isHidden());

        tap(open, R.id.iv_open_remote);
        assertTrue(main.isVisible() && open.isHidden());
        assertEquals(View.VISIBLE, main.requireView().findViewById(R.id.iv_close).getVisibility());
        tap(main, R.id.bt_11);
        // Polls until the device's reply has raised the count to one, proving the first press of a
        // learned key plays.
        await(() -> played.get() == 1);
        tap(main, R.id.bt_12);
        // An unlearned key plays nothing and shows the learn hint as the last toast instead.
        assertEquals(controller.get().getString(R.string.app_learn_tips), LightsHost.lastToast());

        tap(main, R.id.bt_num);
        assertTrue(number.isVisible() && main.isHidden());
        tap(number, R.id.iv_return);
        assertTrue(main.isVisible());
        tap(main, R.id.iv_close);
        assertTrue(open.isVisible() && main.isHidden());
    }
}
