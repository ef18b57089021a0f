/*
 * Exercises the home screen's settings panel and update flow against a device started on Wi-Fi,
 * optionally with settings strings. The first test picks a channel (through a confirm dialog), a
 * bit rate and a Wi-Fi password, waiting each time until the panel marks the device's accepted
 * value. It then rebuilds the activity while the device keeps running, so the selections must come
 * back from the device. The second test starts the device with a firmware version, runs the
 * upgrade from home, and checks the confirm tip, the FIRMWARE static, the About screen and the
 * success tip. The dialog helpers treat the newest fragment as the open dialog.
 */
package com.velmetec.videotrans.ui.activity;

import static org.junit.Assert.assertEquals;
import static standin.device.DeviceOnWifi.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.oblezo.bluelight.LightsHost;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.ui.activity.setting.SettingActivity;
import com.velmetec.videotrans.utils.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import standin.device.Device;
import standin.device.DeviceOnWifi;

/** The home settings panel's device items, the update and About, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {
    /**
     * Replaced by each open() call, so tearDown only ends the most recently built activity.
     */
    private ActivityController<HomeActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.get().finishAll();
            controller.pause().stop().destroy();
        }
        Device.stop();
    }


    private HomeActivity start(String... settings) throws Exception {
        // The settings reach the device before the activity exists, so its first queries already
        // see them.
        DeviceOnWifi.startFree(settings);
        return open();
    }

    private HomeActivity open() {
        // Builds a fresh home screen against whatever device is running; reopening this way leaves
        // the device's stored values in place.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller.get();
    }

    /** The newest dialog's view. */
    private static View dialog(HomeActivity home) {
        List<Fragment> shown = home.getSupportFragmentManager().getFragments();
        // Relies on the fragment list putting the most recently added fragment last; the view is
        // null if that fragment has none.
        return shown.get(shown.size() - 1).getView();
    }

    /** Whether the newest dialog shows this text. */
    private static boolean tips(HomeActivity home, int text) {
        View last = dialog(home);
        // Returns false rather than throwing when there is no view or no tv_tips, so await can
        // keep polling until the dialog appears.
        TextView tips = last == null ? null : last.findViewById(R.id.tv_tips);
        return tips != null && home.getString(text).contentEquals(tips.getText());
    }

    @Test
    public void deviceItemsKeepTheValueTheDeviceAccepts() throws Exception {
        HomeActivity home = start();
        View panel = home.findViewById(R.id.root_setting);
        home.findViewById(R.id.rb_setting).performClick();
        // Opening the panel queries the device; the auto channel becomes selected only once its
        // answer arrives.
        await(() -> panel.findViewById(R.id.tv_wifi_chanel_auto).isSelected());
        assertEquals("TV-to-WiFi_test", ((TextView) panel.findViewById(R.id.tv_wifi_name)).getText().toString());

        panel.findViewById(R.id.tv_wifi_chanel_165).performClick();
        // Channel 165 first asks for confirmation; idling shows that dialog so its confirm button
        // can be found.
        shadowOf(Looper.getMainLooper()).idle();
        dialog(home).findViewById(R.id.bt_confirm).performClick();
        await(() -> panel.findViewById(R.id.tv_wifi_chanel_165).isSelected());
        // The bit rate takes effect without a dialog and is selected once the device accepts it.
        panel.findViewById(R.id.tv_bit_rate_4M).performClick();
        await(() -> panel.findViewById(R.id.tv_bit_rate_4M).isSelected());

        // a Wi-Fi password under 8 characters is refused before anything is sent
        panel.findViewById(R.id.tv_wifi_pwd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View pwd = dialog(home);
        ((TextView) pwd.findViewById(R.id.et_password)).setText("short");
        pwd.findViewById(R.id.bt_confirm).performClick();
        assertEquals(home.getString(R.string.wifi_pwd_invalidate), LightsHost.lastToast());
        ((TextView) pwd.findViewById(R.id.et_password)).setText("longer-password");
        pwd.findViewById(R.id.bt_confirm).performClick();
        await(() -> "longer-password".contentEquals(((TextView) panel.findViewById(R.id.tv_wifi_pwd)).getText()));

        // the values come back from the device when the panel opens again
        controller.pause().stop().destroy();
        home = open();
        View again = home.findViewById(R.id.root_setting);
        home.findViewById(R.id.rb_setting).performClick();
        await(() -> again.findViewById(R.id.tv_wifi_chanel_165).isSelected() && again.findViewById(R.id.tv_bit_rate_4M).isSelected());

        home.findViewById(R.id.btn_device_setting).performClick();
        // getNextStartedActivity returns the recorded intent without launching SettingActivity.
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateFromHomeRunsEndToEndAndAboutShowsTheFirmware() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = start("version=65541");
        home.findViewById(R.id.btn_test_upgrade).performClick();
        await(() -> tips(home, R.string.app_confirm_upgrade));
        // FIRMWARE is set from the version the device reports, formatted by Util.getVersionName,
        // so the test compares the same formatting rather than a literal string.
        assertEquals(Util.getVersionName(65541), HomeActivity.FIRMWARE);
        Intent about = new Intent(home, AboutActivity.class);
        // About is built on its own and reads the static value, so it shows the firmware without
        // any device traffic.
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(((TextView) aboutScreen.findViewById(R.id.tv_firmwave)).getText().toString().contains(HomeActivity.FIRMWARE));

        // bt_right on the confirm dialog starts the upgrade; success is shown by a later dialog
        // with app_upgrade_success.
        dialog(home).findViewById(R.id.bt_right).performClick();
        await(() -> tips(home, R.string.app_upgrade_success));
    }
}
