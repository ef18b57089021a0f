/*
 * Drives the Wi-Fi and admin password screens and the menu that opens them under Robolectric,
 * against the device that DeviceOnWifi.startFree starts. A password change counts as done when the
 * screen starts ConnectActivity. Tests that use the device share the TcpClient singleton, so
 * tearDown closes it and stops the Device after every test. awaitConnectScreen advances the main
 * looper's clock in steps and polls the next started activity, so a start that is posted with a
 * delay still gets run and seen.
 */
package com.velmetec.videotrans.ui.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.device.DeviceOnWifi.await;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velmetec.videotrans.R;
import com.velmetec.videotrans.ui.activity.ConnectActivity;
import com.velmetec.videotrans.utils.TcpClient;
import com.velmetec.videotrans.utils.TcpMessageListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.device.Device;
import standin.device.DeviceOnWifi;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @After
    public void tearDown() {
        // Closing the shared client and stopping the device keeps one test's link and device state
        // from reaching the next test.
        TcpClient.getInstance().close();
        Device.stop();
    }

    private static void awaitConnectScreen(Activity screen) throws InterruptedException {
        // Each poll moves the scheduler clock on by 250 ms, so work the screen posts for later
        // runs while the wait goes on.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // the success dialog waits 3 s
            // peekNextStartedActivity leaves the intent in place, so a later
            // getNextStartedActivity can still read it; any other target keeps the wait going.
            Intent next = shadowOf(screen).peekNextStartedActivity();
            return next != null && ConnectActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void passwordsAreCancelledSetAndKeptByTheDevice() throws Exception {
        DeviceOnWifi.startFree();
        // The device has a Wi-Fi password: the box starts checked; unchecking it cancels the password.
        ChangeWiFiPasswordActivity wifi = Robolectric.buildActivity(ChangeWiFiPasswordActivity.class).setup().get();
        // The click below only makes sense once the edit area is shown, so the test waits for it
        // rather than assuming the first frame has it.
        await(() -> wifi.findViewById(R.id.ll_edit).getVisibility() == View.VISIBLE);
        wifi.findViewById(R.id.iv_check).performClick();
        assertEquals(View.GONE, wifi.findViewById(R.id.ll_edit).getVisibility());
        wifi.findViewById(R.id.bt_reset_password).performClick();
        // Idling runs the posted work, so the confirm dialog exists before getLatestDialog reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        awaitConnectScreen(wifi);

        // Now it has none: the empty password matches, and a new one is set.
        AtomicBoolean open = new AtomicBoolean();
        // pwdCorrect is heard through a listener on the shared client rather than read from the
        // view, and the listener is removed as soon as it fires so it does not outlive this step.
        TcpClient.SocketListener listener = TcpClient.getInstance().addListener(new TcpMessageListener() {
            @Override
            public void pwdCorrect() {
                open.set(true);
            }
        });
        ChangeWiFiPasswordActivity again = Robolectric.buildActivity(ChangeWiFiPasswordActivity.class).setup().get();
        await(open::get);
        TcpClient.getInstance().removeListener(listener);
        // Before any input the reset button must be disabled; the check box and a new password
        // come next.
        assertFalse(again.findViewById(R.id.bt_reset_password).isEnabled());
        again.findViewById(R.id.iv_check).performClick();
        ((EditText) again.findViewById(R.id.et_password_two)).setText("newpass12");
        again.findViewById(R.id.bt_reset_password).performClick();
        awaitConnectScreen(again);

        // "newadmin1" has nine characters, which clears the eight-character minimum the last test
        // checks.
        ChangeAdminPasswordActivity admin = Robolectric.buildActivity(ChangeAdminPasswordActivity.class).setup().get();
        ((EditText) admin.findViewById(R.id.et_password_two)).setText("newadmin1");
        admin.findViewById(R.id.bt_reset_password).performClick();
        awaitConnectScreen(admin);
    }

    @Test
    public void confirmOnTheSuccessDialogOpensTheConnectScreenOnce() throws Exception {
        DeviceOnWifi.startFree();
        ChangeWiFiPasswordActivity wifi = Robolectric.buildActivity(ChangeWiFiPasswordActivity.class).setup().get();
        await(() -> wifi.findViewById(R.id.ll_edit).getVisibility() == View.VISIBLE);
        ((EditText) wifi.findViewById(R.id.et_password_two)).setText("newpass12");
        wifi.findViewById(R.id.bt_reset_password).performClick();
        // The latest dialog is polled until it has a confirm button, so a dialog without one is
        // not taken for the success dialog.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        // getNextStartedActivity consumes the intent, so the null check below only sees starts
        // made after the confirm click.
        assertEquals(ConnectActivity.class.getName(), shadowOf(wifi).getNextStartedActivity().getComponent().getClassName());
        // Three seconds of scheduler time let any delayed start run; null afterwards shows the
        // Connect screen was started just once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(wifi).getNextStartedActivity());
    }

    @Test
    public void menuOpensBothPasswordScreens() {
        // No device is needed here: the menu only starts activities, which Robolectric records
        // instead of launching.
        ChangePasswordActivity menu = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        assertEquals(menu.getString(R.string.app_change_password), ((TextView) menu.findViewById(R.id.tv_title)).getText().toString());
        menu.findViewById(R.id.ll_wifi).performClick();
        assertEquals(ChangeWiFiPasswordActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.ll_admin).performClick();
        assertEquals(ChangeAdminPasswordActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adminPasswordNeedsEightCharactersAndCanBeShown() throws Exception {
        DeviceOnWifi.startFree();
        ChangeAdminPasswordActivity screen = Robolectric.buildActivity(ChangeAdminPasswordActivity.class).setup().get();
        EditText password = screen.findViewById(R.id.et_password_two);
        // "  short  " is nine characters with its spaces but five without, so getting no dialog
        // shows the length is judged on trimmed text; " 12345678 " trims to exactly eight and does
        // get a dialog.
        password.setText("  short  ");
        screen.findViewById(R.id.bt_reset_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        password.setText(" 12345678 ");
        screen.findViewById(R.id.bt_reset_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        screen.findViewById(R.id.iv_password_two).performClick();
        assertEquals(PasswordTransformationMethod.getInstance(), password.getTransformationMethod());
        // getCreatedFromResId reports which drawable resource the ImageView's drawable was made
        // from, because the drawables themselves cannot be compared directly.
        assertEquals(R.drawable.icon_unshow, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.iv_password_two)).getDrawable()).getCreatedFromResId());
    }
}
