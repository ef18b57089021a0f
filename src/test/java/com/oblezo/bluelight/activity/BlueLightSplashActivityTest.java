/*
 * Robolectric tests of the splash screen's start-up checks. Each test first sets the device
 * conditions: the BLE feature, the Bluetooth adapter state and the GPS provider. It then builds
 * the activity through start() and inspects which activity the splash started, or which request
 * for a result it issued, along with the toast LightsHost last recorded. When every check passes,
 * the splash opens MainActivity directly. With Bluetooth off it asks through
 * ACTION_REQUEST_ENABLE, and with Bluetooth on but GPS off it opens the location settings. Answers
 * go back through receiveResult, followed by an idle of the main looper so that posted work runs
 * before the assertions.
 */
package com.oblezo.bluelight.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.oblezo.bluelight.LightsHost;
import com.oblezo.bluelight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BlueLightSplashActivityTest {
    private Application app;

    @Before
    public void setUp() {
        // LightsHost is installed on the shared application before every test, and the toast
        // assertions later read LightsHost.lastToast.
        app = RuntimeEnvironment.getApplication();
        LightsHost.install(app);
    }

    private ActivityController<BlueLightSplashActivity> start() {
        // setup drives create, start and resume. The idle on the main looper then runs whatever
        // the splash posted, so the started activities are queued before a test reads them.
        ActivityController<BlueLightSplashActivity> controller = Robolectric.buildActivity(BlueLightSplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void everythingOnOpensTheMainScreen() {
        BlueLightSplashActivity splash = start().get();
        // With BLE present and Bluetooth and location left at their defaults, the first plain
        // start is the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutBleItStaysWithAMessage() {
        // Turning off FEATURE_BLUETOOTH_LE must stop the splash at once: it starts no activity and
        // shows the device_has_not_ble toast.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        BlueLightSplashActivity splash = start().get();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(app.getString(R.string.device_has_not_ble), LightsHost.lastToast());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void bluetoothOffAsksToTurnItOnThenLocation() {
        // disable is deprecated, which is why the method suppresses the warning. GPS is switched
        // off as well so that the second half of the test reaches the location prompt.
        BluetoothAdapter.getDefaultAdapter().disable();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        BlueLightSplashActivity splash = start().get();
        ShadowActivity shadow = shadowOf(splash);
        // The enable request is started for a result, so it appears in
        // getNextStartedActivityForResult and not among the plain starts.
        Intent ask = shadow.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());

        // refused: the message, no main screen
        shadow.receiveResult(ask, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.tip_need_ble), LightsHost.lastToast());

        // turned on: next the location settings; still off gives the location message
        BluetoothAdapter.getDefaultAdapter().enable();
        // A fresh splash is built because the first one stays on the refusal. With Bluetooth now
        // on, its first request is the location settings screen.
        BlueLightSplashActivity again = start().get();
        Intent location = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, location.getAction());
        shadowOf(again).receiveResult(location, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.tip_open_gps), LightsHost.lastToast());
        Intent next;
        // Drains the queue of plain starts. Anything left must have no component, which proves the
        // main screen was not opened while GPS is off.
        while ((next = shadowOf(again).getNextStartedActivity()) != null) {
            assertNull(next.getComponent());
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void aReturnFromTheBluetoothPromptOpensTheMainScreenOnce() {
        BluetoothAdapter.getDefaultAdapter().disable();
        ActivityController<BlueLightSplashActivity> controller = start();
        ShadowActivity shadow = shadowOf(controller.get());
        Intent ask = shadow.getNextStartedActivityForResult().intent;
        // the prompt covers the screen while the user turns Bluetooth on
        controller.pause();
        BluetoothAdapter.getDefaultAdapter().enable();
        shadow.receiveResult(ask, Activity.RESULT_OK, null);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Counts every queued start aimed at MainActivity; exactly one must be found.
        int mains = 0;
        Intent next;
        while ((next = shadow.getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                mains++;
            }
        }
        assertEquals(1, mains);
    }
}
