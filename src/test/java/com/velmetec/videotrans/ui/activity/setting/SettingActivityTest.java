/*
 * Drives SettingActivity, ResetSettingActivity and ConnectionManagementActivity against the device
 * that DeviceOnWifi starts. Each test waits in real time for what an action leaves behind: a
 * started ConnectActivity, a toast, a reboot callback, or a filled list. Storage permissions are
 * granted before each test. tearDown destroys the activity held in controller, closes the
 * TcpClient singleton and stops the device, so no link outlives a test. loading treats any visible
 * fragment as a loader still on screen.
 */
package com.velmetec.videotrans.ui.activity.setting;

import static standin.device.DeviceOnWifi.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.oblezo.bluelight.LightsHost;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.ui.activity.ConnectActivity;
import com.velmetec.videotrans.utils.LibVideo;
import com.velmetec.videotrans.utils.TcpClient;
import com.velmetec.videotrans.utils.TcpMessageListener;
import com.velmetec.videotrans.utils.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.device.Device;
import standin.device.DeviceOnWifi;

/** SettingActivity and the screens it opens, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private ActivityController<?> controller;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted before any screen is built, so a screen that checks
        // them finds them already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // controller stays null when a test fails before building its activity, and this check
        // lets tearDown still close the client and stop the device.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        TcpClient.getInstance().close();
        Device.stop();
    }


    /**
     * Returns true as soon as one fragment in the support manager is visible, and false when there
     * are none or none is shown.
     */
    private static boolean loading(androidx.fragment.app.FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void updateRunsEndToEndOverHttpAndOpensConnect() throws Exception {
        // The update tests differ only in the version the device reports: 65541 leads to the
        // update and the Connect screen, and 65542 leads to the no-update message.
        DeviceOnWifi.startFree("version=65541");
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity setting = (SettingActivity) controller.get();
        setting.findViewById(R.id.ll_update).performClick();
        await(() -> {
            Intent next = shadowOf(setting).peekNextStartedActivity();
            return next != null && ConnectActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The settings screen finishes itself after starting the Connect screen.
        assertTrue(setting.isFinishing());
    }

    @Test
    public void currentFirmwareShowsTheNoUpdateMessage() throws Exception {
        DeviceOnWifi.startFree("version=65542");
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity setting = (SettingActivity) controller.get();
        setting.findViewById(R.id.ll_update).performClick();
        // The expected text is built with the same format string and Util.getVersionName, so the
        // test does not depend on how 65542 is rendered.
        String expected = String.format(setting.getString(R.string.app_no_update_tips), Util.getVersionName(65542));
        await(() -> expected.equals(LightsHost.lastToast()));
    }

    @Test
    public void rebootAsksThenSendsTheCommandAndClosesTheLoader() throws Exception {
        DeviceOnWifi.startFree();
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity setting = (SettingActivity) controller.get();
        AtomicBoolean rebooted = new AtomicBoolean();
        // The listener is added before the click so that the device's reply cannot arrive unheard.
        TcpClient.SocketListener listener = TcpClient.getInstance().addListener(new TcpMessageListener() {
            @Override
            public void onRxReboot(boolean result) {
                rebooted.set(result);
            }
        });
        setting.findViewById(R.id.ll_reboot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        // Both conditions must hold together: the reboot reply was true and no loader fragment is
        // still visible.
        await(() -> rebooted.get() && !loading(setting));
        TcpClient.getInstance().removeListener(listener);
    }

    @Test
    public void resetSendsControlResetAndShowsTheResult() throws Exception {
        DeviceOnWifi.startFree();
        controller = Robolectric.buildActivity(ResetSettingActivity.class).setup();
        ResetSettingActivity reset = (ResetSettingActivity) controller.get();
        reset.findViewById(R.id.bt_reset_password).performClick();
        await(() -> reset.getString(R.string.vtpw_reset_done).equals(LightsHost.lastToast()) && !loading(reset));
    }

    @Test
    public void connectionManagementListsThePhonesTheDeviceReports() throws Exception {
        DeviceOnWifi.startFree();
        // The connection list comes from LibVideo's link, so that link is started and awaited
        // before the screen is built.
        LibVideo video = LibVideo.getInstance();
        video.initVideoData();
        video.startSocket(Util.getIpAddress(RuntimeEnvironment.getApplication()));
        try {
            await(video::isServerConnect);
            controller = Robolectric.buildActivity(ConnectionManagementActivity.class).setup();
            ConnectionManagementActivity screen = (ConnectionManagementActivity) controller.get();
            RecyclerView list = screen.findViewById(R.id.rv_device_list);
            // The device reports one phone here; the loader must also be gone before the rows are
            // read.
            await(() -> list.getAdapter().getItemCount() == 1 && !loading(screen));
            // Measuring and laying out the list makes it create its row views; without this,
            // getChildAt(0) would return null.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 1000);
            String name = ((TextView) list.getChildAt(0).findViewById(R.id.tv_device)).getText().toString();
            assertTrue(name, name.contains("-"));
        } finally {
            // Closing in finally keeps the LibVideo singleton's socket from outliving a failed
            // test.
            video.closeSocket(0);
        }
    }
}
