/*
 * Robolectric tests of the Bluetooth scan screen: its start-up checks for LE support, an enabled
 * adapter and location, the permission path that leads to a scan, the device list, and the tap
 * that hands a device to the controller screen. Each test builds new activities on the Application
 * kept by setUp. It advances the main looper with idle so timed scan callbacks run. adapter()
 * reads the shadowed adapter, whose list of LE scan callbacks shows whether a scan is live.
 */
package com.dranoren.btcontroller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranoren.btcontroller.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.slider.SliderPeripheral;
import standin.slider.SliderStandin;

@RunWith(RobolectricTestRunner.class)
public class BTConnectActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Advances the main looper in 50 ms slices so each posted delay fires at its own time; a
     * length that isn't a multiple of 50 rounds up, as 120 runs slices at 0, 50 and 100 for 150 ms
     * in all, and 0 runs nothing.
     */
    private void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * The adapter whose shadow records registered LE scan callbacks; an empty list means no scan
     * is running.
     */
    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Test
    public void missingBleBluetoothOrLocationIsToldOrAskedFor() {
        // Robolectric reports no Bluetooth LE feature by default, so the screen shows its
        // not-supported toast and finishes.
        BTConnectActivity activity = Robolectric.buildActivity(BTConnectActivity.class).setup().get();
        assertEquals(activity.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // With LE declared but the adapter still off, the screen asks once to turn Bluetooth on,
        // under request code 1.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Drops intents started by the earlier activities so the reads below see only this one's.
        shadowOf(app).clearNextStartedActivities();
        activity = Robolectric.buildActivity(BTConnectActivity.class).setup().get();
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(1, enable.requestCode);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        // Bluetooth on and GPS off leaves location as the only missing piece.
        shadowOf(adapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app).clearNextStartedActivities();
        // Registers an activity for the location-settings action so that intent has something to
        // resolve to.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "android.settings";
        settings.activityInfo.name = "LocationSettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), settings);
        Robolectric.buildActivity(BTConnectActivity.class).setup();
        // The location-settings intent is read from the Application's started activities, not from
        // the activity's.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next.getAction());
    }

    @Test
    public void grantingLocationStartsTheScan() throws Exception {
        SliderStandin.install(app);
        Robolectric.buildActivity(BTConnectActivity.class).create(); // the slider powers on and location is granted
        // Location is now denied, so the next screen has to ask for it instead of scanning.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(BTConnectActivity.class).setup();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertNotNull(request);
        // Builds the activity named by the started intent's own component, so the test follows
        // whichever screen asks for the permission.
        Activity ask = Robolectric.buildActivity(Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class), request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(ask).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so every
        // requested permission reads as granted.
        int[] granted = new int[asked.requestedPermissions.length];
        ask.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        // 1500 ms gives the scan time to start once the grant arrives.
        idle(1500);
        // the scan screen that asked is the one now scanning
        assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());
    }

    @Test
    public void showDevicesListsTheSliderOnceAndATapOpensTheController() {
        SliderStandin.install(app);
        BTConnectActivity activity = Robolectric.buildActivity(BTConnectActivity.class).setup().get();
        // Opening the device dialog shows its background and progress bar and starts the scan.
        activity.findViewById(R.id.bt_show_dialog).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_dialog_bg).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pb).getVisibility());
        // Two seconds let the slider's advertisement reach the scan callback.
        idle(2000);
        ListView list = activity.findViewById(R.id.lv_divices);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(SliderPeripheral.NAME, ((TextView) row.findViewById(R.id.bt_device_name)).getText().toString());
        assertEquals(SliderStandin.ADDRESS, ((TextView) row.findViewById(R.id.bt_device_address)).getText().toString());

        // A tap on the background closes the dialog; opening it again must not list the same
        // slider a second time.
        activity.findViewById(R.id.ll_dialog_bg).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_dialog_bg).getVisibility());
        activity.findViewById(R.id.bt_show_dialog).performClick();
        assertEquals(1, list.getAdapter().getCount());

        // Choosing the row opens the controller with the device's name and address, finishes this
        // screen and leaves no scan callback registered.
        list.performItemClick(row, 0, 0);
        Intent controller = shadowOf(activity).getNextStartedActivity();
        assertEquals(BTControlActivity.class.getName(), controller.getComponent().getClassName());
        assertEquals(SliderPeripheral.NAME, controller.getStringExtra(BTControlActivity.EXTRAS_DEVICE_NAME));
        assertEquals(SliderStandin.ADDRESS, controller.getStringExtra(BTControlActivity.EXTRAS_DEVICE_ADDRESS));
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aScanThatFindsNothingSaysSo() {
        SliderStandin standin = SliderStandin.install(app);
        BTConnectActivity activity = Robolectric.buildActivity(BTConnectActivity.class).setup().get();
        // With the slider off, nothing answers the scan.
        standin.powerOff();
        activity.findViewById(R.id.bt_show_dialog).performClick();
        // After ten seconds the scan is over: the progress bar is hidden, the no-data toast shows
        // and the list is empty.
        idle(10_000);
        assertEquals(View.GONE, activity.findViewById(R.id.pb).getVisibility());
        assertEquals(activity.getString(R.string.scan_result_no_data), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv_divices)).getCount());
    }
}
