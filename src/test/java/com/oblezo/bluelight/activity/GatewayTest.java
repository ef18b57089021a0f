/*
 * Robolectric tests of the gateway connection flow on MainActivity. Without a prior connection,
 * the screen opens a scan dialog listing the lights in range. A tap on one connects BLEService to
 * it, and the mesh grid then fills with the lights reached through that gateway. The dialog's
 * cancel button finishes the screen. A dropped link brings up a disconnect tip whose right button
 * starts a new scan. Each test stores its controller in the field so that tearDown can destroy it.
 */
package com.oblezo.bluelight.activity;

import static com.oblezo.bluelight.LightsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oblezo.bluelight.LightsHost;
import com.oblezo.bluelight.R;
import com.oblezo.bluelight.ble.BLEService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.meshlight.StandInLights;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        LightsHost.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void scanListsTheLightsATapConnectsAndTheMeshTabShowsThem() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The idle gives the scan time to collect results before the dialog's list is read.
        idle(3500);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv_scan_device);
        assertEquals(4, list.getAdapter().getItemCount());
        // Scan rows show "name,MAC", so row 1 is the desk light 00:02.
        assertEquals("Desk light,AA:BB:CC:DD:00:02", ((TextView) list.getChildAt(1).findViewById(R.id.tv_device_name)).getText().toString());

        // Tapping row 0 connects to 00:01. The longer idle covers the connection and the queries
        // sent through it.
        list.getChildAt(0).findViewById(R.id.tv_device_name).performClick();
        idle(6000);
        assertTrue(BLEService.getInstance().isConnected());
        assertEquals("AA:BB:CC:DD:00:01", BLEService.getInstance().connectDevice.getMac());
        assertTrue(StandInLights.log().contains("00:01 gateway connected"));
        // Light 00:03 is reached through the gateway, which the log shows as a query for state and
        // name.
        assertTrue(StandInLights.log().contains("00:03 query state and name"));
        RecyclerView grid = controller.get().findViewById(R.id.rvDeviceList);
        assertEquals(4, grid.getAdapter().getItemCount());
        // The mesh grid must list all four lights, with the wall light at index 2.
        assertEquals("Wall light", ((TextView) grid.getChildAt(2).findViewById(R.id.tv_device_name)).getText().toString());
    }

    @Test
    public void cancelClosesTheScreen() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aLostLinkOffersToScanAgain() {
        controller = LightsHost.connectedMain();
        // dropLink ends the connection from the light's side, and the app must notice it within
        // the short idle.
        StandInLights.light("00:01").dropLink();
        idle(100);
        assertFalse(BLEService.getInstance().isConnected());
        Dialog tips = ShadowDialog.getLatestDialog();
        assertEquals(controller.get().getString(R.string.tip_ble_disconnect),
                ((TextView) tips.findViewById(R.id.tv_tips)).getText().toString());

        tips.findViewById(R.id.dialog_title_right).performClick();
        idle(3500);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv_scan_device);
        // The new scan lists three entries, not the four of the first scan.
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
